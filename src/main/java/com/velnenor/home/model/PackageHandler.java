/*
 * Keeps an in-memory model of launchable activities, home-screen widget providers, advanced widget
 * activities, pinned shortcuts, and unavailable or suspended packages across all user profiles,
 * and tells registered listeners when that model changes. Platform callbacks arrive through
 * LauncherAppsCompatCallback and the profile tasks and become Runnable tasks queued on one
 * single-thread executor, so model edits run off the main thread in the order they were submitted.
 * Each package task first edits the shared sets through addPackageInfo or removePackageInfo, then
 * posts to the main-thread handler to run the prepare-for-change listeners and the package-change
 * observers. PackageLoaderTask fills the model once and sets mInitialized, and package events are
 * queued only while mHasLoadStarted is true. The remaining methods answer queries about packages,
 * signatures, widget associations, user restrictions and device policy, mostly from the cached
 * sets and otherwise from PackageManager.
 */
package com.velnenor.home.model;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherApps.ShortcutQuery;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Telephony;
import android.util.Log;

import com.velnenor.home.ExternalStoragePreferenceManager;
import com.velnenor.home.R;
import com.velnenor.home.compat.LauncherActivityInfoCompat;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.hiddenapps.HiddenAppsManager;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetProviderLoader;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.NamingThreadFactory;
import com.velnenor.home.util.ObserverList;
import com.velnenor.home.util.ObserverList.DispatchRunnable;
import com.velnenor.home.util.PackageManagerUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fields written by executor tasks and read from other threads are copy-on-write sets, a
 * synchronized map or atomics; mActivities, mAssociatedWidgetMap and the prepare-listener list are
 * plain objects shared by those same threads.
 */
public class PackageHandler {

    private static final String TAG = "PackageHandler";

    /**
     * Compares the widget providers of every profile with mAllWidgets and turns each difference
     * into a package-changed event. It leaves mAllWidgets alone; the queued PackageChangedTask for
     * each package removes and re-adds that package's widgets. Example: mAllWidgets holds (a/W1,
     * u0) and (b/W2, u0), and the scan returns (b/W2, u0) and (c/W3, u0); then a and c are each
     * reported once for u0 and b is not reported.
     */
    public final class WidgetProvidersChangedTask implements Runnable {
        @Override
        public void run() {
            // When the main user is still locked, getInstalledWidgets returns an empty list for
            // each profile, so every known widget shows up as removed here; the resulting
            // PackageChangedTasks return early for the same locked state.
            List<UserComponentName> currentWidgets = getAllInstalledWidgets(mUserManager
                    .getUserProfiles());
            // Components known before but missing from the scan; set difference relies on
            // UserComponentName equality covering both component and user.
            Set<UserComponentName> removedComponents = new HashSet<>(mAllWidgets);
            removedComponents.removeAll(currentWidgets);

            Set<UserComponentName> newComponents = new HashSet<>(currentWidgets);
            newComponents.removeAll(mAllWidgets);

            // Sized for the case where no package repeats; the set collapses packages that have
            // several changed providers or appear in both lists into one event.
            Set<UserPackage> changedPackages = new HashSet<>(
                    removedComponents.size() + newComponents.size());

            for (UserComponentName component : removedComponents) {
                changedPackages.add(new UserPackage(component.componentName.getPackageName(),
                        component.user));
            }

            for (UserComponentName component : newComponents) {
                changedPackages.add(new UserPackage(component.componentName.getPackageName(),
                        component.user));
            }

            // packageChanged drops the event when mHasLoadStarted is false; otherwise it queues on
            // the same single-thread executor, so each change runs after the task that queued it
            // finishes.
            for (UserPackage up : changedPackages) {
                packageChanged(up.packageName, up.user);
            }
        }
    }

    /**
     * Runs when a profile comes back: activities of that user are merged into mActivities right
     * away, then packages are reported as unsuspended in one batch so PackageUnsuspendedTask
     * clears them from mSuspendedApps.
     */
    final class ProfileAvailableTask implements Runnable {

        final UserHandle mUserHandle;

        public ProfileAvailableTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            // getAllActivities leaves out always-hidden apps, so those never reach mActivities
            // from here.
            Map<ActivityItem, AppInfo> activities = getAllActivities(mUserHandle);
            mActivities.putAll(activities);

            List<UserComponentName> widgets = getInstalledWidgets(null, mUserHandle);
            Set<String> packagesToUnsuspend = new HashSet<>(
                    activities.size() + widgets.size());

            for (Map.Entry<ActivityItem, AppInfo> item : activities.entrySet()) {
                String packageName = item.getKey().mPackageName;
                // A package is unsuspended when any of its activities lacks FLAG_SUSPENDED; if a
                // package has one suspended and one normal activity, it is still added.
                if (!item.getValue().isSuspended()) {
                    packagesToUnsuspend.add(packageName);
                }
            }
            // Packages with a home-screen widget for this user are added without a suspension
            // check.
            for (UserComponentName component : widgets) {
                String packageName = component.componentName.getPackageName();
                if (component.user.equals(mUserHandle)) {
                    packagesToUnsuspend.add(packageName);
                }
            }

            // An empty array still queues a task, which then changes nothing but still notifies
            // observers.
            packagesUnsuspended(
                    packagesToUnsuspend.toArray(new String[packagesToUnsuspend.size()]),
                    mUserHandle);
        }
    }

    /**
     * Reports every package that has activities or home-screen widgets in a newly added profile
     * through packageAdded; the model itself is filled later by the PackageAddedTask queued for
     * each package.
     */
    final class ProfileAddedTask implements Runnable {

        final UserHandle mUserHandle;

        public ProfileAddedTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            HashMap<ActivityItem, AppInfo> activities = getAllActivities(mUserHandle);
            List<UserComponentName> widgets = getInstalledWidgets(null, mUserHandle);
            // Capacity assumes no package overlap between activities and widgets; the set removes
            // duplicates.
            Set<String> changedPackages = new HashSet<>(
                    activities.size() + widgets.size());

            for (ActivityItem activity : activities.keySet()) {
                changedPackages.add(activity.mPackageName);
            }
            for (UserComponentName component :  widgets) {
                String packageName = component.componentName.getPackageName();
                if (packageName != null) {
                    changedPackages.add(packageName);
                }
            }
            for (String packageName : changedPackages) {
                // packageAdded also drops any pending install session for that package name before
                // checking mHasLoadStarted.
                packageAdded(packageName, mUserHandle);
            }
        }
    }

    /*
     * The task to run when the specified profile/user is removed, it reports all packages
     * of that profile as removed.
     */
    final class ProfileRemovedTask implements Runnable {

        final UserHandle mUserHandle;

        public ProfileRemovedTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            // The visible activity set, unavailable apps and widgets are read here so that all
            // three loops use one view of the model; copying the concurrent sets fixes their sizes
            // for the capacity below.
            Set<ActivityItem> activities = mActivities.getVisibleActivityItemSet();
            ArrayList<UserPackage> unavailableApps = new ArrayList<>(mUnavailableApps);
            ArrayList<UserComponentName> widgets = new ArrayList<>(mAllWidgets);
            Set<String> changedPackages = new HashSet<>(
                    activities.size() + widgets.size() + unavailableApps.size());

            for (ActivityItem activity : activities) {
                if (mUserHandle.equals(activity.mUser)) {
                    String packageName = activity.mPackageName;
                    if (packageName != null) {
                        changedPackages.add(packageName);
                    }
                }
            }
            // Unavailable packages were stripped from mActivities by PackageUnavailableTask, so
            // they must be picked from mUnavailableApps to be reported as removed too.
            for (UserPackage up : unavailableApps) {
                if (mUserHandle.equals(up.user)) {
                    changedPackages.add(up.packageName);
                }
            }
            for (UserComponentName component :  widgets) {
                if (component.hasUser(mUserHandle)) {
                    String packageName = component.componentName.getPackageName();
                    if (packageName != null) {
                        changedPackages.add(packageName);
                    }
                }
            }

            // Each PackageRemovedTask clears the package's activities, widgets, advanced widgets
            // and unavailable or suspended entries for this user, then notifies on the main
            // thread.
            for (String packageName : changedPackages) {
                packageRemoved(packageName, mUserHandle);
            }
        }
    }

    /*
     * The task to run when a profile/user has become unavailable, it marks the packages of
     * that profile as suspended.
     */
    final class ProfileUnavailableTask implements Runnable {

        /**
         * Activities and widgets stay in the model; the packages are only marked suspended, so the
         * profile's items remain known while it is unavailable.
         */
        final UserHandle mUserHandle;

        public ProfileUnavailableTask(UserHandle userHandle) {
            mUserHandle = userHandle;
        }

        @Override
        public void run() {
            // Only visible activities are scanned; a package that has no visible activity and no
            // widget for this user is not marked suspended.
            Set<ActivityItem> activities = mActivities.getVisibleActivityItemSet();
            Set<String> changedPackages = new HashSet<>(
                    activities.size() + mAllWidgets.size());

            for (ActivityItem activity : activities) {
                if (mUserHandle.equals(activity.mUser)) {
                    String packageName = activity.mPackageName;
                    if (packageName != null && activity.mUser.equals(mUserHandle)) {
                        changedPackages.add(packageName);
                    }
                }
            }
            for (UserComponentName component :  mAllWidgets) {
                if (component.hasUser(mUserHandle)) {
                    String packageName = component.componentName.getPackageName();
                    if (packageName != null && component.user.equals(mUserHandle)) {
                        changedPackages.add(packageName);
                    }
                }
            }

            // One batch for the whole profile, which yields one PackageSuspendedTask and one
            // observer notification.
            packagesSuspended(changedPackages.toArray(new String[changedPackages.size()]),
                    mUserHandle);
        }
    }

    /**
     * An interface for notifying when prepare for package change operation is done.
     */
    public interface OnPrepareForPackageChangeListener {
        /**
         * Called when the change is about to take place.
         * @param packageName which package will change
         */
        void onPrepareForPackageChange(String packageName);
    }

    /**
     * True if wifi offloading is enabled, false if it is disabled.
     */
    public boolean mIsWifiOffloadEnabled;

    private static final String GOOGLE_PLAY_PACKAGE_NAME = "com.android.vending";

    /**
     * Prefix test on the package name; packageName must be non-null. The same two prefixes are
     * checked again in getInstalledAdvancedWidgets.
     */
    public static boolean isAdvWidgetPackageName(String packageName) {
        return packageName.startsWith("com.sonyericsson.advancedwidget.")
                || packageName.startsWith("com.velnenor.advancedwidget.");
    }

    /**
     * True when the package named by the constant above is installed, enabled or not;
     * getPackageInfo returns null when the package is missing.
     */
    public static boolean isGooglePlayPackageInstalled(Context context) {
        return getPackageInfo(context, GOOGLE_PLAY_PACKAGE_NAME) != null;
    }

    public static boolean isGooglePlayPackageInstalledAndEnabled(Context context) {
        PackageInfo pi = getPackageInfo(context, GOOGLE_PLAY_PACKAGE_NAME);
        // Disabled packages are installed but fail this check through applicationInfo.enabled.
        return pi != null && pi.applicationInfo.enabled;
    }

    /**
     * True only for another package whose sharedUserId equals the home app's; packages without a
     * shared user id yield null and never match. Example: home and X both declare the same id
     * gives true, X without a shared id gives false, and the home package itself gives false
     * before any lookup.
     */
    public static boolean isHomeSharedUserId(String packageName, Context context) {
        String homePackageName = context.getPackageName();
        PackageManager pm = context.getPackageManager();
        if (packageName.equals(homePackageName)) {
            return false;
        } else {
            String packageSharedUserId = getSharedUserId(packageName, pm);
            String homeSharedUserId = getSharedUserId(homePackageName, pm);
            return packageSharedUserId != null && packageSharedUserId.equals(homeSharedUserId);
        }
    }

    /**
     * Returns null both when the package is missing, which is logged, and when it declares no
     * shared user id.
     */
    private static String getSharedUserId(String packageName, PackageManager pm) {
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            return packageInfo.sharedUserId;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, packageName + " is not Found. " + e.getMessage());
        }
        return null;
    }

    /**
     * Gets the PackageInfo of a specified app.
     *
     * @param context the context to get package info with.
     * @param packageName which package to get info from.
     * @return app package info.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        // Flags 0 request the bare PackageInfo; the not-found case is turned into a null return
        // instead of an exception.
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            /* Just return pi == null if package is not found */
        }
        return pi;
    }

    public interface OnPackagesLoadedListener {
        /**
         * Get called when package initialize is done.
         */
        void onPackagesLoaded();
    }

    public interface OnShortcutsChangeListener {
        /**
         * Get called when shortcuts owned by a package changed
         * (includes shortcut added, updated, removed, disabled).
         * @param packageName which package has changed shortcuts
         * @param user the user associated with the package changing shortcuts
         */
        void onShortcutsChanged(String packageName, UserHandle user);
        /**
         * Get called when all the pinned shortcuts are reloaded.
         */
        void onShortcutsReloaded();
    }

    /**
     * Read-only view of one launcher activity plus facts about its application;
     * LauncherActivityAppInfo implements it for entries stored in mActivities.
     */
    public interface AppInfo {
        ComponentName getComponentName();
        CharSequence getLabel();
        boolean isSuspended();
        boolean isUpdatedSystemApp();
        boolean isSystemApplication();
        boolean isDisableable();
        UserHandle getUser();
        int getTargetSdk();
        Drawable getIcon(int density);
        LauncherActivityInfoCompat getLauncherActivityCompat();
        long getInstallTime();
    }

    public final Context mContext;
    private final DevicePolicyManager mDevicePolicyManager;
    /**
     * Registered with mLauncherApps in the constructor and receives every package and shortcut
     * callback for this handler.
     */
    final LauncherAppsCompatCallback mLauncherAppsCompatCallback;
    public final LauncherAppsCompat mLauncherApps;
    public final UserManager mUserManager;
    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;
    private final HomeAppWidgetProviderLoader mAppWidgetProviderLoader;
    final PackageManager mPackageManager;
    /**
     * Bound to the main looper; executor tasks post their listener notifications through it so
     * observers of package updates run after the model edit is complete.
     */
    final Handler mMainHandler;
    /**
     * Read once at construction; later changes to safe mode are not reflected.
     */
    public final boolean mIsSafeMode;
    /** The user object containing the information about the primary user for the device.*/
    public final UserHandle mMainUser;
    /** Handles the package installer sessions. */
    public final PackageInstallerHandler mPackageInstallerHandler;
    /**
     * Maps ActivityItem to AppInfo and is written by executor tasks and by ProfileAvailableTask;
     * most query methods here read it.
     */
    final Activities mActivities;
    /** The hidden apps manager. */
    public final HiddenAppsManager mHiddenAppsManager;

    /**
     * Called from runnables posted to mMainHandler, one listener after another in insertion order;
     * duplicates are called more than once.
     */
    final ArrayList<OnPrepareForPackageChangeListener> mPrepareForPackageChangeListeners =
            new ArrayList<>();

    final ObserverList<OnPackageChangeListener> mPackageUpdateObservers = new ObserverList<>();
    final ObserverList<OnPackagesLoadedListener> mPackageLoadObservers = new ObserverList<>();
    public final ObserverList<OnShortcutsChangeListener> mShortcutsChangeObservers =
            new ObserverList<>();

    /**
     * One worker thread, so all queued tasks run one at a time in submission order; a change
     * queued after an add for the same package sees the add's result.
     */
    public final ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor(
            new NamingThreadFactory(TAG));

    /**
     * Keyed by package name; getInstallReason returns -1 for any name absent from this map.
     */
    public final HashMap<String, Integer> mInstallReasons = new HashMap<>();

    /** Contains the list of apps that are unavailable at the moment. */
    public final CopyOnWriteArraySet<UserPackage> mUnavailableApps = new CopyOnWriteArraySet<>();
    /** Contains the list of apps that are suspended at the moment. */
    final CopyOnWriteArraySet<UserPackage> mSuspendedApps = new CopyOnWriteArraySet<>();
    /**
     * Home-screen widget providers per user. Copy-on-write lets readers iterate a stable snapshot
     * while executor tasks add and remove entries.
     */
    public final CopyOnWriteArraySet<UserComponentName> mAllWidgets = new CopyOnWriteArraySet<>();
    /**
     * Advanced widget activities, tracked without a user since they are only collected for the
     * main user.
     */
    public final CopyOnWriteArraySet<ComponentName> mAllAdvWidgets = new CopyOnWriteArraySet<>();
    /**
     * Keyed by package, user and shortcut id. Single calls are synchronized by the wrapper; loops
     * and multi-step updates lock on this map explicitly.
     */
    public final Map<ShortcutKey, ShortcutInfo> mAllPinnedShortcuts = Collections.synchronizedMap(
            new HashMap<>());
    /**
     * Read and written while holding the mAllPinnedShortcuts lock; true once a full load found
     * shortcut support for every profile.
     */
    public boolean mAllPinnedShortcutsLoaded;

    /**
     * Set by PackageLoaderTask inside a block synchronized on this handler, the same lock
     * addOnPackagesLoadedListener holds.
     */
    public final AtomicBoolean mInitialized = new AtomicBoolean(false);
    /**
     * Gates every package event: while it is false, packageAdded, packageChanged, packageRemoved,
     * the suspend methods and the availability callbacks drop events instead of queueing them.
     */
    public final AtomicBoolean mHasLoadStarted = new AtomicBoolean(false);

    /**
     * Inverse of the enable_package_changed_receiver resource; when true, the add, change and
     * remove tasks push the package name to ExternalStoragePreferenceManager.update.
     */
    private final boolean mNeedExternalPackagesUpdate;

    /**
     * The signature of the 'android' package. This is used for determining if an activity is
     * part of the system or not.
     */
    private Signature mSystemSignature;
    /** Maps widgets to the name of their associated app. */
    final HashMap<UserComponentName, String> mAssociatedWidgetMap;
    /** Holds the attributes of packages. */
    final PackageAttributes mPackageAttributes;

    /**
     * The callback is registered before mMainHandler, mActivities and mPackageInstallerHandler are
     * assigned; package events that arrive before loading starts are dropped by the
     * mHasLoadStarted checks.
     */
    public PackageHandler(Context context, PackageManager packageManager,
                          LauncherAppsCompat launcherApps,
                          AdvWidgetProviderHelper advWidgetProviderHelper,
                          HomeAppWidgetProviderLoader appWidgetProviderLoader) {
        mContext = context;
        mPackageManager = packageManager;
        mAdvWidgetProviderHelper = advWidgetProviderHelper;
        mAppWidgetProviderLoader = appWidgetProviderLoader;
        mDevicePolicyManager = (DevicePolicyManager) mContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        mLauncherAppsCompatCallback = new LauncherAppsCompatCallback();
        mLauncherApps = launcherApps;
        mUserManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        mLauncherApps.registerCallback(mLauncherAppsCompatCallback);
        mMainHandler = new Handler(Looper.getMainLooper());
        mIsSafeMode = mPackageManager.isSafeMode();
        // The resource enables a separate package-changed receiver; when it is off, this handler
        // does the external-storage updates itself.
        mNeedExternalPackagesUpdate =
                !mContext.getResources().getBoolean(R.bool.enable_package_changed_receiver);
        // The user this process runs as is treated as the main user; every other profile gets
        // badged icons, is excluded from disabling and is started through LauncherApps.
        mMainUser = android.os.Process.myUserHandle();
        mHiddenAppsManager = new HiddenAppsManager(mContext);
        mPackageAttributes = new PackageAttributes(mContext, mPackageManager);
        mActivities = new Activities();
        mPackageInstallerHandler = new PackageInstallerHandler(
                mPackageManager.getPackageInstaller(), this);
        mAssociatedWidgetMap = new HashMap<>();
    }

    /**
     * Turns LauncherApps callbacks into handler calls; every branch ends in a method that queues a
     * task or in an early return, so no model work runs on the calling thread.
     */
    private final class LauncherAppsCompatCallback implements LauncherAppsCompat.Callback {

        LauncherAppsCompatCallback() {
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            packageRemoved(packageName, user);
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            packageAdded(packageName, user);
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            // A disabled package is handled as removed so its activities leave the model; a later
            // re-enable arrives as another change and goes through PackageChangedTask, which adds
            // them back.
            if (isPackageEnabled(packageName, user)) {
                packageChanged(packageName, user);
            } else {
                // A disabled package is handled as removed.
                packageRemoved(packageName, user);
            }
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
            // A non-replacing batch becomes one PackageAvailableTask, and is dropped entirely if
            // loading has not started.
            if (!replacing) {
                if (mHasLoadStarted.get()) {
                    mThreadExecutor.execute(new PackageAvailableTask(packageNames, user));
                }
            } else {
                // Each replaced package becomes a PackageChangedTask, which removes the old
                // information and adds the new one in a single task.
                for (String s : packageNames) {
                    // Since we are replacing we should remove first and then add.
                    packageChanged(s, user);
                }
            }
        }

        @Override
        public void onPackagesUnavailable(final String[] packageNames, final UserHandle user,
                final boolean replacing) {
            // Replacing batches are ignored here; their matching available callback with replacing
            // set goes through the packageChanged branch above.
            if (!replacing) {
                if (mHasLoadStarted.get()) {
                    mThreadExecutor.execute(new PackageUnavailableTask(packageNames, user));
                }
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onPackagesSuspended(String[] packageNames, final UserHandle user) {
            // Suspension callbacks reuse the same gated path as ProfileUnavailableTask.
            packagesSuspended(packageNames, user);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public void onPackagesUnsuspended(String[] packageNames, final UserHandle user) {
            packagesUnsuspended(packageNames, user);
        }

        @Override
        public void onShortcutsChanged(String packageName, UserHandle user) {
            // Shortcut changes are queued even before mHasLoadStarted, so they stay in order with
            // the loader on the same executor.
            mThreadExecutor.execute(new ShortcutsChangedTask(packageName, user));
        }
    }

    /**
     * Task to run when there is an update to activities/widgets of a package.
     */
    final class PackageChangedTask implements Runnable {

        final String mPackageName;
        final UserHandle mUser;

        public PackageChangedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            // The check uses the main user even for work profiles: while it is locked the change
            // is neither applied nor announced.
            if (!CompatUtils.isUserUnlocked(mUserManager, mMainUser)) {
                return;
            }

            List<LauncherActivityInfoCompat> activities = mLauncherApps.getActivityList(
                    mPackageName,
                    mUser);
            // A null activity list ends the task before any removal, so the previous information
            // for the package stays in place.
            if (activities == null) {
                return;
            }

            // Both widget lists are queried before the removal so that removal and re-add run back
            // to back with fresh data.
            List<UserComponentName> widgets = getInstalledWidgets(mPackageName, mUser);
            List<ComponentName> advWidgets = getInstalledAdvancedWidgets(mPackageName, mUser);
            // Remove all information about the package (even if the package is already
            // uninstalled).
            removePackageInfo(mPackageName, mUser);
            // Then update it by adding the new
            addPackageInfo(activities, widgets, advWidgets, mPackageName, mUser);

            // Runs for removed and re-added packages alike; update gets only the package name,
            // with no user.
            if (mNeedExternalPackagesUpdate) {
                ExternalStoragePreferenceManager.getInstance(mContext).update(mPackageName);
            }

            // Prepare listeners run first in the same main-thread runnable, so they see the
            // package before package-change observers react to it.
            mMainHandler.post(() -> {
                notifyPrepareForPackageChange(mPackageName);

                // The notifier wraps this task, giving the observer dispatch the package name and
                // user that changed.
                PackageChangedNotifier o = new PackageChangedNotifier(PackageChangedTask.this);
                mPackageUpdateObservers.notifyObservers(o);
            });
        }
    }

    /**
     * Task to run when a package is added, it runs to collect the add activity
     * and widget information.
     */
    final class PackageAddedTask implements Runnable {

        final String mPackageName;
        final UserHandle mUser;

        public PackageAddedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            // Unlike the change task, there is no unlock check and no prior removal;
            // addPackageInfo merges into the sets, and mAllWidgets ignores components it already
            // holds.
            List<LauncherActivityInfoCompat> activities = mLauncherApps.getActivityList(mPackageName,
                    mUser);
            if (activities == null) {
                return;
            }

            List<UserComponentName> widgets = getInstalledWidgets(mPackageName, mUser);
            List<ComponentName> advWidgets = getInstalledAdvancedWidgets(mPackageName, mUser);
            addPackageInfo(activities, widgets, advWidgets, mPackageName, mUser);

            if (mNeedExternalPackagesUpdate) {
                ExternalStoragePreferenceManager.getInstance(mContext).update(mPackageName);
            }

            // Added packages skip the prepare-for-change listeners; only the package-change
            // observers are told.
            mMainHandler.post(() -> {
                PackageAddedNotifier o = new PackageAddedNotifier(PackageAddedTask.this);
                mPackageUpdateObservers.notifyObservers(o);
            });
        }
    }

    /**
     * Task to run when a package is removed, it will remove activity and widget information.
     */
    final class PackageRemovedTask implements Runnable {

        final String mPackageName;
        final UserHandle mUser;

        public PackageRemovedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            // Removal runs whether or not the package is still installed, and clears its
            // unavailable and suspended entries for this user.
            removePackageInfo(mPackageName, mUser);

            if (mNeedExternalPackagesUpdate) {
                ExternalStoragePreferenceManager.getInstance(mContext).update(mPackageName);
            }

            mMainHandler.post(() -> {
                notifyPrepareForPackageChange(mPackageName);

                PackageRemovedNotifier o = new PackageRemovedNotifier(PackageRemovedTask.this);
                mPackageUpdateObservers.notifyObservers(o);
            });
        }
    }

    /**
     * Re-adds information for a batch of packages that became available; names whose activity list
     * is null are skipped in the model but still appear in the notifications.
     */
    final class PackageAvailableTask implements Runnable {

        final String[] mPackageNames;
        final UserHandle mUser;

        public PackageAvailableTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                List<LauncherActivityInfoCompat> activities = mLauncherApps.getActivityList(
                        packageName, mUser);
                if (activities == null) {
                    continue;
                }

                List<UserComponentName> widgets = getInstalledWidgets(packageName, mUser);
                List<ComponentName> advWidgets = getInstalledAdvancedWidgets(packageName, mUser);

                // Always add since these lists are removed in the unavailable task.
                addPackageInfo(activities, widgets, advWidgets, packageName, mUser);
            }

            mMainHandler.post(() -> {
                // The empty check skips the per-package loop when no prepare listener is
                // registered.
                if (!mPrepareForPackageChangeListeners.isEmpty()) {
                    for (String packageName : mPackageNames) {
                        notifyPrepareForPackageChange(packageName);
                    }
                }

                PackageAvailableNotifier o = new PackageAvailableNotifier(PackageAvailableTask.this);
                mPackageUpdateObservers.notifyObservers(o);
            });
        }
    }

    /**
     * Strips the model for each package, then records it as unavailable so it can still be found
     * by isPackageUnavailable and ProfileRemovedTask.
     */
    final class PackageUnavailableTask implements Runnable {

        final String[] mPackageNames;
        final UserHandle mUser;

        public PackageUnavailableTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                // Must come before the add below: removePackageInfo also takes the package out of
                // mUnavailableApps, so the reverse order would erase the new entry.
                removePackageInfo(packageName, mUser);

                mUnavailableApps.add(new UserPackage(packageName, mUser));
            }

            mMainHandler.post(() -> {
                PackageUnavailableNotifier o = new PackageUnavailableNotifier(
                        PackageUnavailableTask.this);
                mPackageUpdateObservers.notifyObservers(o);
            });
        }
    }

    /**
     * Only records the suspension; activities and widgets stay in the model, and no
     * prepare-for-change listener is called.
     */
    final class PackageSuspendedTask implements Runnable {

        final String[] mPackageNames;
        final UserHandle mUser;

        public PackageSuspendedTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                // Re-adding a package that is already suspended leaves the set unchanged but still
                // notifies observers.
                mSuspendedApps.add(new UserPackage(packageName, mUser));
            }

            mMainHandler.post(() -> {
                PackageSuspendedNotifier o = new PackageSuspendedNotifier(PackageSuspendedTask.this);
                mPackageUpdateObservers.notifyObservers(o);
            });
        }
    }

    final class PackageUnsuspendedTask implements Runnable {

        final String[] mPackageNames;
        final UserHandle mUser;

        public PackageUnsuspendedTask(String[] packageNames, UserHandle user) {
            mPackageNames = packageNames;
            mUser = user;
        }

        @Override
        public void run() {
            for (String packageName : mPackageNames) {
                // Names that were not suspended are ignored by the set removal.
                mSuspendedApps.remove(new UserPackage(packageName, mUser));
            }

            mMainHandler.post(() -> {
                if (!mPrepareForPackageChangeListeners.isEmpty()) {
                    for (String packageName : mPackageNames) {
                        notifyPrepareForPackageChange(packageName);
                    }
                }

                PackageUnsuspendedNotifier o = new PackageUnsuspendedNotifier(PackageUnsuspendedTask.this);
                mPackageUpdateObservers.notifyObservers(o);
            });
        }
    }

    /**
     * Loads all pinned shortcuts of every profile once; a later run returns at once after a
     * successful load.
     */
    public final class ShortcutsReloadTask implements Runnable {

        @Override
        public void run() {
            // The flag is checked under the map's lock, but the platform queries below run outside
            // it so readers of the map are not blocked.
            synchronized (mAllPinnedShortcuts) {
                if (mAllPinnedShortcutsLoaded) {
                    // Shortcuts are already loaded
                    return;
                }
            }

            // Actually load shortcuts outside the lock.
            boolean supportsShortcuts = true;
            HashMap<ShortcutKey, ShortcutInfo> shortcuts = new HashMap<>();
            for (UserHandle user : mUserManager.getUserProfiles()) {
                Map<ShortcutKey, ShortcutInfo> userPinnedShortcuts
                        = getPinnedShortcuts(null, user);
                // A null result means the platform is older, host permission is missing or the
                // query failed; one such profile makes the whole reload count as unsupported.
                if (userPinnedShortcuts == null) {
                   supportsShortcuts = false;
                   break;
                }
                shortcuts.putAll(userPinnedShortcuts);
            }

            synchronized (mAllPinnedShortcuts) {
                // The map is cleared in either case; when shortcuts are unsupported it stays empty
                // and the loaded flag stays false, so a later reload tries again.
                mAllPinnedShortcuts.clear();
                if (supportsShortcuts == true) {
                    mAllPinnedShortcuts.putAll(shortcuts);
                    mAllPinnedShortcutsLoaded = true;
                }
            }

            // Observers are told of a reload even when nothing was loaded.
            DispatchRunnable dispatch = new DispatchRunnable() {
                @Override
                public void run(Object observer) {
                    ((OnShortcutsChangeListener) observer).onShortcutsReloaded();
                }
            };
            mShortcutsChangeObservers.notifyObservers(dispatch);
        }
    }

    /**
     * Refreshes the cached pinned shortcuts of one package and user after the platform reports a
     * change; deletions go to package-change observers and updates to shortcut observers.
     */
    private final class ShortcutsChangedTask implements Runnable {
        final String mPackageName;
        final UserHandle mUser;

        public ShortcutsChangedTask(String packageName, UserHandle user) {
            mPackageName = packageName;
            mUser = user;
        }

        @Override
        public void run() {
            boolean pinnedShortcutsChanged = false;
            // A null result makes every cached key of this package and user count as deleted
            // below.
            Map<ShortcutKey, ShortcutInfo> pinnedShortcuts =
                    getPinnedShortcuts(mPackageName, mUser);

            final ArrayList<ShortcutKey> deletedShortcuts = new ArrayList<>();

            // Synchronize on mAllPinnedShortcuts since shortcuts are added there.
            synchronized (mAllPinnedShortcuts) {
                // Iterates a copy of the keys so entries can be put and removed inside the loop
                // without disturbing the iteration.
                ArrayList<ShortcutKey> list = new ArrayList<>(mAllPinnedShortcuts.keySet());
                Iterator<ShortcutKey> it = list.iterator();
                while (it.hasNext()) {
                    ShortcutKey key = it.next();
                    // Only keys already in the cache are examined; a newly pinned shortcut enters
                    // the map through addPinnedShortcut or a reload. Example: cache holds p/u0/s1
                    // and p/u0/s2, the query returns s1 only, so s1 is replaced and s2 is removed
                    // and reported.
                    if (key.packageName.equals(mPackageName)) {
                        if (key.user.equals(mUser)) {
                            ShortcutInfo newShortcut = null;
                            if (pinnedShortcuts != null) {
                                newShortcut = pinnedShortcuts.get(key);
                            }
                            if (newShortcut != null) {
                                // Replace the old shortcut with the new data.
                                mAllPinnedShortcuts.put(key, newShortcut);
                                pinnedShortcutsChanged = true;
                            } else {
                                // Shortcut was removed.
                                mAllPinnedShortcuts.remove(key);
                                deletedShortcuts.add(key);
                            }
                        }
                    }
                }
            }

            // Dispatched from the executor thread after the lock is released, with the list of
            // keys gathered above.
            if (deletedShortcuts.size() > 0) {
                DispatchRunnable dispatch = new DispatchRunnable() {
                    @Override
                    public void run(Object observer) {
                        OnPackageChangeListener listener = ((OnPackageChangeListener) observer);
                        if (listener != null) {
                            ((OnPackageChangeListener) observer).onShortcutsDeleted(deletedShortcuts);
                        }
                    }
                };
                mPackageUpdateObservers.notifyObservers(dispatch);
            }

            // Only sent when at least one existing shortcut was replaced with new data.
            if (pinnedShortcuts != null && pinnedShortcutsChanged) {
                DispatchRunnable dispatch = new DispatchRunnable() {
                    @Override
                    public void run(Object observer) {
                        ((OnShortcutsChangeListener) observer).onShortcutsChanged(mPackageName,
                                mUser);
                    }
                };
                mShortcutsChangeObservers.notifyObservers(dispatch);
            }
        }
    }

    /**
     * Starts the package loading once the main user is unlocked. Registered for
     * ACTION_USER_UNLOCKED when the user is still locked at start, and unregistered after the
     * first unlock.
     */
    public static final class UserUnlockedReceiver extends BroadcastReceiver {

        /**
         * The loader task is kept so the receiver can start it once the user unlocks.
         */
        private final PackageHandler mPackageHandler;
        private final PackageLoaderTask mLoaderTask;

        public UserUnlockedReceiver(PackageHandler packageHandler, PackageLoaderTask loaderTask) {
            mPackageHandler = packageHandler;
            mLoaderTask = loaderTask;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first stops later unlock broadcasts from queueing the loader again.
            if (Intent.ACTION_USER_UNLOCKED.equals(intent.getAction())) {
                mPackageHandler.mContext.unregisterReceiver(this);
                mPackageHandler.mThreadExecutor.execute(mLoaderTask);
            }
        }
    }

    /**
     * Builds the whole model once: activities, unavailable and suspended packages, widgets,
     * advanced widgets and pinned shortcuts, then install sessions, and finally announces that
     * loading is done.
     */
    public final class PackageLoaderTask implements Runnable {

        @Override
        public void run() {
            Log.d(TAG, "Running PackageLoaderTask");
            // Whether the named package holds the custom permission decides if internet permission
            // attributes are tracked; addPackageInfo and removePackageInfo read this field later.
            mIsWifiOffloadEnabled =
                    (mPackageManager.checkPermission(
                            "com.velnenor.home.permission.WIFIOFFLOAD",
                            "com.velnenor.vzwwifioffload") == PackageManager.PERMISSION_GRANTED);

            mPackageAttributes.loadPackageAttributes(mIsWifiOffloadEnabled);

            List<UserHandle> users = mUserManager.getUserProfiles();

            // Activities must be in place first: getUnavailablePackages and getSuspendedPackages
            // both read mActivities.
            mActivities.initVisibleActivities(getAllActivities(users));
            // The package names returned by updateAll become the candidates for unavailable apps.
            Set<String> changedPackages =
                    ExternalStoragePreferenceManager.getInstance(mContext).updateAll();
            HashSet<UserPackage> visibleUnavailablePackages =
                    getUnavailablePackages(changedPackages, users);
            Set<UserPackage> suspendedPackages = getSuspendedPackages(users);

            ArrayList<UserComponentName> widgets = getAllInstalledWidgets(users);
            // Advanced widgets are only collected from packages that share this app's uid and
            // match the advanced widget prefixes.
            String[] packages = mPackageManager.getPackagesForUid(
                    mContext.getApplicationInfo().uid);
            ArrayList<ComponentName> advWidgets = new ArrayList<>();
            // getPackagesForUid may return null, which leaves the advanced widget list empty.
            if (packages != null) {
                for (String packageName : packages) {
                    if (isAdvWidgetPackageName(packageName)) {
                        advWidgets.addAll(getAdvancedWidgetComponentsFromPackage(packageName));
                    }
                }
            }

            // Same rule as ShortcutsReloadTask: one profile without support discards all
            // shortcuts, and the loaded flag stays false.
            boolean supportsShortcuts = true;
            HashMap<ShortcutKey, ShortcutInfo> shortcuts = new HashMap<>();
            for (UserHandle user : users) {
                Map<ShortcutKey, ShortcutInfo> userPinnedShortcuts = getPinnedShortcuts(null, user);
                if (userPinnedShortcuts == null) {
                    supportsShortcuts = false;
                    break;
                }
                shortcuts.putAll(userPinnedShortcuts);
            }

            // Ready to initialize. Add all our findings.
            mAllWidgets.addAll(widgets);
            mAllAdvWidgets.addAll(advWidgets);
            mUnavailableApps.addAll(visibleUnavailablePackages);
            mSuspendedApps.addAll(suspendedPackages);
            if (supportsShortcuts) {
                // Synchronize on AllShortcuts since shortcuts are changed/added
                // from other threads as well.
                synchronized (mAllPinnedShortcuts) {
                    mAllPinnedShortcuts.putAll(shortcuts);
                    mAllPinnedShortcutsLoaded = true;
                }
            }

            // Install sessions are loaded before listeners learn that packages are loaded, so
            // promise items are counted by then.
            mPackageInstallerHandler.loadSessions();

            // mInitialized is set before load observers are notified, under the lock that
            // addOnPackagesLoadedListener holds. A listener added after this point is posted
            // directly instead of being registered.
            synchronized (PackageHandler.this) {
                mInitialized.set(true);
                Log.d(TAG, "onPackagesLoaded");
                PackagesLoadedNotifier o = new PackagesLoadedNotifier(this);
                mPackageLoadObservers.notifyObservers(o);
            }
            // Runs after the lock is released: listeners registered before initialization were
            // just notified, and later ones are posted directly, so the registrations are no
            // longer needed.
            mPackageLoadObservers.unregisterAll();
        }
    }

    /**
     * Adapts one LauncherActivityInfoCompat to AppInfo; the disableable flag is computed by
     * populateActivityMap, and the main-profile flag decides between plain and badged icons.
     */
    private static final class LauncherActivityAppInfo implements AppInfo {

        private final LauncherActivityInfoCompat mLauncherActivityInfo;
        private final boolean mDisableable;
        private boolean mMainProfile;

        public LauncherActivityAppInfo(LauncherActivityInfoCompat launcherActivityInfo,
                boolean disableable, boolean mainUser) {
            mLauncherActivityInfo = launcherActivityInfo;
            mDisableable = disableable;
            mMainProfile = mainUser;
        }

        @Override
        public ComponentName getComponentName() {
            return mLauncherActivityInfo.getComponentName();
        }

        @Override
        public CharSequence getLabel() {
            return mLauncherActivityInfo.getLabel();
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean isSuspended() {
            // FLAG_SUSPENDED exists from Nougat on, so earlier platforms report every app as not
            // suspended.
            if (CompatUtils.hasNougatOrHigher()) {
                return (mLauncherActivityInfo.getApplicationInfo().flags
                        & ApplicationInfo.FLAG_SUSPENDED)
                        == ApplicationInfo.FLAG_SUSPENDED;
            }
            return false;
        }

        @Override
        public boolean isUpdatedSystemApp() {
            // Bit test against the application flags; true for system apps that received an
            // update.
            return (mLauncherActivityInfo.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
                    == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        }

        @Override
        public boolean isSystemApplication() {
            return (mLauncherActivityInfo.getApplicationInfo().flags
                    & ApplicationInfo.FLAG_SYSTEM) != 0;
        }

        @Override
        public boolean isDisableable() {
            return mDisableable;
        }

        @Override
        public UserHandle getUser() {
            return mLauncherActivityInfo.getUser();
        }

        @Override
        public int getTargetSdk() {
            return mLauncherActivityInfo.getApplicationInfo().targetSdkVersion;
        }

        @Override
        public Drawable getIcon(int density) {
            Drawable ret;
            // Apps of other profiles get the badged icon so they can be told apart from main-user
            // apps.
            if (mMainProfile) {
                ret = mLauncherActivityInfo.getIcon(density);
            } else {
                ret = mLauncherActivityInfo.getBadgedIcon(density);
            }
            return ret;
        }

        @Override
        public LauncherActivityInfoCompat getLauncherActivityCompat() {
            return mLauncherActivityInfo;
        }

        @Override
        public long getInstallTime() {
            return mLauncherActivityInfo.getFirstInstallTime();
        }
    }

    /**
     * Each registration stores the listener with the handler passed in alongside it in the
     * observer list.
     */
    public final void addOnShortcutsChangeListener(OnShortcutsChangeListener listener,
            Handler handler) {
        mShortcutsChangeObservers.registerObserver(listener, handler);
    }

    public final void addOnPackageChangeListener(OnPackageChangeListener listener,
                                           Handler handler) {
        mPackageUpdateObservers.registerObserver(listener, handler);
    }

    public final void removeOnPackageChangeListener(OnPackageChangeListener listener) {
        mPackageUpdateObservers.unregisterObserver(listener);
    }

    /**
     * Synchronized with the loader's publish block: a listener is either registered before the
     * loaded notification or, once mInitialized is set, posted straight to its handler; it cannot
     * miss the event or get it twice.
     */
    public final synchronized void addOnPackagesLoadedListener(OnPackagesLoadedListener listener,
                                            Handler handler) {
        if (mInitialized.get()) {
            handler.post(listener::onPackagesLoaded);
        } else {
            mPackageLoadObservers.registerObserver(listener, handler);
        }
    }

    public final void removeOnPackagesLoadedListener(OnPackagesLoadedListener listener) {
        mPackageLoadObservers.unregisterObserver(listener);
    }

    /**
     * Plain list with no duplicate check; read on the main thread inside posted notifications.
     */
    public final void addOnPrepareForPackageChangeListener(OnPrepareForPackageChangeListener listener) {
        mPrepareForPackageChangeListeners.add(listener);
    }

    public final void removeOnPrepareForPackageChangeListener(OnPrepareForPackageChangeListener
                                                        listener) {
        mPrepareForPackageChangeListeners.remove(listener);
    }

    /**
     * Runs on the caller's thread; the tasks call it from runnables posted to mMainHandler.
     */
    final void notifyPrepareForPackageChange(String packageName) {
        for (OnPrepareForPackageChangeListener listener : mPrepareForPackageChangeListeners) {
            listener.onPrepareForPackageChange(packageName);
        }
    }

    /**
     * The pending install session for the package is dropped even before loading starts; only
     * queueing the add task depends on mHasLoadStarted.
     */
    final void packageAdded(String packageName, UserHandle user) {
        PackageInstallerHandler.InstallSession installSession =
                mPackageInstallerHandler.getInstallSession(packageName);
        if (installSession != null) {
            mPackageInstallerHandler.removeInstallSession(installSession, true, false);
        }
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageAddedTask(packageName, user));
        }
    }

    /**
     * Queues a remove-then-add refresh; dropped while loading has not started.
     */
    public final void packageChanged(String packageName, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageChangedTask(packageName, user));
        }
    }

    public final void packageRemoved(String packageName, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageRemovedTask(packageName, user));
        }
    }

    /**
     * These two receive whole batches so a profile change produces one task and one notification.
     */
    final void packagesSuspended(String[] packageNames, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageSuspendedTask(packageNames, user));
        }
    }

    final void packagesUnsuspended(String[] packageNames, UserHandle user) {
        if (mHasLoadStarted.get()) {
            mThreadExecutor.execute(new PackageUnsuspendedTask(packageNames, user));
        }
    }

    public final void startAppDetailsActivity(String packageName) {
        startAppDetailsActivity(packageName, mMainUser);
    }

    /**
     * An empty class name is passed, so only the package part of the component identifies the
     * details page.
     */
    public final void startAppDetailsActivity(String packageName, UserHandle user) {
        mLauncherApps.startAppDetailsActivity(
                new ComponentName(packageName, ""), user);
    }

    final HashMap<ActivityItem, AppInfo> getAllActivities(UserHandle user) {
        return getAllActivities(Collections.singletonList(user));
    }

    /**
     * Users whose activity list is null are skipped; keys carry the user, so the same activity in
     * two profiles gives two entries.
     */
    final HashMap<ActivityItem, AppInfo> getAllActivities(List<UserHandle> users) {
        HashMap<ActivityItem, AppInfo> activities =
                new HashMap<>();
        for (UserHandle user : users) {
            List<LauncherActivityInfoCompat> ressolved = mLauncherApps.getActivityList(null, user);
            if (ressolved != null) {
                populateActivityMap(activities, ressolved, user);
            }
        }

        return activities;
    }

    /**
     * Fills the map with every non-null activity that is not always hidden, computing for each
     * whether it may be disabled.
     */
    private void populateActivityMap(Map<ActivityItem, AppInfo> map,
            List<LauncherActivityInfoCompat> activityList, UserHandle user) {
        boolean mainUser = user.equals(mMainUser);
        for (LauncherActivityInfoCompat activityInfo : activityList) {
            // Skip missing entries.
            if (activityInfo != null) {
                ActivityItem item = new ActivityItem(activityInfo.getComponentName(), user);
                Map<ActivityItem, String> alwaysHiddenApps = mHiddenAppsManager.mAlwaysHiddenApps;
                // A null always-hidden map hides nothing.
                if (alwaysHiddenApps == null || !alwaysHiddenApps.containsKey(item)) {
                    ApplicationInfo appInfo = activityInfo.getApplicationInfo();
                    String packageName = appInfo.packageName;
                    boolean disableable = false;
                    // Rules: non-system apps are never disableable; system apps with
                    // DISABLE_BLACK_LISTED are not; platform-signed system apps need
                    // DISABLE_WHITE_LISTED; any other system app is disableable. Example: a system
                    // app signed with another key and not blacklisted gives true.
                    if (isSystemApplication(appInfo)
                            && !mPackageAttributes.hasAttribute(packageName,
                            PackageAttributes.PackageAttribute.DISABLE_BLACK_LISTED)) {
                        // The system signature is fetched once and reused; it is looked up only
                        // when a candidate system app is found.
                        if (mSystemSignature == null) {
                            mSystemSignature = getFirstSignature("android");
                        }
                        // Restrict the disabling of activities as much as possible.
                        disableable = ((mSystemSignature != null) && (mSystemSignature
                                .equals(getFirstSignature(packageName))));
                        if (disableable) {
                            // Platform signed apps can only be disabled when white listed.
                            disableable =
                                    mPackageAttributes.hasAttribute(packageName,
                                            PackageAttributes.PackageAttribute
                                                    .DISABLE_WHITE_LISTED);
                        } else {
                            // Other system applications can be disabled.
                            disableable = true;
                        }
                    }
                    map.put(item, new LauncherActivityAppInfo(
                            activityInfo, disableable, mainUser));
                }
            }
        }
    }

    /*
     * Fetch the signature for a package.
     */
    private Signature getFirstSignature(String packageName) {
        // Compares only the first signature; returns null when the package is missing or has no
        // signatures.
        try {
            PackageInfo packageInfo = mPackageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures != null && packageInfo.signatures.length > 0) {
                return packageInfo.signatures[0];
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package is not installed.
        }
        return null;
    }

    /*
     * Checks if the package is a system application.
     */
    public final boolean isSystemApplication(String packageName) {
        // False for packages PackageManager cannot find.
        boolean ret = false;
        try {
            ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, 0);
            if (info != null) {
                ret = isSystemApplication(info);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // packageName does not exist
        }
        return ret;
    }

    private static boolean isSystemApplication(ApplicationInfo appInfo) {
        return (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Reads the flags directly; a missing package gives false.
     */
    public final boolean isUpdatedSystemApp(String packageName) {
        try {
            ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // packageName does not exist
        }
        return false;
    }

    /**
     * The attribute is added by addPackageInfo when wifi offload is enabled, and by
     * loadPackageAttributes.
     */
    public final boolean isInternetPermissionGranted(String packageName) {
        return mPackageAttributes
                .hasAttribute(packageName, PackageAttributes.PackageAttribute.INTERNET_PERMISSION);
    }

    /**
     * Merges one package's activities, widgets and advanced widgets into the model and refreshes
     * its unavailable, suspended and internet-permission state.
     */
    final void addPackageInfo(List<LauncherActivityInfoCompat> activities,
            List<UserComponentName> widgets, List<ComponentName> advWidgets, String packageName,
            UserHandle user) {
        HashMap<ActivityItem, AppInfo> activityMap = new HashMap<>();
        populateActivityMap(activityMap, activities, user);
        mActivities.putAll(activityMap);

        // addAll returns true only when at least one component was new; observers are then
        // notified right away on the executor thread, ahead of the task's posted notification.
        // Re-adding the same widgets gives false and no notification.
        if (mAllWidgets.addAll(widgets)) {
            PackageWidgetsAddedNotifier o = new PackageWidgetsAddedNotifier(this, packageName, user);
            mPackageUpdateObservers.notifyObservers(o);
        }

        mAllAdvWidgets.addAll(advWidgets);

        UserPackage up = new UserPackage(packageName, user);
        // A package with fresh information is available again.
        mUnavailableApps.remove(up);
        // Suspension is judged from the first entry in the map's iteration order; a package with
        // no activities is always marked not suspended.
        if (!activityMap.isEmpty() && activityMap.values().iterator().next().isSuspended()) {
            mSuspendedApps.add(up);
        } else {
            mSuspendedApps.remove(up);
        }

        // Only the add side is recorded here; removePackageInfo removes the same attribute when
        // offload is enabled.
        if (mIsWifiOffloadEnabled) {
            boolean hasInternetPermission = (mPackageManager.checkPermission(
                    Manifest.permission.INTERNET,
                    packageName) == PackageManager.PERMISSION_GRANTED);
            if (hasInternetPermission) {
                mPackageAttributes.addAttributeToPackage(packageName,
                        PackageAttributes.PackageAttribute.INTERNET_PERMISSION);
            }
        }
    }

    /**
     * Removes one package's entries for one user from activities, widgets, unavailable and
     * suspended sets; advanced widgets are removed for the package regardless of the user.
     */
    final void removePackageInfo(String packageName, UserHandle user) {
        mActivities.removeActivities(packageName, user);
        // Matches are collected first and removed with one removeAll, which avoids removing inside
        // the iteration of the copy-on-write set.
        List<UserComponentName> widgetToRemove = new ArrayList<>();
        for (UserComponentName component : mAllWidgets) {
            if (component.hasPackageName(packageName) && component.hasUser(user)) {
                widgetToRemove.add(component);
            }
        }
        mAllWidgets.removeAll(widgetToRemove);

        removeAdvancedWidgets(packageName);

        UserPackage up = new UserPackage(packageName, user);
        mUnavailableApps.remove(up);
        mSuspendedApps.remove(up);

        if (mIsWifiOffloadEnabled) {
            mPackageAttributes.removeAttributeFromPackage(packageName,
                    PackageAttributes.PackageAttribute.INTERNET_PERMISSION);
        }
    }

    /**
     * Returns the package's or, for a null name, the user's providers that belong to the
     * home-screen category, and records widget-to-app associations found in their metadata.
     */
    final List<UserComponentName> getInstalledWidgets(String packageName, UserHandle user) {
        List<AppWidgetProviderInfo> providers = null;
        // While the main user is locked nothing is queried and the association map is left
        // untouched.
        if (!CompatUtils.isUserUnlocked(mUserManager, mMainUser)) {
            return Collections.emptyList();
        }

        if (packageName == null) {
            providers = mAppWidgetProviderLoader.getAppWidgetProviderInfoList(user);
        } else {
            providers =
                mAppWidgetProviderLoader.getAppWidgetProviderInfoListForPackage(packageName, user);
        }
        ArrayList<UserComponentName> ret = new ArrayList<>();

        // The package handler is responsible for finding the widget association. Clear current
        // info if a reload of all app is requested.
        if (packageName == null) {
            // A full reload for one user clears the whole association map before refilling it with
            // that user's providers.
            mAssociatedWidgetMap.clear();
        }

        for (AppWidgetProviderInfo provider : providers) {
            if (HomeAppWidgetManager.isHomeScreenCategory(provider)) {
                UserComponentName componentKey = new UserComponentName(provider.provider, user);
                ret.add(componentKey);
                // Associations are recorded only for providers whose package holds the associate
                // permission and declares the metadata resource.
                String associatedApp = getAssociatedAppNameFromMetadata(provider.provider);
                if (associatedApp != null) {
                    mAssociatedWidgetMap.put(componentKey, associatedApp);
                }
            }
        }
        return ret;
    }

    /**
     * Collects activities of an enabled package that have metadata, a supported version and a
     * positive availability check; a missing package yields an empty list after logging.
     */
    final ArrayList<ComponentName> getAdvancedWidgetComponentsFromPackage(String packageName) {
        ArrayList<ComponentName> componentNames = new ArrayList<>();
        try {
            PackageInfo info =
                mPackageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES |
                    PackageManager.GET_META_DATA);
            if ((info != null) &&
                    (info.applicationInfo != null) &&
                    (info.applicationInfo.enabled) &&
                    (info.activities != null)) {
                for (ActivityInfo activityInfo : info.activities) {
                    if ((activityInfo.metaData != null)) {
                        if (AdvWidgetProviderHelper.isVersionSupported(activityInfo) &&
                                isAdvancedWidgetAvailable(activityInfo)) {
                            componentNames.add(
                                new ComponentName(activityInfo.packageName, activityInfo.name));
                        }
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "NameNotFoundException " + e.getMessage());
        }
        return componentNames;
    }

    /**
     * Defaults to available when there is no metadata or no config class key. Otherwise it loads
     * the class from the widget package's code into this process, creates it with its no-argument
     * constructor and calls isAvailable(Context, ComponentName) through reflection.
     */
    private boolean isAdvancedWidgetAvailable(ActivityInfo activityInfo) {
        boolean available = true;
        Bundle b = activityInfo.metaData;
        if (b != null) {
            String configClassName = b.getString("com.sonyericsson.advwidget.configclass");
            if (configClassName != null) {
                try {
                    Context packageContext =
                            mContext.createPackageContext(activityInfo.packageName,
                                    Context.CONTEXT_INCLUDE_CODE);
                    ClassLoader classLoader = packageContext.getClassLoader();
                    Class<?> configClass = classLoader.loadClass(configClassName);
                    Object configClassObject = configClass.getDeclaredConstructor().newInstance();
                    Method isAvailableMethod = configClass.getMethod("isAvailable",
                            Context.class, ComponentName.class);
                    // The cast unboxes the result; a null return throws, is caught below and
                    // counts as not available, like any loading or invocation failure.
                    available = (Boolean) isAvailableMethod.invoke(
                            configClassObject, packageContext,
                            new ComponentName(activityInfo.packageName, activityInfo.name));
                } catch (Exception e) {
                    Log.w(TAG, "Cannot load or call Config class " + e.getMessage());
                    available = false;
                }
            }
        }
        return available;
    }

    final List<ComponentName> getInstalledAdvancedWidgets(String packageName,
            UserHandle user) {
        // The user check runs first, so a null package name only matters for the main user; other
        // profiles always get an empty list.
        if (mMainUser.equals(user) && (packageName.startsWith("com.sonyericsson.advancedwidget.") ||
            packageName.startsWith("com.velnenor.advancedwidget."))) {
            return getAdvancedWidgetComponentsFromPackage(packageName);
        }
        return Collections.emptyList();
    }

    /**
     * Calls getInstalledWidgets with a null name per profile, so the association map is cleared
     * and refilled on each iteration.
     */
    final ArrayList<UserComponentName> getAllInstalledWidgets(List<UserHandle> profiles) {
        ArrayList<UserComponentName> ret = new ArrayList<>();
        for (UserHandle user : profiles) {
            ret.addAll(getInstalledWidgets(null, user));
        }
        return ret;
    }

    /**
     * Pairs each name with each user, then drops pairs whose package name has a visible activity
     * in any user. Example: names {a}, users {u0, u10}, activity a visible in u0 only; both (a,
     * u0) and (a, u10) are dropped and the result is empty.
     */
    final HashSet<UserPackage> getUnavailablePackages(Set<String> packageNames,
            List<UserHandle> users) {
        HashSet<UserPackage> unavailablePackages = new HashSet<>();
        // An empty name set yields an empty result without scanning activities.
        if (!packageNames.isEmpty()) {
            // Initiate unavailable applications
            for (UserHandle user : users) {
                for (String packageName : packageNames) {
                    unavailablePackages.add(new UserPackage(packageName, user));
                }
            }
        }
        if (!unavailablePackages.isEmpty()) {
            // Packages that still have visible activities are not unavailable.
            List<UserPackage> unvisible = new ArrayList<>();
            for (ActivityItem activity : mActivities.getVisibleActivityItemSet()) {
                for (UserPackage up : unavailablePackages) {
                    if (activity.mPackageName.equals(up.packageName)) {
                        unvisible.add(new UserPackage(up.packageName, up.user));
                    }
                }
            }
            unavailablePackages.removeAll(unvisible);
        }
        return unavailablePackages;
    }

    @TargetApi(Build.VERSION_CODES.N)
    final Set<UserPackage> getSuspendedPackages(List<UserHandle> users) {
        // Before Nougat nothing is ever suspended. From Nougat on, the suspended apps and all
        // packages of non-main profiles in quiet mode are suspended.
        Set<UserPackage> suspendedPackages = Collections.emptySet();
        if (CompatUtils.hasNougatOrHigher()) {
            // Quiet mode is queried only for non-main users because of the short-circuit; an empty
            // list is still passed to mActivities.
            List<UserHandle> nonMainUsers =
                    new ArrayList<>(users.size());
            for (UserHandle user : users) {
                if (!mMainUser.equals(user) && mUserManager.isQuietModeEnabled(user)) {
                    nonMainUsers.add(user);
                }
            }
            suspendedPackages = mActivities.getSuspendedPackages(nonMainUsers);
        }

        return suspendedPackages;
    }

    /**
     * Returns null when the platform is older, host permission is missing or the query throws; an
     * empty map means supported with nothing pinned. Callers use null to mark shortcuts as
     * unsupported.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public final Map<ShortcutKey, ShortcutInfo> getPinnedShortcuts(String packageNameFilter,
            UserHandle user) {
        if (!CompatUtils.hasNougatMR1OrHigher()) {
            return null;
        }

        if (!hasShortcutHostPermission()) {
            return null;
        }

        List<ShortcutInfo> pinnedShortcutList = null;
        ShortcutQuery query = new ShortcutQuery();
        query.setQueryFlags(ShortcutQuery.FLAG_GET_PINNED);
        // Without a filter the query covers every package of the user.
        if (packageNameFilter != null) {
            query.setPackage(packageNameFilter);
        }
        try {
            pinnedShortcutList = mLauncherApps.getShortcuts(query, user);
        } catch (IllegalStateException | SecurityException e) {
            Log.e(TAG, "getShortcuts failed, " + e);
        }
        if (pinnedShortcutList == null) {
            return null;
        }

        HashMap<ShortcutKey, ShortcutInfo> pinnedShortcutsMap = new HashMap<>();
        for (ShortcutInfo shortcutInfo : pinnedShortcutList) {
            // Entries with equal keys overwrite each other, keeping the last one returned.
            pinnedShortcutsMap.put(new ShortcutKey(shortcutInfo), shortcutInfo);
        }

        return pinnedShortcutsMap;
    }

    /**
     * Returns false when the launch throws IllegalStateException or ActivityNotFoundException; any
     * other exception propagates to the caller.
     */
    public final boolean startShortcut(ShortcutInfo shortcut, Rect sourceBounds, Bundle startActivityOptions) {
        boolean succeed = false;
        try {
            mLauncherApps.startShortcut(shortcut, sourceBounds, startActivityOptions);
            succeed = true;
        } catch (IllegalStateException | ActivityNotFoundException e) {
            Log.e(TAG, "startShortcut failed: " + e);
        }
        return succeed;
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public final boolean hasShortcutHostPermission() {
        // False on platforms before N MR1 and when the call throws IllegalStateException.
        if (!CompatUtils.hasNougatMR1OrHigher()) {
            return false;
        }

        boolean hasPermission = false;
        try {
            hasPermission = mLauncherApps.hasShortcutHostPermission();
        } catch (IllegalStateException e) {
            Log.e(TAG, "hasShortcutHostPermission failed, " + e);
        }
        return hasPermission;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final ShortcutInfo getPinnedShortcut(ShortcutItem shortcut) {
        // Reads the cache only; null when shortcuts are not loaded or the shortcut is not pinned.
        ShortcutKey key = new ShortcutKey(shortcut);
        ShortcutInfo shortcutInfo = mAllPinnedShortcuts.get(key);
        return shortcutInfo;
    }

    /**
     * Returns dynamic and manifest shortcuts, not pinned ones; no permission or a failed query
     * yields an empty list.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public final List<ShortcutInfo> getShortcuts(String packageName, UserHandle user) {
        if (!hasShortcutHostPermission()) {
            return Collections.emptyList();
        }

        ShortcutQuery query = new ShortcutQuery();
        query.setQueryFlags(ShortcutQuery.FLAG_GET_DYNAMIC | ShortcutQuery.FLAG_GET_MANIFEST);
        query.setPackage(packageName);

        List<ShortcutInfo> retValue;
        try {
            retValue = mLauncherApps.getShortcuts(query, user);
        } catch (IllegalStateException | SecurityException e) {
            Log.d(TAG, "get app shortcuts failed, " + e);
            retValue = Collections.emptyList();
        }

        return retValue;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public final List<AppInfo> getShortcutConfigActivityList(UserHandle user) {
        // All entries are created as not disableable, and icons follow the same main-profile rule
        // as activities.
        List<LauncherActivityInfoCompat> activityList =
                mLauncherApps.getShortcutConfigActivityList(user);

        ArrayList<AppInfo> appInfos = new ArrayList<AppInfo>(activityList.size());
        boolean mainUser = user.equals(mMainUser);
        for (LauncherActivityInfoCompat info : activityList) {
            appInfos.add(new PackageHandler.LauncherActivityAppInfo(info, false, mainUser));
        }

        return appInfos;
    }

    /**
     * Asks the platform for exactly this pinned id and caches it. True only when one result comes
     * back; zero or several results are logged and give false, and a failed query also gives
     * false.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public final boolean addPinnedShortcut(String id,
                             String packageName, UserHandle user) {
        if (!CompatUtils.hasNougatMR1OrHigher()) {
            return false;
        }

        if (!hasShortcutHostPermission()) {
            return false;
        }

        ShortcutQuery q = new ShortcutQuery();
        q.setQueryFlags(ShortcutQuery.FLAG_GET_PINNED);
        q.setPackage(packageName);
        q.setShortcutIds(Collections.singletonList(id));

        List<ShortcutInfo> shortcutInfos = null;
        try {
            shortcutInfos = mLauncherApps.getShortcuts(q, user);
        } catch (IllegalStateException | SecurityException e) {
            Log.e(TAG, "getShortcuts failed, " + e);
        }
        if (shortcutInfos == null) {
            return false;
        }

        if (shortcutInfos.size() == 1) {
            ShortcutInfo shortcut = shortcutInfos.get(0);
            mAllPinnedShortcuts.put(new ShortcutKey(shortcut), shortcut);
            return true;
        }

        Log.e(TAG, "The returned result from LauncherApps.getShortcuts contained "
                + shortcutInfos.size() + " items. Expected one.");
        return false;
    }

    /**
     * False for activities not in the model, since their user cannot be checked.
     */
    public final boolean isWorkActivityItem(ActivityItem activityItem) {
        AppInfo appInfo = mActivities.getActivityResolveInfo(activityItem);
        return appInfo != null && !appInfo.getUser().equals(mMainUser);
    }

    /**
     * Both overloads check the model only, not PackageManager.
     */
    public final boolean isActivityInstalled(ActivityItem activityItem) {
        return getActivityResolveInfo(activityItem) != null;
    }

    public final boolean isActivityInstalled(String packageName, String className,
            UserHandle user) {
        ActivityItem activity = new ActivityItem(packageName, className, user);
        return getActivityResolveInfo(activity) != null;
    }

    public final AppInfo getActivityResolveInfo(ActivityItem activity) {
        if (activity == null) {
            return null;
        }

        return mActivities.getActivityResolveInfo(activity);
    }

    public final Set<ActivityItem> getVisibleActivityItemSet() {
        return mActivities.getVisibleActivityItemSet();
    }

    public final Set<ActivityItem> getVisibleActivityItemSet(String packageName, UserHandle user) {
        return mActivities.getVisibleActivityItemSet(packageName, user);
    }

    /**
     * Pending install sessions count as promise items next to real activities.
     */
    public final int getTotalNumberOfActivityAndPromiseItems() {
        return mActivities.getTotalNumberOfActivities() +
                mPackageInstallerHandler.mPackageInstallerSessions.size();
    }

    public final Collection<AppInfo> getVisibleActivityResolveInfos() {
        return mActivities.getVisibleActivityResolveInfos();
    }

    /**
     * Builds a new list on each call from the current widget set.
     */
    public final List<WidgetItem> getWidgets(String packageName, UserHandle user) {
        ArrayList<WidgetItem> appWidgets = new ArrayList<>();
        for (UserComponentName componentName : mAllWidgets) {
            if (componentName.hasPackageName(packageName) && componentName.hasUser(user)) {
                appWidgets.add(new WidgetItem(componentName));
            }
        }
        return appWidgets;
    }

    /**
     * Matches by package name: any active admin component of the package makes every activity of
     * that package count.
     */
    public final boolean isActivatedDeviceManagerApp(ActivityItem activityItem) {
        String packageName = activityItem.mPackageName;
        List<ComponentName> componentNames = mDevicePolicyManager.getActiveAdmins();
        if (componentNames != null) {
            for (ComponentName itemComponent : componentNames) {
                if (itemComponent.getPackageName().equals(packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A known activity is uninstallable when it is not a system app and restrictions allow; an
     * unknown one qualifies only when its package is unavailable or suspended and restrictions
     * allow.
     */
    public final boolean isActivityUninstallable(ActivityItem activityItem) {
        final AppInfo appInfo = mActivities.getActivityResolveInfo(activityItem);
        if (appInfo != null) {
            return !appInfo.isSystemApplication() && isUninstallAppsAllowed(activityItem.mUser);
        }

        UserPackage up = new UserPackage(activityItem.mPackageName, activityItem.mUser);
        if (mUnavailableApps.contains(up) || mSuspendedApps.contains(up)) {
            return isUninstallAppsAllowed(activityItem.mUser);
        }

        return false;
    }

    /**
     * True when PackageManager no longer finds the package even with the uninstalled-packages
     * match flag; the returned info is not used.
     */
    public final boolean isActivityUnloadable(ActivityItem activityItem) {
        try {
            PackageInfo pi = mPackageManager.getPackageInfo(activityItem.mPackageName,
                    PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES);
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /**
     * Requires a disableable entry in the model and the main user; other profiles and a null
     * restrictions bundle give false. Active device admins, device or profile owners and the
     * default SMS app are excluded.
     */
    public final boolean isActivityDisableable(ActivityItem activityItem) {
        final AppInfo appInfo = mActivities.getActivityResolveInfo(activityItem);
        if (appInfo != null && appInfo.isDisableable()) {
            UserHandle user = activityItem.mUser;
            boolean allowControl = false;
            if (mMainUser.equals(user)) {
                Bundle userRestrictions = mUserManager.getUserRestrictions(user);
                allowControl =
                        userRestrictions != null &&
                        !userRestrictions.getBoolean(UserManager.DISALLOW_APPS_CONTROL,
                                false);
            }
            return allowControl &&
                    !isActivatedDeviceManagerApp(activityItem) &&
                    !isProfileOrDeviceOwner(activityItem.mPackageName) &&
                    !isActivityDefaultSmsApp(activityItem.mPackageName);
        }

        return false;
    }

    private boolean isActivityDefaultSmsApp(String packageName) {
        boolean defaultSmsApp = false;
        // Before P the default SMS app is not checked here; equalsIgnoreCase returns false when no
        // default is set.
        if (CompatUtils.hasAndroidPOrHigher()) {
            defaultSmsApp = packageName.equalsIgnoreCase(
                    Telephony.Sms.getDefaultSmsPackage(mContext));
        }
        return defaultSmsApp;
    }

    /**
     * True when the package is either the device owner or a profile owner.
     */
    public final boolean isProfileOrDeviceOwner(String packageName) {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(
                Context.DEVICE_POLICY_SERVICE);
        if (dpm.isDeviceOwnerApp(packageName)) {
            return true;
        }
        if (dpm.isProfileOwnerApp(packageName)) {
            return true;
        }
        return false;
    }

    /*
     * Checks if the user restrictions allow uninstalling apps.
     */
    @SuppressLint("InlinedApi")
    private boolean isUninstallAppsAllowed(UserHandle userHandle) {
        // A null bundle counts as allowed; either of the two restrictions blocks uninstalling.
        Bundle userRestrictions = mUserManager.getUserRestrictions(userHandle);
        return userRestrictions == null || (!userRestrictions.getBoolean(
                UserManager.DISALLOW_UNINSTALL_APPS, false) &&
                !userRestrictions.getBoolean(UserManager.DISALLOW_APPS_CONTROL, false));
    }

    /*
     * Checks if an activity is an advanced widget and associated to the specified package name.
     */
    public final boolean isAdvWidgetAssociatedToPackage(String packageName,
            ComponentName componentName) {
        // Reads the activity's metadata; a missing component leaves the associated name null, so
        // the result is false.
        boolean isAssociated = false;

        ActivityInfo activityInfo;
        String associatedApp = null;

        try {
            activityInfo =
                mPackageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA);
            associatedApp = getAssociatedAppNameFromMetadata(activityInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        if (packageName.equals(associatedApp)) {
            isAssociated = true;
        }
        return isAssociated;
    }

    /**
     * Matches by package only, so entries are removed whatever user triggered the removal.
     */
    private void removeAdvancedWidgets(String packageName) {
        List<ComponentName> compRemove = new ArrayList<>();
        for (ComponentName component : mAllAdvWidgets) {
            if (component.getPackageName().equals(packageName)) {
                compRemove.add(component);
            }
        }
        mAllAdvWidgets.removeAll(compRemove);
    }

    /*
    * Gets the associated app name from the receiver meta-data if available.
    */
    private String getAssociatedAppNameFromMetadata(ComponentName componentName) {
        ActivityInfo activityInfo;
        try {
            activityInfo = mPackageManager.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        return getAssociatedAppNameFromMetadata(activityInfo);
    }

    /**
     * Requires the package to hold the associate permission and to store a string resource id in
     * the metadata; 0, the default for an absent key, means no association.
     */
    private String getAssociatedAppNameFromMetadata(ActivityInfo activityInfo) {
        if (activityInfo != null) {
            int hasPermission = mPackageManager
                    .checkPermission("com.velnenor.home.permission.ASSOCIATE_WIDGET",
                            activityInfo.packageName);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                Bundle b = activityInfo.metaData;
                if (b != null) {
                    int res = b.getInt("com.velnenor.widget.associated_app");
                    if (res != 0) {
                        CharSequence text = mPackageManager.getText(activityInfo.packageName, res,
                                activityInfo.applicationInfo);
                        return text.toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns what getInstalledWidgets last recorded; null when the widget has no association or
     * was dropped by a later full reload.
     */
    public final String getAssociatedApp(UserComponentName component) {
        return mAssociatedWidgetMap.get(component);
    }

    /**
     * Falls back to a fresh query of the component's package and merges those providers into
     * mAllWidgets without notifying observers. Example: a widget installed after the last event is
     * found here and added along with its siblings.
     */
    public final boolean isWidgetInstalled(UserComponentName component) {
        boolean isInstalled = mAllWidgets.contains(component);
        if (!isInstalled) {
            List<UserComponentName> widgets =
                    getInstalledWidgets(component.getPackageName(), component.user);

            if (!widgets.isEmpty()) {
                isInstalled = widgets.contains(component);
                mAllWidgets.addAll(widgets);
            }
        }
        return isInstalled;
    }

    public final void startMainActivity(ActivityItem activityItem, Rect sourceBounds,
            Bundle startActivityOptions) {
        // A null intent starts nothing.
        Intent intent = activityItem.getIntent();
        if (intent != null) {
            // Main-user activities start through the context with a new task that is reset if
            // needed; other profiles go through LauncherApps with the component and user.
            if (mMainUser.equals(activityItem.mUser)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setSourceBounds(sourceBounds);
                mContext.startActivity(intent, startActivityOptions);
            } else {
                ComponentName componentName = intent.getComponent();
                if (componentName != null) {
                    mLauncherApps.startMainActivity(
                            componentName, activityItem.mUser, sourceBounds, startActivityOptions);
                }
            }
        }
    }

    /**
     * Reflects only what suspension tasks and addPackageInfo recorded, not a fresh PackageManager
     * query.
     */
    public final boolean isPackageSuspended(String packageName, UserHandle user) {
        return mSuspendedApps.contains(new UserPackage(packageName, user));
    }

    /*
     * Checks if the package is enabled for the specified user.
     */
    public final boolean isPackageEnabled(String packageName, UserHandle user) {
        // Delegates to LauncherApps for the given user; onPackageChanged uses it to choose between
        // change and removal.
        return mLauncherApps.isPackageEnabled(packageName, user);
    }

    /*
     * Checks if the package is currently not available.
     */
    public final boolean isPackageUnavailable(String packageName, UserHandle user) {
        return mUnavailableApps.contains(new UserPackage(packageName, user));
    }

    /*
     * Checks if the package is installed on this device.
     * Returns false if the package can not be found.
     */
    public final boolean isPackageInstalled(String packageName) {
        // Flags 0 query only the calling user's installed packages, unlike isActivityUnloadable,
        // which also matches uninstalled packages.
        PackageInfo pi;
        try {
            pi = mPackageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
        }

        return pi != null;
    }

    /*
     * Gets the labelInfo associated with the package name.
     */
    public final String getApplicationLabel(String packageName) {
        // Null when the package is missing or has no label.
        String label = null;

        try {
            ApplicationInfo appInfo = mPackageManager.getApplicationInfo(packageName, 0);
            CharSequence applicationLabel = mPackageManager.getApplicationLabel(appInfo);
            if (applicationLabel != null) {
                label = applicationLabel.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Well we tried, return null
        }

        return label;
    }

    /*
     * Gets the install reason associated with the package name.
     */
    public final int getInstallReason(String packageName) {
        // -1 marks a package with no recorded install reason.
        if (mInstallReasons.containsKey(packageName)) {
            return mInstallReasons.get(packageName);
        } else {
            return -1;
        }
    }

    /**
     * Returns all activities with the install time of their package.
     */
    public final Map<ActivityItem, Long> getInstallTimes() {
        // Delegates to mActivities, which builds the map from its stored entries.
        return mActivities.getInstallTimes();
    }
}
