/*
 * Finds the current runtime skin and reads colors from it. createSkinnedResources asks a
 * RuntimeSkinningHelper for skinned resources for the home package, and falls back to the
 * application's own resources if the lookup fails. getCurrentThemePackageName runs the skin lookup
 * on a shared pool of three threads and waits at most THREAD_TIMEOUT seconds, returning null on
 * timeout, interruption or failure. The picker intent is built once in the static block and is
 * used by isThemesEnabled to check whether any activity can handle it.
 */
package com.velnenor.home.runtimeskinning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;

import com.velnenor.home.R;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.runtimeskinning.RuntimeSkinningException;
import com.velnenor.runtimeskinning.RuntimeSkinningHelper;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Utility class for accessing runtime skinning themes.
 */
public final class ThemeUtils {

    private static final String TAG = "ThemeUtils";

    private static final int MAX_THREAD_COUNT = 3;
    private static final int THREAD_TIMEOUT = 10;

    /**
     * Core and maximum size are both three, with an unbounded queue, so extra lookups wait in the
     * queue rather than starting more threads.
     */
    private static final ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(
            MAX_THREAD_COUNT, MAX_THREAD_COUNT, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * The intent to launch the runtime skinning theme picker.
     */
    public static final Intent THEME_PICKER_INTENT;

    static {
        // Lets idle core threads exit after the 30-second keep-alive, so the pool holds no threads
        // while no lookup is pending.
        sExecutor.allowCoreThreadTimeOut(true);
        THEME_PICKER_INTENT = new Intent("com.sonyericsson.theme.intent.action.SET_RUNTIME_THEME");
        THEME_PICKER_INTENT.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        THEME_PICKER_INTENT.putExtra(
                "com.velnenor.runtimeskinning.picker.intent.extra.SOURCE", "home");
    }

    public static Resources createSkinnedResources(Context context) {
        RuntimeSkinningHelper helper = new RuntimeSkinningHelper();
        Context appContext = context.getApplicationContext();

        Resources resources;
        try {
            // If either init or the skinned lookup throws one of the caught exceptions, the
            // failure is logged and tracked, and the plain resources of the application context
            // are used instead.
            helper.init(appContext);
            resources = helper
                    .getSkinnedResourcesForCurrentSkin("com.velnenor.home", appContext);
        } catch (RuntimeSkinningException | RemoteException | IllegalArgumentException e) {
            Log.e(TAG, "Reading skinned resources failed. " + e);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            resources = appContext.getResources();
        }
        // The catch block does not return, so reset runs on both the success path and the
        // caught-failure path.
        helper.reset();
        return resources;
    }

    @SuppressLint("InlinedApi")
    public static int getAccentColor(Context context) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);
        return typedValue.data;
    }

    public static String getCurrentThemePackageName(Context context) {
        ThreadPoolExecutor executor = sExecutor;
        // Runs the lookup off the calling thread so that a stalled skin query holds up the caller
        // for at most THREAD_TIMEOUT seconds.
        Future<String> future = executor.submit(() -> getThemePackageName(context));

        String packageName = null;
        try {
            // Waits at most 10 seconds; on timeout the task is cancelled with interruption and the
            // method returns null.
            packageName = future.get(THREAD_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            future.cancel(true);
            Log.e(TAG, "getThemePackageName failed", e);
        } catch (ExecutionException
                | TimeoutException e) {
            future.cancel(true);
            Log.e(TAG, "getThemePackageName failed", e);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }

        return packageName;
    }

    /**
     * Returns the primary color as defined in the skin. If it is not found,
     * {@code defaultColor} will be returned.
     *
     * @param context The context
     * @param defaultColor The color to return if there is no primary color attribute in the theme
     * @return the colorPrimary or {@code defaultColor} if it cannot be found.
     */
    public static int getPrimaryColor(Context context, int defaultColor) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With resolveRefs true, references are followed to the final value; false means the theme
        // has no colorPrimary, so defaultColor is returned.
        if (theme.resolveAttribute(android.R.attr.colorPrimary, typedValue, true)) {
            return typedValue.data;
        }
        return defaultColor;
    }

    private static String getThemePackageName(Context context) {
        RuntimeSkinningHelper helper = new RuntimeSkinningHelper();
        String packageName = null;

        try {
            PackageInfo packageInfo = helper.getCurrentSkin(context);
            // A null PackageInfo, a RemoteException or a NullPointerException all leave the name
            // null.
            if (packageInfo != null) {
                packageName = packageInfo.packageName;
            }
        } catch (RemoteException | NullPointerException e) {
            Log.w(TAG, "Failed to get current theme package name");
        }

        return packageName;
    }

    public static boolean isThemesEnabled(Context context) {
        boolean isThemesEnabled = context.getResources().getBoolean(
                R.bool.cui_main_menu_enable_themes);
        // Themes count as enabled only when the config flag is set and some activity resolves the
        // picker intent.
        if (isThemesEnabled) {
            Intent intent = THEME_PICKER_INTENT;
            return intent.resolveActivity(context.getPackageManager()) != null;
        }

        return false;
    }
}
