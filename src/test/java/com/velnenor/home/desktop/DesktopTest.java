/*
 * Drives a started home screen through its desktop's touch and edit-mode paths. Each test checks
 * both what is shown and what storage and the desktop preferences hold afterwards. setUp starts a
 * HomeScreen and keeps its desktop and that desktop's model. Each test acts through the presenter,
 * the desktop view or simulated touches, and advances the main looper with idle. It then waits for
 * storage before reading stored items or a freshly read ManualDesktopPreferenceManager. Buttons
 * inside page views are found by a depth-first search of the component tree, and apps by package
 * name in an item list. Other tests cover app launch, wallpaper taps and offsets, and the chosen
 * page transition.
 */
package com.velnenor.home.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.flix.components.Component;
import com.velnenor.home.HomeStart;
import com.velnenor.home.R;
import com.velnenor.home.ShadowPerspectiveCamera;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.HomeScreen;
import com.velnenor.home.ui.pageview.PageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The desktop's jobs as the running home screen offers them, and what they store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPerspectiveCamera.class)
public class DesktopTest {

    /**
     * The started home screen, which gives item and cell centres in screen coordinates and sends
     * the simulated touches.
     */
    private HomeScreen mHome;
    private Desktop mDesktop;
    private DesktopModel mModel;

    @Before
    public void setUp() {
        mHome = HomeScreen.start();
        mDesktop = mHome.desktop;
        // The model behind the desktop; the same object whose items and pages are compared with
        // storage.
        mModel = mDesktop.mDesktopModel;
    }

    @Test
    public void addPageFromEditModeIsStored() {
        int pages = mModel.getPageCount();
        // The rightmost page before the addition; edit mode offers the add button on the position
        // past it.
        int right = mModel.getRightPagePosition();
        // A long press on the desktop background opens the edit menu, which offers a new page
        // past each end.
        assertTrue(mDesktop.mDesktopPresenter.onLongPress());
        // Lets the opening of edit mode run on the main looper before the view is scrolled.
        idle(1000);
        DesktopView view = mDesktop.mDesktopView;
        // Scrolls one past the rightmost page, where edit mode shows an expand page instead of a
        // real one.
        view.setCurrentPage(right + 1, null);
        idle(1000);
        PageView expandPage = view.findPage(right + 1);
        // The message names the view that is there if it is not the expand page.
        assertTrue(String.valueOf(expandPage), expandPage instanceof ExpandBoundsPageView);
        AddPageButton button = findChild(expandPage, AddPageButton.class);
        // A click on the add button turns the expand position into a real page.
        button.getButton().click(0, 0);
        idle(1000);

        assertEquals(pages + 1, mModel.getPageCount());
        // The right edge is now the former expand position, one past the old one.
        assertEquals(right + 1, mModel.getRightPagePosition());
        StorageManager.waitForStorage();
        ManualDesktopPreferenceManager stored =
                new ManualDesktopPreferenceManager(RuntimeEnvironment.getApplication());
        stored.read();
        assertEquals(pages + 1, stored.getNumberOfPages());
    }

    @Test
    public void selectHomePageAndDeleteEmptyPageAreStored() {
        int home = mModel.getHomePagePosition();
        int right = mModel.getRightPagePosition();
        // The rightmost page must be empty, so deleting it needs no confirmation, and must not be
        // home, so home can be moved first.
        assertTrue(mModel.isPageEmpty(right));
        assertTrue(home != right);
        // Sets the presenter state to 2 directly instead of by long press; the page buttons below
        // are then looked up inside the page views.
        mDesktop.mDesktopPresenter.setState(2);
        idle(1000);
        DesktopView view = mDesktop.mDesktopView;
        view.setCurrentPage(right - 1, null);
        idle(1000);
        // The home selector on the page left of the right edge makes that page home.
        findChild(view.findPage(right - 1), SelectHomePageView.class).getButton().click(0, 0);
        idle(500);
        assertEquals(right - 1, mModel.getHomePagePosition());

        view.setCurrentPage(right, null);
        idle(1000);
        int pages = mModel.getPageCount();
        // Deleting the empty rightmost page happens at once, and the right edge moves one left.
        findChild(view.findPage(right), DeletePageButton.class).getButton().click(0, 0);
        idle(1000);
        assertEquals(pages - 1, mModel.getPageCount());
        assertEquals(right - 1, mModel.getRightPagePosition());

        StorageManager.waitForStorage();
        ManualDesktopPreferenceManager stored =
                new ManualDesktopPreferenceManager(RuntimeEnvironment.getApplication());
        stored.read();
        // Both the new home and the lower page count reach the stored preferences.
        assertEquals(right - 1, stored.getHomePagePosition());
        assertEquals(pages - 1, stored.getNumberOfPages());
    }

    @Test
    public void deletePageWithItemsAfterConfirming() {
        Item notes = new ActivityItem("com.example.notes", "com.example.notes.NotesActivity");
        // Page 1 gets an item, so deleting it has to be confirmed.
        notes.setLocation(new ItemLocation(1, 0, 0, 1, 1));
        assertTrue(mModel.addItemToDesktop(notes));
        int pages = mModel.getPageCount();
        mDesktop.mDesktopPresenter.setState(2);
        idle(1000);
        DesktopView view = mDesktop.mDesktopView;
        view.setCurrentPage(1, null);
        idle(1000);
        findChild(view.findPage(1), DeletePageButton.class).getButton().click(0, 0);
        idle(500);
        // A page with items goes only once the user confirms.
        assertEquals(pages, mModel.getPageCount());
        // The newest alert dialog is the confirmation; its positive button goes on with the
        // deletion.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("deleting a page with items asks first", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);

        assertEquals(pages - 1, mModel.getPageCount());
        // The page's items go with it, from the model and, after the wait, from storage.
        assertFalse(mModel.getItems().contains(notes));
        StorageManager.waitForStorage();
        assertFalse(StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getPageViewItems("desktop").contains(notes));
        ManualDesktopPreferenceManager stored =
                new ManualDesktopPreferenceManager(RuntimeEnvironment.getApplication());
        stored.read();
        assertEquals(pages - 1, stored.getNumberOfPages());
    }

    @Test
    public void dragItemToAnotherCellIsStored() {
        ActivityItem settings = findApp(mModel.getItems(), "com.android.settings");
        int page = settings.mLocation.page;
        int col = settings.mLocation.grid.col;
        // Two rows above the settings icon, same page and column; the next check asserts that no
        // item on the page uses that row.
        int row = settings.mLocation.grid.row - 2;
        // Two rows up is free in the default layout.
        assertTrue(mModel.getItemsOnPage(page).stream().noneMatch(
                item -> item.mLocation.grid.row == row));

        // A long press on the icon picks it up; the finger takes it onto the target cell.
        float[] from = mHome.centreOfItem(settings);
        // A long press alone starts the transfer, which the next assertion checks before any move.
        mHome.longPress(from);
        assertTrue("long press picks the icon up", mDesktop.mTransferView.isInTransfer());
        // Moves from the icon's centre to the target cell's centre and lifts there, dropping the
        // icon.
        mHome.moveAndLift(from, mHome.cellCentre(col, row));

        assertEquals(page, settings.mLocation.page);
        assertEquals(col, settings.mLocation.grid.col);
        assertEquals(row, settings.mLocation.grid.row);
        StorageManager.waitForStorage();
        ActivityItem stored = findApp(StorageManager.getStorage(
                RuntimeEnvironment.getApplication()).getPageViewItems("desktop"),
                "com.android.settings");
        // The drop is persisted: storage holds the same location as the model.
        assertEquals(settings.mLocation, stored.mLocation);
    }

    @Test
    public void tapOnIconStartsApp() {
        mHome.tap(mHome.centreOfItem(findApp(mModel.getItems(), "com.android.settings")));
        idle(500);
        // Robolectric records the activity a tap starts instead of launching it; this takes the
        // next recorded one.
        Intent started = shadowOf(mHome.controller.get()).getNextStartedActivity();
        assertNotNull("a tap starts the app", started);
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"),
                started.getComponent());
    }

    @Test
    public void tapOnDesktopGoesToWallpaper() {
        // A background point in screen pixels; the wallpaper must receive these same x and y.
        mHome.tap(new float[] {160, 100});
        idle(500);
        WallpaperManager wallpaperManager =
                WallpaperManager.getInstance(RuntimeEnvironment.getApplication());
        List<ShadowWallpaperManager.WallpaperCommandRecord> taps = new ArrayList<>();
        // The wallpaper worker sends it on its own thread.
        HomeStart.waitFor(() -> {
            // Copies the record list on each poll, since the wallpaper worker thread may add to it
            // meanwhile, and keeps the tap commands.
            for (ShadowWallpaperManager.WallpaperCommandRecord command : new ArrayList<>(
                    shadowOf(wallpaperManager).getWallpaperCommandRecords())) {
                if (WallpaperManager.COMMAND_TAP.equals(command.action)) {
                    taps.add(command);
                }
            }
            return !taps.isEmpty();
        });
        assertFalse("the tap reaches the wallpaper", taps.isEmpty());
        // Only the first tap is checked; the list can hold repeats because each poll adds every
        // tap recorded so far again.
        ShadowWallpaperManager.WallpaperCommandRecord tap = taps.get(0);
        assertEquals(160, tap.x);
        assertEquals(100, tap.y);
    }

    @Test
    public void scrollingPagesMovesWallpaper() {
        BlurredWallpaperView wallpaper = (BlurredWallpaperView) mDesktop.mScene.findById(
                R.id.blurred_wallpaper_view);
        DesktopView view = mDesktop.mDesktopView;
        view.setCurrentPage(mModel.getRightPagePosition(), null);
        idle(1000);
        // mOffsetX is read by reflection; on the rightmost page it is 1.
        assertEquals(1.0f, (float) ReflectionHelpers.getField(wallpaper, "mOffsetX"), 0.001f);
        view.setCurrentPage(mModel.getLeftPagePosition() + 1, null);
        idle(1000);
        // One page right of the left edge gives half the range, which with three pages is the
        // middle one.
        assertEquals(0.5f, (float) ReflectionHelpers.getField(wallpaper, "mOffsetX"), 0.001f);
        view.setCurrentPage(mModel.getLeftPagePosition(), null);
        idle(1000);
        // The leftmost page gives offset 0.
        assertEquals(0.0f, (float) ReflectionHelpers.getField(wallpaper, "mOffsetX"), 0.001f);
    }

    @Test
    public void chosenPageTransitionTurnsPages() {
        DesktopView view = mDesktop.mDesktopView;
        PageView home = view.findPage(0);
        // jumpTo sets the scroll position in pages. At 0.5 the page at position 0 is shifted half
        // a view width left and, with the default transition, not rotated.
        view.jumpTo(0.5f);
        idle(100);
        assertEquals(-0.5f * view.getWidth(), home.getX(), 1.0f);
        assertEquals(0.0f, home.getRotationZ(), 0.001f);
        view.jumpTo(0.0f);
        // Stores WINDMILL as the user's page transition; the desktop uses it after the main looper
        // has run.
        UserSettings.writeValue(RuntimeEnvironment.getApplication(),
                UserSettings.Setting.PAGE_TRANSITION, UserSettings.Source.USER,
                UserSettings.PageTransition.WINDMILL.name());
        idle(500);
        view.jumpTo(0.5f);
        idle(100);
        // Half a page away from the scroll position, the page has turned like a windmill's sail.
        assertTrue(String.valueOf(home.getRotationZ()), home.getRotationZ() < -1.0f);
        assertTrue(String.valueOf(home.getY()), home.getY() > 1.0f);
        // Back at scroll 0, the page is upright and in place, so the transition leaves no turn or
        // offset behind.
        view.jumpTo(0.0f);
        idle(100);
        assertEquals(0.0f, home.getRotationZ(), 0.001f);
        assertEquals(0.0f, home.getX(), 0.001f);
    }

    @Test
    public void cancelledDragPutsItemBack() {
        ActivityItem chrome = findApp(mModel.getItems(), "com.android.chrome");
        // A copy, so the comparison after the cancel is with the location before the drag.
        ItemLocation location = ItemLocation.copy(chrome.mLocation);
        mHome.longPress(mHome.centreOfItem(chrome));
        assertTrue("long press picks the icon up", mDesktop.mTransferView.isInTransfer());
        // While picked up, the item is out of the model.
        assertFalse(mModel.getItems().contains(chrome));

        // Cancelling the transfer puts the item back at its old cell, in the model and in storage.
        mDesktop.mTransferView.cancelTransfer();
        idle(1000);

        assertTrue(mModel.getItems().contains(chrome));
        assertEquals(location, chrome.mLocation);
        StorageManager.waitForStorage();
        assertEquals(location, findApp(StorageManager.getStorage(
                RuntimeEnvironment.getApplication()).getPageViewItems("desktop"),
                "com.android.chrome").mLocation);
    }

    /**
     * Advances the main looper's simulated clock by the given time, running the tasks due within
     * it.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Depth-first search: each child is checked, then searched inside, before the next child, so
     * the first match in that order wins. Returns null when there is none.
     */
    private static <T extends Component> T findChild(Component parent, Class<T> type) {
        for (int i = 0; i < parent.getNbrChildren(); i++) {
            Component child = parent.getChild(i);
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = findChild(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the first activity item with the package. When none is found it throws an
     * AssertionError listing the items, which fails the test.
     */
    static ActivityItem findApp(List<Item> items, String packageName) {
        for (Item item : items) {
            if (item instanceof ActivityItem
                    && packageName.equals(((ActivityItem) item).getPackageName())) {
                return (ActivityItem) item;
            }
        }
        throw new AssertionError(packageName + " not in " + items);
    }
}
