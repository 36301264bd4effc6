/*
 * Lays out the icon and label of a grid-size picker item as one block centred in the item, with
 * the label placed directly under the icon. The gap between them comes from a float resource read
 * once in the constructor.
 */
package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.R;

/**
 * Highlight item view that places its label just below the icon.
 */
public final class GridSizeGridItemView extends HighlightGridItemView {

    private final float mIconTextOffset;

    public GridSizeGridItemView(Scene scene, CuiGridItemView.CuiGridItemEventListener listener,
            CuiGridItem gridItem, Bitmap iconBitmap, String label, Bitmap backgroundBitmap) {
        super(scene, listener, gridItem, iconBitmap, label, backgroundBitmap);
        Resources res = scene.getContext().getResources();
        TypedValue value = new TypedValue();
        res.getValue(R.dimen.cui_grid_size_icon_text_offset, value, true);
        // The dimension is read as a raw float rather than as pixels, and it is added to the
        // label's vertical anchor of 1, which is the bottom of the icon.
        mIconTextOffset = value.getFloat();
        setId(R.id.cui_grid_size_item_view);
    }

    @Override
    protected void onLayout(int parentWidth, int parentHeight) {
        float height = mIconView.getHeight() + mLabelView.getHeight();
        // Skips layout while the views have no measured height.
        if (height > 0) {
            // The ratio of total to icon height moves the icon's anchor so that icon and label
            // together sit centred. For example, a 100 px icon with a 20 px label gives 1.2, so
            // the icon anchor goes from 0.5 to 0.6.
            float topPart = height / mIconView.getHeight();
            Layouter.place(mIconView, 0.5f, topPart / 2, this, 0.5f, 0.5f);
            Layouter.place(mLabelView, 0.5f, 0f, mIconView, 0.5f, 1 + mIconTextOffset);
        }
    }

}
