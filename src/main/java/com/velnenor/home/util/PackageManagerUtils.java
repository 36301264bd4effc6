package com.velnenor.home.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

/**
 * Static helpers around PackageManager; not instantiable.
 */
public final class PackageManagerUtils {

    /**
     * Match uninstalled packages
     */
    public static final int COMPAT_MATCH_UNINSTALLED_PACKAGES = PackageManager.MATCH_UNINSTALLED_PACKAGES;

    private static final int RESOLVE_FLAGS = 0;

    private PackageManagerUtils() {

    }

    /**
     * Checks if the provided package can access a KDDI stub. If the package contains the
     * necessary tag in the manifest it will have access.
     * 
     * @param packageName The name of the package to be checked
     * @param context The context
     * @return true if the provided package has access to the KDDI stub, false otherwise.
     */
    public static boolean hasKddiAppStubPermission(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // An unknown package is logged and then treated as lacking the permission.
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageManagerUtils", "Failed to get PackageInfo for " + packageName, e);
        }

        boolean hasPermission = false;
        // requestedPermissions is null when the package requests no permissions.
        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            // All permissions the package requests
            for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                // Exact, case-sensitive match on the stub permission name.
                if (packageInfo.requestedPermissions[i].equals("com.kddi.android.app.permission.STUB")) {
                    hasPermission = true;
                    break;
                }
            }
        }
        return hasPermission;
    }

    /**
     * Checks if a specific package has permission to start activities matching the given intent.
     *
     * @param context The context
     * @param intent The intent to be checked
     * @param packageName The name of the package to be checked
     * @return true if the provided package may start the activity, false otherwise.
     */

    // Valid to suppress, code is checking for that.
    @SuppressLint("NewApi")
    public static boolean hasPermissionForActivity(Context context, Intent intent, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(
                intent, RESOLVE_FLAGS);
        if (resolveInfo == null) {
            // No activity to handle intent, could start activity
            return true;
        }
        // This is the permission a caller must hold to start the resolved activity.
        if (TextUtils.isEmpty(resolveInfo.activityInfo.permission)) {
            // No permissions required
            return true;
        }

        if (TextUtils.isEmpty(packageName)) {
            // No calling package provided, can't check
            return false;
        }

        // Install-time grant is checked first; on API 23 and later the app-op check below can
        // still deny.
        if (packageManager.checkPermission(resolveInfo.activityInfo.permission, packageName) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // AppOpsManager.permissionToOp exists only from API 23, so this guard must come before the
        // call; the NewApi suppression relies on it.
        if (!CompatUtils.hasMarshmallowOrHigher()) {
            // Running on prior to Android M, done checking
            return true;
        }

        // Check if Android M permissions is active and needs to be checked.
        return hasPermissionForActivityMarshmallow(packageManager, resolveInfo, packageName)
                || isAppOpAllowed(context, resolveInfo, packageName);
    }

    @TargetApi(23)
    private static boolean isAppOpAllowed(Context context, ResolveInfo resolveInfo, String packageName) {
        String operation = AppOpsManager.permissionToOp(resolveInfo.activityInfo.permission);
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
            AppOpsManager appOpsManager = context.getSystemService(AppOpsManager.class);
            return appOpsManager != null && appOpsManager.checkOpNoThrow(operation, appInfo.uid,
                    packageName) == AppOpsManager.MODE_ALLOWED;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @TargetApi(23)
    private static boolean hasPermissionForActivityMarshmallow(PackageManager packageManager,
                                                               ResolveInfo resolveInfo,
                                                               String packageName) {
        // A permission with no matching app op needs no further check.
        String operation = AppOpsManager.permissionToOp(resolveInfo.activityInfo.permission);
        if (TextUtils.isEmpty(operation)) {
            return true;
        }

        int targetSdk;
        try {
            // A package that cannot be found is reported as not permitted.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            targetSdk = appInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        // For an app-op backed permission, packages targeting API 23 or higher count as
        // permitted; older targets return false and their app-op mode is checked by the caller.
        return targetSdk >= 23;
    }

    /**
     * Queries the given package for the user visible application label. Since the
     * {@link PackageManager#getApplicationLabel(ApplicationInfo)} method can return the package
     * name in some cases this method will try to resolve the label from the launcher activities
     * instead.
     *
     * @param applicationInfo The ApplicationInfo for the application
     * @param packageManager the package manager to use
     * @return the label for the given application
     */
    public static String loadLabel(ApplicationInfo applicationInfo, PackageManager packageManager) {
        String applicationLabel = applicationInfo.loadLabel(packageManager).toString();

        // An unlabeled application reports its package name as label; equality detects that case.
        boolean badPackageLabel = applicationLabel.equals(applicationInfo.packageName);
        if (badPackageLabel) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            mainIntent.setPackage(applicationInfo.packageName);
            List<ResolveInfo> launcherActivities = packageManager.queryIntentActivities(
                    mainIntent, COMPAT_MATCH_UNINSTALLED_PACKAGES);

            // Only a single launcher activity gives an unambiguous label; with none or several,
            // the package-name label is kept.
            if (launcherActivities != null && launcherActivities.size() == 1) {
                ResolveInfo resolveInfo = launcherActivities.get(0);
                CharSequence label = resolveInfo.loadLabel(packageManager);

                if (label != null) {
                    applicationLabel = label.toString();
                } else {
                    // Falls back to the activity class name when the activity has no label either.
                    applicationLabel = resolveInfo.activityInfo.name;
                }
            }
        }

        return applicationLabel;
    }
}
