package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;

import com.velnenor.home.util.LayoutUtils;

/**
 * Builds the rows of page_view_data_table.
 */
final class GridSerializer {

    private GridSerializer() {
    }

    /**
     * A row holding the number of cells of a page view, as the app tray keeps it.
     */
    static ContentValues createContentValues(String pageView, int numberOfCells) {
        ContentValues values = new ContentValues();
        values.put("page_view", pageView);
        values.put("cells", numberOfCells);
        return values;
    }

    /**
     * A row holding the grid of a page view. Cell sizes are stored in dp, so that the stored grid
     * still fits after a change of display density; getGridData turns them back into pixels.
     */
    static ContentValues createContentValues(Context context, String pageView,
            GridData gridData) {
        Resources res = context.getResources();
        ContentValues values = new ContentValues();
        values.put("page_view", pageView);
        values.put("columns", gridData.columns);
        values.put("rows", gridData.rows);
        values.put("cell_width_port", LayoutUtils.pxToDp(res, gridData.cellWidthPort));
        values.put("cell_height_port", LayoutUtils.pxToDp(res, gridData.cellHeightPort));
        values.put("cell_width_land", LayoutUtils.pxToDp(res, gridData.cellWidthLand));
        values.put("cell_height_land", LayoutUtils.pxToDp(res, gridData.cellHeightLand));
        return values;
    }
}
