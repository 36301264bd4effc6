package com.velnenor.grid;

import android.content.res.Resources;
import android.text.TextUtils;

import com.velnenor.home.R;
import com.velnenor.home.settings.GridSizeSetting;

/**
 * Gives the default grid span for application context.
 */
public final class GridSpanUtils {

    /**
     * Gets the customized grid size. The customized grid size string is used if set; otherwise
     * a grid size is derived from the configured columns and the default rows.
     * If neither of the sources provide a value, we use the default grid size.
     *
     * @param res The Android resources.
     * @return The customized grid size.
     */
    public static String getCustomizedGridSize(Resources res) {
        // The string starts empty so that any branch finding nothing falls through to the default
        // string below.
        String gridSizeString = "";

        int cols = res.getInteger(R.integer.desktop_grid_columns);

        // A value of -1 skips both customized sources and goes straight to the default.
        if (cols != -1) {
            gridSizeString = res.getString(R.string.customized_grid_size);
            if (TextUtils.isEmpty(gridSizeString)) {
                // Theme variant grid size not set. Get the default customized grid size
                int rows = res.getInteger(R.integer.desktop_default_grid_rows);
                // Only column/row pairs that GridSizeSetting supports are turned into a string.
                // Otherwise the default column count is tried with the same rows.
                if (GridSizeSetting.supportsColsAndRows(cols, rows)) {
                    GridSizeSetting setting = GridSizeSetting.fromColsAndRows(cols, rows);
                    gridSizeString = setting.getString(res);
                } else {
                    // Fall back to the default number of columns.
                    cols = res.getInteger(R.integer.desktop_default_grid_columns);
                    if (GridSizeSetting.supportsColsAndRows(cols, rows)) {
                        GridSizeSetting setting = GridSizeSetting.fromColsAndRows(cols, rows);
                        gridSizeString = setting.getString(res);
                    }
                }
            }
        }

        // This covers an unsupported fallback pair as well. The default string is returned without
        // checking its format.
        if (TextUtils.isEmpty(gridSizeString)) {
            gridSizeString = res.getString(R.string.customized_default_grid_size);
        }

        return gridSizeString;
    }

    /**
     * @return The customized grid span, or {@code null} if grid size change is not allowed.
     */
    public static GridSpan getCustomizedGridSpan(Resources res) {
        // Callers must handle null in two cases: when the flag is off, and when parseGridSpan
        // rejects the string.
        if (res.getBoolean(R.bool.allow_grid_size_change)) {
            String gridSpanString = getCustomizedGridSize(res);
            return GridSpan.parseGridSpan(gridSpanString);
        } else {
            return null;
        }
    }

    /**
     * Gets the default grid span for the current configuration.
     *
     * @param res The Android resources.
     * @return The default grid span.
     */
    public static GridSpan getDefaultGridSpan(Resources res) {
        int column;
        int row;

        // The customization setting wins. The raw integer resources are used only when it returns
        // null.
        GridSizeSetting defaultGridSizeSetting = GridSizeSetting.fromDesktopCustomization(res);
        if (defaultGridSizeSetting != null) {
            column = defaultGridSizeSetting.mNumberOfColumns;
            row = defaultGridSizeSetting.mNumberOfRows;
        } else {
            column = res.getInteger(R.integer.desktop_default_grid_columns);
            row = res.getInteger(R.integer.desktop_default_grid_rows);
        }
        return new GridSpan(column, row);
    }
}
