/*
 * Builds the set of activities that should always be hidden, keyed by activity and mapped to its
 * trigger package. A background runnable loads two XML-backed providers, default settings first
 * and then custom settings. From each provider it keeps only the entries whose trigger package is
 * installed as a system app. It publishes the merged result as an unmodifiable map in the
 * manager's volatile field, which stays null until that runnable has finished. The runnable holds
 * the manager weakly, so if the manager is collected first, the result is discarded.
 */
package com.velnenor.home.hiddenapps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.ArrayMap;

import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Handles the {@link HiddenAppsProvider}s.
 */
public final class HiddenAppsManager {

    public final Context mContext;

    /**
     * Written once by LoadHiddenAppsRunnable from its own thread; volatile so other threads see
     * the finished map, and null means loading has not completed.
     */
    public volatile Map<ActivityItem, String> mAlwaysHiddenApps;

    /**
     * Creates the {@link HiddenAppsManager}.
     *
     * @param context the {@link Context}.
     */
    public HiddenAppsManager(Context context) {
        mContext = context;
    }

    /**
     * The provider must already be loaded, or getHiddenApps throws IllegalStateException. A put
     * for an item already in the map replaces its trigger, so across providers the later
     * provider's entry wins.
     */
    static void addAllAlwaysHiddenAppsFromProvider(HiddenAppsProvider provider,
            PackageManager packageManager, Map<ActivityItem, String> alwaysHiddenItems) {
        for (Map.Entry<ActivityItem, String> entry : provider.getHiddenApps().entrySet()) {
            String triggerPackage = entry.getValue();
            boolean isTriggerPackagePreinstalled = isPackagePreinstalled(packageManager,
                    triggerPackage);
            if (isTriggerPackagePreinstalled) {
                alwaysHiddenItems.put(entry.getKey(), triggerPackage);
            }
        }
    }

    /**
     * An unknown package yields false instead of propagating NameNotFoundException. Only the
     * FLAG_SYSTEM bit is tested, so an installed user app also yields false.
     */
    private static boolean isPackagePreinstalled(PackageManager pm, String packageName) {
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return ai != null && ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public static final class LoadHiddenAppsRunnable implements Runnable {

        /**
         * Weak so that a pending or running load does not keep the manager reachable.
         */
        private final WeakReference<HiddenAppsManager> mHiddenAppsManagerWeakReference;
        private final Context mContext;

        public LoadHiddenAppsRunnable(HiddenAppsManager hiddenAppsManager, Context context) {
            mHiddenAppsManagerWeakReference = new WeakReference<>(hiddenAppsManager);
            mContext = context;
        }

        @Override
        public void run() {
            Context context = mContext;
            List<HiddenAppsProvider> hiddenAppsProviders = new ArrayList<HiddenAppsProvider>();
            hiddenAppsProviders.add(new XmlHiddenAppsProvider(context,
                    R.xml.default_settings_hidden_apps));
            hiddenAppsProviders.add(new XmlHiddenAppsProvider(context,
                    R.xml.custom_settings_hidden_apps));
            // Iteration order matters: default entries are merged first, so custom entries for the
            // same item overwrite them in the shared map.
            hiddenAppsProviders = Collections.unmodifiableList(hiddenAppsProviders);
            PackageManager packageManager = mContext.getPackageManager();
            Map<ActivityItem, String> alwaysHiddenApps = new ArrayMap<ActivityItem, String>();
            for (HiddenAppsProvider p : hiddenAppsProviders) {
                // Loading must come before isMutable and getHiddenApps, both of which throw while
                // the provider is unloaded.
                p.load();
                p.isMutable();
                addAllAlwaysHiddenAppsFromProvider(p, packageManager, alwaysHiddenApps);
            }
            HiddenAppsManager hiddenAppsManager = mHiddenAppsManagerWeakReference.get();
            if (hiddenAppsManager != null) {
                // The whole map is swapped in at once, so readers see either null or the complete
                // result, never a partly filled map.
                hiddenAppsManager.mAlwaysHiddenApps
                        = Collections.unmodifiableMap(alwaysHiddenApps);
            }
        }
    }

}
