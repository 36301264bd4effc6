package com.velnenor.grid;

/**
 * Represents the dimensions of a grid. The grid has a number of columns and rows, where each cell
 * has a specific width and height.
 */
public final class Grid {

    /** Column count, unit: cells. */
    public int mCols;

    /** Row count, unit: cells. */
    public int mRows;

    /** Cell size, unit pixels. */
    public int mCellWidth;

    /** Cell size, unit pixels. */
    public int mCellHeight;

    /**
     * Values are stored as given; nothing here checks for zero or negative sizes.
     */
    public Grid(int cols, int rows, int cellWidth, int cellHeight) {
        init(cols, rows, cellWidth, cellHeight);
    }

    /**
     * @param other Grid to copy.
     */
    public Grid(Grid other) {
        init(other.mCols, other.mRows, other.mCellWidth, other.mCellHeight);
    }

    /**
     * The constructors and set() all go through here, so every copy writes the same four fields.
     */
    private void init(int cols, int rows, int cellWidth, int cellHeight) {
        mCols = cols;
        mRows = rows;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
    }

    /**
     * @return The number of columns.
     */
    public final int getNumCols() {
        return mCols;
    }

    /**
     * Distance from a coordinate to a cell in the grid.
     * @param x x coordinate in pixels
     * @param y y coordinate in pixels
     * @param offX x offset in cells
     * @param offY y offset in cells
     * @param spanX width in cells
     * @param spanY height in cells
     * @return squared pixel distance from x, y to the center of the rect defined by the parameters
     */
    public final int calculateDistance(int x, int y, int offX, int offY, int spanX, int spanY) {
        // This is the centre of the span in pixels: (2 * off + span) / 2 cells times the cell
        // size. Doubling first keeps half-cell centres for odd spans, and only the final divide
        // truncates. Example: offX 1, spanX 3, cellWidth 100 gives (2 + 3) * 100 / 2 = 250.
        int cX = (2 * offX + spanX) * mCellWidth / 2;
        int cY = (2 * offY + spanY) * mCellHeight / 2;
        int dX = cX - x;
        int dY = cY - y;

        // Squared distances sort the same way as real distances, so no square root is needed. The
        // result fits in an int only while dX and dY each stay below about 32768.
        return dX * dX + dY * dY;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // Because the class is final, getClass() gives the same result as instanceof here.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Grid grid = (Grid) o;

        if (mCols != grid.mCols) {
            return false;
        }

        if (mRows != grid.mRows) {
            return false;
        }

        if (mCellHeight != grid.mCellHeight) {
            return false;
        }

        if (mCellWidth != grid.mCellWidth) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // This hashes the same four fields that equals() compares, so equal grids always hash
        // equally.
        int result = mCols;

        result = 31 * result + mRows;
        result = 31 * result + mCellHeight;
        result = 31 * result + mCellWidth;

        return result;
    }

    /**
     * Copy specified grid's data to this object.
     *
     * @param other Grid to copy from.
     */
    public final void set(Grid other) {
        init(other.mCols, other.mRows, other.mCellWidth, other.mCellHeight);
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("Grid{");
        sb.append("rows=").append(mRows);
        sb.append(", cols=").append(mCols);
        sb.append(", cellWidth=").append(mCellWidth);
        sb.append(", cellHeight=").append(mCellHeight);
        sb.append('}');

        return sb.toString();
    }
}
