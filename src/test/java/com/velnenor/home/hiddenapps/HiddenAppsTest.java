package com.velnenor.home.hiddenapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.PackageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Apps listed in the hidden apps files are left out of the home screen when their trigger
 * package is preinstalled.
 */
@RunWith(RobolectricTestRunner.class)
public class HiddenAppsTest {

    private static final ActivityItem BROWSER = new ActivityItem("com.android.browser",
            "com.android.browser.BrowserActivity");

    /** Installs a launchable app, as HomeStart does, optionally as a preinstalled system app. */
    private static void install(String packageName, String className, boolean system) {
        Context context = RuntimeEnvironment.getApplication();
        UserHandle user = Process.myUserHandle();
        ApplicationInfo applicationInfo = new ApplicationInfo();
        applicationInfo.packageName = packageName;
        applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED
                | (system ? ApplicationInfo.FLAG_SYSTEM : 0);
        applicationInfo.enabled = true;
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = className;
        activityInfo.applicationInfo = applicationInfo;
        activityInfo.enabled = true;
        activityInfo.exported = true;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = applicationInfo;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addOrUpdateActivity(activityInfo);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(packageName, className), filter);
        LauncherActivityInfo launcherActivityInfo = ReflectionHelpers.callConstructor(
                LauncherActivityInfo.class, ClassParameter.from(Context.class, context),
                ClassParameter.from(LauncherActivityInfoInternal.class,
                        new LauncherActivityInfoInternal(activityInfo,
                                new IncrementalStatesInfo(false, 1f, 0L), user)));
        LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
        shadowOf(launcherApps).addActivity(user, launcherActivityInfo);
        shadowOf(launcherApps).addEnabledPackage(user, packageName);
        shadowOf(launcherApps).addApplicationInfo(user, packageName, applicationInfo);
    }

    /** Reads the hidden apps as the application does on start, then lets the apps load. */
    private static PackageHandler loadPackages() throws InterruptedException {
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        PackageHandler packageHandler = application.mPackageHandler;
        HiddenAppsManager hiddenAppsManager = packageHandler.mHiddenAppsManager;
        new HiddenAppsManager.LoadHiddenAppsRunnable(hiddenAppsManager,
                hiddenAppsManager.mContext).run();
        application.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        HomeStart.waitFor(() -> packageHandler.mInitialized.get());
        assertTrue(packageHandler.mInitialized.get());
        return packageHandler;
    }

    @Test
    public void appIsHiddenWhenItsTriggerIsPreinstalled() throws Exception {
        HomeStart.installApps();
        install("com.android.chrome", "com.google.android.apps.chrome.Main", true);
        install(BROWSER.mPackageName, BROWSER.mClassName, false);
        PackageHandler packageHandler = loadPackages();

        assertEquals("com.android.chrome",
                packageHandler.mHiddenAppsManager.mAlwaysHiddenApps.get(BROWSER));
        assertFalse(packageHandler.isActivityInstalled(BROWSER));
        assertTrue(packageHandler.isActivityInstalled(new ActivityItem("com.android.chrome",
                "com.google.android.apps.chrome.Main")));
    }

    @Test
    public void appStaysWhenItsTriggerIsOnlyDownloaded() throws Exception {
        // HomeStart installs Chrome as a downloaded app.
        HomeStart.installApps();
        install(BROWSER.mPackageName, BROWSER.mClassName, false);
        PackageHandler packageHandler = loadPackages();

        assertTrue(packageHandler.mHiddenAppsManager.mAlwaysHiddenApps.isEmpty());
        assertTrue(packageHandler.isActivityInstalled(BROWSER));
    }
}
