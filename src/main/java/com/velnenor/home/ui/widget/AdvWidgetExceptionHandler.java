/*
 * Serves as an uncaught-exception handler. Main-thread crashes whose stack holds an
 * advanced-widget class are shown to observers, and every crash is then passed on to
 * mDefaultUncaughtExceptionHandler. Static helpers build a component-and-version description of a
 * widget, and log and track non-fatal widget errors wrapped in AdvWidgetException. The public
 * observer list is also read by CaughtExceptionNotifier.
 */
package com.velnenor.home.ui.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.flix.debug.Logx;
import com.velnenor.home.statistics.TrackingUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A handler for uncaught exceptions. If an exception on the main thread comes from an advanced
 * widget, it is delivered to observers. All exceptions are passed on to the default uncaught
 * exception handler.
 */
public final class AdvWidgetExceptionHandler implements Thread.UncaughtExceptionHandler {

    public final List<AdvWidgetExceptionObserver> mAdvWidgetExceptionObservers = new ArrayList<>();

    final Handler mHandler;

    public AdvWidgetExceptionHandler(Handler handler) {
        mHandler = handler;
    }

    public static String buildWidgetDescription(Context context, String packageName,
            String className) {
        String version = "Version:" + getVersionName(context, packageName);
        // Produces text such as "AdvWidget:pkg/.Cls,Version:1.2"; an installed package without a
        // versionName yields "Version:null".
        String component = "AdvWidget:" + new ComponentName(packageName, className)
                .flattenToShortString();
        return component + "," + version;
    }

    /**
     * Must be assigned before any exception arrives, because uncaughtException calls it without a
     * null check.
     */
    public Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

    private static String getVersionName(Context context, String packageName) {
        String version = "Version_unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            /* OK, nothing to report */
        }
        return version;
    }

    public static void logAndTrackException(
            Context context, String packageName, String className, String message, Throwable ex) {
        String description = buildWidgetDescription(context, packageName, className)
                + ": " + message;
        // The log line is written only when level 1 is allowed; the tracking below runs either way
        // and is tagged with the calling thread.
        if (Logx.isLogAllowed(1)) {
            Logx.log(1, Logx.formatMessage(description, false), ex);
        }
        AdvWidgetException exception = new AdvWidgetException(description, ex);
        TrackingUtil.trackNonFatalException(Thread.currentThread(), exception);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Looper mainLooper = Looper.getMainLooper();
        // The thread must be the main looper's thread, compared by identity.
        if (mainLooper != null && mainLooper.getThread() == t) {
            // Only exceptions from the widget framework's own classes reach the observers here
            if (!(e instanceof AdvWidgetException)) {
                StackTraceElement[] stackTrace = e.getStackTrace();
                for (StackTraceElement element : stackTrace) {
                    String className = element.getClassName();
                    if (className != null && (className.startsWith("com.velnenor.advancedwidget")
                            || className.startsWith("com.sonyericsson.advancedwidget"))) {
                        notifyObserver(e);
                        // The break means observers hear about a crash at most once, however many
                        // frames match.
                        break;
                    }
                }
            }
        }
        // Delegation happens on every path, so the default crash behaviour is kept.
        mDefaultUncaughtExceptionHandler.uncaughtException(t, e);
    }

    private void notifyObserver(final Throwable e) {
        ArrayList<AdvWidgetExceptionObserver> clone;
        // Observers are called on a copy, so one of them can add or remove observers during its
        // callback without breaking the loop.
        clone = new ArrayList<AdvWidgetExceptionObserver>(mAdvWidgetExceptionObservers);
        for (AdvWidgetExceptionObserver observer : clone) {
            observer.onUncaughtException(e);
        }
    }
}
