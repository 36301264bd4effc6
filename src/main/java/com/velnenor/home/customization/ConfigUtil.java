package com.velnenor.home.customization;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Finds the configuration packages that carry customization resources.
 */
final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * A configuration package announces itself with a broadcast receiver for the action of the
     * configuration it carries.
     *
     * @param action the action, for example the one of the late customization.
     * @param packageManager the package manager.
     * @return the package of the first receiver of the action, or null if there is none.
     */
    static String getConfigApkPackageName(String action, PackageManager packageManager) {
        List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(new Intent(action), 0);
        if (receivers == null || receivers.isEmpty()) {
            return null;
        }
        ResolveInfo receiver = receivers.get(0);
        return receiver.activityInfo != null ? receiver.activityInfo.packageName : null;
    }
}
