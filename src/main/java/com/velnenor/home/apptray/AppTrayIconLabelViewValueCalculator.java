package com.velnenor.home.apptray;

import android.content.res.Resources;

import com.velnenor.grid.Grid;
import com.velnenor.home.R;
import com.velnenor.home.settings.GridSizeSetting;

/**
 * Util class for calculating icon and text size related values in icon label text view.
 */
public final class AppTrayIconLabelViewValueCalculator {

    /**
     * Gives the icon size in pixels for a icon label text view.
     *
     * @param grid The grid, or null.
     * @param gridSetting The grid size setting, or null.
     * @param gridTextSize The size to use when grid or setting is missing.
     * @param isLandscapeOrientation True for landscape, false for portrait.
     * @return The icon size
     */
    public static int getIconSize(Grid grid, GridSizeSetting gridSetting, int gridTextSize,
            boolean isLandscapeOrientation) {
        int iconSize;
        // With no grid or setting, gridTextSize is used as the icon size, and the +2 below still
        // applies.
        if (gridSetting == null || grid == null) {
            iconSize = gridTextSize;
        } else if (!isLandscapeOrientation) {
            // Portrait uses ratio × cell height × width factor. For example, 0.5 × 200 × 0.8 = 80,
            // which returns 82.
            float iconHeight = gridSetting.mApptrayIconToCellHeightPortraitDefaultRatio
                    * grid.mCellHeight * gridSetting.getApptrayMaxIconWidthFactorInPortrait(
                    grid.mCellWidth, grid.mCellHeight);
            iconSize = Math.round(iconHeight);
        } else {
            float iconSizeHeight = grid.mCellHeight
                    * gridSetting.mApptrayIconToCellHeightLandscapeRatio;
            iconSize = Math.round(iconSizeHeight);
        }
        // Two pixels are added on every path, including the fallback.
        iconSize += 2;
        return iconSize;
    }

    /**
     * Gives the text size in pixels for a icon label text view.
     *
     * @param grid The grid, or null.
     * @param gridSetting The grid size setting, or null.
     * @param gridTextSize The size to use when grid or setting is missing.
     * @param res The resources.
     * @param isLandscapeOrientation True for landscape, false for portrait.
     * @return The text size.
     */
    public static int getTextSize(Grid grid, GridSizeSetting gridSetting, int gridTextSize,
            Resources res, boolean isLandscapeOrientation) {

        int textSize;
        if (gridSetting == null || grid == null) {
            textSize = gridTextSize;
        } else {
            textSize = getTextSizeFromGrid(grid, gridSetting, res, isLandscapeOrientation);
        }
        return textSize;
    }

    /**
     * Same as getTextSize when grid and setting exist. Only the fallback differs: a resource
     * dimension instead of a passed-in size.
     */
    public static int getMaxTextSize(Grid grid, GridSizeSetting gridSetting, Resources res,
            boolean isLandscapeOrientation) {
        int maxTextSize;
        if (gridSetting != null && grid != null) {
            maxTextSize = getTextSizeFromGrid(grid, gridSetting, res, isLandscapeOrientation);
        } else {
            maxTextSize = res.getDimensionPixelSize(R.dimen.apptray_icon_label_max_text_size);
        }
        return maxTextSize;
    }

    private static int getTextSizeFromGrid(Grid grid, GridSizeSetting gridSetting,
            Resources res, boolean isLandscapeOrientation) {

        int textSize;
        if (!isLandscapeOrientation) {
            final float factor = gridSetting.getApptrayMaxIconWidthFactorInPortrait(
                    grid.mCellWidth, grid.mCellHeight);
            final float textSizeFactor = factor * gridSetting.mApptrayTextLineToCellHeightPortraitDefaultRatio;
            final float textScaleFactor = GridSizeSetting.getTextSizeScaleFactor(res);

            final float textSizePx = textSizeFactor * grid.mCellHeight;
            final float maxTextWidth = textScaleFactor * textSizePx;
            final float iconAndIconLabelViewWidth = grid.mCellWidth;
            // Example: cell width 200, text size 40 px and scale 1.3 give a text width of 52 and a
            // ratio of 0.26. That is above 0.23, so the scale is capped at
            // mTextLineMaxScaleFactor.
            final float ratio = maxTextWidth / iconAndIconLabelViewWidth;
            // if maxTextWidth is bigger than 23% of iconAndIconLabelViewWidth then
            // cap the text scale factor at the text line max scale factor.
            final float calculatedTextSizeScaleFactor;
            if (ratio > 0.23f) {
                calculatedTextSizeScaleFactor = gridSetting.mTextLineMaxScaleFactor;
            } else {
                // Float.MAX_VALUE makes the min below always pick textScaleFactor, so the scale is
                // not capped.
                calculatedTextSizeScaleFactor = Float.MAX_VALUE;
            }
            final float textSizeWithScale =
                    textSizePx * Math.min(textScaleFactor, calculatedTextSizeScaleFactor);
            textSize = Math.round(textSizeWithScale);
        } else {
            float heightPx = grid.mCellHeight
                    * gridSetting.mApptrayTextLineToCellHeightLandscapeRatio;

            final float textScaleFactor = GridSizeSetting.getTextSizeScaleFactor(res);
            // Landscape applies the text scale factor with no cap.
            textSize = Math.round(heightPx * textScaleFactor);
        }
        return textSize;
    }
}
