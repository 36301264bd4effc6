package com.velnenor.home.data;

import com.velnenor.grid.GridRect;

/**
 * The location of an item within the rows and column grid in a PageView.
 */
public final class ItemLocation {

    /**
     * The page number in the page view where the item is located.
     */
    public int page;

    /**
     * The position on the page that the item is placed on (zero-indexed). May
     * be -1 if grid position should be used.
     */
    public int position;

    /**
     * The grid rectangle occupied by the item.
     */
    public final GridRect grid;

    /**
     * Constructs a new item location on the specified page at the specified
     * position. The grid location is unset (-1) and the grid size is 1x1.
     *
     * @param pageNumber the target page.
     * @param position the absolute position on page, or -1 if the grid location
     *        should be used.
     */
    public ItemLocation(int pageNumber, int position) {
        // The grid origin is unset (-1, -1) and the span defaults to 1x1. A position of -1 means
        // the grid is used.
        this(pageNumber, position, -1, -1, 1, 1);
    }

    /**
     * Constructs a new item location. The item will be placed on the specified page
     * at the specified grid location and with the specified grid size. The grid
     * location describes the top left corner of the item. The position is set to -1.
     *
     * @param pageNumber the target page.
     * @param col the column.
     * @param row the row.
     * @param colSpan the column span.
     * @param rowSpan the row span.
     */
    public ItemLocation(int pageNumber, int col, int row, int colSpan, int rowSpan) {
        // A position of -1 makes overlaps() fall back to comparing grid rectangles.
        this(pageNumber, -1, col, row, colSpan, rowSpan);
    }

    /**
     * Constructor allowing setting both position and grid location.
     *
     * @param page the number of the page that the item will be placed on.
     * @param position the position on the page.
     * @param col the column.
     * @param row the row.
     * @param colSpan the column span.
     * @param rowSpan the row span.
     */
    public ItemLocation(int page, int position, int col, int row, int colSpan, int rowSpan) {
        this.page = page;
        this.position = position;
        // Each location owns its GridRect, so set() and union() never change another location.
        this.grid = new GridRect();
        this.grid.col = col;
        this.grid.row = row;
        this.grid.colSpan = colSpan;
        this.grid.rowSpan = rowSpan;
    }

    /**
     * Creates a copy of an ItemLocation.
     * 
     * @param loc the location to be copied.
     * @return the copied location.
     */
    public static ItemLocation copy(ItemLocation loc) {
        // Null-safe deep copy; the new location gets its own GridRect.
        if (loc == null) {
            return null;
        } else {
            return new ItemLocation(loc.page, loc.position, 
                    loc.grid.col, loc.grid.row, loc.grid.colSpan, loc.grid.rowSpan);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
           return true;
        }
        if (obj == null) {
           return false;
        }
        if (getClass() != obj.getClass()) {
           return false;
        }
        final ItemLocation other = (ItemLocation) obj;
        // All six values must match. hashCode covers the same six, in a different order.
        if (page != other.page) {
           return false;
        }
        if (position != other.position) {
           return false;
        }
        if (grid.col != other.grid.col) {
           return false;
        }
        if (grid.colSpan != other.grid.colSpan) {
           return false;
        }
        if (grid.row != other.grid.row) {
           return false;
        }
        if (grid.rowSpan != other.grid.rowSpan) {
           return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // The field order here differs from equals, but the fields are the same, so equal
        // locations hash alike.
        result = prime * result + grid.col;
        result = prime * result + grid.colSpan;
        result = prime * result + page;
        result = prime * result + grid.row;
        result = prime * result + grid.rowSpan;
        result = prime * result + position;
        return result;
    }

    /**
     * Checks whether this location overlaps another one.
     * <p>
     * If both locations specify valid positions the overlap is detected
     * based on page number and position. If one of the positions is -1 the
     * grid rectangles on the same page are tested for intersection.
     *
     * @param other the other location to check for overlap.
     * @return true if this location overlaps the other location.
     */
    public final boolean overlaps(ItemLocation other) {
        // Positions are compared only when both are valid (not -1). Otherwise the grid rectangles
        // on the same page are tested. Locations on different pages never overlap.
        if ((position == -1) || (other.position == -1)) {
            // One or both items are drawn from the grid.
            // Compare page numbers.
            if (page == other.page) {
                GridRect otherGrid = other.grid;
                // There may be an overlap. If both y and x intervals do intersect then we have
                // an overlapping pair of coordinates.
                boolean xoverlap = grid.col < (otherGrid.col + otherGrid.colSpan)
                        && otherGrid.col < (grid.col + grid.colSpan);
                boolean yoverlap = grid.row < (otherGrid.row + otherGrid.rowSpan)
                        && otherGrid.row < (grid.row + grid.rowSpan);
                return xoverlap && yoverlap;
            }
        } else if (page == other.page) {
            // With two valid positions, the grid rectangles are ignored entirely.
            return position == other.position;
        }

        return false;
    }

    /**
     * Updates the location described by this {@link ItemLocation} point.
     *
     * @param pageNumber the number of the page the item is located on.
     * @param pos the position on the page that the item is placed on (zero-indexed).
     * @param col the column where the item starts.
     * @param row the row where the item starts.
     * @param colSpan the number of horizontal cells used by the item.
     * @param rowSpan the number of vertical cells used by the item.
     */
    public final void set(int pageNumber, int pos, int col, int row, int colSpan, int rowSpan) {
        this.page = pageNumber;
        this.position = pos;
        this.grid.col = col;
        this.grid.row = row;
        this.grid.colSpan = colSpan;
        this.grid.rowSpan = rowSpan;
    }

    /**
     * Updates the location described by this {@link ItemLocation} point.
     *
     * @param other the point that this {@link ItemLocation} will be updated to match.
     */
    public final void set(ItemLocation other) {
        // This copies values, not the GridRect reference, so the two locations stay independent.
        this.page = other.page;
        this.position = other.position;
        this.grid.col = other.grid.col;
        this.grid.row = other.grid.row;
        this.grid.colSpan = other.grid.colSpan;
        this.grid.rowSpan = other.grid.rowSpan;
    }

    /**
     * Returns a string representation of this object.
     *
     * @return the string representation in the form of
     *         "ItemLocation [page=0, pos=0, col=0, row=0, colSpan=1, rowSpan=1]".
     */
    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ItemLocation [page=").append(page);
        builder.append(", pos=").append(position);
        builder.append(", col=").append(grid.col);
        builder.append(", row=").append(grid.row);
        builder.append(", colSpan=").append(grid.colSpan);
        builder.append(", rowSpan=").append(grid.rowSpan);
        builder.append(']');
        return builder.toString();
    }

    /**
     * Updates this ItemLocation to match a union of itself and another ItemLocation.
     * 
     * @param other the other ItemLocation to merge with this one.
     */
    public final void union(ItemLocation other) {
        // A union across pages is a no-op, and position is never touched.
        if (page != other.page) return;
        GridRect mine = grid;
        GridRect others = other.grid;
        // A zero-span rectangle counts as empty. An empty other leaves this unchanged; an empty
        // this takes the other's rectangle as is.
        if ((others.colSpan == 0) || (others.rowSpan == 0)) {
            return;
        }
        if ((mine.colSpan == 0) || (mine.rowSpan == 0)) {
            mine.set(others);
            return;
        }
        // Right and bottom edges are computed before col and row move below, because they depend
        // on the original origins.
        int othersRight = others.col + others.colSpan;
        int othersBottom = others.row + others.rowSpan;
        int myRight = mine.col + mine.colSpan;
        int myBottom = mine.row + mine.rowSpan;

        // Example: mine is col 2 colSpan 2 (right edge 4), and other is col 0 colSpan 1 (right
        // edge 1). The result is col 0 with colSpan 4 - 0 = 4.
        if (mine.col > others.col) mine.col = others.col;
        if (mine.row > others.row) mine.row = others.row;
        if (myRight >= othersRight) {
            mine.colSpan = myRight - mine.col;
        } else {
            mine.colSpan = othersRight - mine.col;
        }
        if (myBottom >= othersBottom) {
            mine.rowSpan = myBottom - mine.row;
        } else {
            mine.rowSpan = othersBottom - mine.row;
        }
    }

}
