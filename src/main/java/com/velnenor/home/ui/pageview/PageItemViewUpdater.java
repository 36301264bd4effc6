package com.velnenor.home.ui.pageview;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.presenter.view.IconLabelView;

/**
 * Holds the icon and label values that an adapter uses for all of its icon label views (number of
 * text lines, text size, colours, icon size and the margin between icon and label) and applies
 * them to a view.
 */
public final class PageItemViewUpdater {

    /** Shadow radius of the label text, in pixels, when a shadow colour is set. */
    private static final float TEXT_SHADOW_RADIUS = 2.0f;

    public int mTextLines = 1;
    public int mTextSize;
    public int mMaxTextSize;
    public int mTextColor;
    public int mShadowColor;
    public float mIconSize;
    public float mIconLabelMargin;

    /**
     * Sets the values applied by {@link #updateIconLabelView(PageItemView, ResourceItem)}.
     *
     * @param textLines The number of lines a label may use.
     * @param textSize The label text size in pixels.
     * @param maxTextSize The largest label text size in pixels.
     * @param textColor The label text colour.
     * @param shadowColor The label shadow colour, 0 for no shadow.
     * @param iconSize The icon size in pixels.
     * @param iconLabelMargin The margin between icon and label, as a fraction of the icon size.
     */
    public final void setIconLabelViewValues(int textLines, int textSize, int maxTextSize,
            int textColor, int shadowColor, int iconSize, float iconLabelMargin) {
        mTextLines = textLines;
        mTextSize = textSize;
        mMaxTextSize = maxTextSize;
        mTextColor = textColor;
        mShadowColor = shadowColor;
        mIconSize = iconSize;
        mIconLabelMargin = iconLabelMargin;
    }

    /**
     * Applies the values to a view if it is an {@link IconLabelView}; other views, and null, are
     * left as they are.
     *
     * @param view The view to update.
     * @param resourceItem The resource of the view's item; its label is laid out with the number
     *            of lines set here. With null the view keeps its label.
     */
    public final void updateIconLabelView(PageItemView view, ResourceItem resourceItem) {
        if (!(view instanceof IconLabelView)) {
            return;
        }
        IconLabelView iconLabelView = (IconLabelView) view;
        iconLabelView.setTextSize(mTextSize);
        iconLabelView.setMaxTextSize(mMaxTextSize);
        iconLabelView.setTextColor(mTextColor);
        iconLabelView.setTextShadowLayer(mShadowColor != 0 ? TEXT_SHADOW_RADIUS : 0.0f, 0.0f,
                0.0f, mShadowColor);
        iconLabelView.setMaxIconSize(mIconSize);
        iconLabelView.mTextIconMargin = mIconLabelMargin;
        iconLabelView.setLabel(resourceItem != null ? resourceItem.getLabel() : null, mTextLines);
    }
}
