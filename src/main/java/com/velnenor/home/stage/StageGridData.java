package com.velnenor.home.stage;

import com.velnenor.grid.Grid;

/**
 * Data about the number of columns and rows for each stage in
 * different orientations and device states.
 */
public final class StageGridData {

    /**
     * The horizontal default portrait grid.
     */
    public final Grid mHorizontalDefaultPortraitGrid;

    /**
     * The horizontal default landscape grid.
     */
    public final Grid mHorizontalDefaultLandscapeGrid;

    /**
     * Both grids start as 1x1 with cell size 1, so the fields are never null.
     */
    public StageGridData() {
        mHorizontalDefaultPortraitGrid = new Grid(1, 1, 1, 1);
        mHorizontalDefaultLandscapeGrid = new Grid(1, 1, 1, 1);
    }

    /**
     * Sets the horizontal default landscape grid.
     *
     * @param grid The new horizontal default landscape grid.
     */
    public void setHorizontalDefaultLandscapeGrid(Grid grid) {
        // The fields are final, so the setters go through Grid.set() on the existing objects
        // instead of replacing them.
        mHorizontalDefaultLandscapeGrid.set(grid);
    }

    /**
     * Sets the horizontal default portrait grid.
     *
     * @param grid The new horizontal default portrait grid.
     */
    public void setHorizontalDefaultPortraitGrid(Grid grid) {
        mHorizontalDefaultPortraitGrid.set(grid);
    }

    @Override
    public String toString() {
        return "Horizontal default portrait grid=" + mHorizontalDefaultPortraitGrid + ", "
                + "horizontal default landscape grid=" + mHorizontalDefaultLandscapeGrid;
    }

}
