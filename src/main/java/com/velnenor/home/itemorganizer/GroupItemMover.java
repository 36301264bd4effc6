/*
 * Lays out single-cell items on a cols by rows grid around the cells covered by larger items, and
 * shifts them to open a reserved cell. The state is mItems, a list of groups in which a null entry
 * is one empty cell and a non-null group holds the items of consecutive free cells.
 * getAllGroupItems derives every cell position by walking the grid in row-major order and skipping
 * the cells marked in mGridMap. resetWidgetAndIconLocations must run first: it fills mGridMap and
 * mItems and keeps a copy in mOriginalItems. reserveLocation then records a target cell, and
 * packItems or restore rebuild the groups, open or close holes and write new col/row values back
 * into the items, returning the ones that moved. An item pushed past the last cell can be held as
 * the spill-over item at out-of-range coordinates until removeSpillOverItem hands it out.
 */
package com.velnenor.home.itemorganizer;

import android.util.Log;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * GroupItemMover is used to move items and avoid overlaps when organizing groups of items (items,
 * widgets and small widgets).
 */
public final class GroupItemMover {

    /**
     * Groups in cell order: a null entry stands for one empty cell, and a non-null group holds the
     * items of consecutive free cells, with a null element marking a slot held open; callers can
     * read it directly because the field is public.
     */
    public final ArrayList<ArrayList<Item>> mItems;

    /**
     * Copy of mItems taken at the end of resetWidgetAndIconLocations; restoreLocationsIfPossible
     * reloads mItems from it when nothing is reserved or the reserved cell was empty in this copy.
     */
    private final ArrayList<ArrayList<Item>> mOriginalItems;
    private final int mNumberCols;
    private final int mNumberRows;
    /**
     * Indexed [col][row]; true marks a cell covered by a large item, and getAllGroupItems skips
     * such cells when numbering.
     */
    public final boolean[][] mGridMap;
    /**
     * Item taken off the end of the grid when exactly one cell is missing; updateSpillOverItem
     * parks it at (cols + 5, rows + 5).
     */
    private Item mSpillOverItem;
    /**
     * Last location passed to reserveLocation; cleared when an unavailable 1x1 cell is requested,
     * and refused by packItems when it spans more than one cell.
     */
    private GridRect mReservedCell;
    /**
     * When set, addGroupItem inserts the hole after an occupied target slot rather than before it,
     * and restoreLocationsIfPossible skips looking up the reserved cell in the copy.
     */
    private boolean mAddAfterOccupiedItem;

    /**
     * Class holding the itemIndex and the item
     */
    public final class GroupItem {
        @Override
        public final String toString() {
            return "number=" + number + ", subIndex=" + subIndex +
                    ", itemIndex=" + itemIndex + ", item=" + itemToStr(item);
        }

        /**
         * Position of the group in mItems.
         */
        public final int number;
        /**
         * Position inside the group, or -1 when the entry is a null group, that is one empty cell.
         */
        public final int subIndex;
        /**
         * Row-major cell index the entry maps to; it reaches or passes cols * rows when the items
         * overflow the grid.
         */
        public final int itemIndex;
        /**
         * Null for an empty cell or an open slot.
         */
        public final Item item;

        public GroupItem(int number, int subIndex, int itemIndex, Item item) {
            this.number = number;
            this.subIndex = subIndex;
            this.itemIndex = itemIndex;
            this.item = item;
        }
    }

    /**
     * @param cols The amount of columns this grid will get arranged on.
     * @param rows The amount of rows this grid will get arranged on.
     */
    public GroupItemMover(int cols, int rows) {
        mNumberCols = cols;
        mNumberRows = rows;
        mItems = new ArrayList<ArrayList<Item>>();
        mOriginalItems = new ArrayList<ArrayList<Item>>();

        mGridMap = new boolean[mNumberCols][mNumberRows];
    }

    /**
     * Row-major order: with 4 columns, cell (1, 2) gives 4 * 2 + 1 = 9, and indexToCol and
     * indexToRow reverse it (9 % 4 = 1, 9 / 4 = 2).
     */
    private final int colRowToIndex(int col, int row) {
        return mNumberCols * row + col;
    }

    public final int indexToCol(int index) {
        // Negative indices give -1, so the -1 that gridToIndex returns for null stays -1 here.
        return index >= 0 ? index % mNumberCols : -1;
    }

    public final int indexToRow(int index) {
        return index >= 0 ? index / mNumberCols : -1;
    }

    public final int gridToIndex(GridRect grid) {
        // A null rect gives -1, which no entry maps to, so lookups with it return null.
        return grid != null ? colRowToIndex(grid.col, grid.row) : -1;
    }

    private String indexToStr(int index) {
        return index != -1
                ? "[" + index + "](" + indexToCol(index) + "," + indexToRow(index) + ")"
                : null;
    }

    final String itemToStr(Item item) {
        // The index comes from the location stored in the item, not from its place in mItems.
        int index = item != null
                ? colRowToIndex(item.mLocation.grid.col, item.mLocation.grid.row) : -1;
        return item != null
                ? item.getPackageName() + ":" + item.mUniqueId + indexToStr(index)
                : indexToStr(-1);
    }

    /**
     * Exactly one column by one row; null counts as neither small nor large.
     */
    private static boolean isSmall(GridRect grid) {
        return grid != null && grid.colSpan == 1 && grid.rowSpan == 1;
    }

    private static boolean isLarge(GridRect grid) {
        return grid != null && (grid.colSpan > 1 || grid.rowSpan > 1);
    }

    /**
     * True only when both are non-null and have the same mUniqueId; used to match items across
     * lists.
     */
    private static boolean itemsAreUnique(Item item, Item item2) {
        return item != null && item2 != null && item.mUniqueId == item2.mUniqueId;
    }

    /**
     * Indices outside the grid count as free, so getAllGroupItems can keep numbering overflowing
     * entries past the last cell.
     */
    private boolean isWidget(boolean[][] grid, int index) {
        if (index < 0 || index >= (mNumberCols * mNumberRows)) {
            return false;
        } else {
            return grid[indexToCol(index)][indexToRow(index)];
        }
    }

    /**
     * @param items item groups
     * @param grid grid map
     * @param getOccupiedItems If true, occupied cells are included as well as vacant ones.
     *                         If false, only vacant cells are included.
     * @return list of GroupItems
     */
    private List<GroupItem> getAllGroupItems(ArrayList<ArrayList<Item>> items,
            boolean[][] grid, boolean getOccupiedItems) {
        // Walks cell indices upward from 0, skips marked cells and pairs each free cell with the
        // next entry of items: a null group uses one cell and is always returned with subIndex -1,
        // while a group uses one cell per element. Example: with 4 columns, cell 1 marked and
        // items [[A, B], null], A gets 0, B gets 2 and the null group gets 3.
        List<GroupItem> ret = new ArrayList<GroupItem>();
        // The loop stops when every group has been consumed, not at the grid size, so indices past
        // the last cell show overflow.
        for (int number = 0, subIndex = 0, index = 0; number < items.size(); ++index) {
            if (isWidget(grid, index)) {
                continue;
            }
            List<Item> group = items.get(number);
            if (group == null) {
                ret.add(new GroupItem(number, -1, index, null));
                ++number;
                continue;
            }
            // Occupied slots are returned only when getOccupiedItems is set; null slots always
            // are.
            if (subIndex < group.size()) {
                if ((group.get(subIndex) != null && getOccupiedItems)
                        || group.get(subIndex) == null) {
                    GroupItem e = new GroupItem(number, subIndex, index, group.get(subIndex));
                    ret.add(e);
                }
                ++subIndex;
            }
            // An empty non-null group still uses up one cell index without producing an entry.
            if (subIndex >= group.size()) {
                ++number;
                subIndex = 0;
            }
        }
        return ret;
    }

    /**
     * @param items
     * @param index
     * @param grid
     * @return GroupItem at index
     */
    private GroupItem getGroupItem(boolean[][] grid, int index, ArrayList<ArrayList<Item>> items) {
        GroupItem ret = null;
        // Linear scan; returns null when no entry maps to index, as for -1 or a marked cell.
        for (GroupItem cand : getAllGroupItems(items, grid, true)) {
            if (cand.itemIndex == index) {
                ret = cand;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the vacant location closest to the given index.
     */
    public final GroupItem getClosestVacantLocation(boolean[][] grid, int index,
            ArrayList<ArrayList<Item>> items) {
        GroupItem ret = null;
        // Vacant entries are null slots and null groups.
        for (GroupItem cand : getAllGroupItems(items, grid, false)) {
            // The strict comparison keeps the earlier cell on ties: for index 5 with vacant cells
            // 3 and 7, 3 wins. The result is null when nothing is vacant.
            if (ret == null || Math.abs(cand.itemIndex - index) < Math.abs(ret.itemIndex - index)) {
                ret = cand;
            }
        }
        return ret;
    }

    private static boolean setGroupItem(GroupItem groupItem, Item item,
            ArrayList<ArrayList<Item>> items) {
        // False only when there is no target; callers read false as a failed placement.
        if (groupItem == null) {
            return false;
        }
        // A null group is replaced by a one-element group holding item, so the number of cells
        // used stays the same.
        if (groupItem.subIndex == -1) {
            ArrayList<Item> group = new ArrayList<Item>(1);
            group.add(item);
            items.set(groupItem.number, group);
        } else {
            items.get(groupItem.number).set(groupItem.subIndex, item);
        }
        return true;
    }

    /**
     * @param items
     * @param grid
     * @return the items whose location was changed, or null if items is null
     */
    private List<Item> updateAndGetItemWithChangedLocations(boolean[][] grid,
            ArrayList<ArrayList<Item>> items) {
        if (items == null) {
            return null;
        }
        // Positions come from the walk order, so after slots are inserted or removed every later
        // item may get a new cell, and an entry numbered past the grid gets a row at or beyond
        // mNumberRows.
        List<GroupItem> groupItems = getAllGroupItems(items, grid, true);
        List<Item> ret = new ArrayList<Item>();
        for (GroupItem it : groupItems) {
            if (it == null) {
                continue;
            }
            int col = indexToCol(it.itemIndex);
            int row = indexToRow(it.itemIndex);
            Item item = it.item;
            // Only items whose stored col or row differ are updated and returned.
            if (item != null
                    && (item.mLocation.grid.col != col || item.mLocation.grid.row != row)) {
                item.mLocation.grid.col = col;
                item.mLocation.grid.row = row;
                ret.add(item);
            }
        }
        return ret;
    }

    private static void addGroupIfContainsItems(ArrayList<ArrayList<Item>> groups,
            ArrayList<Item> group) {
        if (group == null) {
            return;
        }
        boolean containsOnlyNullPointers = true;
        for (Item item : group) {
            if (item != null) {
                containsOnlyNullPointers = false;
                break;
            }
        }
        // A group holding only null slots collapses into a single null entry.
        if (containsOnlyNullPointers) {
            groups.add(null); // Unoccupied column.
        } else {
            groups.add(group);
        }
    }

    /**
     * Resets the instance and starts with a clean slate
     *
     * @param newItems the items to lay out
     *
     */
    public final void resetWidgetAndIconLocations(List<Item> newItems,
            GridRect reservedLocation) {
        // The grid map, the spill-over item and the groups are all cleared before they are rebuilt
        // from newItems.
        mSpillOverItem = null;
        for (int c = 0; c < mNumberCols; ++c) {
            for (int r = 0; r < mNumberRows; ++r) {
                mGridMap[c][r] = false;
            }
        }

        mItems.clear();

        /* First we gather all items into a list. Where widgets have been placed the
         * grid map is marked as occupied.
         * The order of the items is preserved here. */
        Item[] itemsInCellIndexOrder = new Item[mNumberCols * mNumberRows];
        for (Item item: newItems) {
            // Items outside the grid are left out, apart from the spill-over position checked
            // below.
            if (item.mLocation.grid.col < mNumberCols && item.mLocation.grid.row < mNumberRows) {
                // Large items only mark their cells in mGridMap, and only when the whole span
                // fits; they never enter mItems.
                if (isLarge(item.mLocation.grid)) {
                    GridRect grid = item.mLocation.grid;
                    if (grid != null && grid.col + grid.colSpan <= mNumberCols
                            && grid.row + grid.rowSpan <= mNumberRows) {
                        for (int w = grid.col; w < (grid.col + grid.colSpan); ++w) {
                            for (int h = grid.row; h < grid.row + grid.rowSpan; ++h) {
                                mGridMap[w][h] = true;
                            }
                        }
                    }
                } else {
                    // Single-cell items go into an array indexed by cell so the groups come out in
                    // row-major order; a later item for the same cell replaces an earlier one.
                    itemsInCellIndexOrder[colRowToIndex(item.mLocation.grid.col,
                            item.mLocation.grid.row)] = item;
                }
            } else if (item != null && item.mLocation.grid.row == mNumberRows + 5
                    && item.mLocation.grid.col == mNumberCols + 5) {
                // An item parked at (cols + 5, rows + 5) by updateSpillOverItem is recognised here
                // and becomes the spill-over item again.
                updateSpillOverItem(item);
            }
        }
        // An empty reserved cell becomes a null slot inside a group instead of ending it.
        int reservedIndex = gridToIndex(reservedLocation);
        ArrayList<Item> group = null;
        for (int index = 0; index < itemsInCellIndexOrder.length; ++index) {
            // A marked cell ends the current group without adding an entry, matching the cells
            // getAllGroupItems skips; an item stored at that cell is dropped.
            if (isWidget(mGridMap, index)) {
                Item item = itemsInCellIndexOrder[index];
                if (item != null) {
                    Log.e(TAG, "ERROR: widget overlapping item");
                }
                // This will create a cell with all the icons
                // forming the box before the widget.
                addGroupIfContainsItems(mItems, group);
                group = null;
            } else if (itemsInCellIndexOrder[index] != null) {
                if (group == null) {
                    group = new ArrayList<Item>();
                }
                group.add(itemsInCellIndexOrder[index]);
            } else if (reservedIndex == index) {
                if (group == null) {
                    group = new ArrayList<Item>();
                }
                group.add(null);
            } else {
                // Empty location
                addGroupIfContainsItems(mItems, group);
                group = null;
                mItems.add(null); // Unoccupied column.
            }
        }

        // edge case where there's nobody after the last widget/empty grid location
        if (group != null) {
            mItems.add(group);
        }
        // restoreLocationsIfPossible starts new reservations from this copy.
        copyItemGroups(mItems, mOriginalItems);
    }

    private void restoreLocationsIfPossible(List<Item> newItems, GridRect reservedLocation) {
        // The reserved cell is looked up in the copy, not in the current groups.
        GroupItem reservedGroupItem = reservedLocation != null && !mAddAfterOccupiedItem
                ? getGroupItem(mGridMap, gridToIndex(reservedLocation), mOriginalItems)
                : null;
        // Reset when nothing is reserved or the reserved cell was empty in the copy; otherwise the
        // current groups, possibly shifted by an earlier pack, are kept.
        final boolean doReset = reservedLocation == null || (!mAddAfterOccupiedItem
                && (reservedGroupItem == null || reservedGroupItem.item == null));
        if (doReset){
            // This is a new reservation. old spill over item cannot be kept
            updateSpillOverItem(null);
            copyItemGroups(mOriginalItems, mItems);
        }
        boolean[][] grid = mGridMap;
        ArrayList<ArrayList<Item>> items = mItems;
        // Removes stale items.
        for (GroupItem it : getAllGroupItems(items, grid, true)) {
            Item item = it.item;
            if (item == null) {
                continue;
            }
            boolean keepWhereItIs = false;
            // Large items are always cleared; a single-cell item stays only when newItems holds
            // one with the same mUniqueId.
            if (!isLarge(item.mLocation.grid)) {
                for (Item i : newItems) {
                    if (itemsAreUnique(i, item)) {
                        keepWhereItIs = true;
                        break;
                    }
                }
            }
            if (!keepWhereItIs) {
                setGroupItem(it, null, items);
            }
        }
        boolean spillOverIsKept = false;
        // The spill-over item is kept only when newItems still contains it.
        for (Item i : newItems) {
            spillOverIsKept |= itemsAreUnique(i, mSpillOverItem);
        }
        if (!spillOverIsKept) {
            mSpillOverItem = null; // Not the same spillover item, and probably stale.
        }

        // For items not present: If they were removed they
        // probably have some location that is occupied;
        // so they can be added to the map again at their new location.
        for (Item item : newItems) {
            // Only 1x1 items are placed; larger ones are represented by mGridMap.
            if (item != null && isSmall(item.mLocation.grid)) {
                boolean isPresent = false;
                for (GroupItem e : getAllGroupItems(mItems, mGridMap, true)) {
                    if (itemsAreUnique(e.item, item)) {
                        isPresent = true;
                        break;
                    }
                }
                // Each missing item first tries its own stored cell and then the closest vacant
                // cell; the spill-over item is skipped because packing appends it later.
                if (!isPresent && !itemsAreUnique(item, mSpillOverItem)) {
                    int index = gridToIndex(item.mLocation.grid);
                    boolean added = false;
                    GroupItem e = getGroupItem(grid, index, items);
                    if (e != null && e.item == null) {
                        setGroupItem(e, item, items);
                        added = true;
                    }
                    if (!added && !setGroupItem(getClosestVacantLocation(grid, index, items),
                            item, items)) {
                        // With no vacant cell left the item stays out of mItems and is only
                        // logged.
                        Log.e(TAG, "ERROR updateCachedItems itemFromModel="
                                + itemToStr(item));
                    }
                }
            }
        }
    }

    /**
     * Restores the location of items and packs them without a reserved location.
     *
     * @param newItems the incoming items
     */
    public final List<Item> restore(List<Item> newItems, GridRect reservedLocation) {
        restoreLocationsIfPossible(newItems, reservedLocation);
        // With no reservation, packing only moves a hole out of its group, and false stops a new
        // spill-over item from being taken.
        return reserveLocationAndPackItems(null, false);
    }

    /**
     * Copies the outer list and each group list, so slot edits in dst leave src unchanged; the
     * Item objects themselves are shared.
     */
    private static void copyItemGroups(ArrayList<ArrayList<Item>> src,
            ArrayList<ArrayList<Item>> dst) {
        dst.clear();
        for (ArrayList<Item> arr : src) {
            ArrayList<Item> copy = null;
            if (arr != null) {
                copy = new ArrayList<Item>(arr);
            }
            dst.add(copy);
        }
    }

    public final boolean reserveLocation(GridRect location, boolean addAfterOccupiedItem) {
        // The flag is stored even when the location turns out to be unavailable.
        mAddAfterOccupiedItem = addAfterOccupiedItem;
        if (location == null) {
            mReservedCell = null;
        } else {
            mReservedCell = location;
        }
        // Available only when the whole span lies inside the grid and none of its cells is marked
        // in mGridMap; null is never available.
        boolean locationIsAvailable = location != null
                && location.col + location.colSpan <= mNumberCols
                && location.row + location.rowSpan <= mNumberRows;
        if (location != null) {
            for (int i = location.col; locationIsAvailable && i < location.col + location.colSpan
                    && location.col + location.colSpan <= mNumberCols; ++i) {
                for (int j = location.row; locationIsAvailable
                        && j < location.row + location.rowSpan
                        && location.row + location.rowSpan <= mNumberRows; ++j) {
                    if (mGridMap[i][j]) {
                        locationIsAvailable = false;
                    }
                }
            }
        }
        // An unavailable 1x1 cell is cleared, while an unavailable larger rect stays stored and
        // later makes packItems return null.
        if (!locationIsAvailable && isSmall(location)) {
            // An unavailable small cell is not reserved
            mReservedCell = null;
        }
        return locationIsAvailable;
    }

    private List<Item> reserveLocationAndPackItems(GridRect reservedLocation,
            boolean isLargeLocationAvailable) {
        boolean[][] grid = mGridMap;

        // Check if we can reuse this location.
        GroupItem emptyLocationItem = null;
        // Finds the first null slot inside a non-null group, the hole left where an item was
        // cleared or reserved; null groups are skipped.
        for (GroupItem it : getAllGroupItems(mItems, grid, true)) {
            if (it.subIndex == -1) {
                // Definitely not empty.
                continue;
            }
            Item item = it == null || it.subIndex == -1 ? null : mItems.get(it.number)
                    .get(it.subIndex);
            if (item == null) {
                emptyLocationItem = new GroupItem(it.number, it.subIndex, it.itemIndex, null);
                break;
            }
        }
        // Entry at the reserved cell, or null when there is no reservation.
        GroupItem reservedItem = getGroupItem(grid, gridToIndex(reservedLocation), mItems);
        // When the hole and the reserved cell are in the same group and row, the hole is moved to
        // the reserved slot so the items between them shift by one cell.
        if (reservedItem != null && emptyLocationItem != null
                && emptyLocationItem.number == reservedItem.number
                && indexToRow(emptyLocationItem.itemIndex) == indexToRow(reservedItem.itemIndex)) {
            // The order keeps subIndex values valid: a hole after the target is removed first,
            // otherwise the slot is inserted first. Example: [A, null, B, C] with C reserved:
            // inserting at 3 gives [A, null, B, null, C], and removing 1 gives [A, B, null, C].
            if (emptyLocationItem.itemIndex > reservedItem.itemIndex) {
                removeGroupItem(emptyLocationItem);
                addGroupItem(reservedItem);
            } else if (emptyLocationItem.itemIndex < reservedItem.itemIndex) {
                addGroupItem(reservedItem);
                removeGroupItem(emptyLocationItem);
            }
        } else {
            if (emptyLocationItem != null) {
                // The empty cell is isolated if it has an item after it and either an item
                // before it or is placed in the first column.
                boolean emptyCellCandidateIsIsolated = false;
                int emptyIndex = emptyLocationItem.itemIndex;
                List<Item> emptyGroup = mItems.get(emptyLocationItem.number);
                if (emptyIndex >= 0 && emptyIndex < mNumberCols * mNumberRows
                        && emptyGroup.get(emptyLocationItem.subIndex) == null) {
                    Item right = emptyLocationItem.subIndex + 1 < emptyGroup.size()
                            ? emptyGroup.get(emptyLocationItem.subIndex + 1) : null;
                    Item left = emptyLocationItem.subIndex - 1 >= 0
                            ? emptyGroup.get(emptyLocationItem.subIndex - 1) : null;
                    // Example: with 4 columns, a hole at index 4 with an item after it counts as
                    // isolated even with nothing on its left.
                    emptyCellCandidateIsIsolated = right != null
                            && (emptyIndex % mNumberCols == 0 || left != null);
                }
                if (emptyCellCandidateIsIsolated) {
                    // Add an empty column to stay consistent with getAllGroupItems.
                    int number = emptyLocationItem.number;
                    List<GroupItem> allGroupItems = getAllGroupItems(mItems, mGridMap, true);
                    boolean added = false;
                    for (GroupItem it : allGroupItems) {
                        if (it.number >= number + 1
                                && !(it.subIndex != -1
                                && isWidget(mGridMap, it.itemIndex + 1))) {
                            mItems.add(it.number, null);
                            added = true;
                            break;
                        }
                    }
                    if (!added) {
                        mItems.add(mItems.size(), null);
                    }
                    removeGroupItem(emptyLocationItem);
                } else if (emptyLocationItem.number < mItems.size()) {
                    if (emptyLocationItem.subIndex == -1) {
                        mItems.remove(emptyLocationItem.number);
                    } else {
                        List<Item> group = mItems.get(emptyLocationItem.number);
                        // A hole at either end of its group is split off as a null group on that
                        // same side; a hole in the middle that is not isolated stays where it is.
                        if (emptyLocationItem.subIndex == group.size() - 1) {
                            group.remove(emptyLocationItem.subIndex);
                            mItems.add(emptyLocationItem.number + 1, null);
                        } else if (emptyLocationItem.subIndex == 0) {
                            group.remove(emptyLocationItem.subIndex);
                            mItems.add(emptyLocationItem.number, null);
                        }
                    }
                }
                // The index may have changed. Re-update it and continue.
                reservedItem = getGroupItem(grid, gridToIndex(reservedLocation), mItems);
            }

            // A slot is opened at the reserved cell and then the first null group after it is
            // removed, so items in between move one cell later and the total stays the same;
            // without a later null group the extra slot shows up as overflow below.
            if (reservedItem != null && reservedItem.subIndex != -1) {
                addGroupItem(reservedItem);
                for (int i = reservedItem.number + 1; i < mItems.size(); ++i) {
                    // Remove the empty locations created.
                    if (mItems.get(i) == null) {
                        mItems.remove(i);
                        break; // The new location has now been reused.
                    }
                }
            }
        }

        // Put the spill over item back at the end of the last group
        if (mSpillOverItem != null) {
            // The spill-over item is appended to the last non-null group and cleared, so it gets a
            // cell again when space allows.
            ArrayList<ArrayList<Item>> items = mItems;
            Item item = mSpillOverItem;
            boolean touchedSpillOverItem = false;
            for (int i = items.size() - 1; !touchedSpillOverItem && i >= 0; --i) {
                List<Item> group = items.get(i);
                if (group != null) {
                    group.add(group.size(), item);
                    touchedSpillOverItem = true;
                }
            }
            updateSpillOverItem(null);
        }
        int overflow = 0;
        grid = mGridMap;
        // Entries numbered at or past cols * rows do not fit on the grid.
        for (GroupItem element : getAllGroupItems(mItems, grid, true)) {
            if (element.itemIndex >= (mNumberCols * mNumberRows)) {
                ++overflow; // Overflow.
            }
        }
        if (overflow > 0) {
            // There are more items than accessible on the launcher
            ArrayList<ArrayList<Item>> items = mItems;
            grid = mGridMap;

            int unoccupiedLocations = overflow;
            // Null groups are counted from the end; what is left is how many cells are still
            // missing after every empty cell is removed.
            for (int i = items.size() - 1; unoccupiedLocations > 0 && i >= 0; --i) {
                if (items.get(i) == null) {
                    --unoccupiedLocations;
                }
            }
            // When exactly one cell is missing, a large location is available and no spill-over
            // item exists, the last item is taken off as the spill-over item. Example: 2
            // overflowing entries and 1 null group leave 1 missing cell; spilling one item lets
            // the single null group absorb the other.
            if (isLargeLocationAvailable && unoccupiedLocations == 1
                    && mSpillOverItem == null) {

                // Remove the last item in the grid map
                Item spillOverItem = null;
                int i = items.size() - 1;
                List<Item> group;
                // The item is only taken when the last entry of mItems is a non-null group.
                if (i >= 0 && (group = items.get(i)) != null) {
                    spillOverItem = group.get(group.size() - 1);
                }
                if (spillOverItem != null) {
                    // Remove the last item in the last column
                    int j = items.size() - 1;
                    if (j >= 0) {
                        group = items.get(j);
                        if (group != null) {
                            group.remove(group.size() - 1);
                        }
                    }
                    updateSpillOverItem(spillOverItem);
                    --overflow;
                    unoccupiedLocations = 0;
                }
            }
            // Removing a null group pulls every later entry one cell earlier, so removing as many
            // as there are overflowing entries brings all of them inside the grid.
            if (unoccupiedLocations == 0) {
                // Remove as many empty cells as there are overflowing items
                int j = items.size() - 1;
                unoccupiedLocations = overflow;
                for (; unoccupiedLocations > 0 && j >= 0; --j) {
                    if (items.get(j) == null) {
                        items.remove(j);
                        --unoccupiedLocations;
                    }
                }
            }
            List<Item> ret = null;
            // When the empty cells cannot absorb the overflow, null is returned and no item
            // locations are written.
            if (unoccupiedLocations == 0) {
                ret = updateAndGetItemWithChangedLocations(grid, items);
                if (mSpillOverItem != null) {
                    // The spill-over item is reported with its out-of-range coordinates.
                    ret.add(mSpillOverItem);
                }
            }
            return ret;
        }

        // Without overflow, every item whose cell changed is written back and returned.
        return updateAndGetItemWithChangedLocations(mGridMap, mItems);
    }

    /**
     * Remove an existing item from a cell.
     * @param item the location to remove
     */
    private void removeGroupItem(GroupItem item) {
        // Group numbers past the end are ignored.
        if (item.number >= mItems.size()) {
            return; // Item does not exist in group.
        }
        // subIndex -1 removes a whole null group; otherwise one slot is removed.
        if (item.subIndex == -1) {
            mItems.remove(item.number);
        } else {
            mItems.get(item.number).remove(item.subIndex);
        }
    }

    /**
     * Add an item to a cell.
     * @param item
     */
    private void addGroupItem(GroupItem item) {
        if (item == null) {
            return;
        }
        // subIndex -1 inserts a new null group before that group number; otherwise a null slot is
        // inserted into the group.
        if (item.subIndex == -1) {
            mItems.add(item.number, null);
        } else {
            // Add to the group after the item pointed to or before (if nothing else is set).
            // This applies only for insertion.
            int posInc = 0;
            // Example: with the flag set and A at subIndex 2, the hole goes to 3, after A.
            if (mAddAfterOccupiedItem && mItems.get(item.number).get(item.subIndex) != null) {
                posInc = 1;
            }
            mItems.get(item.number).add(item.subIndex + posInc, null);
        }
    }

    /**
     * Packs the items around the reserved cell.
     */
    public final List<Item> packItems(List<Item> newItems, boolean isLargeLocationAvailable) {
        // Reads the reservation stored by reserveLocation, so that call must come first.
        if (isLarge(mReservedCell)) {
            Log.e(TAG, "Error: Moving large items are not supported");
            return null;
        }
        restoreLocationsIfPossible(newItems, mReservedCell);
        // The changed items, or null when the overflow could not be absorbed.
        List<Item> ret = reserveLocationAndPackItems(mReservedCell, isLargeLocationAvailable);
        return ret;
    }

    private void updateSpillOverItem(Item item) {
        // These coordinates are what resetWidgetAndIconLocations checks to recognise the
        // spill-over item.
        if (item != null) {
            // Place it out of the grid's range.
            item.mLocation.grid.row = mNumberRows + 5;
            item.mLocation.grid.col = mNumberCols + 5;
        }
        mSpillOverItem = item;
    }

    public final Item removeSpillOverItem() {
        // The spillOverItem is being handled, we have to reset
        Item spillOverItem = mSpillOverItem;
        updateSpillOverItem(null);
        return spillOverItem;
    }

    private static final String TAG = "GroupItemMover";
}
