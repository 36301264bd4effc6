package com.velnenor.grid;

/**
 * Rectangle data class with column and row values in both the position and the span.
 */
public final class GridRect {

    /** Column position. */
    public int col;

    /** Row position. */
    public int row;

    /** Column span. */
    public int colSpan;

    /** Row span. */
    public int rowSpan;

    /**
     * All fields stay 0, giving an empty rect at column 0, row 0.
     */
    public GridRect() {

    }

    /**
     * @param rect GridRect to copy from.
     */
    public GridRect(GridRect rect) {
        set(rect);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        GridRect gridRect = (GridRect) o;
        if (col != gridRect.col) {
            return false;
        }
        if (colSpan != gridRect.colSpan) {
            return false;
        }
        if (row != gridRect.row) {
            return false;
        }
        if (rowSpan != gridRect.rowSpan) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // This uses the same four fields as equals(). Starting from 31 + col is the 31 * 1 + col
        // seed.
        int result = 31 + col;
        result = 31 * result + colSpan;
        result = 31 * result + row;
        result = 31 * result + rowSpan;
        return result;
    }

    /**
     * Copy specified grid rect's data to this object.
     *
     * @param rect GridRect to copy from.
     */
    public final void set(GridRect rect) {
        // All fields are ints, so later changes to rect do not reach this object.
        this.col = rect.col;
        this.row = rect.row;
        this.colSpan = rect.colSpan;
        this.rowSpan = rect.rowSpan;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();

        // The format is "(col, row) + (colSpan, rowSpan)", for example "(1, 2) + (3, 1)".
        builder.append("(").append(col);
        builder.append(", ").append(row);
        builder.append(") + (").append(colSpan);
        builder.append(", ").append(rowSpan);
        builder.append(")");

        return builder.toString();
    }
}
