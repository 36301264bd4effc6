/*
 * Checks the page and placement rules of the desktop model behind a home screen started in
 * Robolectric. The tests add and delete pages, place items and shrink the grid. Each test then
 * compares the in-memory model with what storage and a freshly read ManualDesktopPreferenceManager
 * hold afterwards. setUp starts the home screen and takes the application's model, which every
 * test then changes directly instead of through touches. Stored state is read only after
 * StorageManager.waitForStorage returns. idle advances the main looper so that work queued by a
 * page deletion or grid change runs before the assertions.
 */
package com.velnenor.home.desktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

/** The page and placement rules of the running home screen's desktop model. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopModelTest {

    /**
     * The live model of the started home screen, shared with its UI; the tests change it directly.
     */
    private DesktopModel mModel;

    @Before
    public void setUp() {
        HomeStart.startHome();
        // Taken from the application after start-up, so each test works on the same model the
        // running home screen draws.
        mModel = ((HomeApplication) RuntimeEnvironment.getApplication()).getDesktopModel();
    }

    /**
     * Runs the main-looper tasks due within half a second of simulated time, so that follow-up
     * work from model changes has run before the assertions.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Adds a one-by-one activity item at the page and cell and fails at once, with the item's text
     * as message, if the model refuses it. The same object is returned, so later checks can read
     * the mLocation that the model itself rewrites when pages move.
     */
    private Item add(String packageName, String className, int page, int col, int row) {
        Item item = new ActivityItem(packageName, className);
        item.setLocation(new ItemLocation(page, col, row, 1, 1));
        assertTrue(item.toString(), mModel.addItemToDesktop(item));
        return item;
    }

    /**
     * Reads the desktop's items back from storage after pending writes, so the result reflects
     * what was persisted rather than the model in memory.
     */
    private List<Item> stored() {
        StorageManager.waitForStorage();
        return StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getPageViewItems("desktop");
    }

    /**
     * Picks the stored copy matched with equals; if the item is not stored, indexOf gives -1 and
     * the get call throws, failing the test.
     */
    private ItemLocation storedLocation(Item item) {
        List<Item> stored = stored();
        return stored.get(stored.indexOf(item)).mLocation;
    }

    /**
     * Builds a new manager and reads it from storage after pending writes, so page count, home and
     * left page positions are the stored values, not the model's.
     */
    private ManualDesktopPreferenceManager storedPreferences() {
        StorageManager.waitForStorage();
        ManualDesktopPreferenceManager preferences =
                new ManualDesktopPreferenceManager(RuntimeEnvironment.getApplication());
        preferences.read();
        return preferences;
    }

    @Test
    public void deletingAPageMovesLaterPagesAndHome() {
        assertArrayEquals(new int[] {0, 1, 2}, mModel.getPagePositions());
        Item notes = add("com.example.notes", "com.example.notes.NotesActivity", 1, 0, 0);
        Item weather = add("com.example.weather", "com.example.weather.WeatherActivity", 2, 1, 1);
        // Home sits right of the page about to go, so the deletion has to shift it as well.
        mModel.setHomePagePosition(2);

        // Deleting the middle page drops its items and shifts each later page one left. Weather,
        // on page 2 at cell (1, 1), ends on page 1 at the same cell, and home moves from 2 to 1.
        mModel.deletePage(1);
        idle();

        assertArrayEquals(new int[] {0, 1}, mModel.getPagePositions());
        assertFalse(mModel.getItems().contains(notes));
        assertEquals(new ItemLocation(1, 1, 1, 1, 1), weather.mLocation);
        assertEquals(1, mModel.getHomePagePosition());
        assertFalse(stored().contains(notes));
        assertEquals(weather.mLocation, storedLocation(weather));
        assertEquals(1, storedPreferences().getHomePagePosition());
        // Three pages less one is two, both in the model and in the stored preferences.
        assertEquals(2, storedPreferences().getNumberOfPages());

        // The leftmost page goes: the others keep their positions, home follows to the right.
        mModel.setHomePagePosition(0);
        mModel.deletePage(0);
        idle();
        assertArrayEquals(new int[] {1}, mModel.getPagePositions());
        assertEquals(1, mModel.getHomePagePosition());
        assertEquals(new ItemLocation(1, 1, 1, 1, 1), weather.mLocation);
        // The stored left edge moves up to 1; the remaining page keeps position 1 instead of being
        // renumbered to 0.
        assertEquals(1, storedPreferences().getLeftPagePosition());
    }

    @Test
    public void pagesAreAddedUpToTheLimit() {
        // Prepending gives the new page the position one left of the leftmost, 0 to -1. Appending
        // gives one past the rightmost, 2 to 3.
        assertEquals(-1, mModel.prependPage());
        assertEquals(3, mModel.appendPage());
        assertArrayEquals(new int[] {-1, 0, 1, 2, 3}, mModel.getPagePositions());
        // Appends until the model reports no room; starting from five pages, this stops at the
        // count of 20 asserted next.
        while (mModel.canAppendNewPage()) {
            mModel.appendPage();
        }
        assertEquals(20, mModel.getPageCount());
        // Past the limit both calls return Integer.MAX_VALUE instead of a position and add
        // nothing, as the unchanged stored count shows.
        assertEquals(Integer.MAX_VALUE, mModel.appendPage());
        assertEquals(Integer.MAX_VALUE, mModel.prependPage());
        assertEquals(20, storedPreferences().getNumberOfPages());
        // The stored left edge is still the -1 from the first prepend.
        assertEquals(-1, storedPreferences().getLeftPagePosition());
    }

    @Test
    public void itemGoesToFirstVacantCellOrANewPage() {
        int columns = mModel.getColumnSpan();
        int rows = mModel.getRowSpan();
        // Off the grid or off the pages: refused.
        Item clock = new ActivityItem("com.android.deskclock", "com.android.deskclock.DeskClock");
        // A column index equal to the column span is one past the last column, so this location
        // lies off the grid.
        clock.setLocation(new ItemLocation(0, columns, 0, 1, 1));
        assertFalse(mModel.addItemToDesktop(clock));
        // Position 3 is not a page while the pages are 0 to 2.
        clock.setLocation(new ItemLocation(3, 0, 0, 1, 1));
        assertFalse(mModel.addItemToDesktop(clock));

        // Fill every free cell of the three pages.
        for (int page : mModel.getPagePositions()) {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    ItemLocation location = new ItemLocation(page, col, row, 1, 1);
                    // Cells the default layout already fills are skipped, since only vacant
                    // locations get a calculator.
                    if (mModel.isVacant(location)) {
                        Item item = new ActivityItem("com.android.calculator2",
                                "com.android.calculator2.Calculator");
                        item.setLocation(location);
                        assertTrue(mModel.addItemToDesktop(item));
                    }
                }
            }
        }
        assertFalse(mModel.isSpaceAvailable());
        // With no free cell anywhere, a 2 by 2 item goes to a new page appended at position 3,
        // top-left. That page raises the stored page count from 3 to 4.
        assertTrue(mModel.addItemAtFirstVacantLocationOrNewPage(clock, 2, 2));
        assertEquals(new ItemLocation(3, 0, 0, 2, 2), clock.mLocation);
        assertEquals(clock.mLocation, storedLocation(clock));
        assertEquals(4, storedPreferences().getNumberOfPages());
    }

    @Test
    public void smallerGridKeepsEveryItemOnIt() {
        int columns = mModel.getColumnSpan();
        int rows = mModel.getRowSpan();
        // The bottom-right cell disappears once the grid loses a column and a row, so the model
        // has to move this item.
        Item corner = add("com.example.notes", "com.example.notes.NotesActivity", 1,
                columns - 1, rows - 1);
        Item other = add("com.example.weather", "com.example.weather.WeatherActivity", 1, 0, 0);
        int count = mModel.getCount();

        // Shrinks the grid by one column and one row; the four flags are passed as they stand.
        mModel.updateGridSize(columns - 1, rows - 1, false, true, true, false);
        idle();

        assertEquals(columns - 1, mModel.getColumnSpan());
        assertEquals(rows - 1, mModel.getRowSpan());
        // No item is dropped by the shrink: the count stays as before.
        assertEquals(count, mModel.getCount());
        for (Item item : mModel.getItems()) {
            ItemLocation location = item.mLocation;
            // An item's end, start plus span, must fit the new spans. For example, with 4 columns
            // shrunk to 3, col 2 with span 1 ends at 3 and fits, while col 3 would not.
            assertTrue(item.toString(), location.grid.col + location.grid.colSpan <= columns - 1
                    && location.grid.row + location.grid.rowSpan <= rows - 1);
            // Pairwise check that no two items overlap after the moves; an item paired with itself
            // is skipped by identity.
            for (Item another : mModel.getItems()) {
                assertTrue(item + " overlaps " + another,
                        item == another || !location.overlaps(another.mLocation));
            }
        }
        // An item already inside the smaller grid keeps its cell at page 1, top-left.
        assertEquals(new ItemLocation(1, 0, 0, 1, 1), other.mLocation);
        // The corner item's new cell chosen by the model is also the one held in storage.
        assertEquals(corner.mLocation, storedLocation(corner));
    }
}
