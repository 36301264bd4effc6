package com.velnenor.home.resourceprovider;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.UserHandle;
import android.text.TextUtils;

import com.velnenor.home.compat.LauncherActivityInfoCompat;
import com.velnenor.home.compat.LauncherAppsCompat;

import java.util.List;

/**
 * Static utility class that checks if provided component(uid) has requested permissions,
 * and if ActivityName is a launcher activity.
 *
 */
public final class PermissionValidator {

    /**
     * Only these packages can attach a badge image, and only for their own package name.
     */
    private static final String[] BADGE_IMAGE_WHITELIST = { "com.velnenor.hometest",
        "com.velnenor.assist",
    };

    /**
     * Gets the list of packages associated with the uid invoking the method.
     *
     * @param context
     *          The context.
     * @return
     *          array of packages associated with the given uid.
     */
    private static String[] getCallerPackages(Context context) {
        final String[] packages = context.getPackageManager().getPackagesForUid(
                Binder.getCallingUid());
        return packages;
    }

    /**
     * Checks if calling application has permission to insert badge images for
     * "package_name".
     *
     * @param context
     *          The context.
     * @param insertedPackageName
     *          The package name that is updated with insert command.
     * @return true if permitted.
     */
    public static boolean hasInsertBadgeImagePermission(Context context, String insertedPackageName) {
        boolean permitted = false;
        for (String packageName : BADGE_IMAGE_WHITELIST) {
            if (TextUtils.equals(insertedPackageName, packageName)) {
                permitted = true;
                break;
            }
        }

        return permitted
                && PermissionValidator.verifyPackageBelongsToCallingUid(context, insertedPackageName)
                && PermissionValidator.hasPermission(context,
                        "com.velnenor.home.permission.PROVIDER_INSERT_BADGE_IMAGE");
        }

    /**
     * Checks if calling application should override {@link #verifyPackageBelongsToCallingUid(Context, String)}
     * when inserting a new badge.
     *
     * @param context
     *          The context.
     * @return true if permitted.
     */
    public static boolean hasInsertBadgeProxyPermission(Context context) {
        return hasPermission(context,
                "com.velnenor.home.permission.PROVIDER_INSERT_BADGE_PROXY");
    }

    /**
     * Check whether either of the concatenated packages(to a uid) holds a specific permission.
     *
     * @param context
     *           Context of the application hosting the ResourceProvider.
     * @param permission
     *           Permission to check.
     * @return true if any of the packages(to the uid) holds the permission, else false.
     */
    static boolean hasPermission(Context context, String permission) {
        String[] packages = getCallerPackages(context);

        if (packages != null) {
            for (String pack : packages) {
                //Returns PERMISSION_GRANTED if the package has been granted the permission or else
                //PERMISSION_DENIED
                if (context.getPackageManager().checkPermission(permission, pack) ==
                        PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check whether product of stored components for a package with specific equals given activity name.
     *
     * @param context
     *          Context of the application hosting the ResourceProvider.
     * @param packageName
     *          the package name of the package in which the activity is declared.
     * @param activityName
     *          the name of the Activity to check.
     * @param user
     *          the {@link UserHandle} of the profile.
     * @return true if packageName has activity with specified class name, else false.
     */
    public static boolean isLauncherActivity(Context context, String packageName, String activityName, UserHandle user) {
        List<LauncherActivityInfoCompat> activityList = LauncherAppsCompat.
                getInstance(context).getActivityList(packageName, user);

        if (activityList == null) {
            return false;
        }

        // Check if the activityName is contained as launchable activities.

        for (LauncherActivityInfoCompat i : activityList) {
            if (i.getName().equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether both specified and packages associated with invoking uid are same.
     *
     * @param context
     *          Context of the application hosting the ResourceProvider.
     * @param packageName
     *          Package name to validate
     * @return true if both specified and packages associated with invoking uid are same.
     */
    public static boolean verifyPackageBelongsToCallingUid(Context context, String packageName) {
        String[] packages = getCallerPackages(context);

        if (packages != null && packageName != null) {
            for (String pack : packages) {
                if (packageName.equals(pack)) {
                    return true;
                }
            }
        }
        return false;
    }
}
