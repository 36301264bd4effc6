package com.velnenor.home.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * General helpers of the home application.
 */
public final class HomeUtils {

    private HomeUtils() {
    }

    /**
     * @return true if the array holds an element equal to the value. A null array holds nothing.
     */
    public static <T> boolean arrayContains(T[] array, T value) {
        if (array == null) {
            return false;
        }
        for (T element : array) {
            if (element == null ? value == null : element.equals(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if every bit of the flag is set in the flags.
     */
    public static boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    /**
     * An activity intent is one that launches an app's launcher activity: a main action, the
     * launcher category and a component.
     *
     * @return true if the intent is an activity intent.
     */
    public static boolean isActivityIntent(Intent intent) {
        return intent != null
                && Intent.ACTION_MAIN.equals(intent.getAction())
                && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                && intent.getComponent() != null;
    }

    /**
     * @return true if this application is the default home application.
     */
    public static boolean isHomeDefaultLauncher(Context context) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
            return false;
        }
        ComponentName component = new ComponentName(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name);
        return context.getPackageName().equals(component.getPackageName());
    }
}
