package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.home.R;

/**
 * Rendering of widget grid item.
 */
public final class WidgetGridItemView extends CuiGridItemView {

    /** The offset between label and bottom of this item, relative to item height */
    private final float mLabelOffset;

    /**
     * Constructor.
     *
     * @param scene The scene to render to.
     * @param cuiGridItemEventListener A cui grid item event listener that listens to grid item
     * actions and dispatches it to interested receivers.
     * @param cuiGridItem The object holding the shortcut information.
     * @param labelTexture The text to display under the icon.
     * @param iconTexture The material with the icon texture.
     */
    public WidgetGridItemView(Scene scene,
            CuiGridItemEventListener cuiGridItemEventListener, CuiGridItem cuiGridItem,
            Bitmap labelTexture, String labelColor, Bitmap iconTexture) {
        super(scene, cuiGridItemEventListener, cuiGridItem, labelTexture, labelColor, iconTexture);

        mButton.setLongPressEnabled(true);

        // find the theme offset between label and bottom of this item
        Resources res = scene.getContext().getResources();
        TypedValue typed = new TypedValue();
        res.getValue(R.dimen.cui_shortcuts_and_widgets_text_offset, typed, true);
        mLabelOffset = typed.getFloat();
    }

    @Override
    protected final void onLayout(int width, int height) {
        // The label's top centre goes to 1 - offset of the item height, e.g. offset 0.2 puts the
        // label top at 80%. The label must be placed before the icon, because the icon position is
        // measured from it.
        Layouter.place(mLabelView, 0.5f, 0.0f, this, 0.5f, 1.0f - mLabelOffset);

        // Place the icon center at 65% of the way from the top of this item to the top of the label
        float point2Y = 0.65f;
        Image iconView = mIconView;
        Component labelView = mLabelView;
        if (FlixConfiguration.isDebugEnabled()) {
            Layouter.warnPlaceBeforeAddingToParent(iconView);
        }
        // World Y of this item's top edge.
        float topY = getWorldY() + getPointY(0.0f, 0);
        // Example: item top at 0 and label top at 200 put the icon centre at 130.
        Layouter.placeAt(iconView, Float.MIN_VALUE, 0.5f, Float.MIN_VALUE,
                topY + (labelView.getWorldY() + labelView.getPointY(0.0f, 0) - topY) * point2Y);

        // If the icon bottom would fall below the label top, the icon is moved up so that its
        // bottom touches the label top.
        if ((mIconView.getWorldY() + mIconView.getPointY(1f))
                > (mLabelView.getWorldY() + mLabelView.getPointY(0f))) {
            Layouter.place(mIconView, Float.MIN_VALUE, 1.0f, mLabelView, Float.MIN_VALUE, 0.0f);
        }

    }
}
