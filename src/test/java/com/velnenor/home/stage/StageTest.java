/*
 * Drives the running home screen under Robolectric and checks the stage model and its stored rows.
 * Each test reads the model straight from the stage's fields. It acts with taps, long presses and
 * drags at screen points, then advances the main looper so that posted UI work runs. Before
 * reading rows back it waits for the storage thread, and it compares stored positions with the
 * model. The helpers itemAt and center turn stage positions into items and items into screen
 * points.
 */
package com.velnenor.home.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.home.HomeFragment;
import com.velnenor.home.ShadowPerspectiveCamera;
import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.HomeScreen;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** The stage, the dock under the desktop pages, as the running home screen shows it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPerspectiveCamera.class)
public class StageTest {

    /**
     * The started home screen; its controller and main view are read by reflection for the state
     * the tests check.
     */
    private HomeScreen mHome;
    private HomeFragment mFragment;
    private Stage mStage;

    @Before
    public void setUp() {
        mHome = HomeScreen.start();
        // The fragment sits in a private field of the controller, so it is read by reflection; it
        // answers whether the desktop is shown.
        mFragment = ReflectionHelpers.getField(mHome.controller.get(), "mHomeFragment");
        mStage = mHome.desktop.mStage;
    }

    @Test
    public void appTrayButtonOpensAppTray() {
        // If the stage held several internal function items, the loop would keep the last one. The
        // assertion message lists the stage items, so a failure shows what the stage held.
        Item button = null;
        for (Item item : mStage.mStageModel.getItems()) {
            if (item instanceof InternalFunctionItem) {
                button = item;
            }
        }
        assertNotNull(mStage.mStageModel.getItems().toString(), button);
        assertTrue(mFragment.isDesktopShown());

        // The tap is followed by 500 ms of main looper time, so the transition's posted steps run
        // before the checks.
        mHome.tap(center(button));
        idle(500);

        // Opening the tray hides the desktop, and the main view's current resident, read by
        // reflection, must now be the app tray.
        assertFalse(mFragment.isDesktopShown());
        assertTrue(ReflectionHelpers.getField(mHome.mainView, "mCurrentMainViewResident")
                instanceof AppTray);
    }

    @Test
    public void dragIconAlongStageIsStored() {
        StageModel model = mStage.mStageModel;
        // The three icons are looked up by their stage positions 0, 1 and 2, and the first is
        // dragged toward the third.
        Item first = itemAt(model, 0);
        Item second = itemAt(model, 1);
        Item third = itemAt(model, 2);
        float[] from = center(first);
        PageItemView thirdView = mStage.mStageView.getPageItem(third.mUniqueId);
        // The centre lies at half the icon's width, so adding 0.4 of the width puts the drop point
        // at 90% across the third icon.
        float[] to = center(third);
        // Past most of the third icon, which then gives way to the left.
        to[0] += 0.4f * thirdView.getWidth();
        mHome.longPress(from);
        assertTrue("long press picks the icon up", mStage.mStagePresenter.isDragLocal());
        // moveAndLift moves from the long-pressed point to the drop point and releases there.
        mHome.moveAndLift(from, to);

        // The dragged icon ends last and the other two each move one place left, so positions 0,
        // 1, 2 now hold second, third, first.
        assertEquals(0, second.mLocation.position);
        assertEquals(1, third.mLocation.position);
        assertEquals(2, first.mLocation.position);
        // Writes reach storage asynchronously, so the test waits before reading rows back. Each
        // stored row is matched to the model item it equals and must carry the same position.
        // indexOf gives -1 for a row the model lacks, and get(-1) then throws and fails the test.
        StorageManager.waitForStorage();
        for (Item stored : StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getPageViewItems("stage")) {
            Item item = model.getItems().get(model.getItems().indexOf(stored));
            assertEquals(stored.toString(), item.mLocation.position, stored.mLocation.position);
        }
    }

    @Test
    public void hidingAndShowingAppTrayIconIsStored() {
        StageModel model = mStage.mStageModel;
        // count is the size of the full stage with the button shown. After hiding, the loop checks
        // positions 0 to count - 2, and itemAt fails on any gap, so the remaining icons must be
        // packed without holes.
        int count = model.getItems().size();
        assertTrue(model.isFull());
        // Writing the user setting is the only trigger; 500 ms of looper time lets the stage react
        // to it.
        UserSettings.writeValue(RuntimeEnvironment.getApplication(),
                UserSettings.Setting.HIDE_APPTRAY_ICON, UserSettings.Source.USER, true);
        idle(500);
        assertEquals(count - 1, model.getItems().size());
        for (int i = 0; i < count - 1; i++) {
            assertFalse(itemAt(model, i) instanceof InternalFunctionItem);
        }
        StorageManager.waitForStorage();
        // The stored stage shrinks along with the model.
        assertEquals(count - 1, storedStage().size());

        // The stage fills up again while the button is hidden.
        Item notes = new ActivityItem("com.example.notes", "com.example.notes.NotesActivity");
        // The new icon goes into the slot freed by the hidden button. last keeps the icon at count
        // - 2, which ends up in the folder.
        notes.setLocation(new ItemLocation(0, count - 1));
        assertTrue(model.addItemToStage(notes));
        Item last = itemAt(model, count - 2);
        assertTrue(model.isFull());

        UserSettings.writeValue(RuntimeEnvironment.getApplication(),
                UserSettings.Setting.HIDE_APPTRAY_ICON, UserSettings.Source.USER, false);
        idle(500);
        // The button comes back in the middle of the stage; the last two icons share a folder to
        // make room for it.
        assertEquals(count, model.getItems().size());
        assertFalse(model.getItems().contains(notes));
        assertFalse(model.getItems().contains(last));
        // With a stage of five, for example, the button returns at position 2 (5 / 2) and the
        // folder takes position 4, the last slot.
        FolderItem folder = (FolderItem) itemAt(model, count - 1);
        assertTrue(model.getFolderItems(folder).contains(notes));
        assertTrue(model.getFolderItems(folder).contains(last));
        assertTrue(itemAt(model, count / 2) instanceof InternalFunctionItem);
        // Each position from 0 to count - 1 must be filled; itemAt fails on the first gap.
        for (int i = 0; i < count; i++) {
            itemAt(model, i);
        }
        StorageManager.waitForStorage();
        for (Item stored : storedStage()) {
            Item item = model.getItems().get(model.getItems().indexOf(stored));
            assertEquals(stored.toString(), item.mLocation.position, stored.mLocation.position);
        }
        // The two icons inside the folder are not stage rows, so the stored stage again holds
        // exactly count rows.
        assertEquals(count, storedStage().size());
    }

    /**
     * Reads the stage rows fresh from storage on each call.
     */
    private static List<Item> storedStage() {
        return StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getPageViewItems("stage");
    }

    /** The centre of the item's icon on the screen. */
    private float[] center(Item item) {
        return HomeScreen.centreOf(mStage.mStageView.getPageItem(item.mUniqueId));
    }

    /**
     * Linear search by stage position in which the first match wins. No match fails the test with
     * the stage's items in the message.
     */
    private static Item itemAt(StageModel model, int position) {
        for (Item item : model.getItems()) {
            if (item.mLocation.position == position) {
                return item;
            }
        }
        throw new AssertionError("no item at " + position + " in " + model.getItems());
    }

    /**
     * Advances the paused main looper's clock by millis, running the tasks that fall due in that
     * time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
