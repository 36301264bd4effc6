/*
 * Checks that package state set up before start is reflected by the PackageHandler that
 * DeviceApps.startWithApps returns. An installed app whose ApplicationInfo carries FLAG_SUSPENDED
 * is reported as suspended and still has its activity installed. A package named only in the
 * external-storage preferences is reported as unavailable, and the first stock app is neither. The
 * flag and the preference entry are set before startWithApps so they are in place when loading
 * runs.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.HomeStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * When home starts, apps that are suspended and apps whose storage is missing are loaded as such.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageLoadingTest {

    @Test
    public void suspendedAppsAndAppsOnMissingStorageAreMarkedWhenLoaded() throws Exception {
        UserHandle user = Process.myUserHandle();
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo paused = DeviceApps.install("com.example.games",
                "com.example.games.GamesActivity", "Games", user);
        // The flag is ORed onto the object DeviceApps.install returned, and the later
        // isPackageSuspended check expects the handler to see it.
        paused.flags |= ApplicationInfo.FLAG_SUSPENDED;
        // An app that was on the memory card, which has been taken out.
        context.getSharedPreferences("home_external_storage_apps_pref", Context.MODE_PRIVATE)
                .edit().putString("com.example.radio", "Radio").commit();

        PackageHandler packageHandler = DeviceApps.startWithApps();
        assertTrue(packageHandler.isPackageSuspended(paused.packageName, user));
        // Suspension does not remove the app: its activity still counts as installed.
        assertTrue(packageHandler.isActivityInstalled(paused.packageName,
                "com.example.games.GamesActivity", user));
        // The radio package is never installed; the preference entry, from package name to label,
        // is all that makes it unavailable.
        assertTrue(packageHandler.isPackageUnavailable("com.example.radio", user));
        // Each row of HomeStart.APPS holds package, activity class and label, so index 0 of row 0
        // is a package name.
        assertFalse(packageHandler.isPackageSuspended(HomeStart.APPS[0][0], user));
        assertFalse(packageHandler.isPackageUnavailable(HomeStart.APPS[0][0], user));
    }
}
