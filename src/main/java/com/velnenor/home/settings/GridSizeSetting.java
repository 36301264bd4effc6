package com.velnenor.home.settings;

import android.content.res.Resources;

import com.velnenor.grid.GridSpan;
import com.velnenor.grid.GridSpanUtils;
import com.velnenor.home.R;
import com.velnenor.home.util.HomeUtils;

/**
 * Each constant bundles a grid size with its resource ids and layout ratios. Ratios are fractions
 * of cell height or width, except the scale factor and the stage height-to-width ratio.
 */
public enum GridSizeSetting {
    SIZE_3x4(
            R.drawable.cust_bar_gridsize_3x4,
            R.string.grid_size_3x4,
            3,
            4,
            0.6f /* desktop app icon height ratio portrait default */,
            0.6f /* desktop app icon height ratio landscape small */,
            0.6f /* desktop app icon height ratio landscape large */,
            0.14f /* desktop text line height ratio portrait default */,
            0.16f /* desktop text line height ratio landscape */,
            0.12f /* desktop multi text line height ratio portrait */,
            Float.MAX_VALUE /* text line max scale factor */,
            0.57f /* apptray app icon height ratio portrait default */,
            0.6f /* apptray app icon height ratio landscape */,
            0.134f /* apptray text line height ratio portrait default */,
            0.15f /* apptray text line height ratio landscape */,
            0.63f /* max app icon width ratio portrait */,
            0.63f /* stage app icon height ratio portrait default */,
            0.147f /* stage apptray text line height ratio portrait default */,
            1.3f /* stage cell height to cell width ratio portrait default */,
            0.147f /* stage margin portrait small modifier ratio */,
            0.147f /* stage margin portrait large modifier ratio */,
            0),
    SIZE_4x4(
            R.drawable.cust_bar_gridsize_4x4,
            R.string.grid_size_4x4,
            4,
            4,
            0.520f /* desktop app icon height ratio portrait default */,
            0.620f /* desktop app icon height ratio landscape small*/,
            0.620f /* desktop app icon height ratio landscape large*/,
            0.121f /* desktop text line height ratio portrait default */,
            0.160f /* desktop text line height ratio landscape */,
            0.121f /* desktop multi text line height ratio portrait */,
            Float.MAX_VALUE /* text line max scale factor */,
            0.480f /* apptray app icon height ratio portrait default */,
            0.620f /* apptray app icon height ratio landscape*/,
            0.110f /* apptray text line height ratio portrait default */,
            0.160f /* apptray text line height ratio landscape */,
            0.70f /* max app icon width ratio portrait */,
            0.63f /* stage app icon height ratio portrait default */,
            0.1466f /* stage apptray text line height ratio portrait default */,
            1.3f /* stage cell height to cell width ratio portrait default */,
            0.012f /* stage margin portrait small modifier ratio */,
            0.053f /* stage margin portrait large modifier ratio */,
            1),
    SIZE_4x5(
            R.drawable.cust_bar_gridsize_4x5,
            R.string.grid_size_4x5,
            4,
            5,
            0.6f /* app icon height ratio portrait default */,
            0.65f /* app icon height ratio landscape small */,
            0.77f /* app icon height ratio landscape large */,
            0.14f /* text line height ratio portrait default */,
            0.18f /* text line height ratio landscape */,
            0.14f /* multi text line height ratio portrait */,
            1.15f /* text line max scale factor */,
            0.55f /* apptray app icon height ratio portrait default */,
            0.62f /* apptray app icon height ratio landscape */,
            0.13f /* apptray text line height ratio portrait default */,
            0.155f /* apptray text line height ratio landscape */,
            0.70f /* max app icon width ratio portrait */,
            0.667f /* stage app icon height ratio portrait default */,
            0.167f /* stage apptray text line height ratio portrait default */,
            1.18f /* stage cell height to cell width ratio portrait default */,
            0.0015f /* stage margin portrait small modifier ratio */,
            0.046f /* stage margin portrait large modifier ratio */,
            2),
    SIZE_4x6(
            R.drawable.cust_bar_gridsize_4x6,
            R.string.grid_size_4x6,
            4,
            6,
            0.60f /* desktop app icon height ratio portrait default */,
            0.620f /* desktop app icon height ratio landscape small*/,
            0.85f /* desktop app icon height ratio landscape large*/,
            0.140f /* desktop text line height ratio portrait default */,
            0.180f /* desktop text line height ratio landscape */,
            0.138f /* desktop multi text line height ratio portrait */,
            1.15f /* text line max scale factor */,
            0.530f /* apptray app icon height ratio portrait default */,
            0.550f /* apptray app icon height ratio landscape*/,
            0.130f /* apptray text line height ratio portrait default */,
            0.147f /* apptray text line height ratio landscape */,
            0.700f /* max app icon width ratio portrait */,
            0.62183f /* stage app icon height ratio portrait default */,
            0.1462f /* stage apptray text line height ratio portrait default */,
            1.0833f /* stage cell height to cell width ratio portrait default */,
            0.012f /* stage margin portrait small modifier ratio */,
            0.023f /* stage margin portrait large modifier ratio */,
            3),
    SIZE_5x5(
            R.drawable.cust_bar_gridsize_5x5,
            R.string.grid_size_5x5,
            5,
            5,
            0.55f /* app icon height ratio portrait default */,
            0.62f /* app icon height ratio landscape small */,
            0.77f /* app icon height ratio landscape large */,
            0.14f /* text line height ratio portrait default */,
            0.18f /* text line height ratio landscape */,
            0.138f /* multi text line height ratio portrait */,
            1.15f /* text line max scale factor */,
            0.53f /* apptray app icon height ratio portrait default */,
            0.70f /* apptray app icon height ratio landscape */,
            0.13f /* apptray text line height ratio portrait default */,
            0.147f /* apptray text line height ratio landscape */,
            0.77f /* max app icon width ratio portrait */,
            0.69163f /* stage app icon height ratio portrait default */,
            0.17392f /* stage apptray text line height ratio portrait default */,
            1.0833f /* stage cell height to cell width ratio portrait default */,
            0.00f /* stage margin portrait small modifier ratio */,
            0.028f /* stage margin portrait large modifier ratio */,
            4),
    SIZE_5x6(
            R.drawable.cust_bar_gridsize_5x6,
            R.string.grid_size_5x6,
            5,
            6,
            0.6f /* app icon height ratio portrait default */,
            0.6f /* app icon height ratio landscape small*/,
            0.85f /* app icon height ratio landscape large*/,
            0.14f /* text line height ratio portrait default */,
            0.18f /* text line height ratio landscape */,
            0.138f /* multi text line height ratio portrait */,
            1.15f /* text line max scale factor */,
            0.53f /* apptray app icon height ratio portrait default */,
            0.7f /* apptray app icon height ratio landscape */,
            0.13f /* apptray text line height ratio portrait default */,
            0.147f /* apptray text line height ratio landscape */,
            0.77f /* max app icon width ratio portrait */,
            0.635242f /* stage app icon height ratio portrait default */,
            0.1462f /* stage apptray text line height ratio portrait default */,
            1.0833f /* stage cell height to cell width ratio portrait default */,
            0.00f /* stage margin portrait small modifier ratio */,
            0.012f /* stage margin portrait large modifier ratio */,
            5),
    SIZE_6x6(
            R.drawable.cust_bar_gridsize_6x6,
            R.string.grid_size_6x6,
            6,
            6,
            0.566372f /* app icon height ratio portrait default */,
            0.6f /* app icon height ratio landscape small */,
            0.75f /* app icon height ratio landscape large */,
            0.132743f /* text line height ratio portrait default */,
            0.18f /* text line height ratio landscape */,
            0.132743f /* multi text line height ratio portrait */,
            1.15f /* text line max scale factor */,
            0.475836f /* apptray app icon height ratio portrait default */,
            0.6887f /* apptray app icon height ratio landscape */,
            0.111524f /* apptray text line height ratio portrait default */,
            0.198675f /* apptray text line height ratio landscape */,
            0.76f /* max app icon width ratio portrait */,
            0.643216f /* stage app icon height ratio portrait default */,
            0.150754f /* stage apptray text line height ratio portrait default */,
            0.991776f /* stage cell height to cell width ratio portrait default */,
            0.00f /* stage margin portrait small modifier ratio */,
            0.005f /* stage margin portrait large modifier ratio */,
            6);

    /**
     * Resource id used to generate icons.
     */
    public final int mDrawableResId;
    /**
     * Resource id used to generate names.
     */
    private final int mStringResId;

    /**
     * Number of columns in grid.
     */
    public final int mNumberOfColumns;

    /**
     * Number of rows in grid.
     */
    public final int mNumberOfRows;

    /**
     * Adjust the ratio of app icon heights for desktop.
     */
    private final float mDesktopIconToCellHeightPortraitDefaultRatio;
    /**
     * Adjust the ratio of app icon heights for desktop.
     */
    private final float mDesktopIconToCellHeightLandscapeSmallRatio;
    /**
     * Adjust the ratio of app icon heights for desktop.
     */
    private final float mDesktopIconToCellHeightLandscapeLargeRatio;

    /**
     * Adjust the ratio of text line heights for desktop.
     */
    public final float mDesktopTextLineToCellHeightPortraitDefaultRatio;
    /**
     * This is the text line height as a fraction of cell height on the desktop in landscape.
     */
    public final float mDesktopTextLineToCellHeightLandscapeRatio;
    /**
     * This is the text line height fraction for desktop labels that wrap to more than one line.
     */
    public final float mDesktopMultiTextLineToCellHeightDefaultRatio;

    /**
     * Maximum text line scale factor.
     */
    public final float mTextLineMaxScaleFactor;

    /**
     * Adjust the ratio of app icon heights in app tray.
     */
    public final float mApptrayIconToCellHeightPortraitDefaultRatio;
    /**
     * Adjust the ratio of app icon heights in app tray.
     */
    public final float mApptrayIconToCellHeightLandscapeRatio;

    /**
     * Adjust the ratio of text line heights in app tray.
     */
    public final float mApptrayTextLineToCellHeightPortraitDefaultRatio;
    /**
     * This is the text line height as a fraction of cell height in the app tray in landscape.
     */
    public final float mApptrayTextLineToCellHeightLandscapeRatio;

    /**
     * Adjust the ratio between icon and cell widths in portrait.
     */
    private final float mMaxIconToCellWidthPortraitRatio;

    /**
     * Adjust the ratio of app icon heights in stage layout.
     */
    public final float mStageIconToCellHeightPortraitDefaultRatio;

    /**
     * Adjust the ratio of text line heights in stage layout
     */
    public final float mStageTextLineToCellHeightPortraitDefaultRatio;

    /**
     * Adjust the ratio between cell heights and cell widths in stage layout.
     */
    public final float mStageCellHeightToCellWidthPortraitDefaultRatio;
    /**
     * Adjust margins on top and bottom of stage layout in small screens.
     */
    public final float mStageMarginPortraitSmallModifierRatio;
    /**
     * Adjust margins on top and bottom of stage layout in large screens.
     */
    public final float mStageMarginPortraitLargeModifierRatio;

    /**
     * Index of the setting.
     */
    public final int mIndex;

    /**
     * Twenty-one positional arguments are mostly floats. Swapping two ratios still compiles, so
     * keep the order exactly as the field list and the constant comments give it.
     */
    GridSizeSetting(
            int drawableResId,
            int stringResId,
            int numberOfColumns,
            int numberOfRows,
            float desktopIconToCellHeightPortraitDefaultRatio,
            float desktopIconToCellHeightLandscapeSmallRatio,
            float desktopIconToCellHeightLandscapeLargeRatio,
            float desktopTextLineToCellHeightPortraitDefaultRatio,
            float desktopTextLineToCellHeightLandscapeRatio,
            float desktopMultiTextLineToCellHeightDefaultRatio,
            float textLineMaxScaleFactor,
            float apptrayIconToCellHeightPortraitDefaultRatio,
            float apptrayIconToCellHeightLandscapeRatio,
            float apptrayTextLineToCellHeightPortraitDefaultRatio,
            float apptrayTextLineToCellHeightLandscapeRatio,
            float maxIconToCellWidthPortraitRatio,
            float stageIconToCellHeightPortraitDefaultRatio,
            float stageTextLineToCellHeightPortraitDefaultRatio,
            float stageCellHeightToCellWidthPortraitDefaultRatio,
            float stageMarginPortraitSmallModifierRatio,
            float stageMarginPortraitLargeModifierRatio,
            int index) {
        mDrawableResId = drawableResId;
        mStringResId = stringResId;
        mNumberOfColumns = numberOfColumns;
        mNumberOfRows = numberOfRows;
        mDesktopIconToCellHeightPortraitDefaultRatio =
                desktopIconToCellHeightPortraitDefaultRatio;
        mDesktopIconToCellHeightLandscapeSmallRatio =
                desktopIconToCellHeightLandscapeSmallRatio;
        mDesktopIconToCellHeightLandscapeLargeRatio =
                desktopIconToCellHeightLandscapeLargeRatio;
        mDesktopTextLineToCellHeightPortraitDefaultRatio =
                desktopTextLineToCellHeightPortraitDefaultRatio;
        mDesktopTextLineToCellHeightLandscapeRatio =
                desktopTextLineToCellHeightLandscapeRatio;
        mDesktopMultiTextLineToCellHeightDefaultRatio =
                desktopMultiTextLineToCellHeightDefaultRatio;
        mTextLineMaxScaleFactor = textLineMaxScaleFactor;
        mApptrayIconToCellHeightPortraitDefaultRatio =
                apptrayIconToCellHeightPortraitDefaultRatio;
        mApptrayIconToCellHeightLandscapeRatio =
                apptrayIconToCellHeightLandscapeRatio;
        mApptrayTextLineToCellHeightPortraitDefaultRatio =
                apptrayTextLineToCellHeightPortraitDefaultRatio;
        mApptrayTextLineToCellHeightLandscapeRatio =
                apptrayTextLineToCellHeightLandscapeRatio;
        mMaxIconToCellWidthPortraitRatio = maxIconToCellWidthPortraitRatio;
        mStageIconToCellHeightPortraitDefaultRatio =
                stageIconToCellHeightPortraitDefaultRatio;
        mStageTextLineToCellHeightPortraitDefaultRatio =
                stageTextLineToCellHeightPortraitDefaultRatio;
        mStageCellHeightToCellWidthPortraitDefaultRatio =
                stageCellHeightToCellWidthPortraitDefaultRatio;
        mStageMarginPortraitSmallModifierRatio =
                stageMarginPortraitSmallModifierRatio;
        mStageMarginPortraitLargeModifierRatio =
                stageMarginPortraitLargeModifierRatio;
        mIndex = index;
    }

    /**
     * For example, SIZE_4x5 gives 20 cells.
     */
    public final int getNumberOfCells() {
        return mNumberOfColumns * mNumberOfRows;
    }

    /**
     * Get localized name of setting.
     *
     * @param res resources
     * @return Localized name of the setting.
     */
    public final String getString(Resources res) {
        return res.getString(mStringResId);
    }

    /**
     * @return float scale of text size
     */
    public static float getTextSizeScaleFactor(Resources res) {
        // scaledDensity is density times the user's font scale, so this returns the font scale. It
        // is 1.0 at the default font size.
        return res.getDisplayMetrics().scaledDensity / res.getDisplayMetrics().density;
    }

    /**
     * @return Get factor that has to be multiplied with icon width in portrait mode to avoid icon
     *         being excessively stretched in desktop mode.
     */
    public final float getDesktopMaxIconWidthFactorInPortrait(float width, float height) {
        // If the icon height this ratio gives for the cell would exceed the largest allowed icon
        // width, return a factor below 1 that shrinks it to that width. For SIZE_4x4 with a 100 x
        // 150 cell: 0.52 * 150 = 78 > 0.70 * 100 = 70, so the factor is 70 / 78, about 0.897.
        if (mDesktopIconToCellHeightPortraitDefaultRatio * height
                > mMaxIconToCellWidthPortraitRatio * width) {
            return mMaxIconToCellWidthPortraitRatio * width
                        / (mDesktopIconToCellHeightPortraitDefaultRatio * height);
        }
        return 1f;
    }

    /**
     * @return Icon size in px in landscape dependent on cell height.
     */
    public final int getDesktopIconSizeInLandscapeFromCellHeight(float cellHeight, boolean hasTextLabels) {
        // Use the smaller ratio whenever a label has to fit below the icon. Grids with more than
        // four rows get the larger ratio unless the caller says labels are shown. For SIZE_4x6 and
        // a 100 px cell, that is 85 px without labels and 62 px with them.
        return Math.round(cellHeight * ((allowDesktopTextLabelsInLandscape() || hasTextLabels)
                ? mDesktopIconToCellHeightLandscapeSmallRatio
                : mDesktopIconToCellHeightLandscapeLargeRatio));
    }

    /**
     * This is true only for SIZE_3x4 and SIZE_4x4. Adding a constant with four or fewer rows also
     * enables landscape labels for it.
     */
    public final boolean allowDesktopTextLabelsInLandscape() {
        return mNumberOfRows <= 4;
    }
    
    /**
     * @return Icon size in px in portrait mode
     */
    public final int getDesktopIconSizeInPortrait(float cellWidth, float cellHeight) {
        // The width factor caps the result at mMaxIconToCellWidthPortraitRatio * cellWidth.
        // Continuing the SIZE_4x4 example, round(150 * 0.52 * 0.897) = 70 px instead of 78.
        return Math.round(cellHeight * mDesktopIconToCellHeightPortraitDefaultRatio
                * getDesktopMaxIconWidthFactorInPortrait(cellWidth, cellHeight));
    }

    /**
     * @return Get factor that has to be multiplied with icon width in portrait mode to avoid icon
     *         being excessively stretched in apptray mode.
     */
    public final float getApptrayMaxIconWidthFactorInPortrait(float width, float height) {
        // This is the same cap as the desktop one, but it uses the app tray height ratio. For
        // SIZE_6x6 with a 70 x 120 cell: 0.475836 * 120 ≈ 57.1 > 0.76 * 70 = 53.2, so the factor
        // is about 0.932. With a cell 80 wide it stays 1.
        if (mApptrayIconToCellHeightPortraitDefaultRatio * height
                > mMaxIconToCellWidthPortraitRatio * width) {
            return mMaxIconToCellWidthPortraitRatio * width
                    / (mApptrayIconToCellHeightPortraitDefaultRatio * height);
        }
        return 1f;
    }

    /**
     * @return GridSetting from string given of size "NxN"
     */
    public static GridSizeSetting fromDesktopCustomization(Resources res) {
        // This returns null if grid size changes are disabled or if the customized size is not one
        // of the listed sizes. A listed size that matches no constant's localized name makes
        // fromString throw.
        if (res.getBoolean(R.bool.allow_grid_size_change)) {
            String size = GridSpanUtils.getCustomizedGridSize(res);
            if (HomeUtils.arrayContains(
                    res.getStringArray(R.array.possible_sorted_grid_sizes), size)) {
                return fromString(size, res);
            }
        }

        return null;
    }

    /**
     * @param string Result from {@link #getString(Resources)}.
     * @return Reference to corresponding value.
     */
    public static GridSizeSetting fromString(String string, Resources res) {
        // This matches the localized name from the current Resources, so a string saved under
        // another locale may not be found. If no constant matches, it throws.
        for (GridSizeSetting val : values()) {
            if (val.getString(res).equals(string)) {
                return val;
            }
        }
        throw new IllegalArgumentException("Failed to convert string to GridSizeSetting");
    }

    /**
     * @param index Index to search for.
     * @return GridSizeSetting corresponding to index
     */
    public static GridSizeSetting fromIndex(int index) {
        // mIndex is set explicitly, not taken from ordinal(). Keep indexes unique, because the
        // first match wins and an unused index throws.
        for (GridSizeSetting val : values()) {
            if (val.mIndex == index) {
                return val;
            }
        }
        throw new IllegalArgumentException("Failed to convert index to GridSizeSetting");
    }

    /**
     * @return Reference to corresponding value.
     */
    public static GridSizeSetting fromSpan(GridSpan span) {
        // The span must be non-null. Unsupported dimensions throw just as in fromColsAndRows.
        return fromColsAndRows(span.columns, span.rows);
    }

    /**
     * Each columns/rows pair occurs once among the constants. Unsupported pairs throw, so call
     * supportsColsAndRows first when the input is not known to be valid.
     */
    public static GridSizeSetting fromColsAndRows(int columns, int rows) {
        for (GridSizeSetting val : values()) {
            if (val.mNumberOfColumns == columns && val.mNumberOfRows == rows) {
                return val;
            }
        }
        throw new IllegalArgumentException("Failed to convert integers to GridSizeSetting");
    }

    /**
     * This is the non-throwing check that pairs with fromColsAndRows. The two loops must use the
     * same match rule.
     */
    public static boolean supportsColsAndRows(int columns, int rows) {
        for (GridSizeSetting val : values()) {
            if (val.mNumberOfColumns == columns && val.mNumberOfRows == rows) {
                return true;
            }
        }
        return false;
    }
}
