package com.velnenor.home.desktop;

import android.content.res.Resources;

import com.velnenor.home.R;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.storage.GridData;

/**
 * This class is responsible for calculating initial values for {@link DesktopIconLabelView} instances.
 */
public final class DesktopIconLabelViewValueCalculator {


    /**
     * @param grid the current GridData, needed to find the desktop grid size settings
     * @param gridSizeSetting keeps some desktop settings values
     * @param textSize value for text size, as fetched from the normal layouting file
     * @param displayTheDetailName if detailed names should be displayed
     * @param resources to load the new text size from
     * @return new value for the text size
     */
    public static int getTextSize(
            GridData grid, GridSizeSetting gridSizeSetting, int textSize,
            boolean displayTheDetailName, Resources resources, boolean isLandscape) {
        // Without both grid objects the caller's layout size is returned. With them, textSize is
        // ignored and the size comes only from the grid.
        if (grid == null || gridSizeSetting == null) {
            return textSize;
        } else {
            return getTextSizeFromGrid(grid, gridSizeSetting,
                    displayTheDetailName, resources, isLandscape);
        }
    }

    /**
     * @param grid the current GridData, needed to find the desktop grid size settings
     * @param settings {@link GridSizeSetting} to load the new text size from
     * @param displayTheDetailName if detailed names should be displayed
     * @param res {@link Resources} to load the new text size from
     * @return new value for the max text size
     */
    public static int getMaxTextSize(
            GridData grid, GridSizeSetting settings,
            boolean displayTheDetailName, Resources res, boolean isLandscape) {
        // Unlike getTextSize, the fallback here comes from resources rather than a caller value,
        // and it depends on whether multi-line names are shown.
        if (grid != null && settings != null) {
            return getTextSizeFromGrid(grid, settings, displayTheDetailName, res, isLandscape);
        } else if (displayTheDetailName) {
            return res.getDimensionPixelSize(R.dimen.desktop_multi_line_icon_label_max_text_size);
        } else {
            return res.getDimensionPixelSize(R.dimen.desktop_icon_label_max_text_size);
        }
    }

    /**
     * Landscape scales only by cell height and never caps the user scale. Portrait also applies
     * the icon width factor and may cap the user scale.
     */
    private static int getTextSizeFromGrid(GridData grid, GridSizeSetting gridSizeSetting,
            boolean displayTheDetailName, Resources res, boolean isLandscape) {

        int textSize;
        if (isLandscape) {
            float cellHeight = grid.cellHeightLand;
            float defaultTextLineRatio = gridSizeSetting.mDesktopTextLineToCellHeightLandscapeRatio;
            textSize = Math.round(defaultTextLineRatio * cellHeight * GridSizeSetting
                    .getTextSizeScaleFactor(res));
        } else {
            float cellWidth = grid.cellWidthPort;
            float cellHeight = grid.cellHeightPort;
            float scaleForUserPreference = GridSizeSetting.getTextSizeScaleFactor(res);
            float maxWidthFactor = gridSizeSetting.getDesktopMaxIconWidthFactorInPortrait(cellWidth, cellHeight);

            boolean useMaxScale;
            float textLineRatio;
            // Multi-line labels always have the user scale capped at mTextLineMaxScaleFactor.
            if (displayTheDetailName) {
                useMaxScale = true;
                textLineRatio = gridSizeSetting.mDesktopMultiTextLineToCellHeightDefaultRatio * maxWidthFactor;
            } else {
                textLineRatio = gridSizeSetting.mDesktopTextLineToCellHeightPortraitDefaultRatio * maxWidthFactor;
                // Limit the user scale only when the text would be large relative to the cell width.
                useMaxScale = textLineRatio * cellHeight * scaleForUserPreference / cellWidth > 0.23;
            }
            // Float.MAX_VALUE makes Math.min keep the user scale, so no cap applies. Example:
            // ratio 0.1, cell height 200, user scale 1.3, limit 1.15 gives round(0.1*200*1.15) =
            // 23 when capped and 26 when not.
            float maxScaleLimit = useMaxScale
                    ? gridSizeSetting.mTextLineMaxScaleFactor : Float.MAX_VALUE;
            textSize = Math.round(textLineRatio * cellHeight
                    * Math.min(scaleForUserPreference, maxScaleLimit));
        }
        return textSize;
    }

    /**
     * @param grid the current GridData, needed to find the desktop grid size settings
     * @param gridSizeSetting keeps some desktop settings values
     * @param iconSize icon size to use when no grid settings are available
     * @param displayTheDetailName if detailed names should be displayed
     * @return the height (scaled) of the icon
     */
    public static int getIconSize(
            GridData grid, GridSizeSetting gridSizeSetting, int iconSize,
            boolean displayTheDetailName, boolean isLandscape) {

        // The padding below is added in every branch, including the caller-supplied fallback size.
        int iconHeightWithPadding;
        if (grid != null && gridSizeSetting != null) {
            if (isLandscape) {
                iconHeightWithPadding = gridSizeSetting.getDesktopIconSizeInLandscapeFromCellHeight(
                        grid.cellHeightLand, displayTheDetailName);
            } else {
                iconHeightWithPadding = gridSizeSetting.getDesktopIconSizeInPortrait(
                        grid.cellWidthPort, grid.cellHeightPort);
            }
        } else {
            iconHeightWithPadding = iconSize;
        }
        // Add a fixed padding of two.
        return iconHeightWithPadding + 2;
    }
}
