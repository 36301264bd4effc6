/*
 * Process-wide holder for search settings in the "app_search_prefs" SharedPreferences file.
 * Setters write keys with apply(), and onSharedPreferenceChanged maps changed keys to callbacks on
 * every registered listener. getInstance builds the instance with double-checked locking and
 * starts a background task that loads the file. The instance registers itself as change listener
 * only in onPostExecute, so changes made before then produce no callbacks.
 */
package com.velnenor.home.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velnenor.home.permissions.PersonalizeSearchModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Collects search-related user preferences in a SharedPreferences file of their own and
 * notifies listeners when they change.
 */
public class PrivacyPreferenceManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * volatile is needed so threads skipping the lock in getInstance see a fully built instance.
     * The instance holds only the application context, not an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile PrivacyPreferenceManager sSharedInstance;

    private final Context mApplicationContext;

    /**
     * Called in list order for each matching change.
     */
    final List<PrivacyPreferenceListener> mListeners = new ArrayList<>();

    /**
     * Observers for preference changes.
     */
    public interface PrivacyPreferenceListener {
        /**
         * Called when the activation of a search module was changed.
         */
        void onSearchModuleStateChanged();

        /**
         * Called when the viewed state of the welcome screen was changed.
         */
        void onWelcomeScreenViewedStateChanged();

        /**
         * Called when the viewed state of the personalization screen is changed.
         */
        void onPersonalizationScreenViewedStateChanged();
    }

    /**
     * @param applicationContext a Context for the current application.
     * @return the shared PrivacyPreferenceManager instance.
     */
    public static PrivacyPreferenceManager getInstance(Context applicationContext) {
        // Checked once without the lock for speed, then again inside it so two racing threads
        // create only one instance.
        boolean instantiated = sSharedInstance != null;
        if (!instantiated) {
            synchronized (PrivacyPreferenceManager.class) {
                instantiated = sSharedInstance != null;
                if (!instantiated) {
                    final PrivacyPreferenceManager searchPreferences =
                            new PrivacyPreferenceManager(applicationContext.getApplicationContext());

                    // getAll() forces the file to load off the calling thread.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Load the SharedPreferences file on a background thread.
                            searchPreferences.getPreferences().getAll();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // Registered once the preferences have been loaded.
                            searchPreferences.getPreferences()
                                    .registerOnSharedPreferenceChangeListener(searchPreferences);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // Published before the load task finishes, so early callers may get an
                    // instance not yet registered for changes.
                    sSharedInstance = searchPreferences;
                }
            }
        }
        return sSharedInstance;
    }

    private PrivacyPreferenceManager(Context applicationContext) {
        mApplicationContext = applicationContext.getApplicationContext();
    }

    /**
     * Access the app search specific shared preferences.
     */
    public final SharedPreferences getPreferences() {
        // SharedPreferences instances are cached per name within a process, so the listener
        // registered on one returned object sees edits made through later calls.
        return mApplicationContext.getSharedPreferences(
                "app_search_prefs",
                Context.MODE_PRIVATE);
    }

    public final void markWelcomeScreenAsViewed() {
        getPreferences().edit()
                .putBoolean("has_seen_welcome_screen", true)
                .apply();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Matches keys written by setSearchModuleState; other keys, such as privacy versions and
        // timestamps, trigger no callback.
        if (key.startsWith("module_state_")) {
            for (PrivacyPreferenceListener listener : mListeners) {
                listener.onSearchModuleStateChanged();
            }
        } else if (key.equals("has_seen_welcome_screen")) {
            for (PrivacyPreferenceListener listener : mListeners) {
                listener.onWelcomeScreenViewedStateChanged();
            }
        } else if (key.equals("has_seen_personalization_screen")) {
            for (PrivacyPreferenceListener listener : mListeners) {
                listener.onPersonalizationScreenViewedStateChanged();
            }
        }
    }

    public final void setHomePrivacyAcceptedVersion(int versionCode) {
        getPreferences().edit()
                .putInt("home_privacy_accept_version", versionCode)
                .apply();
    }

    /**
     * Set the state of a specific search module.
     *
     * @param moduleId a PersonalizeSearchModule module ID.
     * @param moduleState the new string state.
     */
    public final void setSearchModuleState(int moduleId, String moduleState) {
        String moduleType = PersonalizeSearchModule.getFromId(moduleId).name();
        // Locale.ROOT keeps the key independent of the device language, for example Turkish dotted
        // and dotless i.
        String tag = "module_state_"
                + moduleType.toLowerCase(Locale.ROOT);
        getPreferences().edit()
                .putString(tag, moduleState)
                .apply();
    }

    public final void setXperiaServicesActivated(boolean value, int versionCode) {
        int policyCode;
        // Accepting with version 8 or higher stores 40, exactly 7 stores 30, and anything lower
        // stores 20. Declining stores 0 and also resets the home privacy version to 0.
        if (value) {
            if (versionCode >= 8) {
                policyCode = 40;
            } else if (versionCode == 7) {
                policyCode = 30;
            } else {
                policyCode = 20;
            }
        } else {
            policyCode = 0;
            setHomePrivacyAcceptedVersion(0);
        }
        setXperiaServicesPrivacyAcceptedVersion(policyCode);
        // Written as a separate apply() after the policy code, so listeners and readers may see
        // the two edits one after the other.
        getPreferences().edit()
                .putInt("xperia_services_version", versionCode)
                .putLong("xperia_services_privacy_accept_version_change_timestamp",
                        System.currentTimeMillis())
                .apply();
    }

    public final void setXperiaServicesPrivacyAcceptedVersion(int versionCode) {
        // Records the given version together with the current time in milliseconds.
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("xperia_services_privacy_accept_version",
                versionCode)
                .putLong("home_privacy_accept_version_change_timestamp",
                        System.currentTimeMillis())
                .apply();
    }
}
