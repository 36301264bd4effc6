/*
 * Decides whether an item's menu should offer removing its app, answering true when the activity
 * behind the item can be uninstalled or, failing that, disabled. Activity items are checked
 * directly and shortcut items through the launcher activity derived from them; any other item type
 * gets false.
 */
package com.velnenor.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.shortcut.ShortcutUtils;

public final class ItemViewOptionChecker {
    public static boolean hasUninstallOptionEnabled(Context context, PackageHandler packageHandler,
                                                    Item item) {
        boolean canUninstall = false;
        if (item instanceof ActivityItem) {
            canUninstall = isActivityItemUninstallable(packageHandler, (ActivityItem) item);
        } else if (item instanceof ShortcutItem) {
            // The shortcut is mapped to its launcher activity; when that yields null the shortcut
            // counts as not uninstallable and falls through to the disable check.
            ActivityItem activityItem =
                    ShortcutUtils.createLauncherActivityFromShortcutItem((ShortcutItem) item);
            if (activityItem != null) {
                canUninstall = isActivityItemUninstallable(packageHandler, activityItem);
            }
        }
        boolean canDisable = false;
        if (!canUninstall) {
            // Items that cannot be uninstalled may still offer the option if they can be disabled.
            boolean hasDisablePermission =
                    context.getResources().getBoolean(R.bool.support_disable_apps) &&
                            ContextCompat.checkSelfPermission(context,
                                    "android.permission.CHANGE_COMPONENT_ENABLED_STATE") ==
                                    PackageManager.PERMISSION_GRANTED;
            // Disabling is only considered when the support_disable_apps resource flag is true and
            // the CHANGE_COMPONENT_ENABLED_STATE permission is granted; if either is missing,
            // canDisable stays false for every item type.
            if (hasDisablePermission) {
                if (item instanceof ActivityItem) {
                    canDisable = packageHandler.isActivityDisableable((ActivityItem) item);
                } else if (item instanceof ShortcutItem) {
                    ActivityItem activityItem =
                            ShortcutUtils.createLauncherActivityFromShortcutItem(
                                    (ShortcutItem) item);
                    if (activityItem != null) {
                        canDisable = packageHandler.isActivityDisableable(activityItem);
                    }
                }
            }
        }
        // Example: an installed activity that cannot be uninstalled, with the flag on, the
        // permission granted and the activity disableable, returns true through canDisable alone.
        return canUninstall || canDisable;
    }

    private static boolean isActivityItemUninstallable(PackageHandler packageHandler,
                                                       ActivityItem activityItem) {
        return packageHandler.isActivityUninstallable(activityItem) ||
                // Activities that are not installed are treated as uninstallable.
                !packageHandler.isActivityInstalled(activityItem);
    }
}
