/*
 * Builds the widget picker's entries from two sources: app widget providers installed for a given
 * user, and Adv widget activities that always belong to the process's own user. Each provider is
 * either merged into a category group named by its metadata, or turned into a leaf item sized in
 * grid cells, and dropped if no size fits the grid. Callers pass one root-category map across
 * calls, so providers from different packages that share a category id end up in a single group.
 * Passing a null map turns grouping off, and every provider becomes a leaf item.
 */
package com.velnenor.home.cui;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Process;
import android.os.UserHandle;
import android.util.Log;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.AdvWidgetSizeCalculator;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetProviderLoader;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;
import com.velnenor.home.util.CompatUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Helper class to load widgets.
 */
public final class CuiWidgetLoadHelper {
    private final PackageManager mPackageManager;
    private final WidgetSizeCalculator mWidgetSizeCalculator;
    private final AdvWidgetSizeCalculator mAdvWidgetSizeCalculator;
    /**
     * The process's own user; every Adv widget entry and Adv category key is tied to it, whatever
     * user is being listed.
     */
    final UserHandle mMainUser = Process.myUserHandle();
    final HomeAppWidgetProviderLoader mHomeAppWidgetProviderLoader;

   /**
    * Constructor for CuiWidgetLoadHelper.
    *
    * @param context                  The Context.
    * @param packageManager           The PackageManager.
    * @param widgetSizeCalculator     The WidgetSizeCalculator.
    * @param advWidgetSizeCalculator  The AdvWidgetSizeCalculator.
    */
    public CuiWidgetLoadHelper(Context context, PackageManager packageManager,
            WidgetSizeCalculator widgetSizeCalculator, AdvWidgetSizeCalculator advWidgetSizeCalculator) {
        mPackageManager = packageManager;
        mWidgetSizeCalculator = widgetSizeCalculator;
        mAdvWidgetSizeCalculator = advWidgetSizeCalculator;
        mHomeAppWidgetProviderLoader = new HomeAppWidgetProviderLoader(context);
    }

    /**
     * Returns true only when the receiver's metadata holds a category id, after adding the
     * provider to that group. Ids are lower-cased with Locale.US, so "Clock" and "clock" share one
     * group. The label and icon are filled by the first provider that supplies them, and later
     * providers never overwrite them. A false result tells the caller to make a plain leaf item
     * instead.
     */
    private boolean categorizeWidget(ActivityInfo activityInfo, Map<String, CuiGridWidgetGroupItem> rootCategories, UserHandle user) {
        Bundle metaData = activityInfo.metaData;
        if (metaData != null) {
            String categoryId = metaData.getString("com.sonyericsson.widget.category.id");
            if (categoryId != null) {
                categoryId = categoryId.toLowerCase(Locale.US);
                CuiGridWidgetGroupItem rootCategory = rootCategories.get(categoryId);
                if (rootCategory == null) {
                    rootCategory = new CuiGridWidgetGroupItem(categoryId);
                    rootCategories.put(categoryId, rootCategory);
                }
                // set label
                if (rootCategory.mLabel == null) {
                    // getInt yields 0 when the key is missing, so 0 is treated as "no label
                    // given".
                    int labelId = metaData.getInt("com.sonyericsson.widget.category.label");
                    if (labelId != 0) {
                        // The label id is a resource of the provider's own package, so it is
                        // resolved through that package's application info.
                        CharSequence label = mPackageManager.getText(activityInfo.packageName, labelId, activityInfo.applicationInfo);
                        if (label != null) {
                            rootCategory.mLabel = label.toString();
                        }
                    }
                }
                // set icon
                if (rootCategory.mIconResourceId == 0) {
                    int iconId = metaData.getInt("com.sonyericsson.widget.category.preview");
                    if (iconId != 0) {
                        rootCategory.mIconResourceId = iconId;
                        // The package is stored with the id because a resource id only means
                        // something inside the package that defines it.
                        rootCategory.mIconPackageName = activityInfo.packageName;
                    }
                }
                // The key includes the user, so the same provider listed for two users counts as
                // two members of the group.
                UserComponentName key = new UserComponentName(activityInfo.packageName, activityInfo.name, user);
                rootCategory.mWidgetProviders.add(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Thin public entry point that delegates to CuiWidgetPreviewLoader, keeping that class
     * package-private.
     */
    public static Bitmap getWidgetPreviewBitmap(Context context, PackageManager pm, int width, int height, CuiGridWidgetBaseItem widget, UserHandle userHandle) {
        return CuiWidgetPreviewLoader.loadWidgetPreviewBitmap(context, pm, width, height, widget, userHandle);
    }

    @TargetApi(28)
    static boolean isWidgetHidden(AppWidgetProviderInfo appWidgetInfo) {
        // WIDGET_FEATURE_HIDE_FROM_PICKER exists only from API 28, so on older releases no widget
        // is reported as hidden.
        if (CompatUtils.hasAndroidPOrHigher()) {
            return (appWidgetInfo.widgetFeatures & AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER) != 0;
        }
        return false;
    }

    /**
     * Adds nothing when the component is not an Adv package, cannot be found or has an unsupported
     * version. Otherwise it is grouped when possible, else added as a leaf item, which is also
     * skipped when no span fits.
     */
    final void appendAdvWidget(ArrayList<CuiGridWidgetBaseItem> widgets, ComponentName component, Map<String, CuiGridWidgetGroupItem> rootCategories) {
        ActivityInfo activityInfo = loadAdvWidgetActivityInfo(component);
        if (activityInfo == null) {
            return;
        }
        boolean added = false;
        // Adv widgets always use the main user
        if (rootCategories != null) {
            added = categorizeWidget(activityInfo, rootCategories, mMainUser);
        }
        if (!added) {
            CuiGridWidgetLeafItem widget = createAdvWidgetLeafItem(activityInfo);
            if (widget != null) {
                widgets.add(widget);
            }
        }
    }

    /**
     * Lists every provider for one user and skips those hidden from pickers or not meant for the
     * home screen. Only packages with one of the two listed name prefixes are looked up as
     * receivers for category metadata; all other providers, and any prefixed provider without a
     * category id, become leaf items.
     */
    final void appendCategorizedAppWidgets(ArrayList<CuiGridWidgetBaseItem> widgets, UserHandle userHandle, Map<String, CuiGridWidgetGroupItem> rootCategories) {
        for (AppWidgetProviderInfo appWidgetInfo : mHomeAppWidgetProviderLoader.getAppWidgetProviderInfoList(userHandle)) {
            // filter out if not intended for home
            if (isWidgetHidden(appWidgetInfo)
                    || !HomeAppWidgetManager.isHomeScreenCategory(appWidgetInfo)) {
                continue;
            }

            boolean added = false;
            ComponentName component = appWidgetInfo.provider;
            if (rootCategories != null) {
                String packageName = component.getPackageName();
                boolean isWhiteliste = packageName.startsWith("com.sonyericsson.");
                isWhiteliste = isWhiteliste || packageName.startsWith("com.velnenor.");
                if (isWhiteliste) {
                    // A missing receiver gives null and the provider simply falls back to a leaf
                    // item.
                    ActivityInfo activityInfo = loadAppWidgetReceiverInfo(component);
                    if (activityInfo != null) {
                        added = categorizeWidget(activityInfo, rootCategories, userHandle);
                    }
                }
            }
            if (!added) {
                CuiGridWidgetLeafItem widget = createAppWidgetLeafItem(appWidgetInfo);
                if (widget != null) {
                    widgets.add(widget);
                }
            }
        }
    }

    /**
     * Unlike appendCategorizedAppWidgets, this applies no hidden-from-picker check and no
     * grouping; it only requires the home-screen category.
     */
    final void appendWidget(ArrayList<CuiGridWidgetBaseItem> widgets, AppWidgetProviderInfo appWidgetInfo) {
        if (HomeAppWidgetManager.isHomeScreenCategory(appWidgetInfo)) {
            CuiGridWidgetLeafItem widget = createAppWidgetLeafItem(appWidgetInfo);
            if (widget != null) {
                widgets.add(widget);
            }
        }
    }

    /**
     * Leaf items of type 2 mark Adv widgets, and type 1 marks app widgets. A null span from the
     * Adv size calculator means the widget cannot be placed, so no item is made. A null label
     * becomes an empty string so the item always has text.
     */
    final CuiGridWidgetLeafItem createAdvWidgetLeafItem(ActivityInfo activityInfo) {
        GridSpan span = mAdvWidgetSizeCalculator.getResizedWidgetSpan(activityInfo);
        if (span == null) {
            return null;
        }
        ComponentName component = new ComponentName(activityInfo.packageName, activityInfo.name);
        CharSequence charLabel = activityInfo.loadLabel(mPackageManager);
        String label = charLabel != null ? charLabel.toString() : "";
        CuiGridWidgetLeafItem item = new CuiGridWidgetLeafItem(2, component, mMainUser, label, activityInfo.icon);
        item.setSpan(span);

        return item;
    }

    /**
     * Tries the default span first and falls back to the minimum span only when the default does
     * not fit. For example, on a 4x5 grid a default of 5x2 overflows the columns. With a minimum
     * of 3x1, which fits, the result is 4x2. With a minimum of 5x1, the widget is dropped.
     */
    final CuiGridWidgetLeafItem createAppWidgetLeafItem(AppWidgetProviderInfo appWidgetInfo) {
        WidgetSizeCalculator widgetSizeCalculator = mWidgetSizeCalculator;
        Rect widgetPadding = WidgetSizeCalculator.getWidgetPadding(widgetSizeCalculator.mContext, appWidgetInfo);
        // First check getDefaultSize.
        GridSpan span = widgetSizeCalculator.getDefaultWidgetSpan(appWidgetInfo, widgetPadding);
        if (span.columns > widgetSizeCalculator.mGridData.columns
                || span.rows > widgetSizeCalculator.mGridData.rows) {
            // The default size is greater than the grid's size.
            // Check the minimum size instead.
            GridSpan minimumSpan = widgetSizeCalculator.getMinimumSpan(appWidgetInfo, widgetPadding);
            if (minimumSpan.columns > widgetSizeCalculator.mGridData.columns
                    || minimumSpan.rows > widgetSizeCalculator.mGridData.rows) {
                // None of the default/minimum size fit the grid.
                span = null;
            } else {
                // The kept span is the default span clipped to the grid, not the minimum span
                // itself.
                span = new GridSpan(
                        Math.min(widgetSizeCalculator.mGridData.columns, span.columns),
                        Math.min(widgetSizeCalculator.mGridData.rows, span.rows));
            }
        }
        if (span == null) {
            return null;
        }

        String label = appWidgetInfo.loadLabel(mPackageManager);
        // A preview image id of 0 means none was declared, so the provider's icon is shown
        // instead.
        int icon = appWidgetInfo.previewImage != 0 ?
                appWidgetInfo.previewImage :
                appWidgetInfo.icon;
        // The provider's profile becomes the item's user, which later decides whether the preview
        // gets a user badge.
        CuiGridWidgetLeafItem item = new CuiGridWidgetLeafItem(1, appWidgetInfo.provider, appWidgetInfo.getProfile(), label, icon);
        item.setSpan(span);

        return item;
    }

    /**
     * Returns null for three cases: a package that is not an Adv package, a component the package
     * manager cannot find (logged only), and a version rejected by AdvWidgetProviderHelper.
     * Metadata is requested so that categorizeWidget can read the category keys.
     */
    public final ActivityInfo loadAdvWidgetActivityInfo(ComponentName component) {
        if (!PackageHandler.isAdvWidgetPackageName(component.getPackageName())) {
            return null;
        }

        ActivityInfo activityInfo = null;
        try {
            activityInfo = mPackageManager.getActivityInfo(component, PackageManager.GET_META_DATA);
            if (!AdvWidgetProviderHelper.isVersionSupported(activityInfo)) {
                activityInfo = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("CuiWidgetLoadHelper", "loadAdvWidgetActivityInfo " + e.getMessage());
        }

        return activityInfo;
    }

    /**
     * Returns the first home-screen provider in the component's package whose provider equals the
     * component, or null when none matches.
     */
    final AppWidgetProviderInfo loadAppWidgetProviderInfo(ComponentName component, UserHandle userHandle) {
        List<AppWidgetProviderInfo> list = mHomeAppWidgetProviderLoader.getAppWidgetProviderInfoListForPackage(component.getPackageName(), userHandle);
        for (AppWidgetProviderInfo info : list) {
            if (HomeAppWidgetManager.isHomeScreenCategory(info) && component.equals(info.provider)) {
                return info;
            }

        }
        return null;
    }

    /**
     * Returns the broadcast receiver behind an app widget with its metadata, or null (after a
     * warning log) when the component is not installed.
     */
    final ActivityInfo loadAppWidgetReceiverInfo(ComponentName component) {
        ActivityInfo activityInfo = null;
        try {
            activityInfo = mPackageManager.getReceiverInfo(component, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("CuiWidgetLoadHelper", "loadAppWidgetReceiverInfo " + e.getMessage());
        }
        return activityInfo;
    }
}
