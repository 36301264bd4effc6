/*
 * Turns on Crashlytics crash reporting only after the user has accepted a recent enough privacy
 * version, and chains crash handling so that thread data is saved and the previous default handler
 * still runs. tryEnableCrashlytics moves the check onto the storage executor.
 * updateCrashlyticsAvailability reads two stored acceptance versions and sets the shared enabled
 * flag. On its first enabling pass it also records the existing default handler, starts Fabric,
 * captures the handler that is then the default, and installs a wrapper that calls both.
 * logNonFatalEvent reports only while the flag is set and setup has run.
 */
package com.velnenor.home.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.storage.StorageManager;

import io.fabric.sdk.android.Fabric;

/**
 * Crashlytics wrapper for SomcFabric logic
 */
public final class SomcFabric {

    static volatile Thread.UncaughtExceptionHandler sCrashlyticsExceptionHandler;
    static volatile Thread.UncaughtExceptionHandler sDefaultExceptionHandler;

    static boolean mIsEnabled;

    private SomcFabric() {
        throw new UnsupportedOperationException();
    }

    public static synchronized void updateCrashlyticsAvailability(Context context) {
        final SharedPreferences sharedPreferences = PrivacyPreferenceManager
                .getInstance(context).getPreferences();
        // A stored value of 30 or more passes; 29, or a missing key (read as -1), fails.
        boolean privacyV6Accepted = sharedPreferences.getInt(
                "xperia_services_privacy_accept_version", -1) >= 30;
        // Same test with a threshold of 20, so either acceptance alone enables reporting.
        boolean stdPrivacyV4Accepted = sharedPreferences.getInt(
                "home_privacy_accept_version", -1) >= 20;

        boolean privacyAccepted = (privacyV6Accepted || stdPrivacyV4Accepted);

        // A later call with lower stored versions turns the flag off, which stops
        // logNonFatalEvent, but any handlers installed below stay in place.
        mIsEnabled = privacyAccepted;

        // A set sDefaultExceptionHandler marks setup as done, so repeated calls do not start
        // Fabric or wrap the handler again.
        if (mIsEnabled && sDefaultExceptionHandler == null) {
            sDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Crashlytics crashlytics = new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().disabled(false).build())
                    .build();
            Fabric.with(context, crashlytics);
            Crashlytics.setString("BuildType", Build.TYPE);

            // Read after Fabric.with, so this captures whatever handler became the default during
            // Crashlytics startup.
            sCrashlyticsExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    try {
                        // Runs first, and its failures are only logged, so a problem saving thread
                        // data never stops the crash from reaching the handlers below.
                        TrackingAndroid.saveLastThreads(context);
                    } catch (Exception e) {
                        Log.e("Home", "Could not save last threads", e);
                    }
                    // Call default handler to print stack trace
                    sDefaultExceptionHandler.uncaughtException(thread, throwable);
                    if (sCrashlyticsExceptionHandler != null) {
                        sCrashlyticsExceptionHandler.uncaughtException(thread, throwable);
                    }
                }
            });
        }
    }

    /**
     * Should only be used for non-fatal exceptions that may
     * be of particular value to SomcFabric debugging.
     *
     * @param throwable that should be logged to Crashlytics.
     */
    public static synchronized void logNonFatalEvent(Throwable throwable) {
        // A null sCrashlyticsExceptionHandler means Crashlytics setup has not completed, so the
        // Crashlytics instance is not used.
        if (mIsEnabled && sCrashlyticsExceptionHandler != null) {
            Crashlytics.getInstance().core.logException(throwable);
        }
    }

    /**
     * Initiates check if the initialization of Crashlytics is permitted.
     * @param context the application context used to obtain resources.
     */
    @SuppressLint("StaticFieldLeak")
    public static void tryEnableCrashlytics(final Context context) {
        // Preference reads and Fabric startup run on the storage executor instead of the caller's
        // thread; the synchronized method keeps overlapping runs apart.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                updateCrashlyticsAvailability(context);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }
}
