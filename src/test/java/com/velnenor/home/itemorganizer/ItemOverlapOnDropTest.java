package com.velnenor.home.itemorganizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.grid.Grid;
import com.velnenor.home.ShadowPerspectiveCamera;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Where an app is dropped on another item decides what happens: on the middle of an app a folder
 * is made of the two, on the middle of a folder the app joins it, beside an app the dropped app
 * only finds a cell of its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPerspectiveCamera.class)
public class ItemOverlapOnDropTest {

    @After
    public void tearDown() {
        HomeScreen.endProcess();
    }


    @Test
    public void droppingOnTheMiddleOfAnItemJoinsItAndBesideItDoesNot() {
        HomeScreen home = HomeScreen.start();
        Item settings = home.desktopApp("com.android.settings");
        Item chrome = home.desktopApp("com.android.chrome");
        Item store = home.desktopApp("com.android.vending");
        Grid grid = home.desktop.mDesktopView.getGrid();

        // Onto the left third of the store's cell: no folder, the store keeps its cell.
        float[] storeCell = home.cellCentre(store.mLocation.grid.col, store.mLocation.grid.row);
        home.drag(home.centreOfItem(chrome),
                new float[] {storeCell[0] - grid.mCellWidth * 0.4f, storeCell[1]});
        assertNull(home.desktopFolderAt(store.mLocation.grid.col, store.mLocation.grid.row));
        assertNotNull(home.desktopApp("com.android.vending"));
        assertNotNull(home.desktopApp("com.android.chrome"));

        // Onto the middle of the store: a folder takes the store's cell and holds the store,
        // then the dropped app, under the default folder name.
        int col = store.mLocation.grid.col;
        int row = store.mLocation.grid.row;
        home.drag(home.centreOfItem(settings), home.cellCentre(col, row));
        FolderItem folder = home.desktopFolderAt(col, row);
        assertNotNull(folder);
        assertEquals("Folder", folder.mName);
        assertEquals(List.of("com.android.vending", "com.android.settings"),
                packages(home.desktopModel().getFolderItems(folder)));
        assertNull(home.desktopApp("com.android.settings"));
        assertNull(home.desktopApp("com.android.vending"));

        // The folder and its content are stored as shown.
        StorageManager.waitForStorage();
        List<Item> stored = StorageManager.getStorage(home.application).getFolderItems(folder);
        assertEquals(List.of("com.android.vending", "com.android.settings"), packages(stored));
        assertTrue(stored.get(0).mLocation.position < stored.get(1).mLocation.position);

        // Onto the middle of a folder: the app joins it, last.
        FolderItem tools = null;
        for (Item item : home.desktopModel().getItems()) {
            if (item instanceof FolderItem && "Tools".equals(((FolderItem) item).mName)) {
                tools = (FolderItem) item;
            }
        }
        assertNotNull(tools);
        home.drag(home.centreOfItem(home.desktopApp("com.android.chrome")),
                home.centreOfItem(tools));
        assertNull(home.desktopApp("com.android.chrome"));
        List<String> joined = List.of("com.android.calculator2", "com.android.deskclock",
                "com.android.calendar", "com.android.chrome");
        assertEquals(joined, packages(home.desktopModel().getFolderItems(tools)));
        StorageManager.waitForStorage();
        stored = StorageManager.getStorage(home.application).getFolderItems(tools);
        assertEquals(joined, packages(stored));
        assertEquals(3, stored.get(3).mLocation.position);
    }

    static List<String> packages(List<Item> items) {
        List<String> packages = new ArrayList<>();
        for (Item item : items) {
            packages.add(item.getPackageName());
        }
        return packages;
    }
}
