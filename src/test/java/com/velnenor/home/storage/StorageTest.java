/*
 * Checks the storage layer against a real SQLite file built through StorageManager. Items of each
 * kind are written through Storage, the process-wide storage objects are dropped, and a fresh
 * Storage must read the same rows back. Other tests cover in-place updates, deletes that take
 * folder contents along, syncs and clears. They also cover how repeated badge, statistics, genre
 * and dismissal writes collapse, and how a database made with the version 3 schema is upgraded
 * without losing its rows. place and find keep the item setup and lookup short.
 */
package com.velnenor.home.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Process;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.statistics.StatisticsItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SQLite storage as StorageManager builds it: what is written loads back after the process
 * starts again, and the table rules (folder contents, sync, badges, statistics, upgrades) hold.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * The test application, which also gives the database file's path.
     */
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Dropping before and after each test means every test gets a Storage built anew by
        // StorageManager.
        DeviceApps.dropStorage();
    }

    @After
    public void tearDown() {
        DeviceApps.dropStorage();
    }

    /**
     * Sets the page view name and location and returns the same item, so an item can be built and
     * placed in one expression. The type parameter hands the caller back its subtype.
     */
    private static <T extends Item> T place(T item, String pageView, ItemLocation location) {
        item.setPageViewName(pageView);
        item.setLocation(location);
        return item;
    }

    /**
     * Returns the first item whose class is exactly type, or null. A subclass instance does not
     * match, so each kind of item is found only under its own class.
     */
    private static Item find(List<Item> items, Class<?> type) {
        for (Item item : items) {
            if (item.getClass() == type) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void everyKindOfItemLoadsBackAfterRestart() {
        Storage storage = StorageManager.getStorage(mContext);
        // The random id is kept to compare with the one read back.
        UUID advWidgetId = UUID.randomUUID();
        // Six-number locations give page index, position, cell x, cell y, span x and span y, as
        // the upgrade test's column values show; these desktop items use -1 as position.
        ActivityItem app = place(new ActivityItem("com.example.notes",
                "com.example.notes.NotesActivity", Process.myUserHandle()), "desktop",
                new ItemLocation(1, -1, 2, 3, 1, 1));
        FolderItem folder = place(new FolderItem("Tools", "tools"), "desktop",
                new ItemLocation(0, -1, 3, 3, 1, 1));
        WidgetItem widget = place(new WidgetItem(7, "com.android.deskclock",
                "com.android.alarmclock.DigitalAppWidgetProvider", Process.myUserHandle()),
                "desktop", new ItemLocation(0, -1, 0, 0, 4, 2));
        AdvWidgetItem advWidget = place(new AdvWidgetItem("com.example.weather",
                "com.example.weather.Widget", advWidgetId), "desktop",
                new ItemLocation(2, -1, 0, 0, 2, 2));
        PromiseItem promise = place(new PromiseItem("com.example.game",
                "com.example.game.Main", 42), "desktop", new ItemLocation(1, -1, 0, 4, 1, 1));
        PromiseWidgetItem promiseWidget = place(new PromiseWidgetItem("com.example.game",
                "com.example.game.Widget", 43), "desktop", new ItemLocation(1, -1, 0, 0, 2, 1));
        TipItem tip = place(new TipItem(3), "desktop", new ItemLocation(2, -1, 0, 3, 4, 1));
        // Grid data is written along with the desktop items and must equal what getGridData
        // returns after the reload. Its first number is the column count, as the sync below checks
        // with 5.
        GridData grid = new GridData(4, 5, 80, 100, 120, 70);
        // insertPageViewItems returns how many rows it wrote, seven here. isNewDatabase is true
        // because this storage created the file.
        assertEquals(7, storage.insertPageViewItems("desktop",
                Arrays.<Item>asList(app, folder, widget, advWidget, promise, promiseWidget, tip),
                grid));
        assertTrue(storage.isNewDatabase());

        // Folder contents are written out of order, position 1 before 0, and must read back sorted
        // by position.
        ActivityItem inFolder1 = place(new ActivityItem("com.android.calculator2",
                "com.android.calculator2.Calculator", Process.myUserHandle()), "folder",
                new ItemLocation(0, 1));
        ShortcutItem inFolder0 = place(new ShortcutItem(null, "Call home",
                new Intent(Intent.ACTION_DIAL).setData(android.net.Uri.parse("tel:123"))),
                "folder", new ItemLocation(0, 0));
        // The shortcut's icon resource name set here is checked after the reload.
        inFolder0.setShortcutData(null, "com.android.dialer", "ic_call");
        storage.insertFolderItems(folder, Arrays.<Item>asList(inFolder1, inFolder0));

        // Stage items are written without grid data. The app tray write instead carries 20, the
        // number of cells on its page.
        InternalFunctionItem appTrayButton = place(new InternalFunctionItem("apptray", mContext),
                "stage", new ItemLocation(0, 2));
        ActivityItem stageApp = place(new ActivityItem("com.android.dialer",
                "com.android.dialer.main.impl.MainActivity", Process.myUserHandle()), "stage",
                new ItemLocation(0, 0));
        storage.insertPageViewItems("stage", Arrays.<Item>asList(stageApp, appTrayButton));
        storage.insertPageViewItems("apptray", Collections.<Item>singletonList(place(
                new ActivityItem("com.android.settings", "com.android.settings.Settings",
                        Process.myUserHandle()), "apptray", new ItemLocation(0, 5))), 20);

        // Dropping the storage objects and asking StorageManager again reopens the same file, as
        // after a process restart, so isNewDatabase is now false.
        DeviceApps.dropStorage();
        storage = StorageManager.getStorage(mContext);
        assertFalse(storage.isNewDatabase());

        List<Item> desktop = storage.getPageViewItems("desktop");
        assertEquals(desktop.toString(), 7, desktop.size());
        // Each written item is matched to the read one by exact class and must keep its package
        // name, location, page view name and storage id.
        for (Item written : Arrays.<Item>asList(app, folder, widget, advWidget, promise,
                promiseWidget, tip)) {
            Item read = find(desktop, written.getClass());
            assertNotNull("missing " + written, read);
            assertEquals(written.getPackageName(), read.getPackageName());
            assertEquals(written.mLocation, read.mLocation);
            assertEquals("desktop", read.getPageViewName());
            assertEquals(written.mStorageId, read.mStorageId);
        }
        // Fields specific to each type also load back as written: widget id 7, the random widget
        // id, session ids 42 and 43, and tip id 3.
        assertEquals(app, find(desktop, ActivityItem.class));
        assertEquals(folder, find(desktop, FolderItem.class));
        assertEquals(7, ((WidgetItem) find(desktop, WidgetItem.class)).mAppWidgetId);
        assertEquals(advWidgetId, ((AdvWidgetItem) find(desktop, AdvWidgetItem.class)).mAdvWidgetId);
        assertEquals(42, ((PromiseItem) find(desktop, PromiseItem.class)).mSessionId);
        assertEquals(43, ((PromiseWidgetItem) find(desktop, PromiseWidgetItem.class)).mSessionId);
        assertEquals(3, ((TipItem) find(desktop, TipItem.class)).mTipId);
        assertEquals(grid, storage.getGridData("desktop"));

        // The folder read back from the database, not the written object, is used to query the
        // contents.
        List<Item> folderItems = storage.getFolderItems((FolderItem) find(desktop,
                FolderItem.class));
        assertEquals(Arrays.<Item>asList(inFolder0, inFolder1), folderItems);
        assertEquals("ic_call", ((ShortcutItem) folderItems.get(0)).mIconResourceName);

        // The stage keeps the button at position 2. Having been written without grid data, it has
        // none stored.
        List<Item> stage = storage.getPageViewItems("stage");
        assertEquals(2, stage.size());
        assertEquals(appTrayButton, find(stage, InternalFunctionItem.class));
        assertEquals(new ItemLocation(0, 2), find(stage, InternalFunctionItem.class).mLocation);
        assertEquals(stageApp, find(stage, ActivityItem.class));

        assertEquals(1, storage.getPageViewItems("apptray").size());
        // The app tray's cell count comes back as 20.
        assertEquals(20, storage.getNumberOfCellsOnPage("apptray"));
        assertNull(storage.getGridData("stage"));
    }

    @Test
    public void writesReplaceUpdateAndDeleteRows() {
        Storage storage = StorageManager.getStorage(mContext);
        ActivityItem notes = place(new ActivityItem("com.example.notes",
                "com.example.notes.NotesActivity", Process.myUserHandle()), "desktop",
                new ItemLocation(0, -1, 0, 0, 1, 1));
        FolderItem folder = place(new FolderItem("Games", null), "desktop",
                new ItemLocation(0, -1, 1, 0, 1, 1));
        storage.insertPageViewItems("desktop", Arrays.<Item>asList(notes, folder));
        ActivityItem game = place(new ActivityItem("com.example.game", "com.example.game.Main",
                Process.myUserHandle()), "folder", new ItemLocation(0, 0));
        storage.insertFolderItems(folder, Collections.<Item>singletonList(game));

        // A stored item is written to its own row again.
        notes.setLocation(new ItemLocation(1, -1, 2, 2, 1, 1));
        // updateItem returns the number of rows it changed: one, the item's own row.
        assertEquals(1, storage.updateItem(notes));
        folder.mName = "Fun";
        storage.writeFolderName(folder);

        // Deleting a folder's row takes its contents with it.
        long folderId = folder.mStorageId;
        // The id is saved first because a successful delete resets mStorageId to -1. A new
        // FolderItem given the old id then queries the contents, which must be gone.
        assertEquals(1, storage.deletePageViewItem(folder));
        assertEquals(-1L, folder.mStorageId);
        FolderItem gone = new FolderItem("Fun", null);
        gone.mStorageId = folderId;
        assertTrue(storage.getFolderItems(gone).isEmpty());

        // Only the notes item is left, at the location set by the update.
        List<Item> desktop = storage.getPageViewItems("desktop");
        assertEquals(1, desktop.size());
        assertEquals(new ItemLocation(1, -1, 2, 2, 1, 1), desktop.get(0).mLocation);

        // A sync removes the existing items and writes the new ones.
        ActivityItem clock = place(new ActivityItem("com.android.deskclock",
                "com.android.deskclock.DeskClock", Process.myUserHandle()), "desktop",
                new ItemLocation(0, -1, 3, 3, 1, 1));
        // syncPageViewItems takes the new items, a copy of the current ones to remove, and new
        // grid data. The desktop then holds just the clock and the five-column grid.
        storage.syncPageViewItems("desktop", Collections.<Item>singletonList(clock),
                new ArrayList<Item>(desktop), new GridData(5, 5, 60, 60, 60, 60));
        desktop = storage.getPageViewItems("desktop");
        assertEquals(Collections.<Item>singletonList(clock), desktop);
        assertEquals(5, storage.getGridData("desktop").columns);

        // clearPageView removes both the rows and the grid data of the page view.
        storage.clearPageView("desktop");
        assertTrue(storage.getPageViewItems("desktop").isEmpty());
        assertNull(storage.getGridData("desktop"));
    }

    @Test
    public void badgesStatisticsGenresAndDismissedAppsAreKept() {
        Storage storage = StorageManager.getStorage(mContext);
        // Two badges for the same activity: only one survives the reload, the later one with count
        // 5 and a drawable name.
        storage.insertBadge(BadgeData.createSonyBadge(3, null, "com.android.messaging",
                "com.android.messaging.Main", Process.myUserHandle()));
        storage.insertBadge(BadgeData.createSonyBadge(5, "badge_star", "com.android.messaging",
                "com.android.messaging.Main", Process.myUserHandle()));
        // The same statistics item is inserted with count 1 and again with count 4. Together with
        // the second app that leaves two entries, one of them equal to launches as it now stands.
        StatisticsItem launches = new StatisticsItem("com.android.chrome",
                "com.google.android.apps.chrome.Main", Process.myUserHandle(), 1);
        storage.insertStatisticsItem(launches);
        launches.startCount = 4;
        storage.insertStatisticsItem(launches);
        storage.insertStatisticsItem(new StatisticsItem("com.android.settings",
                "com.android.settings.Settings", Process.myUserHandle(), 2));
        // Genre writes count clicks per genre, two for games here, checked below straight from the
        // table.
        storage.updateGenre("games");
        storage.updateGenre("games");
        storage.updateGenre("music");
        // A recommendation dismissed twice is listed once.
        storage.insertDismissedRecommendation("com.example.ad");
        storage.insertDismissedRecommendation("com.example.ad");

        DeviceApps.dropStorage();
        storage = StorageManager.getStorage(mContext);
        Map<Item, BadgeData> badges = storage.getBadges();
        assertEquals(1, badges.size());
        // Badges are keyed by item, so a new ActivityItem with the same package, class and user
        // finds the stored badge.
        BadgeData badge = badges.get(new ActivityItem("com.android.messaging",
                "com.android.messaging.Main", Process.myUserHandle()));
        assertEquals(5, badge.mBadgeCount);
        assertEquals("badge_star", badge.mBadgeDrawableResName);

        List<StatisticsItem> statistics = storage.getApplicationStatistics();
        assertEquals(2, statistics.size());
        assertTrue(statistics.toString(), statistics.contains(launches));
        assertEquals(Collections.singletonList("com.example.ad"),
                storage.getDismissedRecommendations());
        // The file is opened read only by its path to read the genre click count directly from its
        // table.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mContext.getDatabasePath("home_database.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery(
                "SELECT clicks FROM popular_genres_table WHERE genre = ?",
                new String[] {"games"})) {
            assertTrue(cursor.moveToFirst());
            assertEquals(2, cursor.getInt(0));
        }

        // deleteBadge reports one deleted row and leaves no badges.
        assertEquals(1, storage.deleteBadge("com.android.messaging", "com.android.messaging.Main"));
        assertTrue(storage.getBadges().isEmpty());
        // Statistics can be deleted by package and user, or by an item built without a user. Each
        // of the two calls here removes one of the two entries.
        storage.deleteStatistics("com.android.chrome", Process.myUserHandle());
        assertEquals(1, storage.getApplicationStatistics().size());
        storage.deleteStatisticsItem(new StatisticsItem("com.android.settings",
                "com.android.settings.Settings", null));
        assertTrue(storage.getApplicationStatistics().isEmpty());
    }
    @Test
    public void databaseOfAnOlderVersionIsUpgradedWithItsData() {
        // The tables as version 3 had them: no users, no genres, no page view data.
        java.io.File file = mContext.getDatabasePath("home_database.db");
        // The databases directory may not exist yet, and the file cannot be created without it.
        file.getParentFile().mkdirs();
        // The try block closes the hand-built file before StorageManager opens it, so that open
        // finds version 3 and upgrades it.
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
            db.execSQL("CREATE TABLE application_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "page_index INTEGER, page_position INTEGER, name TEXT, package_name TEXT, "
                    + "intent TEXT, page_view TEXT, cellx INTEGER, celly INTEGER, spanx INTEGER, "
                    + "spany INTEGER, item_type TEXT, item_id TEXT DEFAULT -1, "
                    + "arbitrary_data TEXT DEFAULT NULL, image BLOB, package_resource_name TEXT, "
                    + "icon_resource_name TEXT)");
            db.execSQL("CREATE TABLE folders_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "folder_id INTEGER, page_index INTEGER, page_position INTEGER, name TEXT, "
                    + "package_name TEXT, intent TEXT, page_view TEXT, cellx INTEGER, "
                    + "celly INTEGER, spanx INTEGER, spany INTEGER, item_type TEXT, "
                    + "item_id TEXT DEFAULT -1, image BLOB, package_resource_name TEXT, "
                    + "icon_resource_name TEXT)");
            db.execSQL("CREATE TABLE statistics_table (_id INTEGER PRIMARY KEY UNIQUE, "
                    + "name TEXT, package_name TEXT, start_count INTEGER)");
            db.execSQL("CREATE TABLE badge_table (_id INTEGER PRIMARY KEY UNIQUE, name TEXT, "
                    + "package_name TEXT, badge TEXT)");
            db.execSQL("INSERT INTO application_table (page_index, page_position, name, "
                    + "package_name, page_view, cellx, celly, spanx, spany, item_type) VALUES "
                    + "(0, -1, 'com.example.notes.NotesActivity', 'com.example.notes', "
                    + "'desktop', 1, 2, 1, 1, 'ActivityItem')");
            // The folder is the second row of a new AUTOINCREMENT table, so its _id is 2, which
            // the folders_table row names as folder_id.
            db.execSQL("INSERT INTO application_table (page_index, page_position, name, "
                    + "page_view, cellx, celly, spanx, spany, item_type) VALUES "
                    + "(0, -1, 'Games', 'desktop', 2, 2, 1, 1, 'FolderItem')");
            db.execSQL("INSERT INTO folders_table (folder_id, page_index, page_position, name, "
                    + "package_name, page_view, item_type) VALUES (2, 0, 0, "
                    + "'com.example.game.Main', 'com.example.game', 'folder', 'ActivityItem')");
            // The old statistics table has no user column. The row loads back with the current
            // process user and count 6.
            db.execSQL("INSERT INTO statistics_table (name, package_name, start_count) VALUES "
                    + "('com.example.notes.NotesActivity', 'com.example.notes', 6)");
            db.setVersion(3);
        }

        // The first getStorage opens the file and runs the upgrade. Both desktop rows survive, the
        // app keeps its cells and spans as location 0, -1, 1, 2, 1, 1, and the game stays inside
        // the folder.
        Storage storage = StorageManager.getStorage(mContext);
        List<Item> desktop = storage.getPageViewItems("desktop");
        assertEquals(desktop.toString(), 2, desktop.size());
        ActivityItem notes = new ActivityItem("com.example.notes",
                "com.example.notes.NotesActivity", Process.myUserHandle());
        assertEquals(notes, find(desktop, ActivityItem.class));
        assertEquals(new ItemLocation(0, -1, 1, 2, 1, 1), find(desktop, ActivityItem.class).mLocation);
        assertEquals(Collections.<Item>singletonList(new ActivityItem("com.example.game",
                        "com.example.game.Main", Process.myUserHandle())),
                storage.getFolderItems((FolderItem) find(desktop, FolderItem.class)));
        assertEquals(Collections.singletonList(new StatisticsItem("com.example.notes",
                "com.example.notes.NotesActivity", Process.myUserHandle(), 6)),
                storage.getApplicationStatistics());

        // The tables of the later versions are there.
        storage.insertBadge(BadgeData.createSonyBadge(2, "badge_star", "com.example.notes",
                "com.example.notes.NotesActivity", Process.myUserHandle()));
        // The badge's drawable name, which the old badge table had no column for, is stored and
        // read back.
        assertEquals("badge_star", storage.getBadges().get(notes).mBadgeDrawableResName);
        // An empty app tray write still stores its cell count of 16.
        storage.insertPageViewItems("apptray", Collections.<Item>emptyList(), 16);
        assertEquals(16, storage.getNumberOfCellsOnPage("apptray"));
        // Dismissed recommendations, absent from the version 3 tables, can now be written and
        // read.
        storage.insertDismissedRecommendation("com.example.ad");
        assertEquals(Collections.singletonList("com.example.ad"),
                storage.getDismissedRecommendations());
    }
}
