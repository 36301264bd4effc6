package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Grid item view of a live wallpaper: its thumbnail fills the cell like a wallpaper, with the
 * name of the live wallpaper over the bottom of the thumbnail.
 */
public final class LiveWallpaperGridItemView extends WallpaperGridItemView {

    public LiveWallpaperGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem gridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, gridItem, icon, label, labelBitmap);
    }

    @Override
    protected void onLayout(int width, int height) {
        super.onLayout(width, height);
        // Shown again after the wallpaper layout hid it, when there is a label to show.
        mLabelView.setVisible(mLabelBitmap != null);
        if (mIconView.getHeight() > 0f) {
            Layouter.place(mLabelView, 0.5f, 1f, mIconView, 0.5f, 1f);
        } else {
            Layouter.place(mLabelView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }
}
