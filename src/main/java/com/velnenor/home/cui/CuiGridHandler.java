/*
 * Turns a grid type number into a Grid of columns, rows and cell pixel size, read from resources
 * per type. Most types read fixed integer and dimension resources; type 6 derives its column count
 * from the number of page transitions, type 4 derives one cell side from the other with a 1.6
 * ratio depending on orientation, and type 5 lays out as many cells as there are grid-size
 * strings. Type 1 and any unlisted number both use the main menu values.
 */
package com.velnenor.home.cui;

import android.content.Context;
import android.content.res.Resources;

import com.velnenor.grid.Grid;
import com.velnenor.home.R;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.LayoutUtils;

/**
 * Logic to get all component ids and dimensions from the configuration. For example: Number of
 * columns etc.
 */
public final class CuiGridHandler {

    /**
     * Generates a grid.
     *
     * @param gridType Type of grid to load.
     * @param context Context, needed for fetching resources.
     * @return The logical grid.
     */
    public static Grid getGrid(int gridType, Context context) {
        Resources res = context.getResources();
        int gridCellWidth;
        int gridCellHeight;
        int gridWidth;
        int gridHeight;

        switch (gridType) {
            case 2:
                gridWidth = res.getInteger(R.integer.cui_widget_grid_columns);
                gridHeight = res.getInteger(R.integer.cui_widget_grid_rows);
                gridCellWidth = res.getDimensionPixelSize(R.dimen.cui_widget_cell_width);
                gridCellHeight = res.getDimensionPixelSize(R.dimen.cui_widget_cell_height);
                break;
            case 6:
                // Rows are fixed by a resource and columns follow from how many transitions must
                // fit.
                int gridCount = UserSettings.PageTransition.values().length;
                gridHeight = res.getInteger(R.integer.cui_transition_grid_rows);
                // The cast to double keeps the division from truncating: 7 transitions over 3 rows
                // gives ceil(2.33) = 3 columns, where integer division would give 2 and drop the
                // seventh item.
                gridWidth = (int)Math.ceil((double)gridCount / gridHeight);
                gridCellWidth = res.getDimensionPixelSize(R.dimen.cui_transition_cell_width);
                gridCellHeight = res.getDimensionPixelSize(R.dimen.cui_transition_cell_height);
                break;
            case 4:
                gridWidth = res.getInteger(R.integer.cui_wallpaper_grid_columns);
                gridHeight = res.getInteger(R.integer.cui_wallpaper_grid_rows);

                // Cell sides keep a 1.6 ratio
                if (LayoutUtils.isLandscapeOrientation(context)) {
                    // In landscape the wallpaper height dimension becomes the cell width and the
                    // height is that divided by 1.6, for example 320 px wide gives 200 px high.
                    gridCellWidth = res.getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper);
                    gridCellHeight = Math.round(gridCellWidth / 1.6F);
                } else {
                    // In portrait the button container is subtracted first and the width is the
                    // remaining height divided by 1.6, for example 400 - 80 = 320 px high gives
                    // 200 px wide.
                    gridCellHeight = res.getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper)
                            - res.getDimensionPixelSize(R.dimen.cui_wallpaper_button_container_height);
                    gridCellWidth = Math.round(gridCellHeight / 1.6F);
                }
                break;
            case 3:
                gridWidth = res.getInteger(R.integer.cui_shortcuts_grid_columns);
                gridHeight = res.getInteger(R.integer.cui_shortcuts_grid_rows);
                gridCellWidth = res.getDimensionPixelSize(R.dimen.cui_shortcuts_cell_width);
                gridCellHeight = res.getDimensionPixelSize(R.dimen.cui_shortcuts_cell_height);
                break;
            case 5:
                int itemCount = res.getStringArray(R.array.possible_sorted_grid_sizes).length;
                // Landscape uses two columns unless the portrait_layout_in_landscape flag keeps
                // the single-row layout.
                if (LayoutUtils.isLandscapeOrientation(context) &&
                        !res.getBoolean(R.bool.portrait_layout_in_landscape)) {
                    gridWidth = 2;
                    int numberOfRows = itemCount / gridWidth;
                    // Rows are rounded up so an odd count still fits: 5 items give 5 / 2 = 2 rows
                    // plus 1 for the remainder, 3 rows in all.
                    gridHeight = numberOfRows + (itemCount % gridWidth == 0 ? 0 : 1);
                } else {
                    // Otherwise every grid-size string gets its own column in one row.
                    gridWidth = itemCount;
                    gridHeight = 1;
                }
                gridCellWidth = res.getDimensionPixelSize(R.dimen.cui_grid_size_cell_width);
                gridCellHeight = res.getDimensionPixelSize(R.dimen.cui_grid_size_cell_height);
                break;
            case 1:
            default:
                gridWidth = res.getInteger(R.integer.cui_main_menu_grid_columns);
                gridHeight = res.getInteger(R.integer.cui_main_menu_grid_rows);
                gridCellWidth = res.getDimensionPixelSize(R.dimen.cui_main_menu_cell_width);
                gridCellHeight = res.getDimensionPixelSize(R.dimen.cui_main_menu_cell_height);
                break;
        }

        // Every branch assigns all four values, so the Grid is always built from one consistent
        // type.
        return new Grid(gridWidth, gridHeight, gridCellWidth, gridCellHeight);
    }
}
