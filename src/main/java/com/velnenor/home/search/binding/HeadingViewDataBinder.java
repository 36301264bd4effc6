/*
 * Binds a heading row holding a title and a subtitle TextView. Each one is shown with its text, or
 * removed from layout, according to the HeadingEntry flags. On Oreo and later both colors are
 * reset from the skinned resources on every bind, and this step is skipped when those resources
 * are null.
 */
package com.velnenor.home.search.binding;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.search.entry.HeadingEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.util.CompatUtils;

/**
 * Class that is used to bind view to data.
 */
public class HeadingViewDataBinder extends SearchViewDataBinder {

    private final TextView mTitle;
    private final TextView mSubtitle;

    /** Constructor for the HeadingViewDataBinder
     *
     * @param itemView The view that will be bound to data
     */
    public HeadingViewDataBinder(View itemView) {
        super(itemView);

        // Looked up once here so that bind does no view lookups.
        mTitle = (TextView) itemView.findViewById(R.id.home_search_header_title);
        mSubtitle = (TextView) itemView.findViewById(R.id.home_search_header_subtitle);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void bind(SearchEntry SearchEntry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(SearchEntry, HeadingEntry.class);
        HeadingEntry heading = (HeadingEntry) SearchEntry;

        if (CompatUtils.hasOreoOrHigher()) {
            Resources res = HomeApplication.getSkinnedResources();
            if(res != null) {
                mTitle.setTextColor(res.getColor(R.color.search_text_color, null));
                mSubtitle.setTextColor(res.getColor(R.color.search_text_color, null));
            }
        }

        setTextViewTitle(mTitle, heading.getTitle(), heading.shouldShowTitle());
        setTextViewTitle(mSubtitle, heading.getSubtitle(), heading.shouldShowSubtitle());
    }

    /**
     * Visibility is set in both branches because the same views are rebound to other entries. A
     * hidden view keeps its old text, and GONE also frees its space in the layout.
     */
    private static void setTextViewTitle(TextView textView, String title, boolean show) {
        if (show) {
            textView.setText(title);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }
}
