package com.velnenor.home.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Tells whether this start of home is the first one after home has been updated, by comparing
 * the version code of the installed package with the one stored at the previous start.
 */
public final class AppUpdateChecker {

    private static final String TAG = "AppUpdateChecker";

    private static final String SHARED_PREFS_NAME = "home_app_update_pref";

    private static final String SHARED_PREFS_KEY = "home_version_code_key";

    /**
     * True if home has been updated since the previous start. A first install is no update.
     * Set by {@link CheckTask}, which runs on the storage executor before the models load there.
     */
    public volatile boolean mIsAppUpdate;

    final Context mContext;

    public AppUpdateChecker(Context context) {
        mContext = context;
    }

    /**
     * Compares the installed version code with the stored one and stores the installed one.
     *
     * @return true if a different version code was stored.
     */
    final boolean checkAndStoreVersionCode() {
        int versionCode;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Home package not found: " + e.getMessage());
            return false;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        // -1 means nothing is stored yet, which is a first install and not an update.
        int storedVersionCode = prefs.getInt(SHARED_PREFS_KEY, -1);
        if (storedVersionCode != versionCode) {
            prefs.edit().putInt(SHARED_PREFS_KEY, versionCode).apply();
        }
        return storedVersionCode != -1 && storedVersionCode != versionCode;
    }

    /**
     * Runs the check off the main thread and sets {@link #mIsAppUpdate}.
     */
    public static final class CheckTask extends AsyncTask<Void, Void, Void> {

        private final AppUpdateChecker mChecker;

        public CheckTask(AppUpdateChecker checker) {
            mChecker = checker;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mChecker.mIsAppUpdate = mChecker.checkAndStoreVersionCode();
            return null;
        }
    }
}
