/*
 * Starts the full home screen through HomeScreen and checks the desktop's page views against its
 * DesktopModel. It checks cell spacing and view sizes for two preset apps, a view that appears and
 * goes as an item is added and deleted, and a page view made and scrolled to when a page is
 * appended. Each model change is followed by HomeStart.waitFor, and only then are the views
 * asserted.
 */
package com.velnenor.home.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.grid.Grid;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.transfer.HomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The desktop's pages follow its model: items at their cells, new and removed items, pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PageViewGroupTest {

    @Test
    public void pagesFollowTheModel() {
        HomeScreen home = HomeScreen.start();
        PageViewGroup pages = home.desktop.mDesktopView;
        DesktopModel model = home.desktopModel();
        Grid grid = pages.getGrid();

        // Neighbouring cells are one cell apart; a view is as large as its cells.
        PageItemView settings = pages.getPageItem(app(model, "com.android.settings").mUniqueId);
        PageItemView chrome = pages.getPageItem(app(model, "com.android.chrome").mUniqueId);
        assertEquals(grid.mCellWidth, chrome.getX() - settings.getX(), 0.5f);
        assertEquals(settings.getY(), chrome.getY(), 0.5f);
        assertEquals(grid.mCellWidth, settings.getWidth(), 0.5f);
        assertEquals(grid.mCellHeight, settings.getHeight(), 0.5f);

        // An item added to the model gets its view on its page.
        final ActivityItem notes = new ActivityItem("com.example.notes",
                "com.example.notes.NotesActivity");
        // Returns true when a place was found; the item's page and cell are read back from
        // mLocation.
        assertTrue(model.addItemAtFirstVacantLocationOrNewPage(notes, 1, 1));
        HomeStart.waitFor(() -> pages.getPageItem(notes.mUniqueId) != null);
        PageItemView notesView = pages.getPageItem(notes.mUniqueId);
        assertNotNull(notesView);
        assertNotNull(pages.findPage(notes.mLocation.page).getItemView(notes));
        // Takes the settings view's x as the left edge of column 0, so a note placed in column 2
        // is expected two cell widths to its right.
        assertEquals(settings.getX() + notes.mLocation.grid.col * grid.mCellWidth,
                notesView.getX(), 0.5f);

        // A removed item's view goes.
        model.deleteItem(notes, null);
        HomeStart.waitFor(() -> pages.getPageItem(notes.mUniqueId) == null);
        assertNull(pages.getPageItem(notes.mUniqueId));

        // A new page gets a page view to the right, and can be scrolled to.
        int count = pages.getPageCount();
        // appendPage returns the new page's position, which is used below to find the page and
        // scroll to it.
        int page = model.appendPage();
        HomeStart.waitFor(() -> pages.findPage(page) != null);
        assertEquals(count + 1, pages.getPageCount());
        PageView pageView = pages.findPage(page);
        assertTrue(pageView.getX() > pages.findPage(page - 1).getX());
        pages.setCurrentPage(page, null);
        HomeStart.waitFor(() -> pages.getCurrentPagePosition() == page);
        assertEquals(page, pages.getCurrentPagePosition());
        assertEquals(page, pages.getCurrentPageView().mPosition);
    }

    private static Item app(DesktopModel model, String packageName) {
        for (Item item : model.getItems()) {
            if (item instanceof ActivityItem && packageName.equals(item.getPackageName())) {
                return item;
            }
        }
        // Throwing rather than returning null names the missing package in the failure.
        throw new AssertionError(packageName + " not on the desktop");
    }
}
