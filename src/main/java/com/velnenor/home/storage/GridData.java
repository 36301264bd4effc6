package com.velnenor.home.storage;

import android.content.Context;

import com.velnenor.home.stage.StageGridData;
import com.velnenor.home.util.LayoutUtils;

/**
 * Definition of a grid page including cell size and dimensions. Contains data necessary
 * to restore a page from persistent storage.
 *
 * This currently holds the following information.
 * The amount of columns in the grid.
 * The amount of rows in the grid.
 * The pixel width of a cell in portrait.
 * The pixel height of a cell in portrait.
 * The pixel width of a cell in landscape.
 * The pixel height of a cell in landscape.
 */
public final class GridData {

    /**
     * Stage grid information.
     */
    public final StageGridData stageData;

    public final int columns;

    public final int rows;

    public final int cellWidthPort;

    public final int cellHeightPort;

    public final int cellWidthLand;

    public final int cellHeightLand;

    /**
     * Creates a GridData object with the given dimensions and cell sizes.
     */
    public GridData(int columns, int rows, int cellWidthPort, int cellHeightPort, int cellWidthLand,
                    int cellHeightLand) {
        // The stage grid data starts empty and is left out of equals, hashCode and toString, so
        // two instances with different stage data still compare equal.
        stageData = new StageGridData();
        this.columns = columns;
        this.rows = rows;
        this.cellWidthPort = cellWidthPort;
        this.cellHeightPort = cellHeightPort;
        this.cellWidthLand = cellWidthLand;
        this.cellHeightLand = cellHeightLand;

    }

    /**
     * Equality covers only the grid size and the four cell sizes. stageData is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GridData gridData = (GridData) o;

        if (columns != gridData.columns) return false;
        if (rows != gridData.rows) return false;
        if (cellWidthPort != gridData.cellWidthPort) return false;
        if (cellHeightPort != gridData.cellHeightPort) return false;
        if (cellWidthLand != gridData.cellWidthLand) return false;
        return cellHeightLand == gridData.cellHeightLand;

    }

    /**
     * Get the height of a page cell depending on current orientation.
     *
     * @param context View context to determine orientation from.
     * @return Height of a cell in pixels.
     */
    public int getCellHeight(Context context) {
        // Orientation is read from the context on every call, so the result follows a rotation
        // without rebuilding this object.
        if (LayoutUtils.isLandscapeOrientation(context)) {
            return cellHeightLand;
        } else {
            return cellHeightPort;
        }
    }

    /**
     * Get the width of a page cell depending on current orientation.
     *
     * @param context View context to determine orientation from.
     * @return Width of a cell in pixels.
     */
    public int getCellWidth(Context context) {
        if (LayoutUtils.isLandscapeOrientation(context)) {
            return cellWidthLand;
        } else {
            return cellWidthPort;
        }
    }

    /**
     * This uses the same six fields as equals, so equal objects always hash alike. For example,
     * columns 4 and rows 5 give 4 * 31 + 5 = 129 before the cell sizes are folded in. Overflow
     * just wraps.
     */
    @Override
    public int hashCode() {
        int result = columns;
        result = 31 * result + rows;
        result = 31 * result + cellWidthPort;
        result = 31 * result + cellHeightPort;
        result = 31 * result + cellWidthLand;
        result = 31 * result + cellHeightLand;
        return result;
    }

    @Override
    public String toString() {
        return "GridData{" +
                "columns=" + columns +
                ", rows=" + rows +
                ", cellWidthPort=" + cellWidthPort +
                ", cellHeightPort=" + cellHeightPort +
                ", cellWidthLand=" + cellWidthLand +
                ", cellHeightLand=" + cellHeightLand +
                '}';
    }
}
