/*
 * Runs the same consent flow as PrivacyConsentActivity, but applies the blurred wallpaper as the
 * window background, first when created and again on each configuration change.
 */
package com.velnenor.home.search.suggest;

import android.content.res.Configuration;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;

/**
 * A privacy consent Activity that uses the blurred wallpaper as its background.
 */
public class PrivacyConsentActivityBlurred extends PrivacyConsentActivity {

    private void setBlurredWallpaper() {
        HomeApplication.getHomeWallpaperManager(this).applyBlurredWallpaperActivityBackground(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The background is reapplied after the superclass handles the new configuration.
        setBlurredWallpaper();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate, which has already set the cancelled result and added the
        // welcome fragment.
        setBlurredWallpaper();

    }
}
