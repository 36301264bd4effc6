/*
 * Checks the grid size enum against the grid choices listed in the app's resources. Each choice
 * string parses to a size that converts back to the same string, index, columns and rows, and
 * span. No two choices share a size or an index, and together they cover every enum value. Sizes
 * outside the list are refused, and the icon size methods are checked against fixed cell
 * measurements.
 */
package com.velnenor.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The grid sizes the user can choose, and how each one sizes the icons. */
@RunWith(RobolectricTestRunner.class)
public class GridSizeSettingTest {

    private static Resources res() {
        return RuntimeEnvironment.getApplication().getResources();
    }

    @Test
    public void everyChoiceMapsBackToItsSize() {
        Set<GridSizeSetting> seen = new HashSet<>();
        Set<Integer> indexes = new HashSet<>();
        // Each choice is written as columns, x, rows, as the assertion after parsing shows, for
        // example 5x5.
        for (String choice : res().getStringArray(R.array.possible_sorted_grid_sizes)) {
            GridSizeSetting size = GridSizeSetting.fromString(choice, res());
            assertEquals(choice, size.mNumberOfColumns + "x" + size.mNumberOfRows);
            assertEquals(choice, size.getString(res()));
            assertEquals(size, GridSizeSetting.fromIndex(size.mIndex));
            assertEquals(size, GridSizeSetting.fromColsAndRows(size.mNumberOfColumns,
                    size.mNumberOfRows));
            assertEquals(size, GridSizeSetting.fromSpan(
                    new GridSpan(size.mNumberOfColumns, size.mNumberOfRows)));
            assertTrue(GridSizeSetting.supportsColsAndRows(size.mNumberOfColumns,
                    size.mNumberOfRows));
            assertTrue(seen.add(size));
            assertTrue(indexes.add(size.mIndex));
        }
        // Together with the uniqueness checks above, equal counts mean every enum value appears
        // exactly once in the resource array.
        assertEquals(GridSizeSetting.values().length, seen.size());
        // The default customization is one of the choices.
        assertEquals(GridSizeSetting.fromString(res().getString(R.string.customized_default_grid_size),
                res()), GridSizeSetting.fromDesktopCustomization(res()));
    }

    @Test
    public void sizesOutsideTheChoicesAreRefused() {
        // 7 by 7 is not a choice, so the check answers false and each lookup throws instead of
        // returning a default.
        assertFalse(GridSizeSetting.supportsColsAndRows(7, 7));
        assertThrows(IllegalArgumentException.class, () -> GridSizeSetting.fromColsAndRows(7, 7));
        assertThrows(IllegalArgumentException.class, () -> GridSizeSetting.fromString("7x7", res()));
        assertThrows(IllegalArgumentException.class, () -> GridSizeSetting.fromIndex(99));
    }

    @Test
    public void iconSizesFollowTheCell() {
        // A cell too narrow for the icon height caps the icon at the widest icon allowed.
        assertEquals(70, GridSizeSetting.SIZE_4x4.getDesktopIconSizeInPortrait(100, 150));
        // A cell 200 wide and 100 high gives 52, below the 70 that the narrow, taller cell gets.
        assertEquals(52, GridSizeSetting.SIZE_4x4.getDesktopIconSizeInPortrait(200, 100));
        // In landscape a grid of more than four rows gives the larger icon unless labels show.
        assertEquals(85, GridSizeSetting.SIZE_4x6.getDesktopIconSizeInLandscapeFromCellHeight(100,
                false));
        assertEquals(62, GridSizeSetting.SIZE_4x6.getDesktopIconSizeInLandscapeFromCellHeight(100,
                true));
        // A four-row grid with labels hidden gets 62 from the same cell height, the same as the
        // six-row grid with labels shown.
        assertEquals(62, GridSizeSetting.SIZE_4x4.getDesktopIconSizeInLandscapeFromCellHeight(100,
                false));
        // A cell 80 wide and 120 high needs no shrinking, so the factor is exactly 1; the 70-wide
        // cell gets a factor below one, written out in the expected value and compared within
        // 1e-4.
        assertEquals(1f, GridSizeSetting.SIZE_6x6.getApptrayMaxIconWidthFactorInPortrait(80, 120),
                0f);
        assertEquals(53.2f / (0.475836f * 120),
                GridSizeSetting.SIZE_6x6.getApptrayMaxIconWidthFactorInPortrait(70, 120), 1e-4f);
    }
}
