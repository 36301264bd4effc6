package com.velnenor.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;

import com.velnenor.home.R;
import com.velnenor.home.settings.GridSizeSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** GridRect and GridSpan arithmetic, the grid size index and the customized grid size. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

    private static Resources res() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    @Test
    public void distanceIsMeasuredToTheCentreOfTheSpan() {
        Grid grid = new Grid(4, 5, 100, 80);
        // An odd span has its centre in the middle of a cell: (1 + 1.5) * 100 = 250.
        assertEquals(0, grid.calculateDistance(250, 40, 1, 0, 3, 1));
        assertEquals(50 * 50 + 40 * 40, grid.calculateDistance(300, 80, 1, 0, 3, 1));
        // A copy measures the same, and a changed copy no longer equals its source.
        Grid copy = new Grid(grid);
        assertEquals(grid, copy);
        assertEquals(grid.hashCode(), copy.hashCode());
        copy.set(new Grid(5, 5, 100, 80));
        assertNotEquals(grid, copy);
    }

    @Test
    public void gridRectsWorkAsKeys() {
        GridRect a = new GridRect();
        a.col = 1;
        a.row = 2;
        a.colSpan = 2;
        a.rowSpan = 1;
        GridRect copy = new GridRect(a);
        Set<GridRect> set = new HashSet<>();
        set.add(a);
        set.add(copy);
        assertEquals(1, set.size());
        // A rect with swapped position and span is another rect.
        GridRect swapped = new GridRect();
        swapped.col = 2;
        swapped.row = 1;
        swapped.colSpan = 1;
        swapped.rowSpan = 2;
        assertNotEquals(a, swapped);
        // The copy does not follow later changes of its source.
        a.col = 3;
        assertEquals(1, copy.col);
        assertEquals("(1, 2) + (2, 1)", copy.toString());
    }

    @Test
    public void gridSpanParsesColumnsByRows() {
        assertEquals(new GridSpan(4, 5), GridSpan.parseGridSpan("4x5"));
        assertEquals(new GridSpan(12, 3), GridSpan.parseGridSpan("size 12x3"));
        assertNull(GridSpan.parseGridSpan("4 by 5"));
        assertNull(GridSpan.parseGridSpan(""));
        assertNull(GridSpan.parseGridSpan("99999999999x1"));
        assertNotEquals(new GridSpan(4, 5), new GridSpan(5, 4));
    }

    @Test
    public void defaultGridSpanComesFromTheCustomization() {
        // No customized size and no configured columns: the default string, 4x5, is used.
        assertEquals("4x5", GridSpanUtils.getCustomizedGridSize(res()));
        assertEquals(new GridSpan(4, 5), GridSpanUtils.getCustomizedGridSpan(res()));
        assertEquals(new GridSpan(4, 5), GridSpanUtils.getDefaultGridSpan(res()));
    }

    @Test
    public void customizedGridSizeFallsBackStepByStep() {
        // Configured columns with the default rows give a supported size.
        assertEquals("5x5", GridSpanUtils.getCustomizedGridSize(new GridResources(5, "")));
        // Unsupported columns fall back to the default columns with the same rows.
        assertEquals("4x5", GridSpanUtils.getCustomizedGridSize(new GridResources(7, "")));
        // A customized size string wins over the columns.
        assertEquals("6x6", GridSpanUtils.getCustomizedGridSize(new GridResources(5, "6x6")));
    }

    @Test
    public void gridSizeIndexIsClampedToTheListedSizes() {
        Resources res = res();
        int smallest = GridSizeIndexUtils.getSmallestIndex(res);
        int largest = GridSizeIndexUtils.getLargestIndex(res);
        assertEquals(GridSizeSetting.SIZE_3x4.mIndex, smallest);
        assertEquals(GridSizeSetting.SIZE_6x6.mIndex, largest);
        assertEquals(smallest, GridSizeIndexUtils.clampIndex(-5, res));
        assertEquals(largest, GridSizeIndexUtils.clampIndex(40, res));
        assertEquals(GridSizeSetting.SIZE_4x6.mIndex,
                GridSizeIndexUtils.clampIndex(GridSizeSetting.SIZE_4x6.mIndex, res));
    }

    @Test
    public void nextGridSizeSkipsSizesWithinOneCell() {
        Resources res = res();
        // 4x5 has 20 cells: the next larger is 4x6 (24), the next smaller 4x4 (16).
        assertEquals(GridSizeSetting.SIZE_4x6.mIndex,
                GridSizeIndexUtils.getNextLargerIndex(GridSizeSetting.SIZE_4x5.mIndex, res));
        assertEquals(GridSizeSetting.SIZE_4x4.mIndex,
                GridSizeIndexUtils.getNextSmallerIndex(GridSizeSetting.SIZE_4x5.mIndex, res));
        // 4x6 (24) is only one cell below 5x5 (25), so 5x5 steps down to 4x5 and up to 5x6.
        assertEquals(GridSizeSetting.SIZE_4x5.mIndex,
                GridSizeIndexUtils.getNextSmallerIndex(GridSizeSetting.SIZE_5x5.mIndex, res));
        assertEquals(GridSizeSetting.SIZE_5x6.mIndex,
                GridSizeIndexUtils.getNextLargerIndex(GridSizeSetting.SIZE_5x5.mIndex, res));
        // Nothing lies beyond the ends.
        assertEquals(-1,
                GridSizeIndexUtils.getNextLargerIndex(GridSizeSetting.SIZE_6x6.mIndex, res));
        assertEquals(-1,
                GridSizeIndexUtils.getNextSmallerIndex(GridSizeSetting.SIZE_3x4.mIndex, res));
    }

    /** The app's resources with other configured columns and customized size. */
    @SuppressWarnings("deprecation")
    private static final class GridResources extends Resources {
        private final int mColumns;
        private final String mCustomizedSize;

        GridResources(int columns, String customizedSize) {
            super(res().getAssets(), res().getDisplayMetrics(), res().getConfiguration());
            mColumns = columns;
            mCustomizedSize = customizedSize;
        }

        @Override
        public int getInteger(int id) {
            return id == R.integer.desktop_grid_columns ? mColumns : super.getInteger(id);
        }

        @Override
        public String getString(int id) {
            return id == R.string.customized_grid_size ? mCustomizedSize : super.getString(id);
        }
    }
}
