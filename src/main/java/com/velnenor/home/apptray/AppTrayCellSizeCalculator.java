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
     * Calculates the grid fitting for the desired cell size.
     *
     * @param context The Context
     * @param cellWidth The width of each cell
     * @param cellHeight The height of each cell
     * @param forScreenSize true if the returned grid is used to fit the apptray on screen,
     *            otherwise false, i.e. customization
     *
     * @return the grid
     */
    public static Grid calculateSize(Context context, int cellWidth, int cellHeight,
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

        // Rounding to the nearest count can overshoot by up to half a cell. A height of 1100 with
        // 240-pixel cells gives 4.58, which rounds to 5 rows.
        int rows = Math.round(height / cellHeight);
        int columns = Math.round(width / cellWidth);

        return new Grid(cellWidth, cellHeight, columns, rows);
    }
}
