/*
 * Runs home under an application that installs the feed app and turns on the feed page setting
 * before the home application starts. The test then toggles the overlay service state through the
 * page's callbacks adapter. After each change it idles the looper and reads the page indicator's
 * feed flag by reflection, expecting it to be on while the overlay is attached and off after it
 * detaches.
 */
package com.velnenor.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.transfer.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The feed page left of the home screen: its dot on the page indicator follows the overlay. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPerspectiveCamera.class, application = GoogleNowPageTest.WithFeedApp.class)
public class GoogleNowPageTest {

    /** A device that has the feed's app when home starts, with the feed page on in settings. */
    public static class WithFeedApp extends HomeApplication {
        @Override
        public void onCreate() {
            PackageInfo feedApp = new PackageInfo();
            feedApp.packageName = "com.google.android.googlequicksearchbox";
            shadowOf(getPackageManager()).installPackage(feedApp);
            UserSettings.writeValue(this, UserSettings.Setting.GOOGLE_NOW_PAGE_ON_DESKTOP,
                    UserSettings.Source.USER, true);
            // Called last, so the installed package and the setting are already in place when the
            // home application starts.
            super.onCreate();
        }
    }

    @Test
    public void feedDotShowsWhileTheOverlayIsAttached() {
        HomeScreen home = HomeScreen.start();
        GoogleNowPage page = GoogleNowPage.getInstance(home.application);
        Object indicator =
                ReflectionHelpers.getField(home.desktop.mDesktopPresenter, "mPageIndicatorView");

        // The first argument true stands for the overlay being attached, matching the test's name.
        page.mCallbacksAdapter.onServiceStateChanged(true, false);
        // Idling for 200 ms lets the state change reach the indicator before its flag is read.
        home.idle(200);
        assertTrue(page.isAvailable());
        assertTrue(ReflectionHelpers.<Boolean>getField(indicator, "mShowGoogleNowIndicatorIcon"));

        page.mCallbacksAdapter.onServiceStateChanged(false, false);
        home.idle(200);
        assertFalse(ReflectionHelpers.<Boolean>getField(indicator, "mShowGoogleNowIndicatorIcon"));
    }
}
