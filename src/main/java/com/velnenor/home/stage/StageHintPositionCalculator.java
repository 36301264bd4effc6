package com.velnenor.home.stage;

import com.velnenor.grid.Grid;
import com.velnenor.home.data.ItemLocation;

/**
 * Calculates where on the stage the drop hint of a location is shown.
 */
public interface StageHintPositionCalculator {

    /**
     * @param grid The stage grid.
     * @param location The location the hint is shown for.
     * @param isVertical True if the stage runs top to bottom.
     * @return The x position of the hint.
     */
    float getHintLocationX(Grid grid, ItemLocation location, boolean isVertical);

    /**
     * @param grid The stage grid.
     * @param location The location the hint is shown for.
     * @param isVertical True if the stage runs top to bottom.
     * @return The y position of the hint.
     */
    float getHintLocationY(Grid grid, ItemLocation location, boolean isVertical);
}
