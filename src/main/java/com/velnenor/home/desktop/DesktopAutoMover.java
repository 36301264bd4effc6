package com.velnenor.home.desktop;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds new places for the desktop items that a dragged or resized item covers. An item first
 * tries to step aside to the side the drag comes from, into the room the dragged item leaves,
 * then in the drag direction and then sideways; each step is the smallest one that clears the
 * dragged item. As a last resort a single item goes to the vacant spot closest to where it was.
 */
final class DesktopAutoMover {

    private final Grid mGrid;

    DesktopAutoMover(Grid grid) {
        mGrid = grid;
    }

    /**
     * Checks that a location lies within the grid and overlaps none of the occupied locations.
     *
     * @param location The location to check.
     * @param occupied Locations that are taken; the location itself is skipped if it is there.
     * @param alsoOccupied More taken locations, or null.
     * @param grid The page grid.
     * @return True if the location is free.
     */
    static boolean isLocationVacant(ItemLocation location, List<ItemLocation> occupied,
            List<ItemLocation> alsoOccupied, Grid grid) {
        GridRect rect = location.grid;
        if (rect.col < 0 || rect.row < 0 || rect.col + rect.colSpan > grid.mCols
                || rect.row + rect.rowSpan > grid.mRows) {
            return false;
        }
        return !overlapsAny(location, occupied) && !overlapsAny(location, alsoOccupied);
    }

    private static boolean overlapsAny(ItemLocation location, List<ItemLocation> others) {
        if (others != null) {
            for (ItemLocation other : others) {
                if (other != location && location.overlaps(other)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves one location out of the way of the dragged location.
     *
     * @param location The location to move; changed in place only on success.
     * @param draggedLocation Where the dragged item is.
     * @param direction The drag direction, one of {@link DesktopAutoMoveManager.DragDirection}.
     * @param occupied Taken locations, the dragged one included.
     * @param alsoOccupied More taken locations, or null.
     * @return True if a free place was found and the location moved there.
     */
    boolean move(ItemLocation location, ItemLocation draggedLocation, int direction,
            List<ItemLocation> occupied, List<ItemLocation> alsoOccupied) {
        ItemLocation candidate = ItemLocation.copy(location);
        for (int stepDirection : getStepOrder(direction)) {
            candidate.set(location);
            step(candidate.grid, location.grid, draggedLocation.grid, stepDirection);
            if (isClear(candidate, draggedLocation, occupied, alsoOccupied)) {
                location.set(candidate);
                return true;
            }
        }
        return moveToClosestVacantLocation(location, draggedLocation, occupied, alsoOccupied);
    }

    /**
     * Moves a group of locations by one common step out of the way of the dragged location, so
     * the group keeps its shape.
     *
     * @param draggedLocation Where the dragged item is.
     * @param direction The drag direction, one of {@link DesktopAutoMoveManager.DragDirection}.
     * @param occupied Taken locations, the dragged one included, the group's not.
     * @param group The locations to move; changed in place only on success.
     * @return True if the whole group found room and moved.
     */
    boolean move(ItemLocation draggedLocation, int direction, List<ItemLocation> occupied,
            List<ItemLocation> group) {
        if (group.isEmpty()) {
            return false;
        }
        ItemLocation bounds = ItemLocation.copy(group.get(0));
        for (ItemLocation location : group) {
            bounds.union(location);
        }
        List<ItemLocation> moved = new ArrayList<>(group.size());
        for (ItemLocation location : group) {
            moved.add(ItemLocation.copy(location));
        }
        GridRect target = new GridRect();
        for (int stepDirection : getStepOrder(direction)) {
            target.set(bounds.grid);
            step(target, bounds.grid, draggedLocation.grid, stepDirection);
            int colDelta = target.col - bounds.grid.col;
            int rowDelta = target.row - bounds.grid.row;
            boolean clear = true;
            for (int i = 0; i < group.size() && clear; i++) {
                ItemLocation candidate = moved.get(i);
                candidate.set(group.get(i));
                candidate.grid.col += colDelta;
                candidate.grid.row += rowDelta;
                clear = isClear(candidate, draggedLocation, occupied, null);
            }
            if (clear) {
                for (int i = 0; i < group.size(); i++) {
                    group.get(i).set(moved.get(i));
                }
                return true;
            }
        }
        return false;
    }

    private boolean isClear(ItemLocation candidate, ItemLocation draggedLocation,
            List<ItemLocation> occupied, List<ItemLocation> alsoOccupied) {
        return !candidate.overlaps(draggedLocation)
                && isLocationVacant(candidate, occupied, alsoOccupied, mGrid);
    }

    /**
     * The side the drag comes from first, then the drag direction, then the two across it. A drag
     * to the right tries left, right, up and down.
     */
    private static int[] getStepOrder(int direction) {
        switch (direction) {
            case DesktopAutoMoveManager.DragDirection.LEFT:
                return new int[] {DesktopAutoMoveManager.DragDirection.RIGHT,
                        DesktopAutoMoveManager.DragDirection.LEFT,
                        DesktopAutoMoveManager.DragDirection.UP,
                        DesktopAutoMoveManager.DragDirection.DOWN};
            case DesktopAutoMoveManager.DragDirection.RIGHT:
                return new int[] {DesktopAutoMoveManager.DragDirection.LEFT,
                        DesktopAutoMoveManager.DragDirection.RIGHT,
                        DesktopAutoMoveManager.DragDirection.UP,
                        DesktopAutoMoveManager.DragDirection.DOWN};
            case DesktopAutoMoveManager.DragDirection.DOWN:
                return new int[] {DesktopAutoMoveManager.DragDirection.UP,
                        DesktopAutoMoveManager.DragDirection.DOWN,
                        DesktopAutoMoveManager.DragDirection.LEFT,
                        DesktopAutoMoveManager.DragDirection.RIGHT};
            case DesktopAutoMoveManager.DragDirection.UP:
            default:
                return new int[] {DesktopAutoMoveManager.DragDirection.DOWN,
                        DesktopAutoMoveManager.DragDirection.UP,
                        DesktopAutoMoveManager.DragDirection.LEFT,
                        DesktopAutoMoveManager.DragDirection.RIGHT};
        }
    }

    /**
     * Sets {@code out} to {@code rect} moved the least in the direction that clears
     * {@code dragged}. For example a 1x1 item at column 2 under a 2x2 item at column 1 goes to
     * column 0 to the left and to column 3 to the right.
     */
    private static void step(GridRect out, GridRect rect, GridRect dragged, int direction) {
        switch (direction) {
            case DesktopAutoMoveManager.DragDirection.LEFT:
                out.col = dragged.col - rect.colSpan;
                break;
            case DesktopAutoMoveManager.DragDirection.RIGHT:
                out.col = dragged.col + dragged.colSpan;
                break;
            case DesktopAutoMoveManager.DragDirection.UP:
                out.row = dragged.row - rect.rowSpan;
                break;
            case DesktopAutoMoveManager.DragDirection.DOWN:
            default:
                out.row = dragged.row + dragged.rowSpan;
                break;
        }
    }

    /**
     * Puts the location on the free spot of its page closest to where it is; the first one in
     * row order wins a tie.
     */
    private boolean moveToClosestVacantLocation(ItemLocation location,
            ItemLocation draggedLocation, List<ItemLocation> occupied,
            List<ItemLocation> alsoOccupied) {
        GridRect rect = location.grid;
        ItemLocation candidate = ItemLocation.copy(location);
        ItemLocation best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int row = 0; row + rect.rowSpan <= mGrid.mRows; row++) {
            for (int col = 0; col + rect.colSpan <= mGrid.mCols; col++) {
                candidate.grid.col = col;
                candidate.grid.row = row;
                if (isClear(candidate, draggedLocation, occupied, alsoOccupied)) {
                    int distance = (col - rect.col) * (col - rect.col)
                            + (row - rect.row) * (row - rect.row);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = ItemLocation.copy(candidate);
                    }
                }
            }
        }
        if (best == null) {
            return false;
        }
        location.set(best);
        return true;
    }
}
