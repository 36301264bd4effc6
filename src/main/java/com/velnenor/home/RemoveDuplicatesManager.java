/*
 * Holds items taken out as duplicates from the desktop, stage and folders, and puts desktop and
 * folder items back on request. Callers fill the public list and map fields directly, and reset
 * empties all of them and clears mItem. restoreDesktopItems adds each saved desktop item again;
 * when its own spot is refused, it searches for a vacant one, and it updates the model once if
 * anything was added. restoreFolderItems hands each saved list to its folder's content. Stage
 * items are kept and cleared here but never restored by this class.
 */
package com.velnenor.home;

import android.util.ArrayMap;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemInsideFolder;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.search.SearchUtil;
import com.velnenor.home.folder.FolderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Keeps duplicate items from the desktop, stage and folders so that desktop and folder items
 * can be restored.
 */
public final class RemoveDuplicatesManager {
    public final ArrayList<Item> mDesktopDuplicateItems;
    /**
     * Keyed by folder; each value is the list of items to hand back to that folder's content.
     */
    public final ArrayMap<FolderItem, ArrayList<ItemInsideFolder>> mFolderDuplicateItems;
    public final ArrayList<Item> mStageDuplicateItems;
    public ActivityItem mItem;

    public RemoveDuplicatesManager() {
        mDesktopDuplicateItems = new ArrayList<>();
        mStageDuplicateItems = new ArrayList<>();
        mFolderDuplicateItems = new ArrayMap<>();
        mItem = null;
    }

    public final void reset() {
        mDesktopDuplicateItems.clear();
        mFolderDuplicateItems.clear();
        mStageDuplicateItems.clear();
        mItem = null;
    }

    public final void restoreDesktopItems(DesktopModel desktopModel) {
        if (!mDesktopDuplicateItems.isEmpty()) {
            // Tracks whether any item was placed, so updateModel runs at most once after the loop,
            // and not at all when every add failed.
            boolean somethingAdded = false;
            for (Item item : mDesktopDuplicateItems) {
                boolean isAdded = desktopModel.addItem(item);
                if (!isAdded) {
                    // The original location is taken, try the first vacant one instead
                    final int[] positions = desktopModel.getPagePositions();
                    // Without page positions there is nothing to search, so the item stays off the
                    // desktop.
                    if (positions != null) {
                        ItemLocation location = getFirstVacantLocation(item, desktopModel, positions);
                        if (location != null) {
                            // The item is changed in place, so after a retry the saved item itself
                            // carries the new location.
                            item.setLocation(location);
                            isAdded = desktopModel.addItem(item);
                        }
                    }
                }
                somethingAdded |= isAdded;
            }

            if (somethingAdded) {
                desktopModel.updateModel(Collections.emptyList());
            }
        }
    }

    private ItemLocation getFirstVacantLocation(Item item, DesktopModel desktopModel,
            int[] positions) {
        // The search keeps the item's own column and row span, starts from its saved page with
        // DISTANCE page order, and works on a fresh list of the current desktop items.
        ItemLocation itemLocation = item.mLocation;
        return SearchUtil.getFirstVacantLocation(itemLocation.grid.colSpan,
                itemLocation.grid.rowSpan,
                new ArrayList<>(desktopModel.getItems()), itemLocation.page,
                positions, desktopModel.getColumnSpan(), desktopModel.getRowSpan(),
                SearchUtil.PageIteratorType.DISTANCE);
    }

    public final void restoreFolderItems(FolderManager folderManager) {
        for (Map.Entry<FolderItem, ArrayList<ItemInsideFolder>> entry :
                mFolderDuplicateItems.entrySet()) {
            final FolderItem key = entry.getKey();
            final ArrayList<ItemInsideFolder> value = entry.getValue();
            // The map is left as it is after restoring; only reset empties it.
            folderManager.getFolderContent(key).addItems(value);
        }
    }
}
