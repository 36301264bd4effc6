/*
 * Exercises the folder manager against real storage in a Robolectric application: a folder is
 * inserted with its apps, then apps are removed, put back or replaced. Each check is made twice,
 * once on the manager's own list and once on what storage returns after
 * StorageManager.waitForStorage, so the order must survive the write. Folder change callbacks go
 * through a Handler on the main looper, so the tests idle that looper before looking at what the
 * listener recorded. The second test first lets the package handler finish its initial load, since
 * replacing a gone app needs to know which apps are installed.
 */
package com.velnenor.home.folder;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemInsideFolder;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The order of the apps in a folder, as the folder manager keeps and stores it: apps leave
 * without gaps, apps put back at their index take it, an app that is gone is replaced at its
 * place, and the folder icon shows the first ones.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderManagerTest {

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        HomeScreen.endProcess();
    }

    /**
     * Builds an app for the current user with class name package + ".Main", placed in page view
     * "folder" at the given index; for example app("com.example.go", 1) gives class
     * com.example.go.Main at position 1.
     */
    private static Item app(String packageName, int position) {
        Item item = new ActivityItem(packageName, packageName + ".Main", Process.myUserHandle());
        item.setPageViewName("folder");
        item.setLocation(new ItemLocation(0, position));
        return item;
    }

    /**
     * Package names in list order, so an assertion compares order as well as content.
     */
    private static List<String> packages(List<Item> items) {
        List<String> packages = new ArrayList<>();
        for (Item item : items) {
            packages.add(item.getPackageName());
        }
        return packages;
    }

    /**
     * Positions as held in each item's location, in list order, to check that indices run without
     * gaps.
     */
    private static List<Integer> positions(List<Item> items) {
        List<Integer> positions = new ArrayList<>();
        for (Item item : items) {
            positions.add(item.mLocation.position);
        }
        return positions;
    }

    @Test
    public void folderKeepsItsOrderWithoutGaps() {
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        FolderManager folderManager =
                StorageManager.getFolderManager(application, application.mPackageHandler);
        Storage storage = StorageManager.getStorage(application);
        // Collects the folder id from every onFolderChanged call; the other three callbacks record
        // nothing.
        List<Long> changes = new ArrayList<>();
        // The main-looper Handler means callbacks run only when that looper is idled, which is why
        // the looper is idled before the list of changes is checked.
        folderManager.addFolderChangeListener(new FolderManager.FolderChangeListener() {
            @Override
            public void onFolderItemsReplaced(long id) {
            }

            @Override
            public void onFolderNameChanged(long id, String newName) {
            }

            @Override
            public void onFolderAdded(String pageViewName) {
            }

            @Override
            public void onFolderChanged(long id) {
                changes.add(id);
            }
        }, new Handler(Looper.getMainLooper()));

        FolderItem folder = new FolderItem("Games", null);
        folder.setPageViewName("desktop");
        folder.setLocation(new ItemLocation(0, 1, 1, 1, 1));
        Item chess = app("com.example.chess", 0);
        Item go = app("com.example.go", 1);
        Item poker = app("com.example.poker", 2);
        Item sudoku = app("com.example.sudoku", 3);
        Item tetris = app("com.example.tetris", 4);
        // A mutable list of the five apps in insertion order, which also serves as the expected
        // order for later checks.
        List<Item> games = new ArrayList<>(List.of(chess, go, poker, sudoku, tetris));
        folderManager.insertFolder(folder, games);
        // Waits for the insert to reach storage before reading it back.
        StorageManager.waitForStorage();
        assertEquals(packages(games), packages(storage.getFolderItems(folder)));
        // The folder icon shows the first four.
        assertEquals(packages(games.subList(0, 4)),
                packages(folderManager.getFolderItemMiniatures(folder)));

        // An app taken out leaves no gap, in the folder and in storage.
        folderManager.removeFolderItem(folder, go.mUniqueId);
        // Runs the listener callback posted on the main looper, so the list of changes holds the
        // event.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> left = List.of("com.example.chess", "com.example.poker",
                "com.example.sudoku", "com.example.tetris");
        assertEquals(left, packages(folderManager.getFolderItems(folder)));
        // The apps after go close up: poker goes from 2 to 1, sudoku from 3 to 2 and tetris from 4
        // to 3.
        assertEquals(List.of(0, 1, 2, 3), positions(folderManager.getFolderItems(folder)));
        // One removal gives exactly one change event, carrying the folder's id.
        assertEquals(List.of(folder.mUniqueId), changes);
        StorageManager.waitForStorage();
        List<Item> stored = storage.getFolderItems(folder);
        assertEquals(left, packages(stored));
        assertEquals(List.of(0, 1, 2, 3), positions(stored));

        // Apps put back take their index; an index past the end puts the app last.
        ArrayList<ItemInsideFolder> back = new ArrayList<>();
        // Solitaire was built at position 0 but asks for index 9, with only four apps plus go in
        // the folder, so it ends up last at 5; its ItemInsideFolder index, not its own position,
        // decides where it goes.
        back.add(new ItemInsideFolder(app("com.example.solitaire", 0), 9, folder));
        // Go asks for index 1 and takes it, pushing poker, sudoku and tetris one place on.
        back.add(new ItemInsideFolder(go, 1, folder));
        folderManager.getFolderContent(folder).addItems(back);
        List<String> all = List.of("com.example.chess", "com.example.go", "com.example.poker",
                "com.example.sudoku", "com.example.tetris", "com.example.solitaire");
        assertEquals(all, packages(folderManager.getFolderItems(folder)));
        assertEquals(List.of(0, 1, 2, 3, 4, 5), positions(folderManager.getFolderItems(folder)));
        StorageManager.waitForStorage();
        stored = storage.getFolderItems(folder);
        assertEquals(all, packages(stored));
        assertEquals(List.of(0, 1, 2, 3, 4, 5), positions(stored));
    }

    @Test
    public void goneAppInAFolderIsReplacedAtItsPlace() throws Exception {
        // Installs the test apps, then sends the user-unlocked broadcast and waits until the
        // package handler reports it is initialized, so the manager can tell the browser is
        // missing.
        HomeStart.installApps();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        HomeStart.waitFor(() -> application.mPackageHandler.mInitialized.get());
        FolderManager folderManager =
                StorageManager.getFolderManager(application, application.mPackageHandler);
        FolderItem folder = new FolderItem("Web", null);
        folder.setPageViewName("desktop");
        folder.setLocation(new ItemLocation(0, 2, 2, 1, 1));
        Item settings = new ActivityItem("com.android.settings", "com.android.settings.Settings",
                Process.myUserHandle());
        // The browser is not installed; the default replacements name Chrome for it.
        Item browser = new ActivityItem("com.android.browser",
                "com.android.browser.BrowserActivity", Process.myUserHandle());
        Item clock = new ActivityItem("com.android.deskclock", "com.android.deskclock.DeskClock",
                Process.myUserHandle());
        List<Item> items = List.of(settings, browser, clock);
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setPageViewName("folder");
            items.get(i).setLocation(new ItemLocation(0, i));
        }
        folderManager.insertFolder(folder, new ArrayList<>(items));
        StorageManager.waitForStorage();

        // The browser at index 1 is not installed and is swapped for Chrome at that same index,
        // while settings and the clock keep theirs.
        folderManager.syncFolderAndReplaceObsoleteItems(folder);
        // Lets work posted to the main looper by the sync finish before the folder is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> replaced = List.of("com.android.settings", "com.android.chrome",
                "com.android.deskclock");
        assertEquals(replaced, packages(folderManager.getFolderItems(folder)));
        assertEquals(List.of(0, 1, 2), positions(folderManager.getFolderItems(folder)));
        StorageManager.waitForStorage();
        List<Item> stored = StorageManager.getStorage(application).getFolderItems(folder);
        assertEquals(replaced, packages(stored));
        assertEquals(List.of(0, 1, 2), positions(stored));
    }
}
