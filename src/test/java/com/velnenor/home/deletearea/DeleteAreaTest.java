package com.velnenor.home.deletearea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.velnenor.home.R;
import com.velnenor.home.ShadowPerspectiveCamera;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Items dragged onto the delete area at the top of the screen are removed from the desktop; a
 * folder only after the user confirms. An item only pressed long stays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPerspectiveCamera.class)
public class DeleteAreaTest {

    @After
    public void tearDown() {
        HomeScreen.endProcess();
    }


    @Test
    public void itemsDroppedOnTheDeleteAreaLeaveTheDesktop() {
        HomeScreen home = HomeScreen.start();
        // The delete area shows across the top of the screen while an item is dragged.
        float[] deleteArea = {home.mainView.getWidth() / 2f, home.application.getResources()
                .getDimension(R.dimen.delete_dropzone_horizontal_height) / 2};

        Item chrome = home.desktopApp("com.android.chrome");
        home.drag(home.centreOfItem(chrome), deleteArea);
        assertNull(home.desktopApp("com.android.chrome"));
        StorageManager.waitForStorage();
        Storage storage = StorageManager.getStorage(home.application);
        for (Item item : storage.getPageViewItems("desktop")) {
            assertFalse(item.toString(), "com.android.chrome".equals(item.getPackageName()));
        }

        // A folder asks first; cancelled, it goes back where it was.
        FolderItem folder = home.desktopFolder();
        int col = folder.mLocation.grid.col;
        int row = folder.mLocation.grid.row;
        home.drag(home.centreOfItem(folder), deleteArea);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        home.idle(1500);
        FolderItem kept = home.desktopFolder();
        assertNotNull(kept);
        assertEquals(col, kept.mLocation.grid.col);
        assertEquals(row, kept.mLocation.grid.row);
        assertEquals(3, home.desktopModel().getFolderItems(kept).size());

        // Confirmed, the folder and the apps in it are gone.
        home.drag(home.centreOfItem(kept), deleteArea);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        home.idle(1500);
        assertNull(home.desktopFolder());
        StorageManager.waitForStorage();
        for (Item item : storage.getPageViewItems("desktop")) {
            assertFalse(item.toString(), item instanceof FolderItem);
        }
        assertTrue(storage.getFolderItems(kept).isEmpty());

        // A long press and release, with no move, leaves an app in the top row where it is.
        Item notes = new ActivityItem("com.example.notes", "com.example.notes.NotesActivity");
        notes.setLocation(new ItemLocation(0, 0, 0, 1, 1));
        assertTrue(home.desktopModel().addItemToDesktop(notes));
        home.idle(1000);
        float[] topRow = home.centreOfItem(notes);
        home.drag(topRow, topRow);
        assertNotNull(home.desktopApp("com.example.notes"));
        assertEquals(new ItemLocation(0, 0, 0, 1, 1), notes.mLocation);
    }
}
