package com.velnenor.home.cui;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * Wallpaper grid item view. The wallpaper doesn't have a text label that is why we reuse most of the
 * logic from the shortcut and override the onLayout method which positions the icon.
 */
public class WallpaperGridItemView extends CuiGridItemView {

    /**
     * Constructor.
     *
     * @param scene The scene to render to.
     * @param cuiGridItemEventListener A cui grid item event listener that listens to grid item
     * @param cuiGridItem The object holding shortcut information.
     * @param labelTexture The text to display under the icon.
     * @param iconTexture The material with the icon texture.
     */
    public WallpaperGridItemView(Scene scene,
            CuiGridItemEventListener cuiGridItemEventListener,
            CuiGridItem cuiGridItem, Bitmap labelTexture, String labelContrastTexture,
            Bitmap iconTexture) {

        super(scene, cuiGridItemEventListener, cuiGridItem, labelTexture, labelContrastTexture,
                iconTexture);
    }

    @Override
    protected void onLayout(int width, int height) {
            // With no label, the icon takes the item centre.
            Layouter.place(mIconView, 0.5f, 0.5f, this, 0.5f, 0.5f);
            // The label is hidden on every layout, so it never shows for wallpaper items even if a
            // label texture was given.
            mLabelView.setVisible(false);
    }
}
