package com.velnenor.home.ui.widget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;

import android.os.UserManager;

import com.android.internal.appwidget.IAppWidgetService;
import com.google.common.collect.Multimap;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;

import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app widget side of a device for the tests: installed widget providers and the system's
 * widget service, which binds a widget for a home screen that holds the bind permission.
 */
public final class DeviceWidgets {

    /** The clock widget that the default layout places on the desktop. */
    public static final ComponentName CLOCK = new ComponentName("com.android.deskclock",
            "com.android.alarmclock.DigitalAppWidgetProvider");

    private DeviceWidgets() {
    }

    /**
     * Readies a new home screen process for the widgets: the home screen of an earlier test in
     * this JVM is gone, and this application's widget manager is made, whose host hands out the
     * given id.
     */
    public static HomeAppWidgetManager newProcess(HomeApplication application, int idToAllocate) {
        ReflectionHelpers.setStaticField(HomeFragment.class, "sActiveInstance", null);
        HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(null, null);
        application.initAppWidgetManager();
        HomeAppWidgetManager manager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        shadowOf(manager.mHomeAppWidgetHost).setAppWidgetIdToAllocate(idToAllocate);
        // The device unlocks the user before it tells the home screen so.
        shadowOf(application.getSystemService(UserManager.class)).setUserState(
                Process.myUserHandle(), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        return manager;
    }

    /** Describes a home screen widget provider of the main user. */
    public static AppWidgetProviderInfo provider(ComponentName component, String label,
            int minWidth, int minHeight) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = component;
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        info.resizeMode = AppWidgetProviderInfo.RESIZE_BOTH;
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = component.getPackageName();
        info.providerInfo.name = component.getClassName();
        info.providerInfo.nonLocalizedLabel = label;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = component.getPackageName();
        info.providerInfo.applicationInfo.uid = Process.myUid();
        return info;
    }

    /** Installs the provider, as a package that declares it does. */
    public static void install(AppWidgetManager appWidgetManager, AppWidgetProviderInfo info) {
        ShadowAppWidgetManager shadow = shadowOf(appWidgetManager);
        shadow.addInstalledProvider(info);
        shadow.addInstalledProvidersForProfile(Process.myUserHandle(), info);
    }

    /** Uninstalls the provider, as an update of its package that drops it does. */
    public static void uninstall(AppWidgetManager appWidgetManager, AppWidgetProviderInfo info) {
        ShadowAppWidgetManager shadow = shadowOf(appWidgetManager);
        shadow.removeInstalledProvider(info);
        Multimap<UserHandle, AppWidgetProviderInfo> profiles =
                ReflectionHelpers.getField(shadow, "installedProvidersForProfile");
        profiles.remove(Process.myUserHandle(), info);
    }

    /**
     * Sets whether the widget service binds widgets for the home screen itself; if not, the
     * user has to allow it first.
     */
    public static void allowBinding(final AppWidgetManager appWidgetManager,
            final boolean allowed) {
        ReflectionHelpers.setField(appWidgetManager, "mService", new IAppWidgetService.Default() {
            @Override
            public boolean bindAppWidgetId(String callingPackage, int appWidgetId,
                    int providerProfileId, ComponentName provider, Bundle options) {
                if (allowed) {
                    appWidgetManager.bindAppWidgetId(appWidgetId, provider, options);
                }
                return allowed;
            }
        });
    }
}
