/*
 * Builds the first-level widget grid inside one task posted to the worker. Advanced widgets and
 * app widget providers are gathered into one list through a CuiWidgetLoadHelper, sorted by label,
 * and turned into grid items. When the task finishes, those items join the model's item list, and
 * preview and label bitmaps are requested for them. With no package filter, a group map is shared
 * by both gathering steps and passed to the helper, and every group it holds afterwards becomes an
 * entry of its own. With a filter, only widgets of that package or linked to it are listed, and no
 * map is used. The task's own item list is filled in onExecute and copied into the model in
 * onFinish, so the model sees nothing until onFinish runs.
 */
package com.velnenor.home.cui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.flix.util.Worker;
import com.velnenor.home.R;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.widget.AdvWidgetSizeCalculator;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The model for the widgets and shortcuts first level grid.
 */
public final class CuiGridWidgetFirstLevelModel extends CuiGridModel {
    /**
     * Used both by the load helper built in load() and by the bitmap loader when it fetches widget
     * previews.
     */
    final PackageManager mPackageManager;

    /** The user manager used to list the user profiles. */
    final UserManager mUserManager;

    /** The object used to calculate and select widget sizes. */
    final WidgetSizeCalculator mWidgetSizeCalculator;

    /** The object used to calculate and select widget sizes. */
    final AdvWidgetSizeCalculator mAdvWidgetSizeCalculator;

    /** The current user. */
    final UserHandle mMainUser;

    /** The package and user to use as filter. */
    public final UserPackage mPackageAndUserFilter;

    /**
     * Started once per grid item in onFinish and closed in onDestroy.
     */
    final AsyncBitmapLoader<CuiGridItem> mAsyncBitmapLoader;

    /**
     * Read once at construction; when true and no filter is set, onFinish adds a shortcuts entry
     * ahead of the widget items.
     */
    final boolean mEnableThemes;

    /**
     * Orders items by label through mLabelComparator; a null item sorts after any non-null item
     * and two nulls compare equal, so [null, A] sorts to [A, null].
     */
    final Comparator<CuiGridWidgetBaseItem> mWidgetComparator = new Comparator<CuiGridWidgetBaseItem>() {
        @Override
        public int compare(CuiGridWidgetBaseItem lhs, CuiGridWidgetBaseItem rhs) {
            if (lhs != null && rhs != null) {
                // mLabelComparator is declared below this field, but it is only read when compare
                // runs, after construction has set it.
                return mLabelComparator.compare(lhs.getLabel(), rhs.getLabel());
            } else if (lhs != null) {
                return -1;
            } else if (rhs != null) {
                return 1;

            }
            return 0;
        }
    };

    /**
     * Orders labels with a Collator for the default locale; a null label sorts after any text, the
     * same way the item comparator treats null items.
     */
    final Comparator<String> mLabelComparator = new Comparator<String>() {
        private final Collator mCollator = Collator.getInstance();

        @Override
        public int compare(String lhs, String rhs) {
            if (lhs != null && rhs != null) {
                return mCollator.compare(lhs, rhs);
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
     * @param agent The package handler to use when loading widgets.
     * @param gridData The grid data used for the widget size calculations.
     *
     * @see CuiGridModel
     */
    public CuiGridWidgetFirstLevelModel(Context context, PackageHandler agent, GridData gridData) {
        // A null filter selects the unfiltered listing with category groups and the shortcuts
        // entry.
        this(context, agent, gridData, null);
    }

    /**
     * @param context The application context.
     * @param agent The package handler to use when loading widgets.
     * @param gridData The grid data used for the widget size calculations.
     * @param packageAndUserFilter the filter to use for grid items. May be <code>null</code>,
     *            meaning no filter.
     *
     * @see CuiGridModel
     */
    public CuiGridWidgetFirstLevelModel(Context context, PackageHandler agent, GridData gridData,
            UserPackage packageAndUserFilter) {
        // The grid fetched here supplies the cell size that the bitmap loader scales previews
        // from.
        super(context, CuiGridHandler.getGrid(2, context), agent);
        mPackageManager = context.getPackageManager();
        // Only the unfiltered path uses this, to walk every user profile for app widgets.
        mUserManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        mWidgetSizeCalculator = new WidgetSizeCalculator(context, gridData);
        mAdvWidgetSizeCalculator = new AdvWidgetSizeCalculator(context, gridData);
        // The calling process's user; every preview request in the bitmap loader uses this handle.
        mMainUser = Process.myUserHandle();
        mPackageAndUserFilter = packageAndUserFilter;
        mEnableThemes = ThemeUtils.isThemesEnabled(context);
        mAsyncBitmapLoader = new AsyncBitmapLoader<CuiGridItem>() {

            @Override
            protected BitmapLoaderItem loadBitmaps(CuiGridItem item) {
                CuiGridResource resource = item.mResource;
                Bitmap icon = null;

                // Widget items get a rendered preview sized to 94% of the cell width and 60% of
                // its height, truncated to int; a 200x300 cell asks for 188x180. Items whose mItem
                // is not a WidgetItem, such as the shortcuts entry whose mItem is null, use the
                // resource's own bitmap instead.
                if (item.mItem instanceof WidgetItem) {
                    icon = CuiWidgetLoadHelper.getWidgetPreviewBitmap(mContext,
                            mPackageManager,
                            (int) (mGrid.mCellWidth * 0.94f),
                            (int) (mGrid.mCellHeight * 0.6f),
                            (CuiGridWidgetBaseItem)item.mItem, mMainUser);
                } else {
                    icon = resource.getBitmap1();
                }

                // A label bitmap is produced for every item, whatever branch supplied the icon.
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
        // The fields of this task keep state between its own steps.
        mWorker.post(new Worker.Task() {
            // Shared by getAdvWidgets and getAppWidgets in the unfiltered case; it stays null when
            // a filter is set, so no group entries are added then.
            private Map<String, CuiGridWidgetGroupItem> mWidgetGroupMap;
            private List<CuiGridItem> mGridItems;

            @Override
            public void onExecute() {
                CuiWidgetLoadHelper widgetsLoadHelper = new CuiWidgetLoadHelper(mContext,
                        mPackageManager,
                        mWidgetSizeCalculator,
                        mAdvWidgetSizeCalculator);

                ArrayList<CuiGridWidgetBaseItem> gridItems = new ArrayList<CuiGridWidgetBaseItem>();
                // Advanced widgets are gathered before app widgets; since Collections.sort is
                // stable, this order survives only among items with equal labels.
                getAdvWidgets(widgetsLoadHelper, gridItems, mPackageAndUserFilter);
                getAppWidgets(widgetsLoadHelper, gridItems, mPackageAndUserFilter);
                if (mWidgetGroupMap != null) {
                    // Group entries from the map are added next to the individual widgets and
                    // sorted together with them by label.
                    gridItems.addAll(new ArrayList<CuiGridWidgetBaseItem>(mWidgetGroupMap.values()));
                }
                Collections.sort(gridItems, mWidgetComparator);
                addGridItems(gridItems);
            }

            private void getAdvWidgets(CuiWidgetLoadHelper widgetLoadHelper,
                    ArrayList<CuiGridWidgetBaseItem> gridItems, UserPackage packageAndUserFilter) {
                Set<ComponentName> advWidgets = mPackageHandler.mAllAdvWidgets;
                // The wrapper is a read-only view, so the handler's set is still iterated
                // directly.
                advWidgets = Collections.unmodifiableSet(advWidgets);

                for (ComponentName componentName : advWidgets) {
                    if (packageAndUserFilter != null) {
                        String packageName = packageAndUserFilter.packageName;
                        // A widget is kept when it comes from the filtered package or the package
                        // handler links it to that package; the filter's user is not checked here,
                        // and the null map keeps the widget out of any group.
                        if (componentName.getPackageName().equals(packageName)
                                || mPackageHandler.isAdvWidgetAssociatedToPackage(packageName,
                                        componentName)) {
                            widgetLoadHelper.appendAdvWidget(gridItems, componentName, null);
                        }
                    } else {
                        // Created on the first widget so that both gathering steps share a single
                        // map.
                        if (mWidgetGroupMap == null) {
                            mWidgetGroupMap = new HashMap<String, CuiGridWidgetGroupItem>();
                        }
                        widgetLoadHelper.appendAdvWidget(gridItems, componentName, mWidgetGroupMap);
                    }
                }
            }

            private void getAppWidgets(CuiWidgetLoadHelper widgetsLoadHelper,
                    ArrayList<CuiGridWidgetBaseItem> gridItems, UserPackage packageAndUserFilter) {
                if (packageAndUserFilter != null) {
                    String packageName = packageAndUserFilter.packageName;
                    UserHandle user = packageAndUserFilter.user;
                    Context context = mContext;
                    PackageHandler packageHandler = mPackageHandler;
                    // First pass: the filtered package's own providers for the filter's user,
                    // skipping hidden ones.
                    List<AppWidgetProviderInfo> appWidgetProviders = widgetsLoadHelper
                            .mHomeAppWidgetProviderLoader.getAppWidgetProviderInfoListForPackage(
                                    packageName,
                                    user);
                    for (AppWidgetProviderInfo info : appWidgetProviders) {
                        if (!CuiWidgetLoadHelper.isWidgetHidden(info)) {
                            widgetsLoadHelper.appendWidget(gridItems, info);
                        }
                    }
                    // Second pass: widgets that the package handler associates with the filtered
                    // package, which can belong to other packages.
                    if (context != null && packageHandler != null) {
                        List<AppWidgetProviderInfo> todayWidgets = null;
                        Set<UserComponentName> allWidgets = packageHandler.mAllWidgets;
                        allWidgets = Collections.unmodifiableSet(allWidgets);
                        for (UserComponentName componentName : allWidgets) {
                            String appName = packageHandler.getAssociatedApp(componentName);
                            // A null associated app fails this match, so such widgets are skipped.
                            if (packageName.equals(appName)) {
                                // Installed providers for the user are fetched only when the first
                                // associated widget is found, then reused for every later one.
                                if (todayWidgets == null) {
                                    AppWidgetManager manager = AppWidgetManager
                                            .getInstance(context);
                                    todayWidgets = manager.getInstalledProvidersForProfile(user);
                                }
                                for (AppWidgetProviderInfo todayWidget : todayWidgets) {
                                    // A provider matches on package and class name. The first match
                                    // is appended unless hidden, and then the scan stops.
                                    if (componentName.getClassName().equals(
                                            todayWidget.provider.getClassName())
                                            && componentName.getPackageName().equals(
                                                    todayWidget.provider.getPackageName())) {
                                        if (!CuiWidgetLoadHelper.isWidgetHidden(todayWidget)) {
                                            widgetsLoadHelper.appendWidget(gridItems, todayWidget);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (mWidgetGroupMap == null) {
                        mWidgetGroupMap = new HashMap<String, CuiGridWidgetGroupItem>();
                    }
                    // One categorized pass per user profile, with all passes sharing the same
                    // group map.
                    for (UserHandle user : mUserManager.getUserProfiles()) {
                        widgetsLoadHelper.appendCategorizedAppWidgets(gridItems, user,
                                mWidgetGroupMap);
                    }
                }
            }

            private void addGridItems(ArrayList<CuiGridWidgetBaseItem> items) {
                mGridItems = new ArrayList<CuiGridItem>(items.size());

                for (CuiGridWidgetBaseItem item : items) {
                    String label = item.getLabel();
                    // Items without a label are dropped, so a group whose mLabel was never set
                    // gets no entry.
                    if (label != null) {
                        int widgetType;
                        // Category entries keep the 1x1 default; leaf items take their own spans.
                        int w = 1;
                        int h = 1;
                        if (item instanceof CuiGridWidgetLeafItem) {
                            // Single widget item
                            widgetType = 8;
                            CuiGridWidgetLeafItem leaf = (CuiGridWidgetLeafItem)item;
                            w = leaf.mSpanX;
                            h = leaf.mSpanY;
                        } else {
                            // Widget category item
                            widgetType = 7;
                        }
                        // The resource carries only the text; the bitmap loader later renders a
                        // label from it.
                        CuiGridResource resource =
                                new CuiGridLabelAndIconResource(null, label, null, null);
                        // Height is passed before width.
                        mGridItems.add(new CuiGridItem(widgetType, resource, item, h, w));
                    }
                }
            }

            @Override
            public void onFinish() {
                // Only the unfiltered grid with themes enabled gets this entry; its mItem is null,
                // so the bitmap loader takes the non-widget branch for it.
                if (mPackageAndUserFilter == null && mEnableThemes) {
                    // Shortcuts entry shown first in the unfiltered grid
                    Resources resources = mContext.getResources();
                    String shortcutsLabel = resources.getString(R.string.home_cui_menu_shortcuts_txt);
                    Bitmap labelBitmap = createBitmapFromLabel(shortcutsLabel, 2);
                    CuiGridWidgetFirstLevelModel.this.mGridItems.add(new CuiGridItem(9,
                            new CuiGridLabelAndIconResource(labelBitmap, shortcutsLabel,
                                    BitmapFactory.decodeResource(resources, R.drawable.cui_menu_more),
                                    null), null, 1, 1));
                }
                // The built items go after anything already in the model list, including the
                // shortcuts entry added above.
                CuiGridWidgetFirstLevelModel.this.mGridItems.addAll(mGridItems);
                // Loads are requested for every item in the model list, including any that were
                // there before this call.
                for (CuiGridItem item : CuiGridWidgetFirstLevelModel.this.mGridItems) {
                    mAsyncBitmapLoader.load(item, CuiGridWidgetFirstLevelModel.this);
                }

                // Called only after the items are in place and their bitmap loads are queued.
                setLoaded();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bitmap loader is closed after the base model's teardown.
        mAsyncBitmapLoader.close();
    }
}
