package com.velnenor.home.shortcut;

import android.content.ComponentName;
import android.content.pm.LauncherApps;
import android.content.pm.LauncherApps.ShortcutQuery;
import android.content.pm.ShortcutInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher apps service's side of app shortcuts, for the host. Robolectric answers only
 * queries for dynamic shortcuts; the home screen also asks for pinned and manifest ones. This
 * keeps the shortcuts of the apps with their kind, answers every query by package, ids and kind,
 * as the service does, and writes down the shortcuts and app info screens it is asked to start.
 */
@Implements(LauncherApps.class)
public class ShadowShortcutHost extends ShadowLauncherApps {

    private static final List<ShortcutInfo> sShortcuts = new ArrayList<>();

    /** The shortcuts started, in order. */
    public static final List<ShortcutInfo> sStarted = new ArrayList<>();

    /** The apps whose app info screen was opened, in order. */
    public static final List<ComponentName> sAppDetails = new ArrayList<>();

    /** Adds a shortcut of an app; its flags tell whether it is dynamic, pinned or manifest. */
    public static void addShortcut(ShortcutInfo shortcut, int flags) {
        shortcut.addFlags(flags);
        sShortcuts.add(shortcut);
    }

    /** Forgets every shortcut; the tests call it when they end. */
    @Resetter
    public static void reset() {
        sShortcuts.clear();
        sStarted.clear();
        sAppDetails.clear();
        ShadowLauncherApps.reset();
    }

    @Implementation
    @Override
    protected void startShortcut(ShortcutInfo shortcut, Rect sourceBounds, Bundle options) {
        sStarted.add(shortcut);
    }

    @Implementation
    @Override
    protected void startAppDetailsActivity(ComponentName component, UserHandle user,
            Rect sourceBounds, Bundle options) {
        sAppDetails.add(component);
    }

    /** The shortcuts of a package that are pinned are the given ones from now on. */
    @Implementation
    @Override
    protected void pinShortcuts(String packageName, List<String> ids, UserHandle user) {
        for (ShortcutInfo shortcut : sShortcuts) {
            if (packageName.equals(shortcut.getPackage())
                    && user.equals(shortcut.getUserHandle())) {
                if (ids.contains(shortcut.getId())) {
                    shortcut.addFlags(ShortcutInfo.FLAG_PINNED);
                } else {
                    shortcut.clearFlags(ShortcutInfo.FLAG_PINNED);
                }
            }
        }
    }

    @Implementation
    @Override
    protected List<ShortcutInfo> getShortcuts(ShortcutQuery query, UserHandle user) {
        String packageName = ReflectionHelpers.getField(query, "mPackage");
        List<String> ids = ReflectionHelpers.getField(query, "mShortcutIds");
        int flags = ReflectionHelpers.getField(query, "mQueryFlags");
        List<ShortcutInfo> result = new ArrayList<>();
        for (ShortcutInfo shortcut : sShortcuts) {
            boolean kind = (flags & ShortcutQuery.FLAG_MATCH_DYNAMIC) != 0 && shortcut.isDynamic()
                    || (flags & ShortcutQuery.FLAG_MATCH_PINNED) != 0 && shortcut.isPinned()
                    || (flags & ShortcutQuery.FLAG_MATCH_MANIFEST) != 0
                            && shortcut.isDeclaredInManifest();
            if (kind && user.equals(shortcut.getUserHandle())
                    && (packageName == null || packageName.equals(shortcut.getPackage()))
                    && (ids == null || ids.contains(shortcut.getId()))) {
                result.add(shortcut);
            }
        }
        return result;
    }
}
