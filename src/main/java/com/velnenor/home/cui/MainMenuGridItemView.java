package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Grid item view of the main menu and of other menu entries: the icon with its label under it,
 * centred as one block in the cell.
 */
public class MainMenuGridItemView extends CuiGridItemView {

    public MainMenuGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem gridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, gridItem, icon, label, labelBitmap);
    }

    @Override
    protected void onLayout(int width, int height) {
        float iconHeight = mIconView.getHeight();
        if (iconHeight > 0f) {
            // The block's middle, in icon heights from the icon top, goes to the cell centre. A
            // 100 px icon with a 40 px label puts the point 70 px down the icon there.
            float blockHeight = iconHeight + (mLabelView.isSetToVisible() ? mLabelView.getHeight() : 0f);
            Layouter.place(mIconView, 0.5f, blockHeight / iconHeight / 2f, this, 0.5f, 0.5f);
            Layouter.place(mLabelView, 0.5f, 0f, mIconView, 0.5f, 1f);
        } else {
            Layouter.place(mLabelView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }
}
