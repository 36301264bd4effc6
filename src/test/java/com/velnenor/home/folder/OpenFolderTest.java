/*
 * Drives the home screen through HomeScreen with taps and drags on the rendered scene, and reaches
 * the open folder's state through the private mFolderOpener field. Each step is checked in up to
 * three places: the open folder's adapter list, the desktop model and the storage read after
 * StorageManager.waitForStorage. Both tests start the screen into mHome before calling
 * openToolsFolder, which relies on it, and both use the desktop folder the started screen holds.
 * The rename test also finds the dialog's text field by searching the Android view tree.
 */
package com.velnenor.home.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.EditText;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.home.R;
import com.velnenor.home.ShadowPerspectiveCamera;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.HomeScreen;
import com.velnenor.home.ui.pageview.PageItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * A folder on the desktop opens on a tap and shows its apps in their order; the order changes by
 * dragging inside it, an app dragged out of it goes to the desktop, the last app left takes the
 * folder's place, and the folder is renamed through its label.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPerspectiveCamera.class)
public class OpenFolderTest {

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    public void tearDown() {
        HomeScreen.endProcess();
    }


    /**
     * Set by each test from HomeScreen.start; mOpener is filled in only by openToolsFolder.
     */
    private HomeScreen mHome;
    private FolderOpener mOpener;

    /**
     * Taps the centre of the single desktop folder, lets the screen settle, then reads the private
     * folder opener through reflection and asserts it is open. mHome must already be started.
     */
    private FolderItem openToolsFolder() {
        FolderItem folder = mHome.desktopFolder();
        assertNotNull(folder);
        mHome.tap(mHome.centreOfItem(folder));
        mHome.idle(1000);
        mOpener = ReflectionHelpers.getField(mHome.mainView, "mFolderOpener");
        assertTrue(mOpener.mIsOpen);
        return folder;
    }

    /** Screen point of the centre of the open folder's view of an app. */
    private float[] centreOfFolderItem(String packageName) {
        // Walks the children of the open grid's item container and returns the centre of the first
        // item view for that package. The thrown AssertionError names the package, so a missing
        // app fails right here rather than in a later drag.
        Component items = mOpener.mView.mGridView.mItemContainer;
        for (int i = 0; i < items.getNbrChildren(); i++) {
            Component child = items.getChild(i);
            if (child instanceof PageItemView
                    && packageName.equals(((PageItemView) child).mItem.getPackageName())) {
                return HomeScreen.centreOf(child);
            }
        }
        throw new AssertionError(packageName + " is not shown in the folder");
    }

    @Test
    public void openFolderShowsItsOrderTakesANewOneAndLetsAppsOut() {
        mHome = HomeScreen.start();
        // Empty cells of the desktop as it is shown while no folder is open.
        float[] emptyCell = mHome.cellCentre(1, 2);
        float[] otherEmptyCell = mHome.cellCentre(2, 2);
        // The folder opens with the calculator, the clock and the calendar in that order.
        FolderItem folder = openToolsFolder();
        List<String> tools = List.of("com.android.calculator2", "com.android.deskclock",
                "com.android.calendar");
        assertEquals(tools, packages(mOpener.mAdapter.mFolderItems));

        // The calendar dragged onto the first place comes first, and stays so.
        mHome.drag(centreOfFolderItem("com.android.calendar"),
                centreOfFolderItem("com.android.calculator2"));
        // The calendar dropped on the calculator's slot takes index 0, and the other two shift up
        // by one: calculator then clock.
        List<String> reordered = List.of("com.android.calendar", "com.android.calculator2",
                "com.android.deskclock");
        assertEquals(reordered, packages(mOpener.mAdapter.mFolderItems));
        // The desktop model and, once the write has finished, storage both hold the new order.
        assertEquals(reordered, packages(mHome.desktopModel().getFolderItems(folder)));
        StorageManager.waitForStorage();
        assertEquals(reordered, packages(stored(folder)));

        // Dragged out of the folder, which closes it, and onto an empty cell, the clock joins the
        // desktop there and leaves the folder, whose apps close up.
        RectF folderRect = ComponentTransform.calculateComponentBoundingRectOnScreen(
                mHome.mainView.getScene().findById(R.id.open_folder));
        float[] clockCentre = centreOfFolderItem("com.android.deskclock");
        // A point 15 above the open folder's top edge, at the clock's x: the drag passes through
        // it to leave the folder before it ends on the empty cell.
        float[] outside = {clockCentre[0], folderRect.top - 15};
        mHome.drag(clockCentre, outside, emptyCell);
        assertFalse(mOpener.mIsOpen);
        Item clock = mHome.desktopApp("com.android.deskclock");
        assertNotNull(clock);
        // The clock lands on the cell captured with cellCentre(1, 2), so it has column 1 and row
        // 2.
        assertEquals(1, clock.mLocation.grid.col);
        assertEquals(2, clock.mLocation.grid.row);
        List<String> left = List.of("com.android.calendar", "com.android.calculator2");
        assertEquals(left, packages(mHome.desktopModel().getFolderItems(folder)));
        StorageManager.waitForStorage();
        List<Item> stored = stored(folder);
        assertEquals(left, packages(stored));
        // Stored positions close up to 0 and 1 after the clock leaves.
        assertEquals(0, stored.get(0).mLocation.position);
        assertEquals(1, stored.get(1).mLocation.position);

        // With one app left the folder gives way to it, on the folder's cell.
        int col = folder.mLocation.grid.col;
        int row = folder.mLocation.grid.row;
        // Reopens the folder; the drag below reuses the folder rectangle measured on the first
        // opening.
        mHome.tap(mHome.centreOfItem(folder));
        mHome.idle(1000);
        float[] calendarCentre = centreOfFolderItem("com.android.calendar");
        mHome.drag(calendarCentre, new float[] {calendarCentre[0], folderRect.top - 15},
                otherEmptyCell);
        assertNotNull(mHome.desktopApp("com.android.calendar"));
        // Dragging the calendar out leaves only the calculator, so the folder is gone and the
        // calculator sits on the folder's former cell.
        assertNull(mHome.desktopFolder());
        Item calculator = mHome.desktopApp("com.android.calculator2");
        assertNotNull(calculator);
        assertEquals(col, calculator.mLocation.grid.col);
        assertEquals(row, calculator.mLocation.grid.row);
        StorageManager.waitForStorage();
        // No folder item is stored on the desktop page view any more.
        for (Item item : StorageManager.getStorage(mHome.application)
                .getPageViewItems("desktop")) {
            assertFalse(item.toString(), item instanceof FolderItem);
        }
    }

    @Test
    public void folderIsRenamedThroughItsLabel() {
        mHome = HomeScreen.start();
        FolderItem folder = openToolsFolder();
        // The folder label is the private header view of the open folder; tapping it shows the
        // rename dialog.
        Component header = ReflectionHelpers.getField(mOpener.mView, "mHeaderView");
        mHome.tap(HomeScreen.centreOf(header));
        mHome.idle(500);
        // Robolectric's latest shown dialog is the rename dialog opened by the tap.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        EditText name = findEditText(dialog);
        // The field starts out holding the current folder name.
        assertEquals("Tools", name.getText().toString());
        name.setText("Utilities");
        // The positive button commits the new name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHome.idle(500);

        assertEquals("Utilities", folder.mName);
        StorageManager.waitForStorage();
        // Keeps the last folder item among the stored desktop items.
        FolderItem stored = null;
        for (Item item : StorageManager.getStorage(mHome.application).getPageViewItems("desktop")) {
            if (item instanceof FolderItem) {
                stored = (FolderItem) item;
            }
        }
        assertNotNull(stored);
        assertEquals("Utilities", stored.mName);
    }

    /**
     * Searches from the dialog window's decor view.
     */
    private static EditText findEditText(AlertDialog dialog) {
        return findEditText(dialog.getWindow().getDecorView());
    }

    /**
     * Depth first, in child order; returns the first EditText found, or null when the tree holds
     * none.
     */
    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<Item> stored(FolderItem folder) {
        return StorageManager.getStorage(mHome.application).getFolderItems(folder);
    }

    /**
     * Package names in list order, so the assertions compare order as well as content.
     */
    static List<String> packages(List<Item> items) {
        List<String> packages = new ArrayList<>();
        for (Item item : items) {
            packages.add(item.getPackageName());
        }
        return packages;
    }
}
