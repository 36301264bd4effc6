/*
 * Asks AppTrayCellSizeCalculator for grids of several sizes and checks that each cell size is the
 * largest whole pixel count whose cells still fit the window, less its grid margins. The last flag
 * passed to calculateSize takes an extra share of the window: 5 % of the full height in portrait
 * and a fifth of the full width in landscape. The window size comes from the default display and
 * the margins from the app's dimension resources.
 */
package com.velnenor.home.apptray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.WindowManager;

import com.velnenor.grid.Grid;
import com.velnenor.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app tray's cells share out the window, less the grid margins, among the columns and rows. */
@RunWith(RobolectricTestRunner.class)
public class AppTrayCellSizeCalculatorTest {

    /**
     * Holds when count cells of cellSize fit the space and one pixel more per cell would not. For
     * example, with space 1000 and count 3, 333 passes (999 fits, 1002 does not) and 332 fails
     * because 333 would still fit.
     */
    private static void assertFits(int count, int cellSize, float space) {
        assertTrue(cellSize + " x " + count + " > " + space, cellSize * count <= space);
        assertTrue(cellSize + " x " + count + " wastes a pixel of " + space,
                (cellSize + 1) * count > space);
    }

    private static float[] space(Context context) {
        Point size = new Point();
        context.getSystemService(WindowManager.class).getDefaultDisplay().getSize(size);
        Resources res = context.getResources();
        // Returns usable width, usable height, full width and full height, in that order; the full
        // sizes are the base for the percentage cuts.
        return new float[] {
                size.x - res.getDimension(R.dimen.apptray_grid_left_margin)
                        - res.getDimension(R.dimen.apptray_grid_right_margin),
                size.y - res.getDimension(R.dimen.apptray_grid_top_margin)
                        - res.getDimension(R.dimen.apptray_grid_bottom_margin),
                size.x, size.y};
    }

    @Test
    public void cellsFitTheWindow() {
        Context context = RuntimeEnvironment.getApplication();
        float[] space = space(context);
        // Checks grids from 3x4 up to 6x7, with one more row than columns each time.
        for (int count = 3; count <= 6; count++) {
            Grid grid = AppTrayCellSizeCalculator.calculateSize(context, count, count + 1, false);
            assertEquals(count, grid.mCols);
            assertEquals(count + 1, grid.mRows);
            assertFits(count, grid.mCellWidth, space[0]);
            assertFits(count + 1, grid.mCellHeight, space[1]);
            // On screen, portrait leaves 5 % of the height free.
            grid = AppTrayCellSizeCalculator.calculateSize(context, count, count + 1, true);
            assertFits(count, grid.mCellWidth, space[0]);
            // The 5 % comes off the full window height, not the usable one; with a 2000 px window,
            // the usable height loses 100 px.
            assertFits(count + 1, grid.mCellHeight, space[1] - 0.05f * space[3]);
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeOnScreenLeavesAFifthOfTheWidth() {
        Context context = RuntimeEnvironment.getApplication();
        float[] space = space(context);
        Grid grid = AppTrayCellSizeCalculator.calculateSize(context, 6, 3, true);
        // A fifth of the full width is taken off the usable width; with a 2000 px wide window,
        // that is 400 px.
        assertFits(6, grid.mCellWidth, space[0] - 0.2f * space[2]);
        assertFits(3, grid.mCellHeight, space[1]);
        grid = AppTrayCellSizeCalculator.calculateSize(context, 6, 3, false);
        // Without the flag the whole usable width is shared out again.
        assertFits(6, grid.mCellWidth, space[0]);
    }
}
