/*
 * Reads and writes the search feature's consent and welcome-screen flags in one private
 * preferences file. Static helpers work with any context, while the lazily created shared instance
 * holds the application context and preloads the file on a background thread.
 * shouldShowWelcomeScreen may only be called after that preload has reported back on the main
 * thread. It shows the screen only when the user has not seen it, has given neither consent, and
 * desktop settings allow asking.
 */
package com.velnenor.home.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velnenor.home.desktop.DesktopPreferenceManager;

public class SearchPreferenceManager {
    private static SearchPreferenceManager sSharedInstance;

    private static final String PREFERENCE_NAME = "app_search_prefs";

    private static final String PREF_KEY_XPERIA_SERVICES_ACTIVATED = "is_xperia_services_activated";
    private static final String PREF_KEY_PRIVACY_ACCEPTED = "is_privacy_accepted";
    private static final String PREF_KEY_HAS_SEEN_WELCOME_SCREEN = "has_seen_welcome_screen";

    private SearchPreferenceManager(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public static SearchPreferenceManager getInstance(Context context) {
        // Created on first use with the application context, so the instance never holds an
        // activity; init starts the preload right away.
        if (sSharedInstance == null) {
            SearchPreferenceManager preferenceManager = new SearchPreferenceManager(context
                    .getApplicationContext());
            preferenceManager.init();
            sSharedInstance = preferenceManager;
        }
        return sSharedInstance;
    }

    final Context mApplicationContext;
    boolean mHasLoadedData = false;

    /**
     * Reading all values on a pool thread makes the platform load the file, so later reads on the
     * main thread need not wait for disk. onPostExecute runs on the main thread, which is where
     * mHasLoadedData becomes true.
     */
    private void init() {
        // Preload the preferences off the main thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                getPreferences(mApplicationContext).getAll();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mHasLoadedData = true;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void markWelcomeScreenAsViewed() {
        SharedPreferences prefs = getPreferences(mApplicationContext);
        // apply updates the in-memory values at once and writes them to disk in the background.
        prefs.edit().putBoolean(PREF_KEY_HAS_SEEN_WELCOME_SCREEN, true).apply();
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasAcceptedPrivacy(Context context) {
        return getPreferences(context).getBoolean(PREF_KEY_PRIVACY_ACCEPTED, false);
    }

    /**
     * True when either the services flag or the privacy flag is set.
     */
    public static boolean isUsageOfPersonalDataAccepted(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences.getBoolean(PREF_KEY_XPERIA_SERVICES_ACTIVATED, false)
                || preferences.getBoolean(PREF_KEY_PRIVACY_ACCEPTED, false);
    }

    public static void markWelcomeScreenAsNotViewed(Context context) {
        getPreferences(context).edit().putBoolean(
                PREF_KEY_HAS_SEEN_WELCOME_SCREEN, false).apply();
    }

    public boolean shouldShowWelcomeScreen() {
        // Throws until the preload started by init has finished.
        if (!mHasLoadedData) {
            throw new IllegalArgumentException("SearchPreferenceManager has not loaded it's data!");
        }
        SharedPreferences preferences = getPreferences(mApplicationContext);
        return !preferences.getBoolean(PREF_KEY_HAS_SEEN_WELCOME_SCREEN, false)
                && !preferences.getBoolean(PREF_KEY_XPERIA_SERVICES_ACTIVATED, false)
                && !preferences.getBoolean(PREF_KEY_PRIVACY_ACCEPTED, false)
                && DesktopPreferenceManager.allowAskingForOnlineSearchSuggestionsActivation(
                        mApplicationContext);
    }

    public void setXperiaServicesActivated(boolean xperiaServicesActivated) {

        getPreferences(mApplicationContext).edit().putBoolean(
                PREF_KEY_XPERIA_SERVICES_ACTIVATED, xperiaServicesActivated).apply();
    }
}
