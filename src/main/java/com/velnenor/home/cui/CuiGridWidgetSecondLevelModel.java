/*
 * Builds the second-level grid listing the widgets of one category group. Each provider recorded
 * in the group is first resolved as an app widget. If none is found and the provider belongs to
 * the main user, it is resolved as an advanced widget instead. The widgets are then ordered by a
 * numeric order read from metadata and turned into grid items. All of this runs in one posted
 * task: onExecute fills a private list, and onFinish copies it into the model, requests preview
 * and label bitmaps and marks the model loaded.
 */
package com.velnenor.home.cui;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.widget.AdvWidgetSizeCalculator;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The model for the widgets and shortcuts second level grid.
 */
public final class CuiGridWidgetSecondLevelModel extends CuiGridModel {
    /**
     * Used by the bitmap loader for previews; the load task fetches its own package manager from
     * the context.
     */
    final PackageManager mPackageManager;

    /** The object used to calculate and select widget sizes. */
    final WidgetSizeCalculator mWidgetSizeCalculator;

    /** The object used to calculate and select widget sizes. */
    final AdvWidgetSizeCalculator mAdvWidgetSizeCalculator;

    /** The current user. */
    final UserHandle mMainUser;

    /** The widget preview bitmaps asynchronous loader. */
    final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /** The widget group item to use for this model. */
    public final CuiGridWidgetGroupItem mGroupItem;

    /**
     * Sorts ascending by mOrder, so lower values come first, by subtraction: 10 against 50 gives
     * -40; null items sort after non-null ones.
     */
    static final Comparator<CuiGridWidgetLeafItem> sWidgetOrderComparator =
            new Comparator<CuiGridWidgetLeafItem>() {
        @Override
        public int compare(CuiGridWidgetLeafItem lhs, CuiGridWidgetLeafItem rhs) {
            if (lhs != null && rhs != null) {
                return lhs.mOrder - rhs.mOrder;
            } else if (lhs != null) {
                return -1;
            } else if (rhs != null) {
                return 1;

            }
            return 0;
        }
    };

    /**
     * @param context The application context.
     * @param groupItem The widget group item.
     * @param agent The package handler to use when loading widgets.
     * @param gridData The grid data used for the widget size calculations.
     *
     * @see CuiGridModel
     */
    public CuiGridWidgetSecondLevelModel(Context context, CuiGridWidgetGroupItem groupItem,
            PackageHandler agent, GridData gridData) {
        super(context, CuiGridHandler.getGrid(2, context),
                agent);

        // Not checked for null; load reads its provider list.
        mGroupItem = groupItem;
        mPackageManager = context.getPackageManager();
        mWidgetSizeCalculator = new WidgetSizeCalculator(context, gridData);
        mAdvWidgetSizeCalculator = new AdvWidgetSizeCalculator(context, gridData);
        mMainUser = Process.myUserHandle();
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {
            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem item) {
                // Previews take 94% of the cell width and 50% of its height, truncated to int; a
                // 200x300 cell asks for 188x150.
                Bitmap icon = CuiWidgetLoadHelper.getWidgetPreviewBitmap(mContext,
                        mPackageManager,
                        (int)(mGrid.mCellWidth * 0.94f),
                        (int)(mGrid.mCellHeight * 0.5f),
                        (CuiGridWidgetBaseItem)item.mItem, mMainUser);
                Bitmap label = createBitmapFromLabel(item.mResource.getLabel(), 1);
                return new BitmapLoaderItem(icon, label);
            }
        };
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean shouldGridItemIndexFollowRowPosition(boolean reverseLayout) {
        return reverseLayout;
    }

    @Override
    public void load() {
        mWorker.post(new Worker.Task() {
            private List<CuiGridItem> mGridItems;

            @Override
            public void onExecute() {
                CuiWidgetLoadHelper widgetsLoadHelper = new CuiWidgetLoadHelper(mContext,
                        mContext.getPackageManager(),
                        mWidgetSizeCalculator,
                        mAdvWidgetSizeCalculator);

                CuiGridWidgetGroupItem groupItem = mGroupItem;
                ArrayList<CuiGridWidgetLeafItem> widgets = new ArrayList<CuiGridWidgetLeafItem>(
                        groupItem.mWidgetProviders.size());
                // Loops over an array copy of the provider list, so changes to the group's list
                // during the loop do not affect it.
                for (UserComponentName componentName : groupItem.mWidgetProviders.toArray(new
                        UserComponentName[groupItem.mWidgetProviders.size()])) {
                    CuiGridWidgetLeafItem item = null;
                    ComponentName component = componentName.componentName;
                    UserHandle user = componentName.user;
                    // A found but hidden app widget yields no item, and the advanced-widget lookup
                    // is not tried for it.
                    AppWidgetProviderInfo appWidget = widgetsLoadHelper.loadAppWidgetProviderInfo(
                            component,
                            user);
                    ActivityInfo activityInfo = null;
                    if (appWidget != null) {
                        if (!CuiWidgetLoadHelper.isWidgetHidden(appWidget)) {
                            activityInfo = widgetsLoadHelper.loadAppWidgetReceiverInfo(
                                    component);
                            item = widgetsLoadHelper.createAppWidgetLeafItem(appWidget);
                        }
                    } else if (user.equals(widgetsLoadHelper.mMainUser)) {
                        // Advanced widgets are only loaded for the main user.
                        activityInfo = widgetsLoadHelper.loadAdvWidgetActivityInfo(component);
                        if (activityInfo != null) {
                            item = widgetsLoadHelper.createAdvWidgetLeafItem(activityInfo);
                        }
                    }
                    // mOrder keeps its default of 50 unless the component's metadata supplies an
                    // order; an app widget whose receiver info is null also keeps 50.
                    if (item != null) {
                        if (activityInfo != null && activityInfo.metaData != null) {
                            item.mOrder = activityInfo.metaData
                                .getInt("com.sonyericsson.widget.category.order",
                                        50);
                        }
                        widgets.add(item);
                    }
                }
                // A stable sort, so widgets with equal order keep the group's provider order.
                Collections.sort(widgets, sWidgetOrderComparator);

                mGridItems = new ArrayList<CuiGridItem>(widgets.size());
                for (CuiGridWidgetLeafItem item : widgets) {
                    String label = item.mLabel;
                    // Unlabelled widgets are dropped; the spans come from the leaf's mSpanX and
                    // mSpanY, and height is passed before width.
                    if (label != null) {
                        int w = item.mSpanX;
                        int h = item.mSpanY;
                        Bitmap labelBitmap = createBitmapFromLabel(label, 1);
                        CuiGridResource resource = new CuiGridLabelAndIconResource(labelBitmap,
                                label, null, null);
                        // Single widget item
                        mGridItems.add(new CuiGridItem(8, resource, item,
                                h, w));
                    }
                }
            }

            @Override
            public void onFinish() {
                // The task's items are appended to the model list only here, after onExecute has
                // built them.
                CuiGridWidgetSecondLevelModel.this.mGridItems.addAll(mGridItems);
                for (CuiGridItem item : CuiGridWidgetSecondLevelModel.this.mGridItems) {
                    mAsyncBitmapLoader.load(item, CuiGridWidgetSecondLevelModel.this);
                }

                // Called only after the items are added and their bitmap loads are queued.
                setLoaded();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAsyncBitmapLoader.close();
    }
}
