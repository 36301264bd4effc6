/*
 * Fills a heading row of the search list with a title and an optional subtitle, each shown or
 * collapsed according to the bound entry's flags. The constructor looks up both text views once.
 * bind then checks the entry type and, on Oreo and later, recolors both views from the skinned
 * resources when those are available. Last, it sets each view's text and visibility.
 */
package com.velnenor.home.search.binding;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.search.entry.HeadingEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.util.CompatUtils;

/**
 * Binder for heading views in the search
 */
public final class HeadingBinder extends SearchEntryBinder {
    private final TextView mTitle;
    private final TextView mSubtitle;

    HeadingBinder(View parent) {
        super(parent);

        mTitle = (TextView) parent.findViewById(R.id.home_search_header_title);
        mSubtitle = (TextView) parent.findViewById(R.id.home_search_header_subtitle);
    }

    @Override
    @TargetApi(23)
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(entry, HeadingEntry.class);
        HeadingEntry headingEntry = (HeadingEntry) entry;
        if (CompatUtils.hasOreoOrHigher()) {
            Resources resources = HomeApplication.getSkinnedResources();
            // When no skinned resources are available, both views keep the colors they already
            // have.
            if (resources != null) {
                // The getColor overload that takes a theme exists from API 23, which matches the
                // TargetApi annotation; passing null resolves the color without theme attributes.
                int color = resources.getColor(R.color.search_text_color, null);
                mTitle.setTextColor(color);
                mSubtitle.setTextColor(color);
            }
        }

        setTextViewTitle(mTitle, headingEntry.mLabel, headingEntry.mShowTitle);
        setTextViewTitle(mSubtitle, headingEntry.mSubtitle, headingEntry.mShowSubtitle);

    }

    /**
     * A hidden view is set to GONE so it takes no space in the row, and its earlier text is left
     * in place; a later bind with isShown true overwrites it.
     */
    private static void setTextViewTitle(TextView target, String textValue, boolean isShown) {
        if (isShown) {
            target.setText(textValue);
            target.setVisibility(View.VISIBLE);
        } else {
            target.setVisibility(View.GONE);
        }
    }
}
