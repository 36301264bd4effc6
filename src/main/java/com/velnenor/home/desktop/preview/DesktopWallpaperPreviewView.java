/*
 * Builds the home screen half of the wallpaper preview on the base preview setup and adds an
 * optional stage image over the wallpaper. The stage image is created only when the first non-null
 * bitmap arrives, and then it is kept. setSize places it again against the bottom overlay after
 * each resize.
 */
package com.velnenor.home.desktop.preview;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.R;

/**
 * Displays the Desktop preview part of the wallpaper configuration view.
 */
public final class DesktopWallpaperPreviewView extends WallpaperPreviewView {

    private Image mStagePreview;

    public DesktopWallpaperPreviewView(Scene scene) {
        super(scene);

        setButtonId(R.id.homescreen_wallpaper_preview_button_view);
        mButton.setDescription(R.string.home_wallpaper_preview_home_screen);
        setLabel(R.string.home_wallpaper_preview_home_screen);
        setOverlayBottom(R.drawable.desktop_wallpaper_preview_overlay_bottom);
        updateLayout();
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);

        if (mStagePreview != null) {
            Layouter.place(mStagePreview, 0.5f, 1.0f, mOverlayBottom, 0.5f, 0.0f);
        }
    }

    public void setStagePreview(Bitmap bitmap) {
        // A null bitmap creates nothing while no image exists yet; a later null only hides the
        // existing image.
        if (bitmap != null && mStagePreview == null) {
            mStagePreview = new Image(mScene);
            mWallpaperContainer.addChild(mStagePreview);
        }

        if (mStagePreview != null) {
            mStagePreview.setBitmap(bitmap);
            mStagePreview.setVisible(bitmap != null);
        }
    }
}
