/*
 * Implements LauncherAppsCompat on the platform LauncherApps held by the base class. Activity
 * lists are wrapped entry by entry in LauncherActivityInfoCompatV21, and start and query calls
 * pass through unchanged. Package events come back through WrappedCallback, which relays each
 * platform callback to the caller's compat callback. LauncherAppsCompatV24 extends both this class
 * and its wrapper to add suspend events.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Version of {@link LauncherAppsCompat} that uses the Android SDK 21 API.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
/* package */ class LauncherAppsCompatV21 extends LauncherAppsCompat {

    /* package */ LauncherAppsCompatV21(Context context) {
        super(context);
    }

    /**
     * A null package name lists the launcher activities of all packages of the user.
     */
    @Override
    public List<LauncherActivityInfoCompat> getActivityList(String packageName,
            UserHandle user) {
        List<LauncherActivityInfo> infos = mLauncherApps.getActivityList(packageName, user);
        // A null from the platform stays null for the caller, while an empty list gives an empty
        // result.
        if (infos == null) {
            return null;
        }
        // Sized to the platform list; the copy keeps its order and holds one wrapper per entry,
        // each sharing the platform object.
        List<LauncherActivityInfoCompat> activities = new ArrayList<>(infos.size());
        for (LauncherActivityInfo info : infos) {
            activities.add(new LauncherActivityInfoCompatV21(info));
        }
        return activities;
    }

    @Override
    public void startMainActivity(ComponentName component, UserHandle user, Rect sourceBounds,
            Bundle opts) {
        mLauncherApps.startMainActivity(component, user, sourceBounds, opts);
    }

    @Override
    public void startAppDetailsActivity(ComponentName component, UserHandle user) {
        // The source bounds and the launch options are both passed as null, so the details screen
        // opens without a launch rectangle or extra options.
        mLauncherApps.startAppDetailsActivity(component, user, null, null);
    }

    @Override
    public boolean isPackageEnabled(String packageName, UserHandle user) {
        return mLauncherApps.isPackageEnabled(packageName, user);
    }

    @Override
    protected LauncherApps.Callback createWrappedCallback(LauncherAppsCompat.Callback callback) {
        // LauncherAppsCompatV24 overrides this to return its own wrapper, which also forwards
        // suspend and unsuspend events.
        return new WrappedCallback(callback);
    }

    /**
     * Forwards the package events of the platform to the caller's callback.
     */
    protected static class WrappedCallback extends LauncherApps.Callback {

        /**
         * Protected so the V24 wrapper can forward its extra events to the same callback.
         */
        protected final LauncherAppsCompat.Callback mCallback;

        public WrappedCallback(LauncherAppsCompat.Callback callback) {
            mCallback = callback;
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            mCallback.onPackageRemoved(packageName, user);
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            mCallback.onPackageAdded(packageName, user);
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            mCallback.onPackageChanged(packageName, user);
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user,
                boolean replacing) {
            mCallback.onPackagesAvailable(packageNames, user, replacing);
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user,
                boolean replacing) {
            mCallback.onPackagesUnavailable(packageNames, user, replacing);
        }
    }
}
