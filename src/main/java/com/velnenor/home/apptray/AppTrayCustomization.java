/*
 * Builds the app tray's customized item list from settings parsed by the base class. Activities
 * and folders go into a paged cache whose page size is one grid page of cells. Adding either one
 * first removes any matching existing entry, so repeating an entry replaces it. getItems reads the
 * cache back in page order and stamps each item's page and position. store saves those items under
 * "apptray" together with the sort mode taken from the "app-tray" tag.
 */
package com.velnenor.home.apptray;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.velnenor.grid.GridSpan;
import com.velnenor.grid.GridSpanUtils;
import com.velnenor.home.R;
import com.velnenor.home.customization.PageViewCustomization;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.PagedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class that contains logic for customizing the app list shown in the application tray.
 */
public final class AppTrayCustomization extends PageViewCustomization {

    /**
     * Groups accepted by supportsGroup; any other group name makes it return false.
     */
    private static final String[] SUPPORTED_TAGS = new String[] {
            "activities", "app-tray", "folders", "remove-folders"
    };

    /**
     * Cells per page: the customized grid span's columns times rows, or else the default resource
     * columns times rows, so 4 columns by 5 rows gives 20. It sets the cache page size and the
     * range that isWithinBounds accepts.
     */
    private final int mNumberOfCellsOnPage;
    private final Storage mStorage;
    /**
     * Pages may hold null placeholders that onAddItem adds to reach a requested position.
     */
    private final PagedList<Item> mCache;
    /**
     * Starts as OWN_ORDER, is replaced by handleKey and is persisted by store.
     */
    private AppTrayPreferenceManager.SortMode mSortMode = AppTrayPreferenceManager.SortMode.OWN_ORDER;

    public AppTrayCustomization(Context context,
                                                PackageHandler packageHandler,
                                                FolderManager folderManager, Storage storage) {
        super(context, packageHandler, folderManager);
        GridSpan customizedGrid = GridSpanUtils.getCustomizedGridSpan(context.getResources());
        if (customizedGrid != null) {
            mNumberOfCellsOnPage = customizedGrid.columns * customizedGrid.rows;
        } else {
            Resources res = context.getResources();
            mNumberOfCellsOnPage =
                    res.getInteger(R.integer.apptray_default_grid_columns)
                            * res.getInteger(R.integer.apptray_default_grid_rows);
        }
        mStorage = storage;
        mCache = new PagedList<>(mNumberOfCellsOnPage);
    }

    @Override
    protected boolean addActivity(int packageId, int activityId, int customizationId, int type, String activityComponentName,
            String packageName, String className) {
        // Drops any earlier entry for this activity so adding it again replaces it rather than
        // duplicating it.
        removeActivityItem(className, packageName);

            return super.addActivity(packageId, activityId, customizationId, type, activityComponentName, packageName,
                    className);

    }

    @Override
    protected boolean addFolder(int packageId, int activityId, int customizationId, int type, String folderId, String name,
            String intentUri) {
        // This item only serves to match existing folders by equality, so onRemoveItem can clear
        // them before the base class adds the new one.
        FolderItem item = new FolderItem(name, folderId);
        item.setPageViewName(getPageViewName());

        // Remove existing folders
        onRemoveItem(item);
        return super.addFolder(packageId, activityId, customizationId, type, folderId, name, intentUri);
    }

    @Override
    public void clearData() {
        mStorage.clearPageView("apptray");
        AppTrayPreferenceManager.clearPreferences(mContext);
    }

    @Override
    protected XmlResourceParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_apptray);
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.apptray_customization_id);
    }

    @Override
    protected XmlResourceParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_apptray);
    }

    @Override
    protected List<Item> getItems() {
        // Collect all the items from the cache and set their locations
        List<Item> items = new ArrayList<>();
        int itemsPerPage = mCache.mMaxPageSize;

        for (int i = 0; i < mCache.mPages.size(); i++) {
            List<Item> pageItems = mCache.mPages.get(i);
            if (pageItems != null) {
                // Null placeholders are skipped but still count toward j, so each stored position
                // is the item's cell index rather than its rank. Grid col and row are reset to 0
                // because the tray places items by linear position.
                for (int j = 0; j < itemsPerPage && j < pageItems.size(); j++) {
                    Item item = mCache.get(i, j);
                    if (item != null) {
                        ItemLocation location = item.mLocation;
                        location.page = i;
                        location.position = j;
                        location.grid.col = 0;
                        location.grid.row = 0;
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    @Override
    protected String getPageViewName() {
        return "apptray";
    }

    @Override
    protected boolean handleKey(String tag, HashMap<String, String> parameters) {
        if ("app-tray".equals(tag)) {

            String order = parameters.get("sorting-order");
            // A missing sorting-order keeps the current mode. A value that getSortMode rejects
            // with IllegalArgumentException falls back to OWN_ORDER.
            if (order != null) {
                try {
                    mSortMode = AppTrayPreferenceManager.SortMode.getSortMode(order);
                } catch (IllegalArgumentException e) {
                    mSortMode = AppTrayPreferenceManager.SortMode.OWN_ORDER;
                }
            }

            // The tag counts as handled even when it has no sorting-order.
            return true;
        }
        return false;
    }

    @Override
    protected void removeOverlappingItems(Item item) {
        // No overlapping check for apptray
    }

    @Override
    protected boolean isWithinBounds(ItemLocation location) {
        // Positions 0 to cells minus one are valid. -1 means no position and is accepted;
        // onAddItem then appends the item.
        if (location.position >= 0 && location.position < mNumberOfCellsOnPage) {
            return true;
        } else if (location.position == -1) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean onAddItem(Item item) {
        ItemLocation location = item.mLocation;

        if (location != null && location.position != -1) {
            PagedList<Item> cache = mCache;
            int page = location.page;
            int position = location.position;
            // Pages are appended until the requested page index exists.
            while (page >= cache.mPages.size()) {
                cache.addPageLast();
            }

            // An oversized position is clamped: 25 with 20 cells per page becomes 19.
            if (position >= cache.mMaxPageSize) {
                position = cache.mMaxPageSize - 1;
            } else if (position < 0) {
                position = 0;
            }

            int size = cache.getPageSize(page);
            // With 2 items on the page and position 5, nulls fill indices 2 to 4 and the item
            // lands at 5. A null slot below the size is filled in place; otherwise the insert
            // shifts the later items along.
            if (position > size) {
                for (int i = size; i <= (position - 1); i++) {
                    cache.addToPage(page, null);
                }
                cache.addToPage(page, item);
            } else if (position < size && cache.get(page, position) == null) {
                cache.set(page, position, item);
            } else {
                cache.insert(page, position, item);
            }
        } else {
            mCache.addLast(item);
        }
        return true;
    }

    @Override
    protected boolean onRemoveItem(Item item) {
        boolean removed = false;
        // Loops until remove fails, so every copy is removed; the result tells whether any copy
        // was found.
        while (mCache.remove(item)) {
            removed = true;
            continue;
        }
        return removed;
    }

    @Override
    protected void store(List<Item> items) {
        // Items are written with the cells-per-page count, then the sort mode is saved
        // synchronously.
        mStorage.insertPageViewItems("apptray", items, mNumberOfCellsOnPage);
        AppTrayPreferenceManager.SortMode sortMode = mSortMode;
        AppTrayPreferenceManager.storeCustomizationSortOrderSync(mContext, sortMode);
    }

    @Override
    protected boolean supportsGooglePlayContainer(String value) {
        // Only a null value is supported.
        return value == null;
    }

    @Override
    protected boolean supportsGroup(String group) {
        return HomeUtils.arrayContains(SUPPORTED_TAGS, group);
    }
}
