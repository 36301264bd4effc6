/*
 * Tests for the comparators built by AppComparators, sorting fixed lists of apps with
 * Collections.sort. The labels come from mLabels, which the fields and constructor fill before
 * each test. Use counts for one order come from a statistics map and install times for another
 * from an install time map. Both the use and install time orders fall back to the alphabetical
 * comparator on ties.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertEquals;

import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.statistics.StatisticsItem;
import com.velnenor.home.statistics.StatisticsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The orders the app tray offers: by name, by use and by install time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppComparatorsTest {

    private final UserHandle mUser = Process.myUserHandle();
    private final ActivityItem mApple = app("com.example.apple");
    private final ActivityItem mBanana = app("com.example.banana");
    private final ActivityItem mCherry = app("com.example.cherry");
    /** Apps whose labels are not loaded. */
    private final ActivityItem mUnlabeledZ = app("com.example.z");
    /**
     * Unlike mUnlabeledZ, which maps to an empty label, this app has no entry in mLabels at all;
     * both are expected last.
     */
    private final ActivityItem mUnlabeledA = app("com.example.a");
    private final Map<Item, ResourceItem> mLabels = new HashMap<>();

    public AppComparatorsTest() {
        mLabels.put(mApple, label("apple"));
        mLabels.put(mBanana, label("Banana"));
        mLabels.put(mCherry, label("cherry"));
        mLabels.put(mUnlabeledZ, label(""));
    }

    @Test
    public void byNameIgnoringCaseWithUnlabeledAppsLastByPackage() {
        // Ignoring case keeps Banana between apple and cherry. Case-sensitive order would put it
        // first, since 'B' sorts before 'a'. The two unlabeled apps then follow by package, a
        // before z.
        assertEquals(Arrays.asList(mApple, mBanana, mCherry, mUnlabeledA, mUnlabeledZ),
                sorted(AppComparators.getAlphabeticalComparator(mLabels),
                        mUnlabeledZ, mCherry, mUnlabeledA, mBanana, mApple));
    }

    @Test
    public void mostStartedFirstThenByName() {
        Map<StatisticsManager.StatisticsKey, StatisticsItem> statistics = new HashMap<>();
        statistics.put(key(mCherry), new StatisticsItem(mCherry.mPackageName, mCherry.mClassName,
                mUser, 7));
        statistics.put(key(mBanana), new StatisticsItem(mBanana.mPackageName, mBanana.mClassName,
                mUser, 2));
        statistics.put(key(mApple), new StatisticsItem(mApple.mPackageName, mApple.mClassName,
                mUser, 2));
        // Cherry's 7 starts puts it first. Apple and banana tie at 2 and fall back to name.
        // mUnlabeledA has no statistics entry and comes last.
        assertEquals(Arrays.asList(mCherry, mApple, mBanana, mUnlabeledA),
                sorted(AppComparators.getMostUsedComparator(statistics,
                        AppComparators.getAlphabeticalComparator(mLabels)),
                        mUnlabeledA, mBanana, mApple, mCherry));
    }

    @Test
    public void newestFirstWithAppsBeingInstalledBeforeAll() {
        PromiseItem beingInstalled = new PromiseItem("com.example.new", "", 5);
        Map<ActivityItem, Long> installTimes = new HashMap<>();
        installTimes.put(mApple, 1000L);
        installTimes.put(mBanana, 3000L);
        installTimes.put(mCherry, 1000L);
        // The app still being installed sorts before every installed app. Banana at 3000 is
        // newest, and apple and cherry tie at 1000 and fall back to name.
        assertEquals(Arrays.asList(beingInstalled, mBanana, mApple, mCherry),
                sorted(AppComparators.getRecentlyInstalledComparator(installTimes,
                        AppComparators.getAlphabeticalComparator(mLabels)),
                        mCherry, mApple, beingInstalled, mBanana));
    }

    private static List<Item> sorted(Comparator<Item> comparator, Item... items) {
        List<Item> list = new ArrayList<>(Arrays.asList(items));
        Collections.sort(list, comparator);
        return list;
    }

    private ActivityItem app(String packageName) {
        return new ActivityItem(packageName, packageName + ".Main", mUser);
    }

    private StatisticsManager.StatisticsKey key(ActivityItem item) {
        return new StatisticsManager.StatisticsKey(item.mPackageName, item.mClassName, mUser);
    }

    private static ResourceItem label(String label) {
        // Returns the same text as label and content description and never reports a default, so
        // only the label affects ordering.
        return new ResourceItem() {
            @Override
            public String getLabel() {
                return label;
            }

            @Override
            public String getContentDescription() {
                return label;
            }

            @Override
            public boolean isDefault() {
                return false;
            }
        };
    }
}
