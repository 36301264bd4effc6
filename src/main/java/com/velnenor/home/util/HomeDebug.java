package com.velnenor.home.util;

import android.content.ComponentName;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;

/**
 * Class with some utility methods used for debugging various aspects of the app.
 */
public final class HomeDebug {

    /** True on userdebug and eng platform builds. */
    public static final boolean DEBUG_PLATFORM = Build.TYPE.equals("userdebug") ||
                                                 Build.TYPE.equals("eng");

    public static long sDebugStartTime;

    /**
     * Creates a ComponentName and returns it flattened in short format.
     *
     * @return A short form String representation of the flat component name for
     *         debugging purposes.
     */
    public static String getShortComponentString(String packageName, String className) {
        ComponentName cn = new ComponentName(packageName, className);
        // The short form drops the package from the class name when the class is in that package,
        // as in "com.example/.Main".
        return cn.flattenToShortString();
    }

    /**
     * @return String constant for an int orientation value
     */
    public static String orientationToString(int orientation) {
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return "landscape";
            case Configuration.ORIENTATION_PORTRAIT:
                return "portrait";
            case Configuration.ORIENTATION_UNDEFINED:
                return "undefined";
        }

        // Any value other than the three known constants maps to "unknown".
        return "unknown";
    }

    /**
     * Records the time when start-up starts.
     */
    public static void setDebugStartTime(long debugStartTime) {
        sDebugStartTime = debugStartTime;
    }

    /**
     * Throws if called on the main thread. Used to ensure blocking work is not
     * done on the main thread.
     */
    public static void verifyWeAreNotInMainThread() {
        // Threads without a looper get null from myLooper and pass; only the main thread's own
        // looper matches.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException(
                    "Method runs in the main thread but should not.");
        }
    }
}
