package com.velnenor.home.desktop;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.UserHandle;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.replacements.AppsReplacementManager;
import com.velnenor.home.replacements.ReplacementsXmlParser;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The DesktopReplacementManager handles item replacement on the Desktop. It needs to handle the
 * weird case where a new widget item gets applied to an old widget with dimensions that do not fit
 * in the current item location the old one is had.
 */
public final class DesktopReplacementManager extends AppsReplacementManager {

    private final HomeAppWidgetManager mAppWidgetManager;
    private final HomeAdvWidgetManager mAdvWidgetManager;
    private final DesktopModel mDesktopModel;

    /**
     * DesktopReplacementManager is the desktop implementation of the AppsReplacementManager to
     * handle widget item-replacements.
     */
    public DesktopReplacementManager(Context context, PackageHandler packageHandler,
            ReplacementsXmlParser xmlParser, HomeAppWidgetManager appWidgetManager,
            HomeAdvWidgetManager advWidgetManager, DesktopModel desktopModel) {
        super(context, packageHandler, desktopModel.getPageViewName(), xmlParser);
        mAppWidgetManager = appWidgetManager;
        mAdvWidgetManager = advWidgetManager;
        mDesktopModel = desktopModel;
    }

    /**
     * Fits a replacement widget into its location. This may shrink the span in place or move the
     * item to a new vacant location. Returns false when the provider info is missing or no vacant
     * location with the needed span exists. The caller then frees the widget id.
     */
    private boolean validateLocation(WidgetItem item, List<Item> itemsToAdd) {
        int appWidgetId = item.mAppWidgetId;

        GridSpan minimumSpan;
        try {
            HomeAppWidgetManager appWidgetManager = mAppWidgetManager;
            AppWidgetProviderInfo appWidgetInfo =
                    appWidgetManager.mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            // A null provider info takes the same path as an IllegalArgumentException: the widget
            // is rejected.
            if (appWidgetInfo == null) {
                throw new IllegalArgumentException("invalid appWidgetId");
            }
            WidgetSizeCalculator sizeCalculator = appWidgetManager.mWidgetSizeCalculator;
            minimumSpan = sizeCalculator.getMinimumSpan(appWidgetInfo,
                    WidgetSizeCalculator.getWidgetPadding(sizeCalculator.mContext, appWidgetInfo));
        } catch (IllegalArgumentException e) {
            // Without provider info for the appWidgetId the widget can't be used.
            return false;
        }

        ItemLocation location = item.mLocation;

        int columnSpan = 0;
        int rowSpan = 0;

        // Check if the widget can be resized and if it is the we should try to make it as big as
        // possible.
        switch (mAppWidgetManager.getResizeMode(appWidgetId)) {
            case AppWidgetProviderInfo.RESIZE_HORIZONTAL:
                columnSpan = Math.max(minimumSpan.columns, location.grid.colSpan);
                rowSpan = minimumSpan.rows;
                break;
            case AppWidgetProviderInfo.RESIZE_VERTICAL:
                columnSpan = minimumSpan.columns;
                rowSpan = Math.max(minimumSpan.rows, location.grid.rowSpan);
                break;
            case AppWidgetProviderInfo.RESIZE_BOTH:
                columnSpan = Math.max(minimumSpan.columns, location.grid.colSpan);
                rowSpan = Math.max(minimumSpan.rows, location.grid.rowSpan);
                break;
            default:
                columnSpan = minimumSpan.columns;
                rowSpan = minimumSpan.rows;
                break;
        }

        boolean validLocation = true;

        // If the current span does not fit the new widget item, we need to adjust it.
        if (columnSpan != location.grid.colSpan || rowSpan != location.grid.rowSpan) {
            // Copy the location so we can check if it is vacant without altering the current one.
            ItemLocation tempLocation = ItemLocation.copy(location);

            // Shrinking on both axes stays inside the old bounds, so no vacancy check is needed.
            // The original location is changed in place, not the copy.
            if (columnSpan <= location.grid.colSpan && rowSpan <= location.grid.rowSpan) {
                // The current location can be kept as we just needs to be moved inside the widget
                // old bounds.
                location.grid.colSpan = columnSpan;
                location.grid.rowSpan = rowSpan;
            } else {
                // Current location will not work as the widget needs to grow, which might
                // overlap other items, so we need to find the closest vacant location.
                tempLocation.grid.colSpan = columnSpan;
                tempLocation.grid.rowSpan = rowSpan;

                // Occupancy includes widgets already accepted in this pass and excludes the item
                // itself, so its own old area doesn't count as taken.
                List<Item> items = new ArrayList<>(mDesktopModel.getItems());
                items.addAll(itemsToAdd);
                items.remove(item);

                if (!Model.isVacant(tempLocation, items)) {
                    int[] pagePositions = mDesktopModel.getPagePositions();
                    // With no page positions there is nowhere to search, and the replacement is
                    // rejected.
                    if (pagePositions == null) {
                        tempLocation = null;
                    } else {
                        // The search starts from the item's current page and uses the full desktop
                        // grid size.
                        tempLocation = SearchUtil.getFirstVacantLocation(columnSpan,
                                rowSpan, items, location.page, pagePositions,
                                mDesktopModel.getColumnSpan(), mDesktopModel.getRowSpan(),
                                SearchUtil.PageIteratorType.DISTANCE);
                    }
                }

                if (tempLocation != null) {
                    // If a vacant location is found we should update the locations span and set it.
                    item.setLocation(tempLocation);
                } else {
                    // If we fail to find a new location we need to abort the replacement for this
                    // item and remove the widget.
                    validLocation = false;
                }
            }
        }
        return validLocation;
    }

    /**
     * Returns an Item cloned from a replacement Item for the item, or null if the item can't be
     * used.
     * @param replacementMap The map defining which items to swap.
     * @param item The new item that might be replaced.
     * @param location The new location in case a new widget needs to be created.
     * @return The replacement item, or null.
     */
    @Override
    protected Item getNewItemFromReplacementMap(Map<Item, Item> replacementMap, Item item,
            ItemLocation location) {
        // Widget replacements get a freshly registered widget id instead of a clone. Null is
        // returned when package, class, user or location is missing, when the widget isn't
        // installed, or when registration gives 0.
        Item newItem = replacementMap.get(item);

        if (newItem instanceof WidgetItem) {
            UserHandle user;
            // When an AdvWidgetItem is replaced, the new widget is registered for the package
            // handler's main user rather than the item's user.
            if(item instanceof AdvWidgetItem) {
                user = mPackageHandler.mMainUser;
            } else {
                user = item.getUser();
            }

            WidgetItem widgetItem = null;

            String packageName = newItem.getPackageName();
            String className = getClassNameFromItem(newItem);
            if (packageName != null && className != null && user != null && location != null) {
                int columnSpan = location.grid.colSpan;
                int rowSpan = location.grid.rowSpan;
                UserComponentName widgetPackageInfo =
                        new UserComponentName(packageName, className, user);
                // The widget must be installed to be used for the replacement.
                if (mPackageHandler.isWidgetInstalled(widgetPackageInfo)) {
                    // Registered synchronously, sized to the span of the given location.
                    int widgetId = mAppWidgetManager.registerAppWidgetIdSync(packageName, className,
                            user, columnSpan, rowSpan);
                    // If the widgetId is 0 the widget could be not be added to the device.
                    if (widgetId != 0) {
                        widgetItem = new WidgetItem(widgetId, packageName, className, user);
                    }
                }
            }
            if (widgetItem != null) {
                widgetItem.setPageViewName(mDesktopModel.getPageViewName());
                // Overwrite location with the given location.
                widgetItem.setLocation(location);
            }
            return widgetItem;
        }
        return super.getNewItemFromReplacementMap(replacementMap, item, location);
    }

    @Override
    public boolean isItemReplaceable(Item item) {
        return item instanceof WidgetItem || item instanceof AdvWidgetItem || item instanceof
                ActivityItem;
    }

    @Override
    public void unregisterItems(List<Item> itemsToRemove) {
        for (Item item : itemsToRemove) {
            // AdvWidgetItem is tested before WidgetItem, so an item matching both is removed
            // through the adv widget manager.
            if (item instanceof AdvWidgetItem) {
                UUID advWidgetId = ((AdvWidgetItem) item).mAdvWidgetId;
                mAdvWidgetManager.removeWidget(advWidgetId);
            } else if (item instanceof WidgetItem) {
                int appWidgetId = ((WidgetItem) item).mAppWidgetId;
                mAppWidgetManager.removeAppWidget(appWidgetId);
            }
        }
    }

    @Override
    protected List<Item> validateItems(List<Item> items) {
        // Items are validated in list order. Each accepted widget counts as occupied space for the
        // widgets after it, so earlier widgets win contested spots. Non-widget items pass through
        // unchanged.
        List<Item> itemsToAdd = new ArrayList<>(items.size());
        for (Item item : items) {
            if (item instanceof WidgetItem) {
                WidgetItem widgetItem = (WidgetItem) item;
                if (validateLocation(widgetItem, itemsToAdd)) {
                    itemsToAdd.add(widgetItem);
                } else {
                    // Free allocated appWidgetId.
                    mAppWidgetManager.removeAppWidget(widgetItem.mAppWidgetId);
                }
            } else {
                itemsToAdd.add(item);
            }
        }
        return itemsToAdd;
    }

}
