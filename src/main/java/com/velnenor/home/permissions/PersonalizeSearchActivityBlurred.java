package com.velnenor.home.permissions;

import android.content.res.Configuration;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;

/**
 * This class should always point to the same screen as {@link PersonalizeSearchActivity},
 * with only the addition that it displays the blurred wallpaper.
 */
public class PersonalizeSearchActivityBlurred extends PersonalizeSearchActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBlurredWallpaper();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reapplied after each configuration change so the background follows the new
        // configuration.
        setBlurredWallpaper();
    }

    /**
     * Shared by onCreate and onConfigurationChanged so both set the background the same way.
     */
    private void setBlurredWallpaper() {
        HomeApplication.getHomeWallpaperManager(this)
                .applyBlurredWallpaperActivityBackground(this);
    }
}
