package com.velnenor.home.desktop.search;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Searches for a vacant area that is closest to a requested location.
 */
public final class ClosestVacantAreaSearcher {

    private final Grid mGrid;
    public final List<Item> mItems;
    private final int mSpanX;
    private final int mSpanY;
    public final PageIterator mPageIterator;

    public ClosestVacantAreaSearcher(Grid grid, List<Item> items, int spanX, int spanY,
            PageIterator pageIterator) {
        mGrid = grid;
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
    }

    /**
     * Checks if a location is free.
     *
     * @param grid an occupancy mask, true value at index i,j means that (i,j) cell is occupied
     * @param rect {@link GridRect} instance having the coordinates to check
     * @param location vacant location candidate
     * @return true if location is totally free, false otherwise
     */
    private boolean isLocationFree(boolean[][] grid, GridRect rect, int location) {
        // The location is a row-major cell index, e.g. with 4 columns, location 9 gives col 1, row
        // 2. The rect is changed in place, so after a successful call it holds the free spot.
        rect.col = location % mGrid.mCols;
        rect.row = location / mGrid.mCols;

        boolean available = rect.col + rect.colSpan <= mGrid.mCols
                && rect.row + rect.rowSpan <= mGrid.mRows;
        // Check whether any of the covered cells is occupied
        for (int i = rect.col; available && i < rect.col + rect.colSpan
                && rect.col + rect.colSpan <= mGrid.mCols; i++) {
            for (int j = rect.row; available && j < rect.row + rect.rowSpan
                    && rect.row + rect.rowSpan <= mGrid.mRows; j++) {
                if (grid[i][j]) {
                    available = false;
                }
            }
        }
        return available;
    }

    /**
     * Search for a vacant location that is as near as possible to the requested spot.
     */
    public final boolean getClosestVacantLocation(int x, int y, ItemLocation location) {
        // Reset so every call starts again from the iterator's start page.
        mPageIterator.reset();
        // The output stays zeroed when no page has a vacant spot.
        location.set(0, 0, 0, 0, 0, 0);
        while (mPageIterator.hasNext()) {
            int page = mPageIterator.next();
            Grid grid = mGrid;
            int spanX = mSpanX;
            int spanY = mSpanY;
            // Last column and row where the span still fits, e.g. 4 columns and spanX 2 allow
            // columns 0 to 2.
            int gridMaxX = grid.mCols - spanX;
            int gridMaxY = grid.mRows - spanY;

            boolean gotSpot = false;
            int minDistance = Integer.MAX_VALUE;
            ItemLocation tempLoc = null;

            // xx runs over rows (bounded by gridMaxY) and yy over columns (bounded by gridMaxX).
            for (int xx = 0; xx <= gridMaxY; xx++) {
                for (int yy = 0; yy <= gridMaxX; yy++) {
                    // One ItemLocation is reused for every candidate cell rather than allocating
                    // one per cell.
                    if (tempLoc == null) {
                        tempLoc = new ItemLocation(page, yy, xx, spanX, spanY);
                    } else {
                        tempLoc.grid.col = yy;
                        tempLoc.grid.row = xx;
                        tempLoc.grid.colSpan = spanX;
                        tempLoc.grid.rowSpan = spanY;
                        tempLoc.page = page;
                    }
                    // Check that the location is not occupied
                    boolean occupied = false;
                    // Any overlapping item rules out the candidate.
                    for (Item item : mItems) {
                        if (item.mLocation.overlaps(tempLoc)) {
                            occupied = true;
                            break;
                        }
                    }
                    if (!occupied) {
                        int distance = grid.calculateDistance(x, y,
                                tempLoc.grid.col, tempLoc.grid.row,
                                tempLoc.grid.colSpan, tempLoc.grid.rowSpan);
                        // Strict comparison, so on equal distances the first candidate in
                        // row-major order is kept.
                        if (minDistance > distance) {
                            minDistance = distance;
                            gotSpot = true;
                            location.set(tempLoc);
                        }
                    }
                }
            }
            // Stops at the first page with any vacant spot; later pages are not searched even if
            // one is nearer.
            if (gotSpot) {
                return true;
            }
        }
        return false;
    }

    /**
     * Search space linearly forwards and backwards for a vacant location for an item to be placed
     * on page.
     *
     * @param location where the view is going
     * @param firstFreeLocation returning variable with free location
     * @param direction move direction; for directions 1, 2 and 3 the preceding spot is tried
     *        right after the requested one
     */
    public final boolean getVacantLocationLinearSearch(ItemLocation location,
            ItemLocation firstFreeLocation, int direction) {
        int numLocations = mGrid.mCols * mGrid.mRows;
        // Occupancy mask for the target page only; item cells past the grid edge are clipped.
        boolean[][] grid = new boolean[mGrid.mCols][mGrid.mRows];

        int page = location.page;

        for (Item item : mItems) {
            if (item.mLocation.page == page) {
                GridRect location2 = item.mLocation.grid;
                for (int i = location2.col; i < location2.col + location2.colSpan
                        && i < mGrid.mCols; i++) {
                    for (int j = location2.row; j < location2.row + location2.rowSpan
                            && j < mGrid.mRows; j++) {
                        grid[i][j] = true;
                    }
                }
            }
        }

        boolean foundSpot = false;
        GridRect rect = new GridRect();
        rect.set(location.grid);
        // Search for adjacent spot first.
        int startSearchSpot = rect.row * mGrid.mCols + rect.col;
        foundSpot = isLocationFree(grid, rect, startSearchSpot);
        // The startSearchSpot > 0 guard keeps the preceding index from going negative.
        if (!foundSpot && startSearchSpot > 0 && (direction == 1
                || direction == 2
                || direction == 3)) {
            foundSpot = isLocationFree(grid, rect, startSearchSpot - 1);
        }
        // Search forwards from startSearchSpot onwards
        if (!foundSpot) {
            for (int i = startSearchSpot; !foundSpot && i < numLocations; i++) {
                foundSpot = isLocationFree(grid, rect, i);
            }
        }
        // Search backwards from startSearchSpot onwards
        if (!foundSpot) {
            // Runs only if no spot at or after the start fits, scanning back towards index 0.
            for (int i = startSearchSpot; !foundSpot && i >= 0; i--) {
                foundSpot = isLocationFree(grid, rect, i);
            }
        }
        if (foundSpot) {
            // Page and other fields come from the request; only the grid rect becomes the found
            // spot.
            firstFreeLocation.set(location);
            firstFreeLocation.grid.set(rect);
        }
        return foundSpot;
    }
}
