package com.velnenor.home.model;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.util.Pair;

import com.velnenor.home.ExternalStoragePreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import com.google.common.collect.Multimap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The device side of the package tests: installs and removes apps in the package manager and in
 * LauncherApps, and sends the LauncherApps callbacks as the system sends them.
 */
public final class DeviceApps {

    private DeviceApps() {
    }

    /**
     * Installs the apps of {@link HomeStart#APPS}, unlocks the user as the device does after boot
     * and waits until the package handler has loaded the packages.
     */
    public static PackageHandler startWithApps() throws Exception {
        newProcess();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        HomeStart.installApps();
        UserManager userManager = application.getSystemService(UserManager.class);
        shadowOf(userManager).setUserState(Process.myUserHandle(),
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        application.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        PackageHandler packageHandler = application.mPackageHandler;
        settle(packageHandler);
        if (!packageHandler.mInitialized.get()) {
            throw new AssertionError("The packages were not loaded");
        }
        return packageHandler;
    }

    /**
     * Drops the process-wide singletons that an earlier test's application made, as a new process
     * of home starts without them. Call it before the packages are loaded.
     */
    public static void newProcess() {
        dropStorage();
        ReflectionHelpers.setStaticField(ExternalStoragePreferenceManager.class, "sInstance", null);
        HomeWidgetManagerFactory.sHomeAppWidgetManager = null;
        HomeWidgetManagerFactory.sHomeAdvWidgetManager = null;
    }

    /** Drops the storage and its managers, which live as long as the process does. */
    public static void dropStorage() {
        for (String field : new String[] {"sWrapper", "sBadgeManager", "sFolderManager",
                "sShortcutManager", "sStatisticsManager", "sGenreManager", "sDismissedAppManager"}) {
            ReflectionHelpers.setStaticField(StorageManager.class, field, null);
        }
    }

    /** Installs a launchable app for the user. */
    public static ApplicationInfo install(String packageName, String className, String label,
            UserHandle user) {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.name = label;
        applicationInfo.nonLocalizedLabel = label;
        applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        applicationInfo.enabled = true;
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = className;
        activityInfo.nonLocalizedLabel = label;
        activityInfo.applicationInfo = applicationInfo;
        activityInfo.enabled = true;
        activityInfo.exported = true;
        if (user.equals(Process.myUserHandle())) {
            PackageInfo packageInfo = new PackageInfo();
            packageInfo.packageName = packageName;
            packageInfo.applicationInfo = applicationInfo;
            packageInfo.firstInstallTime = packageInfo.lastUpdateTime = System.currentTimeMillis();
            shadowOf(context.getPackageManager()).installPackage(packageInfo);
            shadowOf(context.getPackageManager()).addOrUpdateActivity(activityInfo);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                    new ComponentName(packageName, className), filter);
        }
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        shadowOf(launcherApps).addActivity(user, launcherActivityInfo(activityInfo, user));
        shadowOf(launcherApps).addEnabledPackage(user, packageName);
        shadowOf(launcherApps).addApplicationInfo(user, packageName, applicationInfo);
        return applicationInfo;
    }

    /** What LauncherApps tells of the activity of the user. */
    public static LauncherActivityInfo launcherActivityInfo(ActivityInfo activityInfo,
            UserHandle user) {
        return ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()),
                ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activityInfo,
                                new IncrementalStatesInfo(false, 1f, 0L), user)));
    }

    /** Removes an app of the user from LauncherApps and, for the main user, the package manager. */
    public static void uninstall(String packageName, UserHandle user) {
        Context context = RuntimeEnvironment.getApplication();
        Multimap<UserHandle, LauncherActivityInfo> activities =
                ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "activityList");
        activities.get(user).removeIf(info -> packageName.equals(info.getComponentName()
                .getPackageName()));
        setEnabled(packageName, user, false);
        if (user.equals(Process.myUserHandle())) {
            shadowOf(context.getPackageManager()).removePackage(packageName);
        }
    }

    /** Enables or disables a package of the user, as LauncherApps reports it. */
    public static void setEnabled(String packageName, UserHandle user, boolean enabled) {
        Multimap<UserHandle, String> enabledPackages =
                ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "enabledPackages");
        if (enabled) {
            enabledPackages.put(user, packageName);
        } else {
            enabledPackages.remove(user, packageName);
        }
    }

    /** Calls every registered LauncherApps callback on its handler, as the system does. */
    public static void sendToLauncherApps(Consumer<LauncherApps.Callback> event) {
        List<Pair<LauncherApps.Callback, Handler>> callbacks =
                ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "callbacks");
        for (Pair<LauncherApps.Callback, Handler> callback : callbacks) {
            callback.second.post(() -> event.accept(callback.first));
        }
    }

    /**
     * Runs the main looper and the package handler's worker until both have nothing left to do.
     */
    public static void settle(PackageHandler packageHandler) throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            packageHandler.mThreadExecutor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
