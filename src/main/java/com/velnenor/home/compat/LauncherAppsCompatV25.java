/*
 * Adds the API 25 shortcut operations on top of LauncherAppsCompatV24 by forwarding each one
 * straight to the platform LauncherApps. Platform exceptions such as IllegalStateException
 * therefore reach the caller unchanged. It also supplies a callback wrapper that extends the V24
 * wrapper with shortcut change events.
 */
package com.velnenor.home.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;

import java.util.List;

/**
 * Version of {@link LauncherAppsCompatV24} that uses the Android SDK 25 API.
 */
@TargetApi(Build.VERSION_CODES.N_MR1)
/* package */ class LauncherAppsCompatV25 extends LauncherAppsCompatV24 {

    /* package */ LauncherAppsCompatV25(Context context) {
        super(context);
    }

    @Override
    protected LauncherApps.Callback createWrappedCallback(LauncherAppsCompat.Callback callback) {
        // Returns the subclass wrapper, so registerCallback delivers shortcut change events in
        // addition to whatever the V24 wrapper forwards.
        return new WrappedCallback(callback);
    }

    @Override
    public Drawable getShortcutBadgedIconDrawable(ShortcutInfo shortcut, int density)
            throws IllegalStateException {
        return mLauncherApps.getShortcutBadgedIconDrawable(shortcut, density);
    }

    @Override
    public Drawable getShortcutIconDrawable(ShortcutInfo shortcut, int density)
            throws IllegalStateException {
        return mLauncherApps.getShortcutIconDrawable(shortcut, density);
    }

    @Override
    public List<ShortcutInfo> getShortcuts(LauncherApps.ShortcutQuery query, UserHandle user)
            throws IllegalStateException {
        return mLauncherApps.getShortcuts(query, user);
    }

    @Override
    public boolean hasShortcutHostPermission() throws IllegalStateException {
        return mLauncherApps.hasShortcutHostPermission();
    }

    @Override
    public void pinShortcuts(String packageName, List<String> shortcutIds, UserHandle user) {
        mLauncherApps.pinShortcuts(packageName, shortcutIds, user);
    }

    @Override
    public void startShortcut(ShortcutInfo shortcut, Rect sourceBounds,
            Bundle startActivityOptions) {
        mLauncherApps.startShortcut(shortcut, sourceBounds, startActivityOptions);
    }

    protected static final class WrappedCallback extends
            LauncherAppsCompatV24.WrappedCallback {

        public WrappedCallback(LauncherAppsCompat.Callback callback) {
            super(callback);
        }

        @Override
        public void onShortcutsChanged(String packageName,
                List<ShortcutInfo> shortcuts, UserHandle user) {
            // The platform passes the changed shortcuts, but Callback carries only the package and
            // user. Listeners must call getShortcuts themselves to see the new list.
            mCallback.onShortcutsChanged(packageName, user);
        }
    }
}
