package com.velnenor.grid;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for grid span (size on a grid) information.
 */
public final class GridSpan {

    /** Regex pattern for matching grid size spans. */
    private static final Pattern GRID_SPAN_PATTERN = Pattern.compile("(\\d+)x(\\d+)");

    /** Number of columns. */
    public final int columns;

    /** Number of rows. */
    public final int rows;

    /**
     * Constructor for creating grid span information.
     *
     * @param columns the width in number of columns
     * @param rows the height in number of rows
     */
    public GridSpan(int columns, int rows) {
        // There is no validation, so this constructor accepts zero or negative values.
        // parseGridSpan only produces non-negative ones.
        this.columns = columns;
        this.rows = rows;
    }

    /**
     * Parses a grid span string into cols and row values.
     *
     * @param gridSpanString The raw gridSpanString in the format '{cols}x{rows}'.
     * @return {@link GridSpan} instance, or {@code null} if the parameter does not comply with the
     * format {cols}x{rows}, i.e. "3x1".
     */
    public static GridSpan parseGridSpan(String gridSpanString) {
        // Pattern.matcher throws NullPointerException on null input. find() accepts the pattern
        // anywhere in the string, so "a3x1b" gives 3x1, and only the first match is used.
        Matcher matcher = GRID_SPAN_PATTERN.matcher(gridSpanString);
        if (matcher.find()) {
            // The \d+ groups hold only ASCII digits, so NumberFormatException comes only from
            // values too large for an int, for example "99999999999x1".
            try {
                int cols = Integer.parseInt(matcher.group(1));
                int rows = Integer.parseInt(matcher.group(2));

                return new GridSpan(cols, rows);
            } catch (NumberFormatException e) {
                Log.w("GridSpan", "Grid span parsing failed for \"" + gridSpanString + "\"");
                return null;
            }
        }

        return null;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        GridSpan gridSpan = (GridSpan) o;

        if (columns != gridSpan.columns) {
            return false;
        }

        return rows == gridSpan.rows;
    }

    @Override
    public final int hashCode() {
        // This uses the same two fields as equals().
        return 31 * columns + rows;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("GridSpan{");
        sb.append("columns=").append(columns);
        sb.append(", rows=").append(rows);
        sb.append('}');
        return sb.toString();
    }
}
