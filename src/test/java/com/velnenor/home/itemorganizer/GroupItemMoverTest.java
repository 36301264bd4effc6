package com.velnenor.home.itemorganizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * Making room on a page: the items from a reserved cell on move on by one cell, past the cells
 * of widgets, and an item that no longer fits is handed out or the room is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupItemMoverTest {

    private static Item item(String name, int col, int row, int colSpan, int rowSpan) {
        Item item = new ActivityItem("com.example." + name, "com.example." + name + ".Main",
                Process.myUserHandle());
        item.setPageViewName("desktop");
        item.setLocation(new ItemLocation(0, col, row, colSpan, rowSpan));
        return item;
    }

    private static GridRect cell(int col, int row) {
        GridRect rect = new GridRect();
        rect.col = col;
        rect.row = row;
        rect.colSpan = 1;
        rect.rowSpan = 1;
        return rect;
    }

    private static void assertAt(Item item, int col, int row) {
        assertEquals(item.getPackageName() + " col", col, item.mLocation.grid.col);
        assertEquals(item.getPackageName() + " row", row, item.mLocation.grid.row);
    }

    @Test
    public void reservingACellMovesTheItemsFromItOnPastWidgets() {
        // Four apps in the top row of a 4x2 page, a 2x1 widget below the first two.
        Item a = item("a", 0, 0, 1, 1);
        Item b = item("b", 1, 0, 1, 1);
        Item c = item("c", 2, 0, 1, 1);
        Item d = item("d", 3, 0, 1, 1);
        Item widget = item("widget", 0, 1, 2, 1);
        List<Item> items = List.of(a, b, c, d, widget);
        GroupItemMover mover = new GroupItemMover(4, 2);
        mover.resetWidgetAndIconLocations(items, null);
        assertTrue(mover.reserveLocation(cell(1, 0), false));

        List<Item> moved = mover.packItems(items, false);
        assertEquals(List.of(b, c, d), moved);
        assertAt(a, 0, 0);
        assertAt(b, 2, 0);
        assertAt(c, 3, 0);
        // The widget's cells are skipped.
        assertAt(d, 2, 1);
        assertAt(widget, 0, 1);

        // A widget's cell can not be reserved.
        mover.resetWidgetAndIconLocations(items, null);
        assertFalse(mover.reserveLocation(cell(1, 1), false));
    }

    @Test
    public void aFullPageHandsOutTheLastItemOrRefuses() {
        Item a = item("a", 0, 0, 1, 1);
        Item b = item("b", 1, 0, 1, 1);
        List<Item> items = List.of(a, b);

        // No room may be made on a full page when nothing may leave it.
        GroupItemMover mover = new GroupItemMover(2, 1);
        mover.resetWidgetAndIconLocations(items, null);
        mover.reserveLocation(cell(0, 0), false);
        assertNull(mover.packItems(items, false));
        assertNull(mover.removeSpillOverItem());

        // When an item may leave, the last one does, and the others move on.
        mover = new GroupItemMover(2, 1);
        mover.resetWidgetAndIconLocations(items, null);
        mover.reserveLocation(cell(0, 0), false);
        List<Item> moved = mover.packItems(items, true);
        assertTrue(moved.contains(a));
        assertAt(a, 1, 0);
        assertSame(b, mover.removeSpillOverItem());
        assertNull(mover.removeSpillOverItem());
    }
}
