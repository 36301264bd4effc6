/*
 * Checks that items whose app is missing are swapped for what default_replacements lists for them.
 * loadPackages installs the test apps, sends a user-unlocked broadcast and polls until the
 * PackageHandler is initialized. The first test hands that PackageHandler to a ReplacementManager
 * from the factory and runs findReplacingItems twice: once inline, and once on the manager's
 * executor with the answer posted to the main looper. The second test calls ReplacementsXmlParser
 * directly to show that the kind of item, activity or widget, decides whether an entry applies.
 */
package com.velnenor.home.replacements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.PackageHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Items of apps that are gone are swapped for the replacements listed in default_replacements.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplacementsTest {

    /**
     * BROWSER and CHROME are the pair the replacement list links: a gone BROWSER item comes back
     * as an item equal to CHROME.
     */
    private static final ActivityItem BROWSER = new ActivityItem("com.android.browser",
            "com.android.browser.BrowserActivity");
    private static final ActivityItem CHROME = new ActivityItem("com.android.chrome",
            "com.google.android.apps.chrome.Main");

    /**
     * Loading does not finish within sendBroadcast, so waitFor polls mInitialized; the assertTrue
     * afterwards fails the test if the wait ended without the flag set.
     */
    private static PackageHandler loadPackages() throws InterruptedException {
        HomeStart.installApps();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        PackageHandler packageHandler = application.mPackageHandler;
        HomeStart.waitFor(() -> packageHandler.mInitialized.get());
        assertTrue(packageHandler.mInitialized.get());
        return packageHandler;
    }

    @Test
    public void goneAppIsReplacedAtItsPlace() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageHandler packageHandler = loadPackages();
        // The last argument, "stage", is the page view name the replacing item is expected to
        // carry, as asserted below.
        ReplacementManager manager = ReplacementManagerFactory.createReplacementManager(context,
                packageHandler, null, "stage");
        ActivityItem browser = new ActivityItem(BROWSER);
        browser.setLocation(new ItemLocation(0, 3));
        // The settings item gets no replacement, so the result holds one item although two were
        // passed in.
        ActivityItem settings = new ActivityItem("com.android.settings",
                "com.android.settings.Settings");
        settings.setLocation(new ItemLocation(0, 1));
        List<Item> found = new ArrayList<>();
        // With false the callback runs before findReplacingItems returns, which is why found can
        // be checked on the next line; the callback gets a collection, and addAll appends it.
        manager.findReplacingItems(Arrays.<Item>asList(browser, settings), found::addAll, false);

        assertEquals(Collections.<Item>singletonList(CHROME), found);
        // The replacement keeps the location (0, 3) of the item it stands for, not a place of its
        // own.
        assertEquals(new ItemLocation(0, 3), found.get(0).mLocation);
        assertEquals("stage", found.get(0).getPageViewName());

        // The search in the background answers on the main thread.
        List<Item> foundAsync = new ArrayList<>();
        manager.findReplacingItems(Collections.<Item>singletonList(browser), foundAsync::addAll,
                true);
        // Shutting the executor down and waiting up to 10 s lets the background task finish;
        // idling the main looper then runs the posted answer that fills foundAsync.
        manager.mThreadExecutor.shutdown();
        manager.mThreadExecutor.awaitTermination(10, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.<Item>singletonList(CHROME), foundAsync);
    }

    @Test
    public void groupTypeDecidesWhichKindOfItemIsReplaced() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WidgetItem analogClock = new WidgetItem(5, "com.android.deskclock",
                "com.android.alarmclock.AnalogAppWidgetProvider", Process.myUserHandle());
        // Same package and class as the widget, but as an activity item; it finds no match, which
        // is why the map ends with two entries from four inputs.
        ActivityItem analogClockAsApp = new ActivityItem("com.android.deskclock",
                "com.android.alarmclock.AnalogAppWidgetProvider");
        // The map is keyed by the input items that have a replacement; CHROME is in the input but
        // maps to nothing.
        Map<Item, Item> replacements = new ReplacementsXmlParser(context)
                .parseReplacementsFromXML(Arrays.<Item>asList(BROWSER, analogClock,
                        analogClockAsApp, CHROME), R.xml.default_replacements);

        assertEquals(2, replacements.size());
        assertEquals(CHROME, replacements.get(BROWSER));
        Item newClock = replacements.get(analogClock);
        // A widget is replaced by a widget, here with the digital provider class in place of the
        // analog one.
        assertTrue(newClock instanceof WidgetItem);
        assertEquals("com.android.alarmclock.DigitalAppWidgetProvider", newClock.getClassName());
    }
}
