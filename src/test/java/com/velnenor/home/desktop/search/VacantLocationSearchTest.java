package com.velnenor.home.desktop.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the desktop puts an item of a given span: the page order of the search and the vacant
 * cells it finds.
 */
@RunWith(RobolectricTestRunner.class)
public class VacantLocationSearchTest {

    private static final int COLUMNS = 4;
    private static final int ROWS = 5;

    private final List<Item> mItems = new ArrayList<>();

    private void place(int page, int col, int row, int colSpan, int rowSpan) {
        Item item = new ActivityItem("com.example.app" + mItems.size(), "com.example.Main");
        item.setLocation(new ItemLocation(page, col, row, colSpan, rowSpan));
        mItems.add(item);
    }

    /** Fills the whole page. */
    private void fill(int page) {
        place(page, 0, 0, COLUMNS, ROWS);
    }

    private static int[] order(PageIterator iterator) {
        List<Integer> pages = new ArrayList<>();
        while (iterator.hasNext()) {
            pages.add(iterator.next());
        }
        return pages.stream().mapToInt(Integer::intValue).toArray();
    }

    private static void assertLocation(int page, int col, int row, int colSpan, int rowSpan,
            ItemLocation location) {
        assertEquals(new ItemLocation(page, col, row, colSpan, rowSpan), location);
    }

    @Test
    public void pageIterationOrder() {
        int[] pages = {-1, 0, 1, 2, 3};
        // Nearest pages first, right before left, each page once.
        DistanceBasedPageIterator distance = new DistanceBasedPageIterator(1, pages);
        assertArrayEquals(new int[] {0, 1, -1, 2, 3}, order(distance));
        distance.reset();
        assertArrayEquals(new int[] {0, 1, -1, 2, 3}, order(distance));
        assertArrayEquals(new int[] {3, 2, 1, 0, -1},
                order(new DistanceBasedPageIterator(4, pages)));
        // From the start page to the last one.
        assertArrayEquals(new int[] {1, 2, 3}, order(new LinearPageIterator(2, pages)));
        assertTrue(distance.searchPage(-1));
        assertFalse(distance.searchPage(4));
        assertEquals(2, SearchUtil.getPageStartIndex(1, pages));
        assertEquals(0, SearchUtil.getPageStartIndex(7, pages));
    }

    @Test
    public void firstVacantLocationForSpan() {
        place(0, 0, 0, 2, 1);
        place(0, 3, 0, 1, 1);
        place(0, 1, 1, 1, 1);
        int[] pages = {0, 1};
        // Row by row, left to right: the first free cell, and the first free 2x2 area.
        assertLocation(0, 2, 0, 1, 1, SearchUtil.getFirstVacantLocation(1, 1, mItems, 0, pages,
                COLUMNS, ROWS, SearchUtil.PageIteratorType.DISTANCE));
        assertLocation(0, 2, 1, 2, 2, SearchUtil.getFirstVacantLocation(2, 2, mItems, 0, pages,
                COLUMNS, ROWS, SearchUtil.PageIteratorType.DISTANCE));
        // A span as wide as the page fits only where a whole row band is free.
        assertLocation(0, 0, 2, 4, 3, SearchUtil.getFirstVacantLocation(4, 3, mItems, 0, pages,
                COLUMNS, ROWS, SearchUtil.PageIteratorType.DISTANCE));
        // Column 2 is free from top to bottom, but no two columns are: the next page takes 2x5.
        assertLocation(0, 2, 0, 1, 5, SearchUtil.getFirstVacantLocation(1, 5, mItems, 0, pages,
                COLUMNS, ROWS, SearchUtil.PageIteratorType.DISTANCE));
        assertLocation(1, 0, 0, 2, 5, SearchUtil.getFirstVacantLocation(2, 5, mItems, 0, pages,
                COLUMNS, ROWS, SearchUtil.PageIteratorType.DISTANCE));
        // Larger than a page, or no pages at all: no location.
        assertNull(SearchUtil.getFirstVacantLocation(5, 1, mItems, 0, pages, COLUMNS, ROWS,
                SearchUtil.PageIteratorType.DISTANCE));
        assertNull(SearchUtil.getFirstVacantLocation(1, 1, mItems, 0, new int[0], COLUMNS, ROWS,
                SearchUtil.PageIteratorType.DISTANCE));
    }

    @Test
    public void searchFollowsPageOrder() {
        fill(1);
        place(0, 0, 0, 1, 1);
        place(3, 0, 0, 1, 1);
        int[] pages = {0, 1, 2, 3};
        // From page 1 the nearest pages with room are 2 (right) before 0 (left).
        assertEquals(2, SearchUtil.getFirstVacantLocation(1, 1, mItems, 1, pages, COLUMNS, ROWS,
                SearchUtil.PageIteratorType.DISTANCE).page);
        fill(2);
        assertLocation(0, 1, 0, 1, 1, SearchUtil.getFirstVacantLocation(1, 1, mItems, 1, pages,
                COLUMNS, ROWS, SearchUtil.PageIteratorType.DISTANCE));
        // The linear order never goes back before the start page.
        assertLocation(3, 1, 0, 1, 1, SearchUtil.getFirstVacantLocation(1, 1, mItems, 1, pages,
                COLUMNS, ROWS, SearchUtil.PageIteratorType.LINEAR));
        fill(3);
        assertNull(SearchUtil.getFirstVacantLocation(1, 1, mItems, 1, pages, COLUMNS, ROWS,
                SearchUtil.PageIteratorType.LINEAR));
    }

    @Test
    public void constrainedSearchStaysInsideArea() {
        place(0, 1, 1, 1, 1);
        GridRect middle = new GridRect();
        middle.col = 1;
        middle.row = 1;
        middle.colSpan = 2;
        middle.rowSpan = 3;
        int[] pages = {0, 1};
        // Inside columns 1-2 and rows 1-3 the first free cell is right of the item.
        assertLocation(0, 2, 1, 1, 1, new ConstrainedFirstVacantLocationSearcher(mItems, 1, 1,
                new DistanceBasedPageIterator(0, pages), middle, COLUMNS, ROWS)
                .getVacantLocation());
        assertLocation(0, 1, 2, 2, 2, new ConstrainedFirstVacantLocationSearcher(mItems, 2, 2,
                new DistanceBasedPageIterator(0, pages), middle, COLUMNS, ROWS)
                .getVacantLocation());
        // Wider than the area: nowhere.
        assertNull(new ConstrainedFirstVacantLocationSearcher(mItems, 3, 1,
                new DistanceBasedPageIterator(0, pages), middle, COLUMNS, ROWS)
                .getVacantLocation());
    }

    @Test
    public void closestVacantArea() {
        Grid grid = new Grid(COLUMNS, ROWS, 100, 100);
        place(0, 1, 1, 1, 1);
        place(0, 2, 1, 1, 1);
        ClosestVacantAreaSearcher searcher = new ClosestVacantAreaSearcher(grid, mItems, 1, 1,
                new DistanceBasedPageIterator(0, new int[] {0}));
        ItemLocation found = new ItemLocation(0, -1);
        // The point lies in the occupied cell (1, 1), just right of its centre; the nearest free
        // cell is (1, 0), above it, closer than (0, 1).
        assertTrue(searcher.getClosestVacantLocation(160, 140, found));
        assertLocation(0, 1, 0, 1, 1, found);
        // A 2x2 item near the bottom right corner.
        searcher = new ClosestVacantAreaSearcher(grid, mItems, 2, 2,
                new DistanceBasedPageIterator(0, new int[] {0}));
        assertTrue(searcher.getClosestVacantLocation(390, 490, found));
        assertLocation(0, 2, 3, 2, 2, found);

        // The linear search tries the requested cell, then forwards, then backwards.
        searcher = new ClosestVacantAreaSearcher(grid, mItems, 1, 1,
                new DistanceBasedPageIterator(0, new int[] {0}));
        ItemLocation free = new ItemLocation(0, -1);
        assertTrue(searcher.getVacantLocationLinearSearch(
                new ItemLocation(0, 1, 1, 1, 1), free, 0));
        assertLocation(0, 3, 1, 1, 1, free);
        assertTrue(searcher.getVacantLocationLinearSearch(
                new ItemLocation(0, 2, 1, 1, 1), free, 1));
        assertLocation(0, 3, 1, 1, 1, free);
        place(0, 0, 0, COLUMNS, 1);
        place(0, 3, 1, 1, 1);
        place(0, 0, 2, COLUMNS, 3);
        assertTrue(searcher.getVacantLocationLinearSearch(
                new ItemLocation(0, 3, 1, 1, 1), free, 0));
        assertLocation(0, 0, 1, 1, 1, free);
        place(0, 0, 1, 1, 1);
        assertFalse(searcher.getVacantLocationLinearSearch(
                new ItemLocation(0, 3, 1, 1, 1), free, 0));
    }
}
