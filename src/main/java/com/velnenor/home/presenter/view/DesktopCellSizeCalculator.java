package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.R;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.util.LayoutUtils;

/**
 * Class for calculating and updating the Desktop cell size depending on the current grid size.
 */
public final class DesktopCellSizeCalculator {

    /**
     * Calculates cell sizes for both Desktop and Stage.
     *
     * @param context Context
     * @param cols Current Desktop column count
     * @param rows Current Desktop row count
     * @return Grid data with the calculated cell sizes
     */
    public static GridData calculateSize(Context context, int cols, int rows) {
        Resources res = context.getResources();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point landscapePoint = new Point();
        Point portraitPoint = new Point();
        // getCurrentSizeRange fills the first point with the smallest width and height and the
        // second with the largest. So landscapePoint.y is the landscape height, portraitPoint.x
        // the landscape width, landscapePoint.x the portrait width and portraitPoint.y the
        // portrait height.
        display.getCurrentSizeRange(landscapePoint, portraitPoint);
        float gridHeightLand = landscapePoint.y
                - res.getDimension(R.dimen.desktop_grid_bottom_margin_land)
                - res.getDimension(R.dimen.desktop_grid_top_margin_land);
        float gridWidthLand = portraitPoint.x
                - res.getDimension(R.dimen.desktop_grid_left_margin_land)
                - res.getDimension(R.dimen.desktop_grid_right_margin_land);
        float zDepth = calculateZoomDepth(context, gridHeightLand, rows);
        int desktopCellWidthLand;
        int desktopCellHeightLand;
        // A zero depth means the rows fit at full scale, so the cells simply divide the landscape
        // grid.
        if (Utils.equals(zDepth, 0.0f)) {
            desktopCellWidthLand = LayoutUtils.roundToDpPx(res, gridWidthLand / cols);
            desktopCellHeightLand = LayoutUtils.roundToDpPx(res, gridHeightLand / rows);
        } else {
            // The depth is multiplied by the same density product that calculateZoomDepth divided
            // by, before it is turned back into a scale. Cells are then sized against the grid
            // divided by that scale.
            float zoom = LayoutUtils.getScalingFromZ(context, zDepth
                    * (LayoutUtils.getScreenDensity(context) * 163.2f));
            desktopCellWidthLand = LayoutUtils.roundToDpPx(res, gridWidthLand / zoom / cols);
            desktopCellHeightLand = LayoutUtils.roundToDpPx(res, gridHeightLand / zoom / rows);
        }

        Grid horizontalPortraitGridPort = null;
        Grid horizontalPortraitGridLand = null;
        // The landscape stage grid exists only when the portrait layout is used in landscape. It
        // spans the rounded cell width times cols, so its width matches the desktop cells exactly
        // rather than the raw grid width.
        if (LayoutUtils.usePortraitLayoutInLandscapeOrientation(context)) {
            // Stage landscape grid
            horizontalPortraitGridLand = calculateHorizontalStageGridLandscape(context,
                    desktopCellWidthLand * cols);
        }

        // Desktop - portrait
        float gridWidthPort = landscapePoint.x
                - res.getDimension(R.dimen.desktop_grid_left_margin_port)
                - res.getDimension(R.dimen.desktop_grid_right_margin_port);
        int desktopCellWidthPort = LayoutUtils.roundToDpPx(res, gridWidthPort / cols);

        // The stage grid must be computed before the portrait cell height, because that height
        // subtracts the stage cell height from the portrait height.
        horizontalPortraitGridPort = calculateStageGridPortrait(context, cols, rows,
                desktopCellWidthPort * cols, portraitPoint.y);

        // Desktop cell height portrait is calculated based on stage cell height.
        int desktopCellHeightPort = LayoutUtils.roundToDpPx(res, (portraitPoint.y
                - horizontalPortraitGridPort.mCellHeight
                - res.getDimension(R.dimen.desktop_grid_bottom_margin_port)
                - res.getDimension(R.dimen.desktop_grid_top_margin_port)) / rows);

        GridData gridData = new GridData(cols, rows, desktopCellWidthPort, desktopCellHeightPort,
                desktopCellWidthLand, desktopCellHeightLand);

        // Update Stage
        gridData.stageData.setHorizontalDefaultPortraitGrid(horizontalPortraitGridPort);
        // Without a landscape stage grid, the stage's landscape grid is not set here.
        if (horizontalPortraitGridLand != null) {
            gridData.stageData.setHorizontalDefaultLandscapeGrid(horizontalPortraitGridLand);
        }

        return gridData;
    }

    /**
     * Calculates the zoom depth needed to fit the rows in the landscape grid height.
     *
     * @param context Context
     * @param gridHeightLand The largest grid height for Desktop.
     * @param rows Current Desktop row count
     * @return Calculated grid depth, 0 if no zoom is needed
     */
    public static float calculateZoomDepth(Context context, float gridHeightLand, int rows) {
        Resources res = context.getResources();
        float zoomFactor = 1.05f;
        int cellHeightForZoom = LayoutUtils.roundToDpPx(res,
                res.getDimension(R.dimen.min_cell_height) * zoomFactor);
        // Rows are checked against a cell 5% taller than the minimum, and scaling below 1 means
        // they do not fit. Example: a 900 px grid, a 105 px cell and 10 rows give 900 / 1050 ≈
        // 0.86, so a non-zero depth is returned.
        float scaling = gridHeightLand / ((float) cellHeightForZoom * rows);
        float zDepth = 0.0f;
        if (scaling < 1.0f) {
            // The depth is returned divided by density times 163.2, and calculateSize multiplies
            // by the same product.
            zDepth = LayoutUtils.getZFromScaling(context, scaling) /
                    (LayoutUtils.getScreenDensity(context) * 163.2f);
        }
        return zDepth;
    }

    /**
     * Calculates all grid data for the Horizontal stage.
     *
     * @param context Context
     * @param cols Number of Desktop columns
     * @param rows Number of Desktop rows
     * @param gridWidth Width of the horizontal grid. It is the sum of all horizontal Stage cells
     *            width.
     * @param gridHeight Portrait screen height.
     * @return Calculated grid size
     */
    public static Grid calculateStageGridPortrait(Context context, int cols, int rows,
            float gridWidth, int gridHeight) {
        Grid horizontalPortraitGrid;
        Resources res = context.getResources();
        int cols_stage = res.getInteger(R.integer.stage_horizontal_grid_columns);
        int cellHeight_stage;
        int cellWidth_stage;

        float maxCellHeightStagePortrait;
        // Computed sizing applies only when grid size changes are allowed and this column and row
        // pair is a supported setting. Otherwise the stage uses the fixed cell height resource.
        if ((res.getBoolean(R.bool.allow_grid_size_change)
                && GridSizeSetting.supportsColsAndRows(cols, rows))) {
            GridSizeSetting currentSetting = GridSizeSetting.fromColsAndRows(cols, rows);

            // With fewer desktop than stage columns the stage width shrinks. Example: 5 stage and
            // 4 desktop columns give 1.25, then 1 - 0.25 / 4 = 0.9375. The width is scaled by that
            // plus the setting's multiplier, capped at 1, so it never grows.
            if (cols < cols_stage) {
                // There is a need to adjust the margins for the stage page.
                float desktopToStageWidthRatio = (float) cols_stage / cols;
                float multiplier = 1.0f;

                if (cols_stage <= 5) {
                    multiplier = currentSetting.mStageMarginPortraitSmallModifierRatio;
                } else {
                    multiplier = currentSetting.mStageMarginPortraitLargeModifierRatio;
                }
                float gridWidthRatio = desktopToStageWidthRatio - 1;
                gridWidthRatio = gridWidthRatio / (cols_stage - 1);
                gridWidthRatio = 1 - gridWidthRatio;
                gridWidth *= Math.min(gridWidthRatio + multiplier, 1.0f);
            }
            // Calculate height of stage first.
            // Stage width is already known and can be purely set as fraction of screen width.
            cellWidth_stage = Math.round(gridWidth / cols_stage);
            // Cell height of stage in portrait should crop of cell height * rows on top and bot.
            float maxCellHeightStagePortraitFirstLimit;
            float topMargin = res.getDimension(R.dimen.desktop_grid_top_margin_port);
            float bottomMargin = res.getDimension(R.dimen.desktop_grid_bottom_margin_port);
            float minCellHeight = res.getDimension(R.dimen.min_cell_height);
            // The first limit leaves room for rows of minimum height and goes negative with many
            // rows. The second limit is a square cell. The larger of the two caps the ratio-based
            // height below.
            maxCellHeightStagePortraitFirstLimit = gridHeight - bottomMargin - topMargin
                    - minCellHeight * rows;

            // The second stage portrait max cell height limit,
            // doesn't crop top and bottom as the first.
            float maxCellHeightStagePortraitSencondLimit = cellWidth_stage;

            // Allow height to be at most the value of the biggest limit,
            // to prevent it from being to short.
            maxCellHeightStagePortrait = Math.max(maxCellHeightStagePortraitFirstLimit,
                    maxCellHeightStagePortraitSencondLimit);

            // Cell height stage portrait is based on the Desktop portrait grid
            // height to width ratio.
            Point landscapePoint = new Point();
            Point portraitPoint = new Point();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            display.getCurrentSizeRange(landscapePoint, portraitPoint);

            float defaultDesktopRatio = 1.5536723f;
            // Compare default desktop ratio with current and modify height accordingly.
            float desktopGridHeight = portraitPoint.y
                    - res.getDimension(R.dimen.desktop_grid_bottom_margin_port)
                    - res.getDimension(R.dimen.desktop_grid_top_margin_port);
            float desktopGridWidth = landscapePoint.x
                    - res.getDimension(R.dimen.desktop_grid_left_margin_port)
                    - res.getDimension(R.dimen.desktop_grid_right_margin_port);

            // heightWidthMultiplier is 1 when the desktop grid's height-to-width ratio equals
            // defaultDesktopRatio, and relatively taller grids get taller stage cells.
            float desktopHeightWidthRatio = desktopGridHeight / desktopGridWidth;
            float heightWidthMultiplier = desktopHeightWidthRatio / defaultDesktopRatio;

            int defaultCols = res.getInteger(R.integer.stage_horizontal_grid_columns);
            // defaultCols reads the same resource as cols_stage, so this is cols_stage / 5: 5
            // columns give 1.0, 6 give 1.2.
            float stageColumnCountMultiplier = defaultCols / 5.0f;
            float stageCellPortraitHeightToCellWidth =
                    currentSetting.mStageCellHeightToCellWidthPortraitDefaultRatio * heightWidthMultiplier
                    * stageColumnCountMultiplier;
            cellHeight_stage = Math.round(Math.min(cellWidth_stage * stageCellPortraitHeightToCellWidth,
                    maxCellHeightStagePortrait));
        } else {
            cellWidth_stage = Math.round(gridWidth / cols_stage);
            cellHeight_stage = res.getDimensionPixelSize(R.dimen.stage_horizontal_default_portrait_cell_height);
        }
        // The stage row count always comes from resources, whatever the desktop row count.
        horizontalPortraitGrid = new Grid(cols_stage, res.getInteger(R.integer.stage_horizontal_grid_rows),
                cellWidth_stage, cellHeight_stage);

        return horizontalPortraitGrid;
    }

    /**
     * Calculates all grid data for the Horizontal stage structured grid.
     *
     * @param context Context
     * @param gridWidth Width of the horizontal grid
     * @return Calculated grid size
     */
    public static Grid calculateHorizontalStageGridLandscape(Context context, float gridWidth) {
        Resources res = context.getResources();

        int cols = res.getInteger(R.integer.stage_horizontal_grid_columns);
        // Only the width follows the given grid width; the cell height is a fixed resource.
        int cellWidth = Math.round(gridWidth / cols);
        int cellHeight = res.getDimensionPixelSize(R.dimen.stage_horizontal_default_landscape_cell_height);

        return new Grid(cols, res.getInteger(R.integer.stage_horizontal_grid_rows), cellWidth, cellHeight);
    }
}
