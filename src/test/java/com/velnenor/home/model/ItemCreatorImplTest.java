/*
 * Tests ItemCreatorImpl on the apps that DeviceApps.startWithApps provides: building a folder from
 * a list of items, copying a folder and adding an app to a folder. setUp builds the creator on the
 * folder manager and shortcut manager of one package handler, and the tests read folder contents
 * back through that same folder manager. createFolder returns its folder directly, while copy and
 * addItemToFolder report through a Results listener on the main handler, so those tests call
 * settle before they check what was collected.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The item creator makes the items that are put on the home screen: new apps, folders made of
 * apps, copies of folders and apps added to a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemCreatorImplTest {

    /**
     * Every item made by app() belongs to the user of the running process.
     */
    private final UserHandle mUser = Process.myUserHandle();
    /**
     * Results posted to this handler run only when settle idles the main looper.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private HomeApplication mApplication;
    private FolderManager mFolderManager;
    private ItemCreatorImpl mItemCreator;

    @Before
    public void setUp() throws Exception {
        mApplication = (HomeApplication) RuntimeEnvironment.getApplication();
        PackageHandler packageHandler = DeviceApps.startWithApps();
        // The same folder manager is given to the creator and used by the asserts, so they see the
        // folders the creator writes.
        mFolderManager = StorageManager.getFolderManager(mApplication, packageHandler);
        mItemCreator = new ItemCreatorImpl(mApplication, mMainHandler,
                StorageManager.getShortcutManager(mApplication, packageHandler), mFolderManager);
    }

    @Test
    public void folderMadeOfAppsHoldsNewCopiesInOrder() {
        ActivityItem chrome = app(1);
        ActivityItem settings = app(0);
        // No widget can be put in a folder: there is no app widget manager to bind it to.
        WidgetItem widget = new WidgetItem(0, "com.android.deskclock", "com.android.Clock", mUser);
        widget.setLocation(new ItemLocation(0, 0, 0, 2, 2));

        // Chrome, the widget and Settings go in that order; the widget is dropped, and the two
        // apps keep their relative order.
        FolderItem folder = mItemCreator.createFolder(Arrays.asList(chrome, widget, settings));
        // The folder gets the first entry of the default folder name array.
        assertEquals(mApplication.getResources().getStringArray(
                R.array.home_folder_name_default_txt)[0], folder.mName);
        List<Item> content = mFolderManager.getFolderItems(folder);
        // The content equals the given apps even though the next lines show each is a new object
        // with a new unique id.
        assertEquals(Arrays.asList(chrome, settings), content);
        assertNotSame(chrome, content.get(0));
        assertNotEquals(chrome.mUniqueId, content.get(0).mUniqueId);
        // Positions follow list order: app(1) is passed before app(0), and in the folder they
        // become positions 0 and 1.
        assertEquals(0, content.get(0).mLocation.position);
        assertEquals(1, content.get(1).mLocation.position);
    }

    @Test
    public void copiedFolderIsANewFolderWithTheSameApps() {
        FolderItem folder = mItemCreator.createFolder(Arrays.asList(app(2), app(3)));
        List<Item> results = new ArrayList<>();
        // True means only that the copy was accepted; the new folder reaches the listener later,
        // so results stays empty until settle.
        assertTrue(mItemCreator.copy(folder, new Results(results), mMainHandler));
        settle();

        assertEquals(1, results.size());
        FolderItem copy = (FolderItem) results.get(0);
        // The copy is a separate folder, while its name and its list of apps match the source.
        assertNotEquals(folder, copy);
        assertEquals(folder.mName, copy.mName);
        assertEquals(mFolderManager.getFolderItems(folder), mFolderManager.getFolderItems(copy));
    }

    @Test
    public void appAddedToAFolder() {
        FolderItem folder = mItemCreator.createFolder(Arrays.asList(app(2), app(3)));
        List<Item> results = new ArrayList<>();
        // The listener's one result is the folder the app went into.
        assertTrue(mItemCreator.addItemToFolder(folder, app(4), new Results(results),
                mMainHandler));
        settle();
        assertEquals(Arrays.asList(folder), results);
        // The added app goes after the two apps already in the folder.
        assertEquals(Arrays.asList(app(2), app(3), app(4)), mFolderManager.getFolderItems(folder));

        // A folder can't be put in a folder.
        assertFalse(mItemCreator.addItemToFolder(folder, new FolderItem("Games", "games"),
                new Results(results), mMainHandler));
    }

    /**
     * Builds an app item from a row of HomeStart.APPS, whose first entry is the package and second
     * the activity.
     */
    private ActivityItem app(int index) {
        ActivityItem item = new ActivityItem(HomeStart.APPS[index][0], HomeStart.APPS[index][1],
                mUser);
        item.setLocation(new ItemLocation(0, index));
        return item;
    }

    private static void settle() {
        // Three rounds of waiting for storage and then idling the main looper, so a result that
        // storage work posts to the main thread, and any storage work that result queues, both
        // finish.
        for (int i = 0; i < 3; i++) {
            StorageManager.waitForStorage();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Collects the results of the item creator. */
    private static final class Results implements ItemCreator.ResultListener {
        /**
         * The list is owned by the test and grows in the order results arrive.
         */
        private final List<Item> mResults;

        Results(List<Item> results) {
            mResults = results;
        }

        @Override
        public void onResult(Item item) {
            mResults.add(item);
        }

        @Override
        public void onFailure(int errorResource) {
            // Any failure ends the test, showing the error resource id.
            throw new AssertionError("Failed: " + errorResource);
        }
    }
}
