package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed app widget providers.
 */
public final class HomeAppWidgetProviderLoader {

    private final AppWidgetManager mAppWidgetManager;

    public HomeAppWidgetProviderLoader(Context context) {
        mAppWidgetManager = AppWidgetManager.getInstance(context);
    }

    /**
     * @param user The profile.
     * @return The widget providers installed for the profile.
     */
    public List<AppWidgetProviderInfo> getAppWidgetProviderInfoList(UserHandle user) {
        return mAppWidgetManager.getInstalledProvidersForProfile(user);
    }

    /**
     * @param packageName The package.
     * @param user The profile.
     * @return The widget providers of the package installed for the profile.
     */
    public List<AppWidgetProviderInfo> getAppWidgetProviderInfoListForPackage(String packageName,
            UserHandle user) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return mAppWidgetManager.getInstalledProvidersForPackage(packageName, user);
        }
        List<AppWidgetProviderInfo> providers = new ArrayList<>();
        for (AppWidgetProviderInfo info : mAppWidgetManager.getInstalledProvidersForProfile(user)) {
            if (info.provider != null && packageName.equals(info.provider.getPackageName())) {
                providers.add(info);
            }
        }
        return providers;
    }
}
