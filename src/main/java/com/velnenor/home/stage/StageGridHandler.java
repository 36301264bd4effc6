/*
 * Picks the default stage grid for the current scene. When desktop grid data exists and the stage
 * orientation is 1, it builds the grid from the stored horizontal grid for the scene's portrait or
 * landscape state. Otherwise it builds one from resource column, row and cell size values, chosen
 * by stage orientation and, for the horizontal stage, by the scene's landscape state.
 */
package com.velnenor.home.stage;

import android.content.res.Resources;

import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.R;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.util.LayoutUtils;

/**
 * Handler for the stage grid data, depending on
 * the Scene's orientation.
 */
public final class StageGridHandler {

    /**
     * Calculates the default stage grid in current
     * stage orientations state.
     *
     * @param scene         The current scene.
     * @param gridData      The current desktop grid data.
     * @return The default stage grid.
     */
    public static Grid getDefaultStageGrid(Scene scene, GridData gridData) {
        // Both branches assign this, so the method does not return null.
        Grid gridInfo = null;
        // Orientation 1 is horizontal, 0 is vertical
        if (gridData != null && StageUtils.getCurrentStageOrientation(scene) == 1) {
            if (LayoutUtils.isLandscapeScene(scene)) {
                gridInfo = new Grid(gridData.stageData.mHorizontalDefaultLandscapeGrid);
            } else {
                gridInfo = new Grid(gridData.stageData.mHorizontalDefaultPortraitGrid);
            }
        } else {
            // This branch is reached when grid data is null or the orientation is not 1.
            Resources resources = scene.getContext().getResources();
            int cols;
            int rows;
            int cellWidth;
            int cellHeight;
            // The test is != 0, so orientation 1 with null grid data, or any other non-zero value,
            // uses the horizontal resources.
            if (StageUtils.getCurrentStageOrientation(scene) != 0) {
                cols = resources.getInteger(R.integer.stage_horizontal_grid_columns);
                rows = resources.getInteger(R.integer.stage_horizontal_grid_rows);
                cellWidth = resources
                        .getDimensionPixelSize(R.dimen.stage_horizontal_default_cell_width);
                // Only the horizontal stage has separate landscape and portrait cell heights; the
                // vertical stage uses one size for both.
                if (LayoutUtils.isLandscapeScene(scene)) {
                    cellHeight = resources
                            .getDimensionPixelSize(
                            R.dimen.stage_horizontal_default_landscape_cell_height);
                } else {
                    cellHeight = resources
                            .getDimensionPixelSize(
                            R.dimen.stage_horizontal_default_portrait_cell_height);
                }
            } else {
                cols = resources.getInteger(R.integer.stage_vertical_grid_columns);
                rows = resources.getInteger(R.integer.stage_vertical_grid_rows);
                cellWidth = resources.getDimensionPixelSize(R.dimen.stage_vertical_cell_width);
                cellHeight = resources.getDimensionPixelSize(R.dimen.stage_vertical_cell_height);
            }
            gridInfo = new Grid(cols, rows, cellWidth, cellHeight);

        }
        return gridInfo;
    }
}
