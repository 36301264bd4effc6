package com.velnenor.home.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Html;
import android.text.Spanned;

/**
 * Utility method to handle Android compatibility issues.
 */
@SuppressLint("NewApi")
public final class CompatUtils {

    /**
     * This is simply a convenience method to suppress warnings and checks.
     *
     * @param s The string containing the Html
     * @return Spanned text
     */
    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String s) {
        // FROM_HTML_MODE_LEGACY matches the output of the one-argument call used below Nougat.
        if (hasNougatOrHigher()) {
            return Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(s);
        }
    }

    /**
     * Gets whether this is at least Android P.
     *
     * @return {@code true} if this is android P or newer. {@code false} otherwise.
     */
    public static boolean hasAndroidPOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Checks if the device has a validated Internet connection.
     *
     * @param context The context used to check.
     * @return If there is an internet connection.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetwork and getNetworkCapabilities exist only from Marshmallow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = connectivityManager.getActiveNetwork();
            // With no active network the capabilities come back null, which the null check below
            // reports as no connection.
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);

            // VALIDATED needs the system to have confirmed real Internet access, so a network that
            // is up but unverified counts as offline here.
            return capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } else {
            // Below Marshmallow only the link state is checked, so a connected but unverified
            // network counts as online.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            return networkInfo != null && networkInfo.isConnected();
        }
    }

    /**
     * Checks whether the device is running on Android M or not.
     *
     * @return If this is at least Android M.
     */
    public static boolean hasMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Checks whether the device is running on Android N MR1 or not.
     *
     * @return If this is at least Android N MR1.
     */
    public static boolean hasNougatMR1OrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1;
    }

    /**
     * App shortcuts, and so the shortcut menu of an app icon, came with Android N MR1.
     *
     * @return true if app shortcuts are supported.
     */
    public static boolean isAppShortcutFunctionalitySupported() {
        return hasNougatMR1OrHigher();
    }

    /**
     * Gets whether this is Android N or newer.
     *
     * @return {@code true} if this is android N or newer. {@code false} otherwise.
     */
    public static boolean hasNougatOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Checks whether the device is running on Android O or not.
     *
     * @return If this is at least Android O.
     */
    public static boolean hasOreoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Wrapper for {@link Activity#isInMultiWindowMode()}.
     *
     * <p> Returns false below Android O or if the activity is null.
     *
     * @param activity The activity to check.
     * @return true if in multi window mode.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static boolean isInMultiWindowMode(Activity activity) {
        // Short-circuit order keeps isInMultiWindowMode from being called below O or on a null
        // activity.
        return hasOreoOrHigher()
                && activity != null
                && activity.isInMultiWindowMode();
    }

    /**
     * Map for {@link UserManager#isUserUnlocked(UserHandle)}.
     *
     * @param userManager The user manager.
     * @param user The user to check.
     * @return True if the user is unlocked.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static boolean isUserUnlocked(UserManager userManager, UserHandle user) {
        // Defaults to true, so below Nougat every user reads as unlocked and userManager is never
        // called.
        boolean rv = true;
        if (hasNougatOrHigher()) {
            rv = userManager.isUserUnlocked(user);
        }
        return rv;
    }

}
