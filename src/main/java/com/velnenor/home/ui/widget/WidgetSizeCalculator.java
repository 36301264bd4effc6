package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.R;
import com.velnenor.home.storage.GridData;

/**
 * Calculates the widget sizes.
 */
public final class WidgetSizeCalculator {

/** The app context. */
    public final Context mContext;
/** The GridData. */
        public final GridData mGridData;

        /**
         * Creates a new instance of WidgetSizeCalculator.
         * 
         * @param context The app's context.
         * @param gridData The grid data to use for size calculations.
         */
        public WidgetSizeCalculator(Context context, GridData gridData) {
            mContext = context;
            mGridData = gridData;
        }

        /**
         * Calculates the number of cells that fits the given size. Always rounds up
         * to at least cover the given size. Using a cell resolution that is small enough
         * to guarantee that it will be possible to make a layout that includes both
         * portrait and landscape - even if those are added in the end.
         * 
         * @param width Width in pixels.
         * @param height Height in pixels.
         * @return The number of columns and rows that fit in the specified environment, as a GridSpan.
         */
        public final GridSpan getCellSpan(int width, int height) {
            // Taking the smaller cell of the two orientations makes the span big enough in either
            // one. Cell sizes must be positive: a zero cell divides to infinity, and the int cast
            // then gives Integer.MAX_VALUE.
            int cellWidth = Math.min(mGridData.cellWidthPort, mGridData.cellWidthLand);
            int cellHeight = Math.min(mGridData.cellHeightPort, mGridData.cellHeightLand);
            // Rounds up, so a partial cell costs a whole one. Width 201 with 100-pixel cells gives
            // 3 columns, while exactly 200 gives 2.
            return new GridSpan((int) Math.ceil((double) width / cellWidth),
                    (int) Math.ceil((double) height / cellHeight));
        }

        /**
         * Gets the default cell span for the given widget using the default padding.
         * 
         * @param componentInfo The component info of the widget.
         * @return The default span of the widget.
         */
        public final GridSpan getDefaultWidgetSpan(AppWidgetProviderInfo componentInfo) {
            // Padding comes from the platform default for this provider, not from
            // R.dimen.widget_cell_padding.
            Rect padding = getWidgetPadding(mContext, componentInfo);
            return getDefaultWidgetSpan(componentInfo, padding);
        }

        /**
         * Gets the default cell span for the given widget using the specified
         * padding.
         * 
         * @param componentInfo The component info of the widget.
         * @return The default cell span of the widget using the specified padding.
         */
        public final GridSpan getDefaultWidgetSpan(AppWidgetProviderInfo componentInfo, Rect padding) {
            // minWidth and minHeight exclude the host padding, so both sides are added back before
            // converting to cells. A minWidth of 180 with 8 pixels on each side measures 196.
            int minWidth = componentInfo.minWidth + padding.left + padding.right;
            int minHeight = componentInfo.minHeight + padding.top + padding.bottom;
            return getCellSpan(minWidth, minHeight);
        }

        public static Rect getWidgetPadding(Context context, AppWidgetProviderInfo componentInfo) {
            return AppWidgetHostView.getDefaultPaddingForWidget(context,
                    componentInfo.provider, null);
        }

        public static Rect getWidgetDefaultPaddingFromResources(Context context) {
            // One resource value is used for all four sides.
            int padding = context.getResources().getDimensionPixelSize(R.dimen.widget_cell_padding);
            return new Rect(padding, padding, padding, padding);
        }

        /**
         * Gets the minimum resize span of the given widget using the specified
         * padding.
         * 
         * @param componentInfo The component info of the widget.
         * @return The minimum resize span of the widget using the specified padding.
         */
        public final GridSpan getMinimumResizeSpan(AppWidgetProviderInfo componentInfo, Rect padding) {
            // Same padding rule as the default span, applied to the resize minimums.
            int minWidth = componentInfo.minResizeWidth + padding.left + padding.right;
            int minHeight = componentInfo.minResizeHeight + padding.top + padding.bottom;
            return getCellSpan(minWidth, minHeight);
        }

        /**
         * Gets the minimum span of the given widget using the specified padding.
         *
         * @param widget The widget to calculate row minimum span for.
         * @param padding Padding for the widget.
         *
         * @return The minimum span of the widget using the specified padding,
         *         either calculated from minimum resize size or minimum size,
         *         whatever is smaller.
         */
        public final GridSpan getMinimumSpan(AppWidgetProviderInfo widget, Rect padding) {
            GridSpan minimumSpan = getDefaultWidgetSpan(widget, padding);

            // A minResize value of 0 is treated as not set, and each axis is decided on its own.
            boolean shouldOverrideMinSize = widget.minResizeWidth > 0 || widget.minResizeHeight > 0;
            if (shouldOverrideMinSize) {
                GridSpan minimumResizeSpan = getMinimumResizeSpan(widget, padding);
                // The resize span wins only on an axis where it is set and smaller. A minWidth
                // giving 3 columns and a minResizeWidth giving 2 yields 2, while an unset
                // minResizeHeight keeps the rows from minHeight.
                int columns = (widget.minResizeWidth > 0 &&
                        minimumResizeSpan.columns < minimumSpan.columns) ?
                    minimumResizeSpan.columns : minimumSpan.columns;
                int rows = (widget.minResizeHeight > 0 &&
                        minimumResizeSpan.rows < minimumSpan.rows) ?
                    minimumResizeSpan.rows : minimumSpan.rows;
                minimumSpan = new GridSpan(columns, rows);
            }

            return minimumSpan;
        }

}
