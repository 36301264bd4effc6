package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;

/**
 * Grid item view of the wallpaper grid entry that picks a photo from the album.
 */
public final class PhotosGridItemView extends MainMenuGridItemView {

    public PhotosGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem gridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, gridItem, icon, label, labelBitmap);
    }
}
