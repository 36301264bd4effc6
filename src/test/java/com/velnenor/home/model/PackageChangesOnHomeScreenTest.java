/*
 * Runs home end to end in Robolectric and changes the device's apps while it runs: one app is
 * installed, and three apps placed on the desktop, the stage and a desktop folder are uninstalled.
 * Each change goes through DeviceApps and is then announced through the LauncherApps shadow, and
 * settle lets the package handler, the main looper and storage catch up before the desktop, stage
 * and app tray models are read. packages() flattens each model, folder contents included, into
 * package names for the checks.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.LauncherApps;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowUserManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * While home runs, an app that is installed shows up in the app tray, and an app that is removed
 * leaves the desktop, its folder, the stage and the app tray.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackageChangesOnHomeScreenTest {

    private final UserHandle mUser = Process.myUserHandle();
    private HomeApplication mApplication;
    private LauncherApps mLauncherApps;

    @Before
    public void setUp() {
        mApplication = (HomeApplication) RuntimeEnvironment.getApplication();
        mLauncherApps = mApplication.getSystemService(LauncherApps.class);
        // The user is marked running and unlocked before home starts, so home starts with the user
        // already unlocked.
        shadowOf(mApplication.getSystemService(UserManager.class)).setUserState(mUser,
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        DeviceApps.newProcess();
        HomeStart.startHome();
    }

    @Test
    public void installedAppAppearsAndRemovedAppsDisappear() throws Exception {
        DeviceApps.install("com.example.maps", "com.example.maps.MapsActivity", "Maps", mUser);
        // The app is installed first so that it exists on the device when the added notification
        // is delivered.
        shadowOf(mLauncherApps).notifyPackageAdded("com.example.maps");
        settle();
        assertTrue(packages(mApplication.mAppTrayModel).contains("com.example.maps"));

        // Chrome is on the desktop, Messages on the stage and Calculator in the desktop folder.
        String[] removed = {"com.android.chrome", "com.android.messaging",
                "com.android.calculator2"};
        // These three checks make sure each app really was in place, so its absence later comes
        // from the removal.
        assertTrue(packages(mApplication.getDesktopModel()).contains(removed[0]));
        assertTrue(packages(mApplication.mStageModel).contains(removed[1]));
        assertTrue(packages(mApplication.getDesktopModel()).contains(removed[2]));
        // All three removals are announced before one settle, so home handles them as a burst.
        for (String packageName : removed) {
            DeviceApps.uninstall(packageName, mUser);
            shadowOf(mLauncherApps).notifyPackageRemoved(packageName);
        }
        settle();
        for (Model model : new Model[] {mApplication.getDesktopModel(), mApplication.mStageModel,
                mApplication.mAppTrayModel}) {
            List<String> packages = packages(model);
            for (String packageName : removed) {
                // The message names the model's page view and its packages, so a failure shows
                // which screen kept which app.
                assertFalse(model.getPageViewName() + " " + packages,
                        packages.contains(packageName));
            }
        }
    }

    /** The packages of the apps in the model, those in its folders included. */
    private static List<String> packages(Model model) {
        // Folder items add the packages of their content instead of their own; items that are
        // neither folders nor activities add nothing.
        List<String> packages = new ArrayList<>();
        for (Item item : model.getItems()) {
            if (item instanceof FolderItem) {
                for (Item inFolder : model.getFolderItems((FolderItem) item)) {
                    packages.add(inFolder.getPackageName());
                }
            } else if (item instanceof ActivityItem) {
                packages.add(item.getPackageName());
            }
        }
        return packages;
    }

    private void settle() throws Exception {
        // Ten rounds, each letting the package handler finish, moving the main looper on by 100 ms
        // and waiting for storage, so chains of work between the three settle out.
        for (int i = 0; i < 10; i++) {
            DeviceApps.settle(mApplication.mPackageHandler);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StorageManager.waitForStorage();
        }
    }
}
