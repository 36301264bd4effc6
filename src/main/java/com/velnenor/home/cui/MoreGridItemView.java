package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;

/**
 * Grid item view of the entries that open more choices: the shortcuts entry of the widget grid,
 * the button showing the other wallpaper pickers and those pickers themselves.
 */
public final class MoreGridItemView extends MainMenuGridItemView {

    public MoreGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem gridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, gridItem, icon, label, labelBitmap);
    }
}
