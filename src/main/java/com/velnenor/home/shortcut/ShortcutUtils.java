package com.velnenor.home.shortcut;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;
import android.widget.Toast;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.PackageHandler;

import java.util.Collection;

/**
 * Static helpers for shortcuts: launching them, relating them to their app, and checking them.
 */
public final class ShortcutUtils {

    private static final String TAG = "ShortcutUtils";

    private ShortcutUtils() {
    }

    /**
     * Gets the launcher activity that a shortcut starts, for shortcuts that start the main
     * activity of an app.
     *
     * @return The activity, or null if the shortcut does not start a launcher activity.
     */
    public static ActivityItem createLauncherActivityFromShortcutItem(ShortcutItem shortcutItem) {
        if (shortcutItem == null || !shortcutItem.isLauncherShortcut()) {
            return null;
        }
        Intent intent = shortcutItem.getIntent();
        ComponentName component = intent != null ? intent.getComponent() : null;
        if (component == null) {
            return null;
        }
        UserHandle user = shortcutItem.getUser() != null
                ? shortcutItem.getUser() : Process.myUserHandle();
        return new ActivityItem(component, user);
    }

    /**
     * Scales the icon that an app handed over with a shortcut to the size of app icons.
     */
    public static Bitmap createShortcutIcon(Context context, Bitmap icon) {
        int size = context.getResources().getDimensionPixelSize(R.dimen.icon_image_size);
        return IconUtilities.createIconBitmap(icon, context, size, size, 0, false);
    }

    /**
     * Finds an item that stands for the same shortcut: a pinned shortcut with the same id, or a
     * legacy shortcut with the same intent and label, of the same package and user.
     *
     * @return The duplicate, or null if there is none.
     */
    public static Item findShortcutDuplicate(ShortcutItem shortcut, Collection<Item> items) {
        for (Item item : items) {
            if (!(item instanceof ShortcutItem) || item == shortcut) {
                continue;
            }
            ShortcutItem other = (ShortcutItem) item;
            if (!equalsOrBothNull(shortcut.mPackageName, other.mPackageName)
                    || !equalsOrBothNull(shortcut.mUser, other.mUser)) {
                continue;
            }
            if (shortcut.mId != null || other.mId != null) {
                if (equalsOrBothNull(shortcut.mId, other.mId)) {
                    return other;
                }
            } else if (shortcut.mIntent != null && other.mIntent != null
                    && shortcut.mIntent.filterEquals(other.mIntent)
                    && equalsOrBothNull(shortcut.mLabel, other.mLabel)) {
                return other;
            }
        }
        return null;
    }

    /**
     * Checks that the app a shortcut belongs to is installed.
     */
    public static boolean isPackageValid(PackageHandler packageHandler, ShortcutItem shortcut) {
        String packageName = shortcut.getPackageName();
        return packageName != null && packageHandler.isPackageInstalled(packageName);
    }

    /**
     * Checks the result of an app's create shortcut activity: it must hold the intent to start
     * and a name.
     */
    public static boolean verifyIntentExtras(Intent data) {
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras == null) {
            return false;
        }
        Parcelable intent = extras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
        return intent instanceof Intent && extras.getString(Intent.EXTRA_SHORTCUT_NAME) != null;
    }

    /**
     * Starts what a shortcut item stands for: a pinned shortcut through the launcher apps service,
     * the main activity of an app in its user profile, or the intent of a legacy shortcut.
     *
     * @throws ActivityNotFoundException If nothing can be started.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static void launchShortcut(ShortcutItem shortcut, Bundle options, Rect sourceBounds,
            Context context) {
        PackageHandler packageHandler = HomeApplication.getPackageHandler(context);
        if (shortcut.mId != null) {
            ShortcutInfo shortcutInfo = packageHandler.getPinnedShortcut(shortcut);
            if (shortcutInfo == null || !launchShortcutInfo(context, packageHandler, shortcutInfo,
                    shortcut.getPackageName(), sourceBounds, options)) {
                throw new ActivityNotFoundException("Shortcut " + shortcut.mId + " of "
                        + shortcut.getPackageName() + " can not be started");
            }
            return;
        }
        Intent intent = shortcut.getIntent();
        if (intent == null) {
            throw new ActivityNotFoundException("Shortcut has no intent");
        }
        UserHandle user = shortcut.getUser();
        if (shortcut.isLauncherShortcut() && intent.getComponent() != null && user != null
                && !user.equals(Process.myUserHandle())) {
            LauncherAppsCompat.getInstance(context).startMainActivity(
                    intent.getComponent(), user, sourceBounds, options);
            return;
        }
        intent.setSourceBounds(sourceBounds);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent, options);
    }

    /**
     * Starts a shortcut of an app, and tells the user if it could not be started.
     *
     * @return True if the shortcut was started.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static boolean launchShortcutInfo(Context context, PackageHandler packageHandler,
            ShortcutInfo shortcutInfo, String packageName, Rect sourceBounds, Bundle options) {
        boolean started = packageHandler.startShortcut(shortcutInfo, sourceBounds, options);
        if (!started) {
            Log.w(TAG, "Could not start shortcut " + shortcutInfo.getId() + " of " + packageName);
            Toast.makeText(context, R.string.home_shortcut_start_failed_txt, Toast.LENGTH_SHORT)
                    .show();
        }
        return started;
    }

    /**
     * Opens the system's app info screen for the app of an item.
     */
    public static void startAppInfoActivity(Context context, Item item) {
        String packageName = item.getPackageName();
        if (packageName == null) {
            return;
        }
        PackageHandler packageHandler = HomeApplication.getPackageHandler(context);
        UserHandle user = item.getUser() != null ? item.getUser() : Process.myUserHandle();
        packageHandler.startAppDetailsActivity(packageName, user);
    }

    private static boolean equalsOrBothNull(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
