/*
 * Checks the promise items home shows for an install session made through Robolectric's
 * PackageInstaller shadow. startInstall creates and opens a session for PACKAGE with a label and
 * writes the install reason into the session info; commit commits it with a broadcast sender, and
 * the test then marks the session succeeded or failed through the shadow. After each step settle
 * runs the package handler, the main looper, storage and the single thread executor until they are
 * quiet, and find looks up the first item of a given class for PACKAGE.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app that is being installed shows as a promise in the app tray, which becomes the app once
 * it is installed, or goes away when the install fails.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackageInstallerHandlerTest {

    private static final String PACKAGE = "com.example.maps";
    private static final String ACTIVITY = "com.example.maps.MapsActivity";

    private final UserHandle mUser = Process.myUserHandle();
    private HomeApplication mApplication;
    private PackageInstaller mInstaller;
    private PackageInstaller.Session mSession;

    @Before
    public void setUp() {
        mApplication = (HomeApplication) RuntimeEnvironment.getApplication();
        // The shadow of this installer decides how each session ends.
        mInstaller = mApplication.getPackageManager().getPackageInstaller();
        shadowOf(mApplication.getSystemService(UserManager.class)).setUserState(mUser,
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        DeviceApps.newProcess();
        HomeStart.startHome();
    }

    @Test
    public void appInstalledByTheUserShowsAsAPromiseUntilItIsInstalled() throws Exception {
        // An install the user asked for.
        int sessionId = startInstall(PackageManager.INSTALL_REASON_USER);
        Model appTray = mApplication.mAppTrayModel;
        Item promise = find(appTray, PromiseItem.class);
        assertNotNull(appTray.getItems().toString(), promise);
        // The user's install goes to the end of the app tray, and not to the desktop.
        assertEquals(HomeStart.APPS.length, appTray.getItems().indexOf(promise));
        assertNull(find(mApplication.getDesktopModel(), PromiseItem.class));

        // The app is installed before the session succeeds, so the added notification finds its
        // activity.
        DeviceApps.install(PACKAGE, ACTIVITY, "Maps", mUser);
        commit();
        shadowOf(mInstaller).setSessionSucceeds(sessionId);
        shadowOf(mApplication.getSystemService(LauncherApps.class)).notifyPackageAdded(PACKAGE);
        settle();
        assertNull(find(appTray, PromiseItem.class));
        // The promise has been replaced by the installed app's activity item.
        assertTrue(appTray.getItems().contains(new ActivityItem(PACKAGE, ACTIVITY, mUser)));
    }

    @Test
    public void promiseOfAFailedInstallGoesAway() throws Exception {
        // With an unknown install reason the promise still appears in the app tray.
        int sessionId = startInstall(PackageManager.INSTALL_REASON_UNKNOWN);
        Model appTray = mApplication.mAppTrayModel;
        assertNotNull(appTray.getItems().toString(), find(appTray, PromiseItem.class));

        commit();
        shadowOf(mInstaller).setSessionFails(sessionId);
        settle();
        assertNull(find(appTray, PromiseItem.class));
        // The failed session's entry is dropped from the handler's session map.
        assertFalse(mApplication.mPackageHandler.mPackageInstallerHandler
                .mPackageInstallerSessions.containsKey(sessionId));
    }

    /** An app store starts installing the app. */
    private int startInstall(int installReason) throws Exception {
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(PACKAGE);
        params.setAppLabel("Maps");
        int sessionId = mInstaller.createSession(params);
        mSession = mInstaller.openSession(sessionId);
        // The install reason is written straight into the session info the installer returns for
        // the id.
        ReflectionHelpers.setField(mInstaller.getSessionInfo(sessionId), "installReason",
                installReason);
        // Settling lets the promise appear before the caller reads the app tray.
        settle();
        return sessionId;
    }

    /** The app store has the app and commits the session; it hears of the end by a receiver. */
    private void commit() {
        // The sender is a broadcast PendingIntent, made immutable.
        mSession.commit(PendingIntent.getBroadcast(mApplication, 0,
                new Intent("com.example.store.INSTALL_STATUS"), PendingIntent.FLAG_IMMUTABLE)
                .getIntentSender());
    }

    /**
     * Returns the first item of the given class whose package is PACKAGE, or null if there is
     * none.
     */
    private static Item find(Model model, Class<? extends Item> type) {
        for (Item item : model.getItems()) {
            if (type.isInstance(item) && PACKAGE.equals(item.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    private void settle() throws Exception {
        // Ten rounds, each also queuing a countdown on the single thread executor and waiting up
        // to 10 seconds for it; as that executor runs tasks one at a time in order, the countdown
        // runs only after the tasks queued before it, and the assert fails if it never does.
        for (int i = 0; i < 10; i++) {
            DeviceApps.settle(mApplication.mPackageHandler);
            // Each round moves the main looper on by 200 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            StorageManager.waitForStorage();
            CountDownLatch latch = new CountDownLatch(1);
            HomeApplication.getSingleThreadExecutor().execute(latch::countDown);
            assertTrue(latch.await(10, TimeUnit.SECONDS));
        }
    }
}
