/*
 * Hides differences between API levels of the platform LauncherApps service behind one abstract
 * API. getInstance picks one process-wide implementation by SDK level and keeps it. Subclasses
 * such as LauncherAppsCompatV25 and LauncherAppsCompatV26 override the operations their level
 * supports. The defaults here throw UnsupportedOperationException, so callers must check the SDK
 * level before using shortcut or pin operations. Listeners implement the nested Callback, and
 * registerCallback adapts them to platform callbacks through createWrappedCallback.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.util.ArrayMap;

import com.velnenor.home.util.CompatUtils;

import java.util.List;

public abstract class LauncherAppsCompat {
    /**
     * Maps each caller Callback to the platform callback registered for it, and is guarded by
     * synchronizing on the map itself. A second registerCallback with the same Callback replaces
     * the stored wrapper.
     */
    protected final ArrayMap<Callback, LauncherApps.Callback> mCallbacks = new ArrayMap<>();
    /**
     * Declared volatile, though every read and write of it happens inside the class lock in
     * getInstance.
     */
    private static volatile LauncherAppsCompat sInstance;

    /**
     * Comes from the LAUNCHER_APPS_SERVICE system service. It stays null when the no-argument
     * constructor is used.
     */
    protected LauncherApps mLauncherApps;

    /* package */ LauncherAppsCompat(Context context) {
        mLauncherApps = (LauncherApps)context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    /**
     * Leaves mLauncherApps unset, so a subclass using this constructor has to assign it before
     * registerCallback or any forwarding method runs.
     */
    protected LauncherAppsCompat() {
    }

    /**
     * Checks levels from newest to oldest, so the first match wins. For example, on API 25 the
     * Oreo check fails and the Nougat MR1 check selects LauncherAppsCompatV25. The application
     * context is passed on, and later calls return the first instance whatever context they pass.
     */
    public static LauncherAppsCompat getInstance(Context context) {
        synchronized (LauncherAppsCompat.class) {
            if (sInstance == null) {
                if (CompatUtils.hasOreoOrHigher()) {
                    sInstance = new LauncherAppsCompatV26(context.getApplicationContext());
                } else if (CompatUtils.hasNougatMR1OrHigher()) {
                    sInstance = new LauncherAppsCompatV25(context.getApplicationContext());
                } else if (CompatUtils.hasNougatOrHigher()) {
                    sInstance = new LauncherAppsCompatV24(context.getApplicationContext());
                } else {
                    sInstance = new LauncherAppsCompatV21(context.getApplicationContext());
                }
            }
            return sInstance;
        }
    }

    public abstract List<LauncherActivityInfoCompat> getActivityList(String packageName,
            UserHandle user);
    public abstract void startMainActivity(ComponentName component, UserHandle user,
            Rect sourceBounds, Bundle opts);
    public abstract void startAppDetailsActivity(ComponentName component,
            UserHandle user);
    public abstract boolean isPackageEnabled(String packageName, UserHandle user);

    /**
     * Subclass hook that adapts a Callback to the platform LauncherApps.Callback for its API
     * level. registerCallback calls it once per registration.
     */
    protected abstract LauncherApps.Callback createWrappedCallback(Callback callback);

    /**
     * Wraps the callback first and records the pair under the map lock. It then registers the
     * wrapper with the platform outside that lock.
     */
    public final void registerCallback(Callback callback) {
        LauncherApps.Callback wrapped = createWrappedCallback(callback);
        synchronized (mCallbacks) {
            mCallbacks.put(callback, wrapped);
        }
        mLauncherApps.registerCallback(wrapped);
    }

    /**
     * Like the other shortcut methods below, this throws unless a subclass for API 25 or later
     * overrides it. LauncherAppsCompatV25 does so by forwarding to the platform.
     * hasShortcutHostPermission throws the same way, so it cannot serve as a probe on older
     * levels.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void pinShortcuts(String packageName, List<String> shortcutIds, UserHandle user) {
        throw new UnsupportedOperationException("LauncherApps#pinShortcuts() is not " +
                "supported until API level 25");
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public void startShortcut(ShortcutInfo shortcut, Rect sourceBounds, Bundle startActivityOptions)
            throws IllegalStateException, ActivityNotFoundException {
        throw new UnsupportedOperationException("LauncherApps#startShortcut() is not " +
                "supported until API level 25");
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public Drawable getShortcutBadgedIconDrawable(ShortcutInfo shortcut, int density)
            throws IllegalStateException {
        throw new UnsupportedOperationException("LauncherApps#getShortcutBadgedIconDrawable() is" +
                " not supported until API level 25");
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public Drawable getShortcutIconDrawable(ShortcutInfo shortcut, int density)
            throws IllegalStateException {
        throw new UnsupportedOperationException("LauncherApps#getShortcutIconDrawable() is" +
                " not supported until API level 25");
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user)
            throws IllegalStateException {
        throw new UnsupportedOperationException("LauncherApps#getShortcuts() is not " +
                "supported until API level 25");
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    public boolean hasShortcutHostPermission() throws IllegalStateException {
        throw new UnsupportedOperationException("LauncherApps#hasShortcutHostPermission()" +
                " is not supported until API level 25");
    }

    /**
     * Get the PinItemRequest carried by the given intent.
     * @param intent intent carrying the pin request
     * @return the PinItemRequest of the intent
     */
    @TargetApi(Build.VERSION_CODES.O)
    public LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        // LauncherAppsCompatV26 overrides this and the two config-activity methods below by
        // forwarding them to the platform.
        throw new UnsupportedOperationException("LauncherApps#getPinItemRequest()" +
                " is not supported until API level 26");
    }

    /**
     * Get the IntentSender of a ShortcutConfigActivity.
     * @param info current LauncherActivityInfoCompat used in the request
     * @return the IntentSender used to request a shortcut
     */
    @TargetApi(Build.VERSION_CODES.O)
    public IntentSender getShortcutConfigActivityIntent(LauncherActivityInfoCompat info) {
        throw new UnsupportedOperationException("LauncherApps#getShortcutConfigActivityIntent()" +
                " is not supported until API level 26");
    }

    /**
     * Get a list of the shortcut config activities for the given user
     * @param user target user handle
     * @return List of LauncherActivityInfoCompat of the shortcut config activities
     */
    @TargetApi(Build.VERSION_CODES.O)
    public List<LauncherActivityInfoCompat> getShortcutConfigActivityList(UserHandle user) {
        throw new UnsupportedOperationException("LauncherApps#getShortcutConfigActivityList()" +
                " is not supported until API level 26");
    }

    /**
     * Platform-neutral listener form. Wrappers translate platform events into these calls; the V25
     * wrapper, for instance, drops the shortcut list before calling onShortcutsChanged.
     */
    public interface Callback {
        public void onPackageRemoved(String packageName, UserHandle user);
        public void onPackageAdded(String packageName, UserHandle user);
        public void onPackageChanged(String packageName, UserHandle user);
        public void onPackagesAvailable(String[] packageNames, UserHandle user,
                boolean replacing);
        public void onPackagesUnavailable(String[] packageNames, UserHandle user,
                boolean replacing);

        /**
         * Called when shortcuts are loaded or changed after the host app calls
         * {@link LauncherApps#registerCallback}.
         */
        public void onShortcutsChanged(String packageName, UserHandle user);

        public void onPackagesSuspended(String[] packageNames, UserHandle user);
        public void onPackagesUnsuspended(String[] packageNames, UserHandle user);
    }
}
