package com.velnenor.home.ui.widget;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.storage.GridData;

/**
 * Helper class for calculating the size of an advanced widget.
 */
public final class AdvWidgetSizeCalculator {

    public final AdvWidgetProviderHelper mAdvWidgetProviderHelper;
    private final Context mContext;
    private final GridData mGridData;

    /**
     * Constructor.
     * @param context Necessary for getting the resources.
     * @param gridData Necessary for getting the grid size.
     */
    public AdvWidgetSizeCalculator(Context context, GridData gridData) {
        mContext = context;
        mGridData = gridData;
        mAdvWidgetProviderHelper = new AdvWidgetProviderHelper();
        // The helper is given this grid, so its span calculations work against the same grid size
        // as the checks below.
        mAdvWidgetProviderHelper.mGridData = gridData;
    }

    private GridSpan getDefaultWidgetSpan(ActivityInfo activityInfo, Resources pkgRes) {
        int spanX = mAdvWidgetProviderHelper.getMinWidgetSpanX(activityInfo, pkgRes);
        int spanY = mAdvWidgetProviderHelper.getMinWidgetSpanY(activityInfo, pkgRes);
        return new GridSpan(spanX, spanY);
    }

    /**
     * Get the size the widget described by the given {@link ActivityInfo} should have in the grid.
     * The default size is used if it fits in the grid. Otherwise, if the minimum resize size fits,
     * the default size is clamped to the grid size.
     * @param activityInfo The ActivityInfo to get the size of.
     * @return A {@link GridSpan} containing the size the widget should have, if it is
     * to be inserted into the grid, or null if the widget does not fit in the grid.
     */
    public GridSpan getResizedWidgetSpan(ActivityInfo activityInfo) {
        Resources pkgRes = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            pkgRes = pm.getResourcesForApplication(activityInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AdvWidgetSizeCalculator", "Resource not found for : " + activityInfo.name);
            // A widget whose resources cannot be loaded cannot be inserted into the grid.
            return null;
        }

        GridSpan defaultSpan = getDefaultWidgetSpan(activityInfo, pkgRes);
        int defaultSpanX = defaultSpan.columns;
        int defaultSpanY = defaultSpan.rows;

        // A default span that fits in both directions is returned unchanged; the resize limits are
        // only read when it does not fit.
        if (defaultSpanX <= mGridData.columns && defaultSpanY <= mGridData.rows) {
            return defaultSpan;
        }

        int minSpanX = mAdvWidgetProviderHelper.getMinResizeWidgetSpanX(activityInfo, pkgRes);
        int minSpanY = mAdvWidgetProviderHelper.getMinResizeWidgetSpanY(activityInfo, pkgRes);

        // Only when both minimum resize spans are zero or less is the widget treated as
        // non-resizable. In that case its default span becomes the minimum, and since that span
        // already failed the fit check above, the result is null.
        boolean noResize = minSpanX <= 0 && minSpanY <= 0;
        GridSpan minSpan = noResize ? getDefaultWidgetSpan(activityInfo, pkgRes) :
                new GridSpan(minSpanX, minSpanY);

        if (minSpan.columns > mGridData.columns || minSpan.rows > mGridData.rows) {
            return null;
        }

        // Only the overflowing dimension is clamped. For example, a 4x4 grid, a 5x2 default and a
        // 3x1 minimum resize give 4x2.
        defaultSpanX = Math.min(mGridData.columns, defaultSpanX);
        defaultSpanY = Math.min(mGridData.rows, defaultSpanY);

        return new GridSpan(defaultSpanX, defaultSpanY);
    }
}
