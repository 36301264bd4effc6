/*
 * Keeps a capped, persisted list of recently launched activity and shortcut items to offer as
 * search suggestions, ordered by an integer position where a smaller value means more recent. Each
 * launch reported through notifyAppLaunched gives the item a position one below the current
 * lowest, so it sorts first, and trimToMaxSize then drops the highest positions once the list
 * exceeds its cap. getAvailableItems renumbers positions from zero before reading them, and the
 * package-loaded listener reconciles the list with installed packages once loading completes.
 * mLowestPosition is the state these methods keep in step with the stored positions.
 */
package com.velnenor.home.search;

import android.content.Context;

import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.ListModel;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class SearchSuggestionsModel extends ListModel {
    /**
     * Starts at Integer.MAX_VALUE so the first scan in updateLowestPosition adopts any item's
     * position; if no item has been seen, a first launch gets MAX_VALUE minus one.
     */
    private int mLowestPosition = Integer.MAX_VALUE;

    /**
     * Sorts ascending by position, so the most recently launched items come first; Integer.compare
     * avoids the overflow a subtraction could hit with positions far below zero.
     */
    private final Comparator<Item> mPositionComparator = (item1, item2) ->
            Integer.compare(item1.mLocation.position, item2.mLocation.position);

    public SearchSuggestionsModel(Context context, Storage storage, PackageHandler packageHandler, BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator) {
        // Stores under the name search_suggestions and takes its item cap from a resource integer.
        super(context, "search_suggestions", storage, packageHandler, badgeManager, folderManager, itemCreator, context.getResources().getInteger(R.integer.search_max_suggested_items_in_storage));
    }

    /**
     * Sorts only when the cap is exceeded, then removes from the tail, which holds the highest,
     * least recent positions; with a cap of 3 and positions -4, -2, 0, 7, the item at 7 is
     * removed. Removed items go into removedItems when it is non-null, and the return value says
     * whether anything was dropped.
     */
    private boolean trimToMaxSize(List<Item> removedItems) {
        boolean trimmed = false;
        if (mItems.size() > mMaxNbrOfItems) {
            trimmed = true;
            Collections.sort(mItems, mPositionComparator);
            while (mItems.size() > mMaxNbrOfItems) {
                Item removed = mItems.remove(mItems.size() - 1);
                if (removedItems != null) {
                    removedItems.add(removed);
                }
            }
        }
        return trimmed;
    }

    @Override
    public final boolean addItem(Item item) {
        // Other item types are ignored and reported with false.
        boolean supportedType = (item instanceof ActivityItem) || (item instanceof ShortcutItem);
        if (supportedType) {
            // indexOf relies on Item equality, so a duplicate only updates the stored item's
            // position, the stored instance keeps its page view name, and the method still returns
            // true.
            int previousIndex = mItems.indexOf(item);
            if (previousIndex >= 0) {
                mItems.get(previousIndex).mLocation.position = item.mLocation.position;
            } else {
                item.setPageViewName(getPageViewName());
                mItems.add(item);
            }
        }
        return supportedType;
    }

    @Override
    public final PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public final void onPackagesLoaded() {
                // Runs before syncing so stored positions are counted when later launches pick a
                // lower one.
                updateLowestPosition();
                ArrayList<Item> removedItems = new ArrayList<>();
                boolean changed = SyncHelper.sync(mSynchronizer,
                                                  mItems,
                                                  mPackageHandler,
                                                  mFolderManager,
                                                  removedItems,
                                                  false);
                // Storage is written only when syncing or trimming changed the list, but the model
                // is marked loaded and listeners are notified every time.
                changed |= trimToMaxSize(removedItems);
                setModelLoaded();
                notifyOnModelChanged();
                if (changed) {
                    writeModelToStorage(removedItems);
                }
            }
        };
    }

    /**
     * Renumbers the sorted items 0, 1, 2 and so on, so positions -3, -1, 5 become 0, 1, 2, and
     * resets the lowest position to 0. Items without a package name count as available, and the
     * limit is checked after each add.
     */
    public final List<Item> getAvailableItems(int max) {
        List<Item> items;
        if (mItems.size() > 0) {
            Collections.sort(mItems, mPositionComparator);
            int position = 0;
            for (Item item : mItems) {
                item.mLocation.position = position++;
            }
            mLowestPosition = 0;
            items = new ArrayList<>(max);
            for (Item item : mItems) {
                boolean available = item.getPackageName() == null ||
                        !mPackageHandler.isPackageUnavailable(item.getPackageName(), item.getUser());
                if (available) {
                    items.add(item);
                    if (items.size() >= max) {
                        break;
                    }
                }
            }
        } else {
            items = Collections.emptyList();
        }
        return items;
    }

    @Override
    public final void configureModel(Config config, OnConfigCompletedCallback callback) throws ConfigException {
        // Always throws; this model cannot be configured from a Config.
        throw new UnsupportedOperationException("This is not a configurable model.");
    }

    /**
     * An item not yet stored is copied, but only activity and shortcut items; anything else leaves
     * the list untouched apart from the trimming and storage write that follow.
     */
    public final void notifyAppLaunched(Item item) {
        Item storedItem;
        int previousIndex = mItems.indexOf(item);
        if (previousIndex >= 0) {
            storedItem = mItems.get(previousIndex);
        } else {
            if (item instanceof ActivityItem || item instanceof ShortcutItem) {
                storedItem = item.copy();
            } else {
                storedItem = null;
            }

            if (storedItem != null) {
                storedItem.setPageViewName(getPageViewName());
                mItems.add(storedItem);
            }
        }

        if (storedItem != null) {
            ItemLocation location = storedItem.mLocation;
            if (location == null) {
                location = new ItemLocation(0, 0);
                storedItem.setLocation(location);
            }
            location.page = 0;
            // Pre-decrement puts the launched item below every known position, so a lowest of -2
            // gives it -3 and it sorts to the front.
            location.position = --mLowestPosition;
        }

        ArrayList<Item> removedItems = new ArrayList<>();
        // Trimming and writing happen on every call, even when the item was of an unsupported
        // type.
        trimToMaxSize(removedItems);
        writeModelToStorage(removedItems);
    }

    @Override
    public final Item removeItemWithId(long id) {
        Item removed = super.removeItemWithId(id);
        // Rescans only when the removed item may have held the lowest position; the rescan can
        // lower mLowestPosition but never raises it.
        if (removed != null && removed.mLocation.position <= mLowestPosition) {
            updateLowestPosition();
        }
        return removed;
    }

    /**
     * Drops shortcut items the wrapper's search adapter helper does not contain and writes to
     * storage only if at least one was removed; activity items stay.
     */
    public final void removeNonSearchableShortcutItems(SearchableModelsWrapper wrapper) {
        List<Item> removed = new ArrayList<>();
        for (Iterator<Item> iterator = mItems.iterator(); iterator.hasNext();) {
            Item item = iterator.next();
            if (item instanceof ShortcutItem && !wrapper.mSearchAdapterHelper.containsItem(item)) {
                iterator.remove();
                removed.add(item);
            }
        }

        if (!removed.isEmpty()) {
            writeModelToStorage(removed);
        }
    }

    final void updateLowestPosition() {
        for (Item item : mItems) {
            int position = item.mLocation.position;
            if (position < mLowestPosition){
                mLowestPosition = position;
            }
        }
    }
}
