/*
 * Exercises the statistics manager end to end, from installed apps through counted launches to
 * stored rows. Launches are counted through the manager, and observers hear each counted launch.
 * The counts are then written to storage. Removing a package through the package handler drops its
 * counts from memory and from storage. Storage writes and package work run off the test thread, so
 * the test waits for them before each read.
 */
package com.velnenor.home.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.ShortcutItem;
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

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Launches of apps are counted and stored, for sorting the app tray by use; the counts of a
 * removed app are dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsManagerTest {

    /**
     * Two launch targets: the first is launched twice and later removed, the second is launched
     * once and kept.
     */
    private static final ActivityItem CHROME = new ActivityItem("com.android.chrome",
            "com.google.android.apps.chrome.Main");
    private static final ActivityItem NOTES = new ActivityItem("com.example.notes",
            "com.example.notes.NotesActivity");

    /** The storage and its managers live for the process; a new process starts without them. */
    @Before
    @After
    public void resetStorage() {
        // Running this both before and after means no test sees storage objects left by another.
        DeviceApps.dropStorage();
    }

    @Test
    public void launchesAreCountedStoredAndDroppedWithTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HomeStart.installApps();
        PackageHandler packageHandler = ((HomeApplication) context).mPackageHandler;
        StatisticsManager statistics = StorageManager.getStatistics(context, packageHandler);
        // A one-element array lets the observer lambda count its calls, since a captured local
        // must be effectively final.
        final int[] changes = new int[1];
        statistics.getStatisticsObservers().add(() -> changes[0]++);

        statistics.incrementStartCount(CHROME);
        statistics.incrementStartCount(CHROME);
        statistics.incrementStartCount(NOTES);
        // A shortcut that is no app launch is not counted.
        statistics.incrementStartCount(new ShortcutItem(null, "Call",
                new Intent(Intent.ACTION_DIAL)));
        // Three counted launches give three observer calls; the shortcut adds none.
        assertEquals(3, changes[0]);
        assertEquals(2, StatisticsManager.getStartCount(CHROME,
                statistics.getStatisticsItems()));
        // waitForStorage returns true once pending writes are done. The stored row carries the
        // current user and the count 2.
        assertTrue(StorageManager.waitForStorage());
        Storage storage = StorageManager.getStorage(context);
        assertTrue(storage.getApplicationStatistics().contains(new StatisticsItem(
                CHROME.mPackageName, CHROME.mClassName, Process.myUserHandle(), 2)));

        packageHandler.packageRemoved(CHROME.mPackageName, Process.myUserHandle());
        // A countdown posted to the package handler's executor is awaited for at most ten seconds,
        // and a timeout fails the test. The main looper is then idled for callbacks posted to it,
        // and storage is waited on again.
        CountDownLatch latch = new CountDownLatch(1);
        packageHandler.mThreadExecutor.execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StorageManager.waitForStorage());
        // The removed app now counts zero, and only the second app's row, with count 1, is left in
        // storage.
        assertEquals(0, StatisticsManager.getStartCount(CHROME,
                statistics.getStatisticsItems()));
        assertEquals(Collections.singletonList(new StatisticsItem(NOTES.mPackageName,
                NOTES.mClassName, Process.myUserHandle(), 1)),
                storage.getApplicationStatistics());
    }
}
