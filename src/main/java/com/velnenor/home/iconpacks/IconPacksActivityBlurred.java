/*
 * Shows the icon pack picker over the blurred wallpaper. The background is reapplied on creation,
 * on configuration changes, and on each wallpaper manager callback for a new blurred bitmap or
 * offset. The activity listens from onCreate until onDestroy.
 */
package com.velnenor.home.iconpacks;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeWallpaperManager;

/**
 * Version of the IconPacksActivity with a blurred background.
 */
public class IconPacksActivityBlurred extends IconPacksActivity implements
        HomeWallpaperManager.WallpaperListener {

    private HomeWallpaperManager mHomeWallpaperManager;

    private void setBlurredWallpaper() {
        mHomeWallpaperManager.applyBlurredWallpaperActivityBackground(this);
    }

    @Override
    public final void onBlurredWallpaperBitmapLoaded(Bitmap blurredWallpaperBitmap, float xOffset) {
        setBlurredWallpaper();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setBlurredWallpaper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(this);
        // The background is applied once before registering, so it is set even before any callback
        // arrives.
        setBlurredWallpaper();
        mHomeWallpaperManager.registerListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHomeWallpaperManager.unregisterListener(this);
    }

    @Override
    public final void onWallpaperOffsetChange(float xOffset, float yOffset) {
        setBlurredWallpaper();
    }
}
