/*
 * Adapts one platform LauncherActivityInfo to the LauncherActivityInfoCompat interface: every
 * getter passes straight to the wrapped object, and getLauncherActivityInfo hands that object back
 * for callers that need the platform type.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.UserHandle;

/**
 * Version of {@link LauncherActivityInfoCompat} that wraps the platform LauncherActivityInfo of
 * the Android SDK 21 API.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class LauncherActivityInfoCompatV21 extends LauncherActivityInfoCompat {

    /**
     * Set once in the constructor and never replaced, so each wrapper stands for exactly one
     * platform activity entry.
     */
    private final LauncherActivityInfo mLauncherActivityInfo;

    /**
     * Package-private: LauncherAppsCompatV21.getActivityList creates one of these for each
     * platform entry it receives.
     */
    LauncherActivityInfoCompatV21(LauncherActivityInfo launcherActivityInfo) {
        mLauncherActivityInfo = launcherActivityInfo;
    }

    @Override
    public ComponentName getComponentName() {
        return mLauncherActivityInfo.getComponentName();
    }

    @Override
    public String getName() {
        return mLauncherActivityInfo.getName();
    }

    @Override
    public UserHandle getUser() {
        return mLauncherActivityInfo.getUser();
    }

    @Override
    public CharSequence getLabel() {
        return mLauncherActivityInfo.getLabel();
    }

    @Override
    public Drawable getIcon(int density) {
        return mLauncherActivityInfo.getIcon(density);
    }

    @Override
    public Drawable getBadgedIcon(int density) {
        return mLauncherActivityInfo.getBadgedIcon(density);
    }

    @Override
    public ApplicationInfo getApplicationInfo() {
        return mLauncherActivityInfo.getApplicationInfo();
    }

    @Override
    public long getFirstInstallTime() {
        return mLauncherActivityInfo.getFirstInstallTime();
    }

    @Override
    public LauncherActivityInfo getLauncherActivityInfo() {
        // Returns the very instance that was wrapped; no copy is made here.
        return mLauncherActivityInfo;
    }
}
