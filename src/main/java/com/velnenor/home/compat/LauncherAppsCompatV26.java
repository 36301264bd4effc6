/*
 * Adds the API 26 pin-request and shortcut-config-activity calls on top of LauncherAppsCompatV25.
 * Each one is forwarded to the platform LauncherApps, converting between the platform
 * LauncherActivityInfo and the LauncherActivityInfoCompat wrapper.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.os.Build;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Version of {@link LauncherAppsCompatV25} that uses the Android SDK 26 API.
 */
@TargetApi(Build.VERSION_CODES.O)
/* package */ final class LauncherAppsCompatV26 extends LauncherAppsCompatV25 {

    /* package */ LauncherAppsCompatV26(Context context) {
        super(context);
    }

    @Override
    public LauncherApps.PinItemRequest getPinItemRequest(Intent intent) {
        return mLauncherApps.getPinItemRequest(intent);
    }

    @Override
    public IntentSender getShortcutConfigActivityIntent(LauncherActivityInfoCompat info) {
        // Unwraps the compat object into the platform info that the platform call expects.
        return mLauncherApps.getShortcutConfigActivityIntent(info.getLauncherActivityInfo());
    }

    @Override
    public List<LauncherActivityInfoCompat> getShortcutConfigActivityList(UserHandle user) {
        // A null package name asks for config activities of all packages for the user. Each result
        // is wrapped in LauncherActivityInfoCompatV21, so an empty platform list yields an empty
        // list.
        List<LauncherActivityInfo> infos = mLauncherApps.getShortcutConfigActivityList(null, user);
        List<LauncherActivityInfoCompat> configActivities = new ArrayList<>(infos.size());
        for (LauncherActivityInfo info : infos) {
            configActivities.add(new LauncherActivityInfoCompatV21(info));
        }
        return configActivities;
    }
}
