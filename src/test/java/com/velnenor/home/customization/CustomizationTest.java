/*
 * Runs the first-start customization of HomeApplication against the apps HomeStart installs,
 * optionally with some packages removed from the shadow launcher list, and checks what Storage
 * then holds for the desktop, stage and app tray. A folder left with one installed app is replaced
 * by that app in the folder's cell. The last test checks the preference of completed customization
 * bits and runs CustomizationProcess.CheckCustomizationDone directly: with every bit set it
 * reports completion without queueing work, and with only the desktop bit it queues only the other
 * two. Packages must be loaded before customize() is called, and storage is dropped before and
 * after each test.
 */
package com.velnenor.home.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.google.common.collect.Multimap;
import com.velnenor.home.ApplicationCustomizationFactory;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.ManualDesktopCustomization;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The default layout of the desktop, stage and app tray is read from res/xml once, on the first
 * start, and stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizationTest {

    /**
     * Set anew before each test, after the storage has been dropped.
     */
    private HomeApplication mApplication;

    @Before
    public void setUp() {
        // The storage and its managers live for the process; a new process starts without them.
        tearDown();
        mApplication = (HomeApplication) RuntimeEnvironment.getApplication();
    }

    /** Installs the apps of HomeStart but the missing ones, and lets the packages load. */
    private void loadPackages(String... missingPackages) throws InterruptedException {
        // Installs the full set first; the removal below then hides the missing packages from the
        // launcher list.
        HomeStart.installApps();
        // The static activity list of ShadowLauncherApps is the map launcher queries read, so
        // removing entries from it makes those packages look uninstalled.
        Multimap<UserHandle, LauncherActivityInfo> activities =
                ReflectionHelpers.getStaticField(ShadowLauncherApps.class, "activityList");
        activities.values().removeIf(info -> Arrays.asList(missingPackages).contains(
                info.getComponentName().getPackageName()));
        // Unlocking the user starts the package load; the wait below ends once the handler reports
        // it is initialized.
        mApplication.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        PackageHandler packageHandler = mApplication.mPackageHandler;
        HomeStart.waitFor(() -> packageHandler.mInitialized.get());
    }

    @After
    public void tearDown() {
        // Drops the stored items and their managers so the next test starts as a new process
        // would.
        DeviceApps.dropStorage();
    }

    private void customize() throws InterruptedException {
        // As the home screen asks for it when it is first shown.
        mApplication.customize(null);
        // Customization runs in the background, so the test waits for it.
        HomeStart.waitFor(mApplication::isCustomizationDone);
        // Checked again after the wait, so a customization that never finished fails here.
        assertTrue(mApplication.isCustomizationDone());
    }

    /**
     * Returns the first item of that package, or null if none; the tests read a field of the
     * result right away, so a missing app fails there.
     */
    private static Item find(List<Item> items, String packageName) {
        for (Item item : items) {
            if (packageName.equals(item.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void defaultLayoutIsReadFromXmlAndStored() throws Exception {
        loadPackages();
        customize();
        Storage storage = StorageManager.getStorage(mApplication);

        List<Item> desktop = storage.getPageViewItems("desktop");
        // Settings and the Play Store app share row 3 of panel 0, at x 0 and x 2.
        assertEquals(new ItemLocation(0, -1, 0, 3, 1, 1),
                find(desktop, "com.android.settings").mLocation);
        assertEquals(new ItemLocation(0, -1, 2, 3, 1, 1),
                find(desktop, "com.android.vending").mLocation);
        // The last FolderItem on the desktop is kept; the default layout has one.
        FolderItem folder = null;
        for (Item item : desktop) {
            if (item instanceof FolderItem) {
                folder = (FolderItem) item;
            }
        }
        assertNotNull(desktop.toString(), folder);
        assertEquals(new ItemLocation(0, -1, 3, 3, 1, 1), folder.mLocation);
        // The folder's apps are stored in the order the XML gives them.
        assertEquals(Arrays.<Item>asList(
                new ActivityItem("com.android.calculator2", "com.android.calculator2.Calculator"),
                new ActivityItem("com.android.deskclock", "com.android.deskclock.DeskClock"),
                new ActivityItem("com.android.calendar", "com.android.calendar.AllInOneActivity")),
                storage.getFolderItems(folder));

        List<Item> stage = storage.getPageViewItems("stage");
        // The dialer holds the first stage position.
        assertEquals(0, find(stage, "com.android.dialer").mLocation.position);
        assertNotNull(stage.toString(), find(stage, "com.android.camera2"));

        // App tray items are stored in order, settings first.
        List<Item> appTray = storage.getPageViewItems("apptray");
        assertEquals(new ActivityItem("com.android.settings", "com.android.settings.Settings"),
                appTray.get(0));
        assertEquals(new ActivityItem("com.android.chrome",
                "com.google.android.apps.chrome.Main"), appTray.get(1));
    }

    @Test
    public void folderWithOneInstalledAppGivesItsPlaceToThatApp() throws Exception {
        // Without the clock and calendar apps, the calculator is the only installed app of the
        // default folder.
        loadPackages("com.android.deskclock", "com.android.calendar");
        customize();
        List<Item> desktop = StorageManager.getStorage(mApplication).getPageViewItems("desktop");
        for (Item item : desktop) {
            // No folder is left on the desktop at all.
            assertFalse(desktop.toString(), item instanceof FolderItem);
        }
        Item calculator = find(desktop, "com.android.calculator2");
        // The calculator takes the folder's own cell, panel 0 at (3, 3).
        assertEquals(new ItemLocation(0, -1, 3, 3, 1, 1), calculator.mLocation);
        assertEquals("desktop", calculator.getPageViewName());
    }

    @Test
    public void onlyCustomizationsNotCompletedBeforeRunAgain() throws Exception {
        loadPackages();
        customize();
        Context context = mApplication;
        // The ids come from resources, so the test does not depend on their values.
        int desktopId = context.getResources().getInteger(R.integer.desktop_customization_id);
        int stageId = context.getResources().getInteger(R.integer.stage_customization_id);
        int appTrayId = context.getResources().getInteger(R.integer.apptray_customization_id);
        // Completed customizations are stored as one int, the bitwise OR of their ids.
        assertEquals(desktopId | stageId | appTrayId, context.getSharedPreferences(
                "cust_shared_prefs", Context.MODE_PRIVATE).getInt("cust_completed", 0));

        // Builds the same list of customizations the application uses, from the same handler,
        // folder manager and storage.
        List<Customization> customizations = new ApplicationCustomizationFactory(context,
                mApplication.mPackageHandler, StorageManager.getFolderManager(context,
                        mApplication.mPackageHandler), StorageManager.getStorage(context))
                .getCustomizations();
        final List<String> events = new ArrayList<>();
        CustomizationProcess.CustomizeListener listener =
                new CustomizationProcess.CustomizeListener() {
            @Override
            public void onCustomizationStarted() {
                events.add("started");
            }

            @Override
            public void onCustomizationCompleted(boolean success, boolean performed) {
                events.add("completed " + success + " " + performed);
            }
        };

        // The next start has nothing to do.
        CustomizationProcess process = new CustomizationProcess();
        // The listener records every callback as text, so the whole sequence can be compared at
        // once.
        process.mCustomizationListeners.registerObserver(listener, null);
        // Runs on the test thread, so its result is ready on the next line.
        process.new CheckCustomizationDone(context, mApplication.mPackageHandler,
                customizations).run();
        // Every bit is set, so nothing is queued; the listener gets one completion with success
        // true and performed false, and no start.
        assertTrue(process.mCustomizations.isEmpty());
        assertEquals(Arrays.asList("completed true false"), events);

        // A start after an update that brought the stage and app tray customizations runs only
        // those.
        context.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE).edit()
                .putInt("cust_completed", desktopId).commit();
        // A fresh process, after the preference was set back to hold only the desktop bit.
        process = new CustomizationProcess();
        // Gives the process a handler on the main looper for the work it posts when customizations
        // remain; the first process was left without one and found nothing to do.
        process.mBackgroundHandler = new Handler(Looper.getMainLooper());
        process.new CheckCustomizationDone(context, mApplication.mPackageHandler,
                customizations).run();
        // Two remain: the stage and the app tray.
        assertEquals(2, process.mCustomizations.size());
        for (Customization customization : process.mCustomizations) {
            // The desktop customization, already marked done, is not queued again.
            assertFalse(customization instanceof ManualDesktopCustomization);
        }
    }
}
