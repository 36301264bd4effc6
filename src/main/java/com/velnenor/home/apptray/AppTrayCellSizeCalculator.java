package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.util.LayoutUtils;

/**
 * Calculates the size for the app tray.
 */
public final class AppTrayCellSizeCalculator {

    /**
     * Calculates the cell size that fits the desired number of columns and rows.
     *
     * @param context The Context
     * @param columns The number of columns
     * @param rows The number of rows
     * @param forScreenSize true if the returned grid is used to fit the apptray on screen,
     *            otherwise false, i.e. customization
     *
     * @return the grid
     */
    public static Grid calculateSize(Context context, int columns, int rows,
            boolean forScreenSize) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();

        display.getSize(screenSize); // Gets the size of the actual window
        boolean landscape = LayoutUtils.isLandscapeOrientation(context);
        // When fitting the screen, portrait uses 95% of the height and landscape 80% of the width.
        // Customization uses the full window.
        float screenWidthPercent = 1.f;
        float screenHeightPercent = 1.f;
        if (forScreenSize) {
            if (!landscape) {
                screenHeightPercent = 0.95f;
            } else {
                screenWidthPercent = 0.8f;
            }
        }

        Resources resources = context.getResources();

        float width = screenSize.x * screenWidthPercent
                - resources.getDimension(R.dimen.apptray_grid_left_margin)
                - resources.getDimension(R.dimen.apptray_grid_right_margin);

        float height = screenSize.y * screenHeightPercent
                - resources.getDimension(R.dimen.apptray_grid_top_margin)
                - resources.getDimension(R.dimen.apptray_grid_bottom_margin);
        // In landscape only the top inset is removed from the height when fitting the screen.
        if (forScreenSize && landscape) {
            height -= DisplayData.getTopInset();
        }

        // Truncated, so the cells never take more than the space: 350 pixels over 3 rows gives
        // 116-pixel cells.
        int cellHeight = (int) (height / rows);
        int cellWidth = (int) (width / columns);

        return new Grid(columns, rows, cellWidth, cellHeight);
    }
}
