package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.os.Build;
import android.os.UserHandle;

/**
 * Version of {@link LauncherAppsCompatV21} that uses the Android SDK 24 API.
 */
@TargetApi(Build.VERSION_CODES.N)
/* package */ class LauncherAppsCompatV24 extends LauncherAppsCompatV21 {

    /* package */ LauncherAppsCompatV24(Context context) {
        super(context);
    }

    /**
     * The V24 wrapper adds suspend and unsuspend delivery on top of the V21 wrapper.
     */
    @Override
    protected LauncherApps.Callback createWrappedCallback(LauncherAppsCompat.Callback callback) {
        return new WrappedCallback(callback);
    }

    /**
     * Extends the V21 wrapper, which holds the caller callback in mCallback.
     */
    protected static class WrappedCallback extends LauncherAppsCompatV21.WrappedCallback {

        public WrappedCallback(LauncherAppsCompat.Callback callback) {
            super(callback);
        }

        @Override
        public void onPackagesSuspended(String[] packageNames, UserHandle user) {
            mCallback.onPackagesSuspended(packageNames, user);
        }

        @Override
        public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
            mCallback.onPackagesUnsuspended(packageNames, user);
        }
    }
}
