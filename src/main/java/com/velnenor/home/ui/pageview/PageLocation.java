package com.velnenor.home.ui.pageview;

import java.util.ArrayList;

/**
 * Simple data class for holding page, col, row, colSpan and rowSpan. Instances of this object
 * could be cached for future use, by utilization of the obtain and recycle methods.
 */
public final class PageLocation {

    public int page;
    public int col;
    public int row;
    public int colSpan;
    public int rowSpan;
    public int zOrder;

    /**
     * A static pool with no size limit and no synchronization, shared by all callers.
     */
    private static final ArrayList<PageLocation> mRecycledLocations = new ArrayList<>();

    private PageLocation() {
        zOrder = 0;
        page = 0;
        col = 0;
        row = 0;
        colSpan = 0;
        rowSpan = 0;
    }

    /**
     * Get a Page Location either from cache or newly created.
     * @return the page location.
     */
    public static PageLocation obtain() {
        if (mRecycledLocations.isEmpty()) {
            return new PageLocation();
        } else {
            // Takes from the end of the list so the removal does not shift elements.
            return mRecycledLocations.remove(mRecycledLocations.size() - 1);
        }
    }

    @Override
    public String toString() {
        return "PageLocation{"
                + "page=" + page
                + ", col=" + col
                + ", row=" + row
                + ", colSpan=" + colSpan
                + ", rowSpan=" + rowSpan
                + ", zOrder=" + zOrder
                + "}";
    }

    /**
     * All six fields, zOrder included, must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;

        PageLocation that = (PageLocation) o;
        return this.zOrder == that.zOrder
                && this.page == that.page
                && this.col == that.col
                && this.colSpan == that.colSpan
                && this.row == that.row
                && this.rowSpan == that.rowSpan;
    }

    @Override
    public int hashCode() {
        // Throws so that instances cannot be used as hash keys.
        throw new UnsupportedOperationException();
    }

    /**
     * Recycle the Page Location to be considered to be used later on.
     */
    public void recycle() {
        // Fields are zeroed so obtain() hands out a clean instance. Recycling the same instance
        // twice puts it in the pool twice, and it is then handed out to two callers.
        zOrder = 0;
        page = 0;
        col = 0;
        row = 0;
        colSpan = 0;
        rowSpan = 0;
        mRecycledLocations.add(this);
    }
}
