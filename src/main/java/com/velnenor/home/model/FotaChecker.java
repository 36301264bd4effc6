package com.velnenor.home.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.velnenor.home.storage.StorageManager;

/**
 * Checks if there is a software update by comparing the version code stored in shared
 * preferences with the current version code.
 */
public class FotaChecker {

    /** Version code of this build. */
    private static final int VERSION_CODE = 23068675;

    private static final String SHARED_PREFS_NAME = "home_version_code_pref";

    private static final String SHARED_PREFS_KEY = "home_version_code_key";

    boolean mIsFotaUpgrade;

    private final Context mContext;

    public FotaChecker(Context context) {
        mContext = context;
    }

    public void load() {
        // Preferences are read and written on the storage executor. The result reaches
        // mIsFotaUpgrade on the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                final int oldHomeVersionCode = getHomeVersionCodeFromSharedPrefs();
                // -1 is the missing-key default, so a first install counts as no upgrade. Example:
                // stored 5 gives true, stored VERSION_CODE gives false, and nothing stored gives
                // false.
                final boolean isUpgrade = VERSION_CODE != oldHomeVersionCode
                        && oldHomeVersionCode != -1;

                // If there was an old value that needs to be replaced or if this is a
                // new install
                if (isUpgrade || oldHomeVersionCode == -1) {
                    // Write VERSION_CODE to SP
                    writeHomeVersionCodeToSharedPrefs(VERSION_CODE);
                }
                return isUpgrade;
            }

            @Override
            protected void onPostExecute(Boolean isFota) {
                mIsFotaUpgrade = isFota;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * This stays false until onPostExecute has run, so calls made before the task finishes report
     * no upgrade.
     */
    public boolean isFotaUpgrade() {
        return mIsFotaUpgrade;
    }

    /**
     * @param homeVersionCode The number to be stored
     */
    void writeHomeVersionCodeToSharedPrefs(int homeVersionCode) {
        SharedPreferences settings = mContext.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(SHARED_PREFS_KEY, homeVersionCode);
        // apply() writes to disk asynchronously, but later reads see the new value right away.
        editor.apply();
    }

    /**
     * @return The version code that is stored in shared preferences or -1
     */
    int getHomeVersionCodeFromSharedPrefs() {
        SharedPreferences settings = mContext.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        int homeVersionCode = settings.getInt(SHARED_PREFS_KEY, -1);
        return homeVersionCode;
    }
}
