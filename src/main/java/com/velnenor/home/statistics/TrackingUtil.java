package com.velnenor.home.statistics;

import android.os.Build;
import android.util.Log;

/**
 * Entry points for reporting launches and exceptions to the tracking back ends.
 */
public final class TrackingUtil {

    private static final String TAG = "TrackingUtil";

    private TrackingUtil() {
    }

    /**
     * Logs an exception that was caught and handled, and hands it to crash reporting as a
     * non-fatal event.
     *
     * @param thread the thread the exception was caught on.
     * @param throwable the exception.
     */
    public static void trackNonFatalException(Thread thread, Throwable throwable) {
        Log.w(TAG, "Non-fatal exception on thread " + thread.getName(), throwable);
        SomcFabric.logNonFatalEvent(throwable);
    }

    /**
     * Same as {@link #trackNonFatalException(Thread, Throwable)} for the current thread.
     */
    public static void trackNonFatalException(Throwable throwable) {
        trackNonFatalException(Thread.currentThread(), throwable);
    }

    /**
     * On engineering and debug builds of the system the exception is thrown again, so that the
     * fault shows at once; on other builds it is tracked as a non-fatal exception.
     */
    public static void trackOrThrowDebugException(RuntimeException exception) {
        if ("eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE)) {
            throw exception;
        }
        trackNonFatalException(Thread.currentThread(), exception);
    }

    /**
     * Tracks a launch from a component, for example the app tray opened by a swipe on the
     * desktop.
     */
    public static void trackLaunch(String component, TrackingInput input, TrackingTarget target) {
        IddTracking.trackLaunch(component, input, target);
    }
}
