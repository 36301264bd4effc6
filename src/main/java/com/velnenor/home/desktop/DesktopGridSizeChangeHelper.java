package com.velnenor.home.desktop;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.storage.GridData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fits the items of a desktop page to a new grid size, one page at a time. Widgets that cannot
 * be resized keep their size on screen, resizable ones shrink to fit, and every item stays as
 * close to its old cell as the new grid allows. Items that find no room are taken out of the
 * model's list and handed back as relocated items.
 */
final class DesktopGridSizeChangeHelper {

    /**
     * A resizable item that is bigger than the new grid and has to shrink.
     */
    static final class ResizableItem {
        final Item mItem;

        ResizableItem(Item item) {
            mItem = item;
        }
    }

    /** Row by row, left to right. */
    private static final Comparator<Item> ROW_ORDER = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            GridRect l = lhs.mLocation.grid;
            GridRect r = rhs.mLocation.grid;
            return l.row != r.row ? Integer.compare(l.row, r.row) : Integer.compare(l.col, r.col);
        }
    };

    private final List<Item> mItems;
    private final GridData mOldData;
    private final GridData mNewData;

    /**
     * @param items All items of the model; items that find no room are removed from it.
     * @param oldData The grid the items were placed in, or null if it is not known.
     * @param newData The grid to fit the items to.
     */
    DesktopGridSizeChangeHelper(List<Item> items, GridData oldData, GridData newData) {
        mItems = items;
        mOldData = oldData;
        mNewData = newData;
    }

    /**
     * Scales the span of every widget on the page that cannot be resized by the change of cell
     * size, so it keeps its size on screen: 2 columns of 200 px become 3 columns of 140 px. Such a
     * widget that no longer fits the page is relocated. Resizable items bigger than the new grid
     * are noted to be shrunk by {@link #compressAndResizeItems}.
     *
     * @return True if any span changed.
     */
    boolean calculateNeededSpaceAndScaleFixedSizeWidgets(List<Item> itemsOnPage,
            List<Item> relocatedItems, List<ResizableItem> resizedItems) {
        boolean changed = false;
        for (Item item : new ArrayList<>(itemsOnPage)) {
            GridRect rect = item.mLocation.grid;
            if (item.isResizable()) {
                if (rect.colSpan > mNewData.columns || rect.rowSpan > mNewData.rows) {
                    resizedItems.add(new ResizableItem(item));
                }
                continue;
            }
            if (!(item instanceof WidgetItem || item instanceof AdvWidgetItem)) {
                continue;
            }
            int colSpan = scaleSpan(rect.colSpan,
                    mOldData == null ? 0 : mOldData.cellWidthPort, mNewData.cellWidthPort);
            int rowSpan = scaleSpan(rect.rowSpan,
                    mOldData == null ? 0 : mOldData.cellHeightPort, mNewData.cellHeightPort);
            if (colSpan != rect.colSpan || rowSpan != rect.rowSpan) {
                rect.colSpan = colSpan;
                rect.rowSpan = rowSpan;
                changed = true;
            }
            if (colSpan > mNewData.columns || rowSpan > mNewData.rows) {
                relocate(item, itemsOnPage, relocatedItems);
            }
        }
        return changed;
    }

    /**
     * Shrinks the noted resizable items to the new grid and then places the items of the page
     * within it. Items that fit where they are stay; the others go to the free spot closest to
     * their old cell, or are relocated when the page has none.
     *
     * @return True if any item moved or changed size on the page.
     */
    boolean compressAndResizeItems(List<Item> itemsOnPage, List<Item> relocatedItems,
            List<ResizableItem> resizedItems) {
        boolean changed = false;
        for (ResizableItem resizableItem : resizedItems) {
            GridRect rect = resizableItem.mItem.mLocation.grid;
            int colSpan = Math.min(rect.colSpan, mNewData.columns);
            int rowSpan = Math.min(rect.rowSpan, mNewData.rows);
            if (colSpan != rect.colSpan || rowSpan != rect.rowSpan) {
                rect.colSpan = colSpan;
                rect.rowSpan = rowSpan;
                changed = true;
            }
        }

        List<Item> items = new ArrayList<>(itemsOnPage);
        Collections.sort(items, ROW_ORDER);
        boolean[][] occupied = new boolean[mNewData.columns][mNewData.rows];
        List<Item> misplaced = new ArrayList<>();
        for (Item item : items) {
            GridRect rect = item.mLocation.grid;
            if (isFree(occupied, rect.col, rect.row, rect.colSpan, rect.rowSpan)) {
                occupy(occupied, rect);
            } else {
                misplaced.add(item);
            }
        }
        for (Item item : misplaced) {
            GridRect rect = item.mLocation.grid;
            if (!moveToClosestFreeCell(occupied, rect)) {
                relocate(item, itemsOnPage, relocatedItems);
                continue;
            }
            occupy(occupied, rect);
            changed = true;
        }
        return changed;
    }

    /**
     * A span of 2 cells of 200 px becomes round(400 / 140) = 3 cells of 140 px. An unknown cell
     * size keeps the span.
     */
    private static int scaleSpan(int span, int oldCellSize, int newCellSize) {
        if (oldCellSize <= 0 || newCellSize <= 0) {
            return span;
        }
        return Math.max(1, Math.round(span * (float) oldCellSize / newCellSize));
    }

    private void relocate(Item item, List<Item> itemsOnPage, List<Item> relocatedItems) {
        mItems.remove(item);
        itemsOnPage.remove(item);
        relocatedItems.add(item);
    }

    private boolean isFree(boolean[][] occupied, int col, int row, int colSpan, int rowSpan) {
        if (col < 0 || row < 0 || col + colSpan > mNewData.columns
                || row + rowSpan > mNewData.rows) {
            return false;
        }
        for (int i = col; i < col + colSpan; i++) {
            for (int j = row; j < row + rowSpan; j++) {
                if (occupied[i][j]) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void occupy(boolean[][] occupied, GridRect rect) {
        for (int i = rect.col; i < rect.col + rect.colSpan; i++) {
            for (int j = rect.row; j < rect.row + rect.rowSpan; j++) {
                occupied[i][j] = true;
            }
        }
    }

    /**
     * Moves the rect to the free cell closest to where it is; the first in row order wins a tie.
     */
    private boolean moveToClosestFreeCell(boolean[][] occupied, GridRect rect) {
        int bestCol = -1;
        int bestRow = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int row = 0; row + rect.rowSpan <= mNewData.rows; row++) {
            for (int col = 0; col + rect.colSpan <= mNewData.columns; col++) {
                if (isFree(occupied, col, row, rect.colSpan, rect.rowSpan)) {
                    int distance = (col - rect.col) * (col - rect.col)
                            + (row - rect.row) * (row - rect.row);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestCol = col;
                        bestRow = row;
                    }
                }
            }
        }
        if (bestCol < 0) {
            return false;
        }
        rect.col = bestCol;
        rect.row = bestRow;
        return true;
    }
}
