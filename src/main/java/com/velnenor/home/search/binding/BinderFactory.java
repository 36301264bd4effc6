package com.velnenor.home.search.binding;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnenor.home.R;

/**
 * Utils to generate binders.
 */
public final class BinderFactory {

    /**
     * Calculate the header text size from the icon label text size, never smaller than the
     * default search input text size.
     *
     * @param resources is resources
     * @param iconLabelTextSize is the size of the icon label.
     * @return the textsize.
     */
    public static int calculateHeaderTextSize(Resources resources, int iconLabelTextSize) {
        // The header is 5% larger than the icon label but never below the search input default.
        // For example, a label size of 40 px gives round(42.0) = 42, and a 44 px default raises
        // that to 44.
        final int dimensionPx = resources.getDimensionPixelSize(R.dimen.search_input_default_text_size);
        return Math.max(Math.round(iconLabelTextSize * 1.05f), dimensionPx);
    }

    /**
     * Create view holder for a header.
     *
     * @param parent the view which the viewholder will be added to.
     * @param iconLabelTextSize the calculated text size used in the icon label entries.
     * @param showDivider if the top margin should be applied.
     * @param isTopHeader if the bottom margin should be applied.
     * @return the viewholder made of the search entry view type.
     */
    public static SearchEntryBinder createHeadingViewHolder(ViewGroup parent, int iconLabelTextSize,
                                                                     boolean showDivider, boolean isTopHeader) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflating with the parent but without attaching it gives the view the parent's layout
        // params, which the margin cast below relies on.
        View view = inflater.inflate(R.layout.search_header_view, parent, false);

        Resources resources = parent.getContext().getResources();
        int textSize = calculateHeaderTextSize(resources, iconLabelTextSize);

        TextView header = (TextView) view.findViewById(R.id.home_search_header_title);
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        header = (TextView) view.findViewById(R.id.home_search_header_subtitle);
        // The subtitle is 85% of the header size. For example, 42 px gives round(35.7) = 36 px.
        header.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(textSize * 0.85f));

        // The top margin applies only when a divider is shown, and the bottom margin only for the
        // top header. Otherwise each is 0.
        int topMargin = (showDivider) ? resources.getDimensionPixelSize(R.dimen.search_header_margin_top) : 0;
        int bottomMargin = (isTopHeader) ? resources.getDimensionPixelSize(R.dimen.search_header_margin_bottom) : 0;

        ViewGroup.MarginLayoutParams params =  (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // The left and right margins from the layout are kept, and only top and bottom are
        // replaced.
        params.setMargins(params.leftMargin, topMargin, params.rightMargin, bottomMargin);
        view.setLayoutParams(params);

        return new HeadingBinder(view);
    }
}
