/*
 * Checks that an app named in the hidden apps data is left out of the installed apps only when its
 * trigger package is a system app. loadPackages reads that data on the test thread first, then
 * sends the user-unlocked broadcast and waits for the package handler to finish, so the hidden
 * list is in place before the apps load. The first test marks Chrome with FLAG_SYSTEM; the second
 * leaves Chrome as HomeStart installs it.
 */
package com.velnenor.home.hiddenapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.model.PackageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Apps listed in the hidden apps files are left out of the home screen when their trigger
 * package is preinstalled.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenAppsTest {

    /**
     * The browser activity both tests install; it also serves as the key looked up in the map of
     * always-hidden apps.
     */
    private static final ActivityItem BROWSER = new ActivityItem("com.android.browser",
            "com.android.browser.BrowserActivity");

    /** Reads the hidden apps as the application does on start, then lets the apps load. */
    private static PackageHandler loadPackages() throws InterruptedException {
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        PackageHandler packageHandler = application.mPackageHandler;
        HiddenAppsManager hiddenAppsManager = packageHandler.mHiddenAppsManager;
        // Runs the loader directly on the test thread, so the hidden list is complete before
        // package loading starts.
        new HiddenAppsManager.LoadHiddenAppsRunnable(hiddenAppsManager,
                hiddenAppsManager.mContext).run();
        // The user-unlocked broadcast starts the package load, and waitFor blocks until the
        // handler reports it is initialized; the assertion after it fails if waitFor returned
        // first.
        application.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        HomeStart.waitFor(() -> packageHandler.mInitialized.get());
        assertTrue(packageHandler.mInitialized.get());
        return packageHandler;
    }

    @Test
    public void appIsHiddenWhenItsTriggerIsPreinstalled() throws Exception {
        HomeStart.installApps();
        // Setting FLAG_SYSTEM on the installed app's ApplicationInfo makes Chrome preinstalled,
        // which is the trigger condition.
        DeviceApps.install("com.android.chrome", "com.google.android.apps.chrome.Main", "Chrome",
                Process.myUserHandle()).flags |= ApplicationInfo.FLAG_SYSTEM;
        DeviceApps.install(BROWSER.mPackageName, BROWSER.mClassName, "Browser",
                Process.myUserHandle());
        PackageHandler packageHandler = loadPackages();

        // The browser is recorded as hidden, with Chrome as its trigger.
        assertEquals("com.android.chrome",
                packageHandler.mHiddenAppsManager.mAlwaysHiddenApps.get(BROWSER));
        // The browser is installed on the device but the handler reports it as not installed,
        // while Chrome is still reported as installed.
        assertFalse(packageHandler.isActivityInstalled(BROWSER));
        assertTrue(packageHandler.isActivityInstalled(new ActivityItem("com.android.chrome",
                "com.google.android.apps.chrome.Main")));
    }

    @Test
    public void appStaysWhenItsTriggerIsOnlyDownloaded() throws Exception {
        // HomeStart installs Chrome as a downloaded app.
        HomeStart.installApps();
        DeviceApps.install(BROWSER.mPackageName, BROWSER.mClassName, "Browser",
                Process.myUserHandle());
        PackageHandler packageHandler = loadPackages();

        // Without a preinstalled trigger nothing is hidden, and the browser counts as installed.
        assertTrue(packageHandler.mHiddenAppsManager.mAlwaysHiddenApps.isEmpty());
        assertTrue(packageHandler.isActivityInstalled(BROWSER));
    }
}
