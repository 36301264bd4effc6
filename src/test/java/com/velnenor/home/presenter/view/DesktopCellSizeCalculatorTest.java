package com.velnenor.home.presenter.view;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.velnenor.home.R;
import com.velnenor.home.storage.GridData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The desktop cells share out the screen between the margins, in both orientations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-port-xhdpi")
public class DesktopCellSizeCalculatorTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void cellsFillTheScreen() {
        int shortSide = 720;
        int longSide = 1280;
        GridData grid = DesktopCellSizeCalculator.calculateSize(mContext, 4, 5);
        int stageHeight = grid.stageData.mHorizontalDefaultPortraitGrid.mCellHeight;
        assertTrue(stageHeight > 0);

        // Portrait: the short side across, the long side down with the stage below the cells.
        assertClose(shortSide - dimen(R.dimen.desktop_grid_left_margin_port)
                - dimen(R.dimen.desktop_grid_right_margin_port), 4 * grid.cellWidthPort, 4);
        assertClose(longSide - stageHeight - dimen(R.dimen.desktop_grid_top_margin_port)
                - dimen(R.dimen.desktop_grid_bottom_margin_port), 5 * grid.cellHeightPort, 5);

        // Landscape: the long side across, the short side down; five rows fit unscaled.
        assertClose(longSide - dimen(R.dimen.desktop_grid_left_margin_land)
                - dimen(R.dimen.desktop_grid_right_margin_land), 4 * grid.cellWidthLand, 4);
        assertClose(shortSide - dimen(R.dimen.desktop_grid_top_margin_land)
                - dimen(R.dimen.desktop_grid_bottom_margin_land), 5 * grid.cellHeightLand, 5);
    }

    private float dimen(int id) {
        return mContext.getResources().getDimension(id);
    }

    private static void assertClose(float expected, int actual, int rounding) {
        assertTrue("expected about " + expected + " but was " + actual,
                Math.abs(expected - actual) <= 2 * rounding);
    }
}
