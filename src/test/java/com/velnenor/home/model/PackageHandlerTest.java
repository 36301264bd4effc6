/*
 * Tests PackageHandler with the device apps set up by DeviceApps.startWithApps, one launchable
 * activity per row of HomeStart.APPS. setUp adds a RecordingListener on the main looper that
 * writes every callback into mEvents as a short string, with a " @id" suffix for any user but the
 * main one. Each test changes the device through DeviceApps and the Robolectric shadows, or calls
 * a LauncherApps callback directly through DeviceApps.sendToLauncherApps, then calls
 * DeviceApps.settle before comparing mEvents and querying the handler. The tests cover loading,
 * launching, install and removal, changed and disabled apps, apps on removed storage, suspension,
 * which apps may be uninstalled or disabled, widgets and a work profile's broadcasts.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The package handler follows the apps of the device: it loads them once the user is unlocked and
 * tells its listeners about every app that is installed, removed, disabled, made unavailable or
 * suspended, as LauncherApps reports it.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageHandlerTest {

    /**
     * An app the tests install themselves; the uninstall check below asserts it is not installed
     * on its own.
     */
    private static final String NEW_PACKAGE = "com.example.maps";
    private static final String NEW_ACTIVITY = "com.example.maps.MapsActivity";

    private final UserHandle mUser = Process.myUserHandle();
    private PackageHandler mPackageHandler;
    /**
     * Events in arrival order; tests clear the list between steps so each assert sees only the
     * latest step.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mPackageHandler = DeviceApps.startWithApps();
        // Callbacks run on the main looper, and the tests read mEvents only after
        // DeviceApps.settle.
        mPackageHandler.addOnPackageChangeListener(new RecordingListener(),
                new Handler(Looper.getMainLooper()));
    }

    @Test
    public void loadsTheLaunchableAppsOnceTheUserIsUnlocked() throws Exception {
        // One visible activity per row of HomeStart.APPS.
        assertEquals(HomeStart.APPS.length, mPackageHandler.getVisibleActivityItemSet().size());
        for (String[] app : HomeStart.APPS) {
            assertTrue(app[0], mPackageHandler.isActivityInstalled(app[0], app[1], mUser));
        }
        // A listener that comes after the loading is told at once.
        boolean[] loaded = new boolean[1];
        // A one-element array lets the lambda set a flag; it becomes true only once settle runs
        // the main looper.
        mPackageHandler.addOnPackagesLoadedListener(() -> loaded[0] = true,
                new Handler(Looper.getMainLooper()));
        DeviceApps.settle(mPackageHandler);
        assertTrue(loaded[0]);
    }

    @Test
    public void tappedAppIsStartedInANewTask() {
        // Row 1 of HomeStart.APPS, its package and activity.
        String[] chrome = HomeStart.APPS[1];
        Rect bounds = new Rect(10, 20, 110, 120);
        mPackageHandler.startMainActivity(new ActivityItem(chrome[0], chrome[1], mUser), bounds,
                null);
        // Robolectric records each activity the application starts; this takes the next one off
        // that record.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(chrome[0], chrome[1]), started.getComponent());
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
        // The new-task bit must be set among the intent's flags.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The tapped icon's bounds are passed on as the intent's source bounds.
        assertEquals(bounds, started.getSourceBounds());
    }

    @Test
    public void appInstalledAndThenRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);

        DeviceApps.install(NEW_PACKAGE, NEW_ACTIVITY, "Maps", mUser);
        shadowOf(launcherApps).notifyPackageAdded(NEW_PACKAGE);
        DeviceApps.settle(mPackageHandler);
        // Exactly one event, the add, with no widget event, as the app has no widget provider
        // here.
        assertEquals(Arrays.asList("added " + NEW_PACKAGE), mEvents);
        assertTrue(mPackageHandler.isActivityInstalled(NEW_PACKAGE, NEW_ACTIVITY, mUser));
        // The per-package set holds the one launcher activity of the new app.
        assertEquals(1, mPackageHandler.getVisibleActivityItemSet(NEW_PACKAGE, mUser).size());

        mEvents.clear();
        DeviceApps.uninstall(NEW_PACKAGE, mUser);
        shadowOf(launcherApps).notifyPackageRemoved(NEW_PACKAGE);
        DeviceApps.settle(mPackageHandler);
        assertEquals(Arrays.asList("removed " + NEW_PACKAGE), mEvents);
        assertFalse(mPackageHandler.isActivityInstalled(NEW_PACKAGE, NEW_ACTIVITY, mUser));
        // After the removal the visible set is back to the starting apps only.
        assertEquals(HomeStart.APPS.length, mPackageHandler.getVisibleActivityItemSet().size());
    }

    @Test
    public void changedAppIsRefreshedAndDisabledAppIsRemoved() throws Exception {
        String packageName = HomeStart.APPS[3][0];
        // The callback is called directly, with the package still enabled, so the handler reports
        // a change and the app stays installed.
        DeviceApps.sendToLauncherApps(callback -> callback.onPackageChanged(packageName, mUser));
        DeviceApps.settle(mPackageHandler);
        assertEquals(Arrays.asList("changed " + packageName), mEvents);
        assertTrue(mPackageHandler.isActivityInstalled(packageName, HomeStart.APPS[3][1], mUser));

        mEvents.clear();
        // Once the package is disabled the same change callback is reported as a removal.
        DeviceApps.setEnabled(packageName, mUser, false);
        DeviceApps.sendToLauncherApps(callback -> callback.onPackageChanged(packageName, mUser));
        DeviceApps.settle(mPackageHandler);
        assertEquals(Arrays.asList("removed " + packageName), mEvents);
        assertFalse(mPackageHandler.isActivityInstalled(packageName, HomeStart.APPS[3][1], mUser));
    }

    @Test
    public void appsOnRemovedStorageAreUnavailableUntilTheStorageReturns() throws Exception {
        // Rows 10 and 11 go unavailable together.
        String[] packages = {HomeStart.APPS[10][0], HomeStart.APPS[11][0]};
        // The unavailable event of an app being replaced is ignored.
        DeviceApps.sendToLauncherApps(
                callback -> callback.onPackagesUnavailable(packages, mUser, true));
        // The replacing flag was true, so no event reaches the listener.
        DeviceApps.settle(mPackageHandler);
        assertTrue(mEvents.isEmpty());

        DeviceApps.sendToLauncherApps(
                callback -> callback.onPackagesUnavailable(packages, mUser, false));
        DeviceApps.settle(mPackageHandler);
        // One event carries the whole array rather than one event per package.
        assertEquals(Arrays.asList("unavailable " + Arrays.toString(packages)), mEvents);
        for (String packageName : packages) {
            assertTrue(mPackageHandler.isPackageUnavailable(packageName, mUser));
            // While unavailable a package shows no activities.
            assertTrue(mPackageHandler.getVisibleActivityItemSet(packageName, mUser).isEmpty());
        }
        // An app that is unavailable may still be uninstalled from its icon.
        assertTrue(mPackageHandler.isActivityUninstallable(
                new ActivityItem(packages[0], HomeStart.APPS[10][1], mUser)));

        mEvents.clear();
        DeviceApps.sendToLauncherApps(
                callback -> callback.onPackagesAvailable(packages, mUser, false));
        // With the storage back, each package shows its one activity again.
        DeviceApps.settle(mPackageHandler);
        assertEquals(Arrays.asList("available " + Arrays.toString(packages)), mEvents);
        for (String packageName : packages) {
            assertFalse(mPackageHandler.isPackageUnavailable(packageName, mUser));
            assertEquals(1, mPackageHandler.getVisibleActivityItemSet(packageName, mUser).size());
        }
    }

    @Test
    public void suspendedAppsAreMarkedUntilUnsuspended() throws Exception {
        String[] packages = {HomeStart.APPS[4][0]};
        DeviceApps.sendToLauncherApps(callback -> callback.onPackagesSuspended(packages, mUser));
        DeviceApps.settle(mPackageHandler);
        assertEquals(Arrays.asList("suspended " + Arrays.toString(packages)), mEvents);
        // The suspended state is kept per package and user.
        assertTrue(mPackageHandler.isPackageSuspended(packages[0], mUser));
        // A suspended app keeps its icon.
        assertTrue(mPackageHandler.isActivityInstalled(packages[0], HomeStart.APPS[4][1], mUser));

        mEvents.clear();
        DeviceApps.sendToLauncherApps(callback -> callback.onPackagesUnsuspended(packages, mUser));
        DeviceApps.settle(mPackageHandler);
        assertEquals(Arrays.asList("unsuspended " + Arrays.toString(packages)), mEvents);
        assertFalse(mPackageHandler.isPackageSuspended(packages[0], mUser));
    }

    @Test
    public void onlyAppsTheUserMayRemoveAreOfferedForUninstallingOrDisabling() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo gallery = DeviceApps.install("com.example.gallery",
                "com.example.gallery.Gallery", "Gallery", mUser);
        // Setting the system flag before the added notification makes the handler see the gallery
        // as a system app.
        gallery.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(context.getSystemService(LauncherApps.class)).notifyPackageAdded(
                gallery.packageName);
        DeviceApps.settle(mPackageHandler);
        ActivityItem systemApp = new ActivityItem(gallery.packageName,
                "com.example.gallery.Gallery", mUser);
        ActivityItem userApp = new ActivityItem(HomeStart.APPS[10][0], HomeStart.APPS[10][1],
                mUser);

        // A user app may be uninstalled but not disabled; a system app the other way round.
        assertTrue(mPackageHandler.isActivityUninstallable(userApp));
        assertFalse(mPackageHandler.isActivityDisableable(userApp));
        assertFalse(mPackageHandler.isActivityUninstallable(systemApp));
        assertTrue(mPackageHandler.isActivityDisableable(systemApp));
        // An app that is not installed can't be uninstalled either.
        assertFalse(mPackageHandler.isActivityUninstallable(
                new ActivityItem(NEW_PACKAGE, NEW_ACTIVITY, mUser)));

        // The device policy takes the control of apps from the user.
        shadowOf(context.getSystemService(UserManager.class)).setUserRestriction(mUser,
                UserManager.DISALLOW_APPS_CONTROL, true);
        // No settle comes between setting the restriction and these checks, so the restriction is
        // read at the time of each call.
        assertFalse(mPackageHandler.isActivityUninstallable(userApp));
        assertFalse(mPackageHandler.isActivityDisableable(systemApp));
    }

    @Test
    public void appWithAWidgetInstalled() throws Exception {
        // A home-screen widget provider of the new package, registered for the user before the
        // package is installed.
        AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
        provider.provider = new ComponentName(NEW_PACKAGE, "com.example.maps.TrafficWidget");
        provider.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(AppWidgetManager.getInstance(context)).addInstalledProvidersForProfile(mUser,
                provider);
        DeviceApps.install(NEW_PACKAGE, NEW_ACTIVITY, "Maps", mUser);
        shadowOf(context.getSystemService(LauncherApps.class)).notifyPackageAdded(NEW_PACKAGE);
        DeviceApps.settle(mPackageHandler);

        // The widgets event comes before the added event.
        assertEquals(Arrays.asList("widgets " + NEW_PACKAGE, "added " + NEW_PACKAGE), mEvents);
        assertTrue(mPackageHandler.isWidgetInstalled(
                new UserComponentName(provider.provider, mUser)));
        assertEquals(1, mPackageHandler.getWidgets(NEW_PACKAGE, mUser).size());
    }

    @Test
    public void workProfileAddedPausedResumedAndRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A work profile with id 10, which of() writes as " @10".
        UserHandle work = UserHandle.of(10);
        shadowOf(context.getSystemService(UserManager.class)).addUserProfile(work);
        DeviceApps.install(NEW_PACKAGE, NEW_ACTIVITY, "Maps", work);
        ActivityItem workMaps = new ActivityItem(NEW_PACKAGE, NEW_ACTIVITY, work);

        sendProfileBroadcast(Intent.ACTION_MANAGED_PROFILE_ADDED, work);
        // The profile's one installed app is reported as added for user 10.
        assertEquals(Arrays.asList("added " + NEW_PACKAGE + " @10"), mEvents);
        assertTrue(mPackageHandler.isWorkActivityItem(workMaps));
        // The app exists only in the work profile, not for the main user.
        assertFalse(mPackageHandler.isActivityInstalled(NEW_PACKAGE, NEW_ACTIVITY, mUser));

        mEvents.clear();
        sendProfileBroadcast(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE, work);
        // A profile becoming unavailable is reported as its apps being suspended.
        assertEquals(Arrays.asList("suspended [" + NEW_PACKAGE + "] @10"), mEvents);
        assertTrue(mPackageHandler.isPackageSuspended(NEW_PACKAGE, work));

        mEvents.clear();
        sendProfileBroadcast(Intent.ACTION_MANAGED_PROFILE_AVAILABLE, work);
        assertEquals(Arrays.asList("unsuspended [" + NEW_PACKAGE + "] @10"), mEvents);
        assertFalse(mPackageHandler.isPackageSuspended(NEW_PACKAGE, work));

        mEvents.clear();
        // The app is uninstalled first so that the removed broadcast finds the profile empty.
        DeviceApps.uninstall(NEW_PACKAGE, work);
        sendProfileBroadcast(Intent.ACTION_MANAGED_PROFILE_REMOVED, work);
        assertEquals(Arrays.asList("removed " + NEW_PACKAGE + " @10"), mEvents);
        assertFalse(mPackageHandler.isActivityInstalled(workMaps));
        // Only the main user's starting apps remain visible.
        assertEquals(HomeStart.APPS.length, mPackageHandler.getVisibleActivityItemSet().size());
    }

    /** Sends a managed profile broadcast as the system does and waits for its handling. */
    private void sendProfileBroadcast(String action, UserHandle profile) throws Exception {
        // The profile travels as the intent's EXTRA_USER, and settle lets the handler process the
        // broadcast before the caller checks mEvents.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action).putExtra(Intent.EXTRA_USER, profile));
        DeviceApps.settle(mPackageHandler);
    }

    /** @return nothing for the main user, else the id of the profile. */
    private String of(UserHandle user) {
        // Example: the main user gives "", UserHandle.of(10) gives " @10".
        return mUser.equals(user) ? "" : " @" + user.getIdentifier();
    }

    /** Writes each call down in the order it arrives. */
    private final class RecordingListener implements OnPackageChangeListener {
        @Override
        public void onPackagesSuspended(String[] packages, UserHandle user) {
            // Arrays.toString gives the "[a, b]" form that the expected strings use.
            mEvents.add("suspended " + Arrays.toString(packages) + of(user));
        }

        @Override
        public void onPackagesUnsuspended(String[] packages, UserHandle user) {
            mEvents.add("unsuspended " + Arrays.toString(packages) + of(user));
        }

        @Override
        public void onPackagesAvailable(String[] packages, UserHandle user) {
            mEvents.add("available " + Arrays.toString(packages) + of(user));
        }

        @Override
        public void onPackagesUnavailable(String[] packages, UserHandle user) {
            mEvents.add("unavailable " + Arrays.toString(packages) + of(user));
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            mEvents.add("changed " + packageName + of(user));
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            mEvents.add("added " + packageName + of(user));
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            mEvents.add("removed " + packageName + of(user));
        }

        @Override
        public void onWidgetsAdded(String packageName, UserHandle user) {
            mEvents.add("widgets " + packageName + of(user));
        }

        @Override
        public void onShortcutsDeleted(ArrayList<ShortcutKey> shortcuts) {
            mEvents.add("shortcuts deleted " + shortcuts);
        }
    }
}
