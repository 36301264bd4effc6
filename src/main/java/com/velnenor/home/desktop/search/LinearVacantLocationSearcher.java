package com.velnenor.home.desktop.search;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Searches the pages in the order of a {@link PageIterator} for the first vacant location of an
 * item span. Each page is scanned row by row, left to right, so the top-left most free spot of
 * the first page with room is returned.
 */
public class LinearVacantLocationSearcher {

    protected final int mColumns;
    protected final int mRows;
    protected final List<Item> mItems;
    protected final int mSpanX;
    protected final int mSpanY;
    protected final PageIterator mPageIterator;

    /**
     * @param columns the number of columns of a page
     * @param rows the number of rows of a page
     * @param items the items that occupy locations, on any page
     * @param spanX the column span of the item to place
     * @param spanY the row span of the item to place
     * @param pageIterator gives the pages to search and their order
     */
    public LinearVacantLocationSearcher(int columns, int rows, List<Item> items, int spanX,
            int spanY, PageIterator pageIterator) {
        mColumns = columns;
        mRows = rows;
        mItems = items;
        mSpanX = spanX;
        mSpanY = spanY;
        mPageIterator = pageIterator;
    }

    /**
     * @return the first vacant location, or null if no page has room for the span.
     */
    public final ItemLocation getVacantLocation() {
        mPageIterator.reset();
        while (mPageIterator.hasNext()) {
            int page = mPageIterator.next();
            boolean[][] occupied = getOccupiedCells(page);
            int firstCol = Math.max(0, getFirstColumn());
            int firstRow = Math.max(0, getFirstRow());
            int lastCol = Math.min(mColumns, getFirstColumn() + getColumnCount()) - mSpanX;
            int lastRow = Math.min(mRows, getFirstRow() + getRowCount()) - mSpanY;
            for (int row = firstRow; row <= lastRow; row++) {
                for (int col = firstCol; col <= lastCol; col++) {
                    if (isFree(occupied, col, row)) {
                        return new ItemLocation(page, col, row, mSpanX, mSpanY);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The area the item must lie within; the whole page here.
     */
    protected int getFirstColumn() {
        return 0;
    }

    protected int getFirstRow() {
        return 0;
    }

    protected int getColumnCount() {
        return mColumns;
    }

    protected int getRowCount() {
        return mRows;
    }

    /**
     * Marks the cells of the page that items cover. Cells outside the grid are left out.
     */
    private boolean[][] getOccupiedCells(int page) {
        boolean[][] occupied = new boolean[mColumns][mRows];
        for (Item item : mItems) {
            ItemLocation location = item.mLocation;
            if (location == null || location.page != page) {
                continue;
            }
            int colEnd = Math.min(mColumns, location.grid.col + location.grid.colSpan);
            int rowEnd = Math.min(mRows, location.grid.row + location.grid.rowSpan);
            for (int col = Math.max(0, location.grid.col); col < colEnd; col++) {
                for (int row = Math.max(0, location.grid.row); row < rowEnd; row++) {
                    occupied[col][row] = true;
                }
            }
        }
        return occupied;
    }

    private boolean isFree(boolean[][] occupied, int col, int row) {
        for (int i = col; i < col + mSpanX; i++) {
            for (int j = row; j < row + mSpanY; j++) {
                if (occupied[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }
}
