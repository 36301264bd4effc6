package com.velnenor.home.stage;

import android.content.Context;
import android.util.Log;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.ListModel;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Model for Stage
 */
public abstract class StageModel extends ListModel {
    /**
     * The callback for when the resources of the stage icons have been loaded.
     */
    public interface OnStageResourcesBatchLoadedCallback {
        /**
         * Called when resources have been loaded
         */
        void onStageResourcesLoaded();
    }

    /**
     * Forwards the resource handler's batch-loaded event to onStageIconsBatchLoaded. This one
     * instance is passed on every loadAllResources call.
     */
    private final ResourceHandler.OnResourceBatchLoadedCallback mOnStageResourcesBatchLoadedCallback =
            new ResourceHandler.OnResourceBatchLoadedCallback() {
                @Override
                public void onResourceBatchLoaded() {
                    StageModel.this.onStageIconsBatchLoaded();
                }
            };

    /**
     * Orders items by location position. A null item, or one without a location, sorts before the
     * other operand, so such items end up at the front.
     */
    protected final Comparator<Item> mItemSorter = new Comparator<Item>() {
        @Override
        public int compare(Item lhs, Item rhs) {
            if (lhs == null || lhs.mLocation == null) {
                return -1;
            } else if (rhs == null || rhs.mLocation == null) {
                return 1;
            }
            return Integer.compare(lhs.mLocation.position, rhs.mLocation.position);
        }
    };

    /**
     * May be null. The methods here check for null and never create the list, so it must be
     * created before listeners can be added.
     */
    public ArrayList<OnStageResourcesBatchLoadedCallback> mOnStageResourcesBatchLoadedListeners;

    /**
     * Constructor
     *
     * @param context Used for loading resources and getting paths.
     * @param pageViewName Identifier for the Pageview that this model represents.
     * @param storage The storage to load model from and store model to.
     * @param packageHandler Used for getting package info.
     * @param folderManager Used to manage folder names etc.
     * @param itemCreator Used to create and populate items.
     * @param maxNbrOfItems Max number of items that this model supports.
     */
    public StageModel(Context context, String pageViewName, Storage storage,
            PackageHandler packageHandler, BadgeManager badgeManager,
            FolderManager folderManager, ItemCreator itemCreator, int maxNbrOfItems) {
        super(context, pageViewName, storage, packageHandler, badgeManager,
                folderManager, itemCreator, maxNbrOfItems);
    }

    /**
     * Acceptance test for item to pageview.
     *
     * @param item The item to test.
     * @return True if the item can be placed in the stage, false otherwise.
     */
    @Override
    public final boolean acceptItem(Item item) {
        // Only these five item types can live on the stage. A null item fails every instanceof
        // test and is rejected.
        if (item instanceof ActivityItem
         || item instanceof ShortcutItem
         || item instanceof FolderItem
         || item instanceof InternalFunctionItem
         || item instanceof PromiseItem) {
            return true;
        }
        return false;

    }

    /**
     * Adds an internal function item at the center position of the stage, moving the other
     * items to make space if needed. Returns a boolean whether the operation was successful.
     *
     * @param item The item to add to the stage model.
     * @return True if the operation was successful, false otherwise.
     */
    public final boolean addInternalFunctionAtCenterPosition(InternalFunctionItem item) {
        boolean added = false;
        // Nothing is attempted on a full stage, so the method returns false and logs.
        if (!isFull()) {
            // Try to add the item to the center position in the stage
            item.mLocation.position = getCenterPosition();
            added = addItem(item);
            if (!added) {
                // Add operation failed, move the other items at or after the center position
                // one step to make space for the item.
                for (Item modelItem : mItems) {
                    if (modelItem == item) {
                        // Skip the actual item to not change its position.
                        continue;
                    }
                    if (modelItem.mLocation.position >= item.mLocation.position) {
                        modelItem.mLocation.position++;
                    }
                }
            }
            if (!added) {
                // Retry the add operation with the new positions of the items in the model.
                added = addItem(item);
            }
            if (added) {
                // The operation was successful, remove the items that cannot fit into the model
                // after the new item was added.
                for (int i = mItems.size() - 1; i > mMaxNbrOfItems; i--) {
                    mItems.remove(i);
                }
            }
        }
        if (!added) {
            Log.e("StageModel", "Failed to add item at center of stage. Item missing in stage now!.");
        }
        return added;
    }
    /**
     * Adds an item in the next free position if the position specified in the item is occupied.
     * If the stage is full, then will this operation fail and return false. Returns true if the
     * operation succeeds.
     *
     * @param item The item to add to the stage.
     * @return True if the add operation was successful, false otherwise.
     */
    public final boolean addItemInNextAvailablePosition(Item item) {
        // Tries at most mMaxNbrOfItems positions, stepping forward and wrapping to 0. With 5 slots
        // and a start of 3 it tries 3, 4, 0, 1, 2. With zero slots the loop never runs, so the
        // modulo never divides by zero.
        int nbrOfTests = 0;
        boolean added = false;
        while (nbrOfTests < mMaxNbrOfItems && !added) {
            nbrOfTests++;
            added = addItem(item);
            if (!added) {
                int newPosition = (item.mLocation.position + 1) % mMaxNbrOfItems;
                item.mLocation.position = newPosition;
            }
        }
        // Listeners are told the order changed even when nothing was added. Unlike
        // addItemInPosition, nothing is written to storage here.
        notifyOnModelOrderChanged();
        // On failure the item keeps the last position tried.
        if (!added) {
            Log.e("StageModel", "Failed to add item back to stage. Item missing now!.");
        }
        return added;
    }

    /**
     * Adds an item at the specified position, if possible. If the item cannot
     * fit in the specified position, will the operation be aborted and the item will not be added.
     * Returns a boolean if the operation was successful.
     *
     * @param item The item to add to the model.
     * @param newPosition The preferred position for the provided item.
     * @param arrangeItems Whether the pack operation done before the add should modify the
     *                     positions of the items in the model.
     * @return True if the operation was successful, false otherwise.
     */
    public final boolean addItemInPosition(Item item, int newPosition, boolean arrangeItems) {
        boolean added = false;
        // A full stage, or a position outside 0..mMaxNbrOfItems-1, is rejected without touching
        // the model or storage.
        if (!isFull() && newPosition >= 0 && newPosition < mMaxNbrOfItems) {
            // Packs around the requested position first. With arrangeItems false the pack does not
            // modify the positions of existing items.
            packItems(newPosition, arrangeItems);
            item.mLocation.position = newPosition;
            added = addItem(item);
            // After a failed add the model is packed again with no ignored position and items
            // really moved, before it is written.
            if (!added) {
                packItems(-1, true);
            }
            // Notification and the storage write happen whether or not the add succeeded.
            notifyOnModelOrderChanged();
            writeModelToStorage();
        }
        if (!added) {
            Log.e("StageModel", "Failed to add item in stage at position " + newPosition);
        }
        return added;
    }

    /**
     * Loads the items of the stage from storage, along with their folders.
     *
     * @return list of items
     */
    @Override
    protected final List<Item> doLoadModel() {
        // Folder contents are loaded for the stored items before the list is handed back.
        List<Item> items = mStorage.getPageViewItems(mPageViewName);
        loadFolders(items);
        return items;
    }

    /**
     * Gets the center position for the Stage.
     *
     * @return The center position for the Stage.
     */
    protected abstract int getCenterPosition();

    /**
     * Returns the position of the hole in the Stage or
     * Integer.MIN_VALUE if no hole is set.
     *
     * @return The position of the hole in this PageViews model.
     * @see #setHolePosition(int)
     */
    public int getHolePosition() {
        // The stage keeps no hole. This always reports Integer.MIN_VALUE, matching the empty
        // setHolePosition.
        return Integer.MIN_VALUE;
    }

    /**
     * Returns the item that exactly matches the specified item location in this model. The item
     * matches if it is on the same location and on page with the same page index as the provided
     * item location.
     *
     * @param itemLocation The location to match the item location of the item to.
     * @return The item that matches the provided item location, or null if none matched.
     */
    @Override
    public final Item getItemAtLocation(ItemLocation itemLocation) {
        // Returns the first match in list order, comparing only page and position.
        int nbrOfItems = mItems.size();
        for (int i = 0; i < nbrOfItems; i++) {
            Item item = mItems.get(i);
            ItemLocation loc = item.mLocation;
            if (loc.page == itemLocation.page && loc.position == itemLocation.position) {
                return item;
            }
        }
        return null;
    }

    /**
     * Obtains the maximum movement range, measured as the total number of items that can
     * in maximum be moved to make space for a new item or to fill the gap from a previously
     * removed item.
     *
     * @return The maximum movement range.
     */
    public abstract int getMaximumMovementRange();

    /**
     * Returns true if the Stage is empty.
     *
     * @return True if the Stage is empty.
     */
    public final boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Indicates whether this page view model can take more items or not.
     *
     * @return True if the model is full, false otherwise.
     */
    public final boolean isFull() {
        // Uses >= so a list that exceeds the limit still counts as full.
        return mItems.size() >= mMaxNbrOfItems;
    }

    @Override
    protected final void loadAllResources() {
        // Hands the handler a snapshot, so later changes to mItems do not alter the batch being
        // loaded.
        mResourceHandler.loadResources(new ArrayList<Item>(mItems),
                mOnStageResourcesBatchLoadedCallback, mMainThreadHandler);
    }

    /**
     * Notifies the listeners that the order of the items in the model has been changed. Might
     * either be a result from the user dragging the items or that the internal representation
     * of the items has been changed by the items being packed.
     */
    public final void notifyOrderChanged() {
        notifyOnModelOrderChanged();
    }

    /**
     * This method packs the items in this model by filling available holes and
     * moving overflowing items to new holes. Returns true if the packing caused
     * one or more changes to the model.
     *
     * @param ignorePosition If the item at the position has been removed from the model, but it
     * should not affect the pack operation, then set the position of this parameter
     * to that position, otherwise set it to -1.
     * @param modifyItemPositions If really should modify the internal state of the model by actually moving
     * the positions of the items in the model.
     *
     * @return True if the pack operation made a difference in the model, false if no changes occurred during
     * the pack operation.
     */
    public abstract boolean packItems(int ignorePosition, boolean modifyItemPositions);

    /**
     * Remove the specified function icon from this model.
     *
     * @param functionAction The action identifying the function icon to be removed.
     * @return True if the icon was removed, false otherwise.
     */
    @Override
    public final boolean removeFunctionIcon(String functionAction) {
        if (super.removeFunctionIcon(functionAction)) {
            // Compress the model
            if (packItems(-1, true)) {
                writeModelToStorage();
            }

            return true;
        }
        return false;
    }

    /**
     * Called when all resources from stage icons are loaded.
     */
    private void onStageIconsBatchLoaded() {
        // Iterates a copy, so a listener that removes itself inside onStageResourcesLoaded does
        // not break the loop.
        if (mOnStageResourcesBatchLoadedListeners != null) {
            // Iterate on a copy to not get a concurrent modification exception.
            for (OnStageResourcesBatchLoadedCallback listener
                    : new ArrayList<OnStageResourcesBatchLoadedCallback>(
                            mOnStageResourcesBatchLoadedListeners)) {
                listener.onStageResourcesLoaded();
            }
        }
    }

    /**
     * Removes the listener.
     *
     * @param listener The listener to remove.
     */
    public final void removeOnResourceBatchLoadedListener(OnStageResourcesBatchLoadedCallback listener) {
        if (mOnStageResourcesBatchLoadedListeners != null) {
            mOnStageResourcesBatchLoadedListeners.remove(listener);
        }
    }

    /**
     * Sets the position at which an extra empty position (a hole) should be made available.
     *
     * @param position The position at which a hole should be made available.
     * @see #addItemInPosition(Item, int, boolean)
     */
    public void setHolePosition(int position) {
        // The stage model doesn't need this method.
    }

    /**
     * Sets the resource handler.
     *
     * @param resourceHandler The resource handler.
     */
    @Override
    public final void setResourceHandler(ResourceHandler resourceHandler) {
        // The callback is taken off the old handler before it is replaced, so the old handler
        // stops reporting to this model.
        if (mResourceHandler != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }
        mResourceHandler = resourceHandler;
        // A null handler is accepted. Resources load immediately only when the model is already
        // loaded; otherwise nothing is requested here.
        if (mResourceHandler != null && isLoaded()) {
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback, mMainThreadHandler);
            loadAllResources();
        }
    }

    /**
     * Adds the provided item to the model at the position specified in the item, and updates
     * the model with the change.
     *
     * @param item The item to add.
     * @return True if the add was successful, false otherwise.
     */
    public final boolean addItemToStage(Item item) {
        // Sync and model update run only after a successful add.
        boolean added = addItem(item);
        if (added) {
            ArrayList<Item> changedItems = new ArrayList<Item>();
            syncItem(item, changedItems);
            updateModel(changedItems);
        }
        return added;
    }

    /**
     * Adds all the items specified in the list parameter to the model, if there is room for all
     * of them in the model. The items that are to be added should have their location already set.
     *
     * @param items The items to add to the stage.
     * @return True if there was room for all the items, false otherwise.
     */
    public final boolean addItemsToStage(ArrayList<Item> items) {
        boolean addSuccessful = false;
        // Check that all the items can be added, if there are enough space for all items in the list.
        if (mItems.size() + items.size() <= mMaxNbrOfItems) {
            // Sort the items based on their preferred position in the model, if that can be retrieved.
            Collections.sort(items, mItemSorter);
            addSuccessful = true;
            for (Item item : items) {
                // Add each item at the position specified in its location.
                addSuccessful &= addItemInPosition(item, item.mLocation.position, true);
            }
        }
        return addSuccessful;
    }

    /**
     * Makes space in the model for the app tray icon when the model is full, by putting two
     * of the items in a new folder. An empty list is returned if the model is not full or if
     * there are not enough items to put in a folder.
     *
     * @return The items that were put in the folder, the list can be empty.
     */
    public final List<Item> compressModelForAddingApptrayIcon() {
        boolean isFull = isFull();
        List<Item> removedList;
        // Only a full stage is compressed. Otherwise an empty, immutable list is returned.
        if (!isFull) {
            removedList = Collections.emptyList();
        } else {
            List<Item> listOfObsoleteItems = new ArrayList<Item>(mItems.size());
            // Folder items are never put in the new folder.
            for (Item item : mItems) {
                if (!(item instanceof FolderItem)) {
                    listOfObsoleteItems.add(item);
                }
            }

            // With fewer than two candidates no folder can be formed and nothing changes.
            if (listOfObsoleteItems.size() < 2) {
                removedList = Collections.emptyList();
            } else {
                Collections.sort(listOfObsoleteItems, new AppComparators.ObsoleteItemComparator());

                // The last two items of the sorted list are put in the folder.
                Item firstItem = listOfObsoleteItems.get(listOfObsoleteItems.size() - 2);
                Item secondItem = listOfObsoleteItems.get(listOfObsoleteItems.size() - 1);

                // Create a folder with the two items and place it at the location of the second item.
                List<Item> folderItemList = new ArrayList<Item>(2);
                folderItemList.add(firstItem);
                folderItemList.add(secondItem);
                FolderItem folder = mItemCreator.createFolder(folderItemList);
                // The folder takes the second item's location, so it appears where that item was.
                folder.setLocation(secondItem.mLocation);
                // Both items go out before the folder comes in. A full stage of 5 ends with 4
                // items and one free slot for the app tray icon.
                removeItem(firstItem);
                removeItem(secondItem);

                addItem(folder);
                // Callers receive the folded items, not the folder.
                removedList = folderItemList;
            }
        }
        return removedList;
    }

    @Override
    public void configureModel(Config config,
                               OnConfigCompletedCallback configCompletedCallback) throws ConfigException {
        // Only a StageConfig is accepted. Other config types are reported through
        // ConfigExceptionHandler.
        if (!(config instanceof StageConfig)) {
            ConfigExceptionHandler.logAndThrowException("Wrong config type", StageModel.class.getSimpleName(), config);
        }
        configureModel(config.getItems(), null, configCompletedCallback);
    }

    /**
     * Creates a config based on this stage
     */
    @Override
    public final Config createConfig() {
        // The config records the stage capacity and page view name along with the current items.
        StageConfig config = new StageConfig(mMaxNbrOfItems, getPageViewName());
        config.addItems(getConfigItems());
        return config;
    }
}
