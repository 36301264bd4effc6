/*
 * Tracks which installed packages carry the external-storage flag, mapping each package name to
 * its label both in memory and in a private SharedPreferences file that outlives the process.
 * updateAll merges the stored file with a full scan of installed applications, rewrites the file
 * if anything differs, fills the map and marks the manager initialized. update refreshes a single
 * package under the same lock. isOnExternalStorage answers from the in-memory map alone, so it
 * reports false for every package until the first updateAll has finished.
 */
package com.velnenor.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnenor.home.util.PackageManagerUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ExternalStoragePreferenceManager {

    static final String PREF_HOME_EXTERNAL_STORAGE_APPS_FILE =
        "home_external_storage_apps_pref";

    @SuppressLint("StaticFieldLeak")
    private static ExternalStoragePreferenceManager sInstance;

    /**
     * Package name to label; it is concurrent because isOnExternalStorage reads it without the
     * instance lock while update and updateAll write to it under that lock.
     */
    public final ConcurrentHashMap<String, String> mExternalStoragePackageMap;
    private final PackageManager mPackageManager;
    /**
     * Set to true only at the end of updateAll; until then the map is empty, even though the
     * preference file may already hold entries.
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);
    final Context mContext;

    private ExternalStoragePreferenceManager(final Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
        mExternalStoragePackageMap = new ConcurrentHashMap<>();
    }

    /**
     * The instance keeps the application context, so later calls get the same object whatever
     * context they pass; ExternalStorageUpdateRunnable casts that context to HomeApplication.
     */
    public static synchronized ExternalStoragePreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ExternalStoragePreferenceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    @SuppressLint("ApplySharedPref")
    private void removePackage(String packageName) {
        // Before the first full scan, a package absent from the map may still be in the file, so
        // the stored entry is removed anyway; afterwards the file is touched only if the map held
        // the package. commit writes synchronously on the calling thread.
        if (mExternalStoragePackageMap.remove(packageName) != null || !mIsInitialized.get()) {
            SharedPreferences extPref = mContext.getSharedPreferences(
                PREF_HOME_EXTERNAL_STORAGE_APPS_FILE, Context.MODE_PRIVATE);
            Editor edit = extPref.edit();
            edit.remove(packageName);
            edit.commit();
        }
    }

    public final boolean isOnExternalStorage(String packageName) {
        return mExternalStoragePackageMap.containsKey(packageName);
    }

    public final synchronized void update(String packageName) {
        try {
            // An unknown package throws NameNotFoundException and is dropped, just like a package
            // whose flag shows internal storage.
            PackageInfo pi = mPackageManager.getPackageInfo(packageName,
                PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES);
            boolean isOnExternal =
                (pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            if (isOnExternal) {
                String label = PackageManagerUtils.loadLabel(pi.applicationInfo, mPackageManager);
                String oldLabel = mExternalStoragePackageMap.put(packageName, label);
                // The file is written only for a new package or a changed label; repeating the
                // call with the same label writes nothing.
                boolean changed = oldLabel == null || !oldLabel.equals(label);
                if (changed) {
                    SharedPreferences extPref = mContext.getSharedPreferences(
                        PREF_HOME_EXTERNAL_STORAGE_APPS_FILE, Context.MODE_PRIVATE);
                    Editor edit = extPref.edit();
                    edit.putString(packageName, label);
                    edit.commit();
                }
            } else {
                removePackage(packageName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            removePackage(packageName);
        }
    }

    public final synchronized Set<String> updateAll() {
        final SharedPreferences extPref = mContext.getSharedPreferences(
                PREF_HOME_EXTERNAL_STORAGE_APPS_FILE, Context.MODE_PRIVATE);
        HashMap<String, String> preferredExternals = new HashMap<>();
        boolean hasChanged = false;
        for (Map.Entry<String, ?> e : extPref.getAll().entrySet()) {
            // A non-string value is kept with an empty label and forces a rewrite, so the file
            // holds only strings afterwards.
            if (e.getValue() instanceof String) {
                preferredExternals.put(e.getKey(), (String) e.getValue());
            } else {
                preferredExternals.put(e.getKey(), "");
                hasChanged = true;
            }
        }

        List<ApplicationInfo> applications = mPackageManager
                .getInstalledApplications(PackageManagerUtils.COMPAT_MATCH_UNINSTALLED_PACKAGES);
        // Only apps reported as internal are removed; stored packages missing from this list keep
        // their entry.
        for (ApplicationInfo ai : applications) {
            boolean isOnExternal = (ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
            if (isOnExternal) {
                String label = PackageManagerUtils.loadLabel(ai, mPackageManager);
                String oldLabel = preferredExternals.put(ai.packageName, label);
                hasChanged |= oldLabel == null || !oldLabel.equals(label);
            } else {
                hasChanged |= preferredExternals.remove(ai.packageName) != null;
            }
        }
        if (hasChanged) {
            Editor edit = extPref.edit();
            // The whole file is cleared and rewritten from the merged map, and saved with apply,
            // which is asynchronous, unlike the commit calls elsewhere.
            edit.clear();
            for (Map.Entry<String, String> e : preferredExternals.entrySet()) {
                edit.putString(e.getKey(), e.getValue());
            }
            edit.apply();
        }

        mExternalStoragePackageMap.clear();
        mExternalStoragePackageMap.putAll(preferredExternals);
        mIsInitialized.set(true);
        // The returned keys are a view of this local map, not of the shared one.
        return preferredExternals.keySet();
    }

    /** Loads the packages on external storage once, off the main thread, unless already done. */
    public final void makeSureAskForExternalStorage() {
        // run only submits the scan, so this returns before the map is filled.
        if (!mIsInitialized.get()) {
            new ExternalStorageUpdateRunnable(this).run();
        }
    }
}
