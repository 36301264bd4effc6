/*
 * Gives this settings screen the blurred wallpaper as its background. The background is applied
 * again through the shared wallpaper manager whenever a blurred bitmap loads, the wallpaper offset
 * changes or the configuration changes. onCreate must fetch the manager before the first apply,
 * and its registration is paired with unregistration in onDestroy.
 */
package com.velnenor.home.settings;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeWallpaperManager;

public class HomeSettingsActivityBlurred extends HomeSettingsActivity implements HomeWallpaperManager.WallpaperListener {

    private HomeWallpaperManager mHomeWallpaperManager;

    private void setBlurredWallpaper() {
        mHomeWallpaperManager.applyBlurredWallpaperActivityBackground(this);
    }

    @Override
    public final void onBlurredWallpaperBitmapLoaded(Bitmap bitmap, float wallpaperZoom) {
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
        setBlurredWallpaper();

        // Registered after the first apply, so that later bitmap and offset callbacks keep the
        // background current until onDestroy removes this listener.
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
