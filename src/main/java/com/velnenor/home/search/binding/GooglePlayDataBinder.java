/*
 * Binds a single TextView row that offers to run the user's query in Google Play. It shows a
 * formatted label with the query highlighted and, on click, logs an online-search action and hands
 * the formatted query to the suggestion listener. The constructor sets the text color first,
 * because both the highlight span and the tinted start icon are derived from the current text
 * color. bind must run before a click, since onClick reads the query text stored there.
 */
package com.velnenor.home.search.binding;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.velnenor.home.R;
import com.velnenor.home.search.SearchAdapter;
import com.velnenor.home.search.entry.GooglePlayEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.util.CompatUtils;

/**
 * Class that is used to bind view to data.
 */
public class GooglePlayDataBinder extends SearchViewDataBinder implements View.OnClickListener {

    /**
     * The item view itself, cast to TextView; the layout must supply a start compound drawable for
     * initIcon to read.
     */
    private final TextView mLabel;
    private final SearchAdapter.SearchSuggestionEventListener mListener;
    private String mSearchText;
    /**
     * Created once and reused across binds; each bind attaches it to a fresh SpannableString.
     */
    private final ForegroundColorSpan mColoredSpan;

    /** Constructor for the Google Play View Holder
     *
     * @param itemView The view that will be bound to data
     * @param listener The event listener
     */
    @TargetApi(Build.VERSION_CODES.M)
    public GooglePlayDataBinder(View itemView, SearchAdapter.SearchSuggestionEventListener listener) {
        super(itemView);
        mLabel = (TextView) itemView;
        if (CompatUtils.hasOreoOrHigher()) {
            mLabel.setTextColor(itemView.getContext().getResources().getColor(R.color.search_text_color, null));
        }
        mListener = listener;
        mColoredSpan = new ForegroundColorSpan(getHighlightColor());
        itemView.setOnClickListener(this);
        initIcon();
    }

    private void initIcon() {
        Drawable[] drawables = mLabel.getCompoundDrawablesRelative();
        Drawable icon = drawables[0];
        icon.setAlpha(255);
        // Wrapping lets DrawableCompat tint the icon across API levels. The bounds are copied from
        // the original so the wrapped drawable keeps its size when set back.
        icon = DrawableCompat.wrap(icon);
        icon.setBounds(drawables[0].getBounds());
        DrawableCompat.setTint(icon, mLabel.getCurrentTextColor());
        mLabel.setCompoundDrawablesRelative(icon, drawables[1], drawables[2], drawables[3]);
    }

    private int getHighlightColor() {
        // Example: a text color of 0xFF336699 becomes 0xB2336699, since 178 is 0xB2.
        return changeAlpha(178, mLabel.getCurrentTextColor());
    }

    private static int changeAlpha(int alpha, int color) {
        alpha = alpha << 24;
        int opaqueColor = 0x00FFFFFF & color;

        return alpha | opaqueColor;
    }

    @Override
    public void onClick(View view) {
        if (mListener != null) {
            OnlineSuggestionsModel.trackOnlineSearchAction("SearchGooglePlayClicked");
            mListener.onSuggestionActivate(GooglePlayEntry.formatQuery(mSearchText), null, 0);
        }
    }

    @Override
    public void bind(SearchEntry searchEntry) throws IllegalArgumentException {
        checkSearchEntryTypeAndThrow(searchEntry, GooglePlayEntry.class);
        GooglePlayEntry entry = (GooglePlayEntry) searchEntry;
        mSearchText = entry.getSearchText();
        String label = entry.getLabel();

        // The placeholder offset is taken before formatting, because the query replaces %1$s
        // starting at that same offset. For example, "Search %1$s" with "maps" highlights offsets
        // 7 to 11.
        int textStart = label.indexOf("%1$s");
        label = String.format(label, mSearchText);
        Spannable span = new SpannableString(label);
        span.setSpan(mColoredSpan, textStart, textStart + mSearchText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mLabel.setText(span);
    }
}
