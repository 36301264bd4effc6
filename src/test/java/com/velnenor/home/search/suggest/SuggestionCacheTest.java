/*
 * Tests the file cache of recommended apps. What it stores is read back without entries for
 * installed packages, and later stores merge into a still-valid cache without changing its
 * modification time. A file older than a day is deleted on load, and dismissed entries are removed
 * from the file. Store and remove run on the storage executor while load hands its result to a
 * callback, so the helpers wait for storage and idle the main looper before checking. The cache
 * singleton is reset before each test.
 */
package com.velnenor.home.search.suggest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Recommendations kept in the cache file for a day. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionCacheTest {

    private Context mContext;
    private SuggestionCache mCache;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // A process singleton: each test starts with one made for its own application.
        ReflectionHelpers.setStaticField(SuggestionCache.class, "sInstance", null);
        mCache = SuggestionCache.getInstance(mContext);
    }

    @Test
    public void storedRecommendationsReadBackWithoutInstalledApps() {
        // Installing this package makes load filter out its entry; the other two packages are not
        // installed and stay, in stored order.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.installed";
        shadowOf(mContext.getPackageManager()).installPackage(installed);

        store(entry("com.example.game", "Game"), entry("com.example.installed", "Installed"),
                new SuggestionEntry("com.example.maps", "Maps", "Travel", 4.5f,
                        "https://icons.example/maps.png"));
        List<SuggestionEntry> loaded = load();

        assertEquals(Arrays.asList("com.example.game", "com.example.maps"), packages(loaded));
        // Index 1 is maps because the installed entry between game and maps was filtered out; this
        // fully filled entry checks that genre, rating and icon URL survive the file round trip.
        SuggestionEntry maps = loaded.get(1);
        assertEquals("Maps", maps.mLabel);
        assertEquals("Travel", maps.mGenre);
        assertEquals(4.5f, maps.mRating, 0f);
        assertEquals("https://icons.example/maps.png", maps.mIconUrl);
    }

    @Test
    public void newRecommendationsJoinAValidCacheWithoutExtendingItsLife() {
        store(entry("com.example.a", "A"), entry("com.example.b", "B"));
        // Backdating by two hours keeps the file within its day, and lets the last assertion tell
        // whether the second store touched the time.
        long twoHoursAgo = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2);
        assertTrue(mCache.mCacheFile.setLastModified(twoHoursAgo));

        // b is stored again with a new label; the merge keeps the existing b and its label and
        // appends only c.
        store(entry("com.example.b", "B again"), entry("com.example.c", "C"));

        assertEquals(Arrays.asList("com.example.a", "com.example.b", "com.example.c"),
                packages(load()));
        assertEquals("B", load().get(1).mLabel);
        // Compared in whole seconds, since a file's modification time may be kept only to the
        // second.
        assertEquals(twoHoursAgo / 1000, mCache.mCacheFile.lastModified() / 1000);
    }

    @Test
    public void aCacheOlderThanADayIsDroppedAndReplaced() {
        store(entry("com.example.a", "A"));
        // Twenty-five hours puts the file just past the one-day limit.
        assertTrue(mCache.mCacheFile.setLastModified(
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)));

        // Load reports null for the stale cache and deletes the file, so the next store starts a
        // new cache instead of merging into the old one.
        assertNull(load());
        assertFalse(mCache.mCacheFile.exists());

        store(entry("com.example.b", "B"));
        assertEquals(Arrays.asList("com.example.b"), packages(load()));
    }

    @Test
    public void dismissedRecommendationLeavesTheCacheAndIsRemembered() {
        store(entry("com.example.a", "A"), entry("com.example.b", "B"), entry("com.example.c", "C"));
        long lastModified = mCache.mCacheFile.lastModified();

        // As the search page commits a dismissal.
        DismissedAppManager dismissedAppManager = StorageManager.getDismissedAppManager(mContext);
        // Both tasks go on the same storage executor; the package has to be in the remove list
        // before the remover runs, and the list is empty once it has.
        StorageManager.getStorageExecutor().execute(
                new DismissedRecommendationInserter(dismissedAppManager, "com.example.b"));
        mCache.mSuggestionRemoveList.add("com.example.b");
        StorageManager.getStorageExecutor().execute(new RemoveSuggestionsRunnable(mCache));
        assertTrue(StorageManager.waitForStorage());

        assertEquals(Arrays.asList("com.example.a", "com.example.c"), packages(load()));
        assertTrue(mCache.mSuggestionRemoveList.isEmpty());
        // The removal keeps the file's modification time, so a dismissal does not extend the
        // cache's day.
        assertEquals(lastModified / 1000, mCache.mCacheFile.lastModified() / 1000);
        assertTrue(dismissedAppManager.mStorage.getDismissedRecommendations()
                .contains("com.example.b"));
    }

    private static SuggestionEntry entry(String packageName, String title) {
        // Every helper entry has genre Games, rating 4 and no icon URL.
        return new SuggestionEntry(packageName, title, "Games", 4f, null);
    }

    private void store(SuggestionEntry... entries) {
        mCache.store(Arrays.asList(entries));
        // Store writes on the storage thread, so each call waits for it before the test reads the
        // file.
        assertTrue(StorageManager.waitForStorage());
    }

    /** Loads the cache as the online suggestions do; null when there is no valid cache. */
    private List<SuggestionEntry> load() {
        final List<List<SuggestionEntry>> result = new ArrayList<>();
        mCache.load(mContext, result::add);
        // The callback can arrive only after both the storage work and the main looper have run,
        // so both are pumped, up to 100 rounds; exactly one result is then expected.
        for (int i = 0; i < 100 && result.isEmpty(); i++) {
            StorageManager.waitForStorage();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, result.size());
        return result.get(0);
    }

    private static List<String> packages(List<SuggestionEntry> entries) {
        List<String> packages = new ArrayList<>();
        for (SuggestionEntry entry : entries) {
            packages.add(entry.mPackageName);
        }
        return packages;
    }
}
