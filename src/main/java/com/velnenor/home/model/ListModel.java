/*
 * Abstract model for a flat list of items indexed by position, bounded by mMaxNbrOfItems and
 * stored per page view. The constructor installs package, package-change and resource callbacks.
 * When packages finish loading, folders and items are synced with installed packages and, if
 * anything was inserted, replacement items are looked up asynchronously. Resources are then
 * loaded, the model is marked loaded, the view is notified and changes are written to storage.
 * PackageChangeListener keeps the list in step with later installs, updates and removals.
 * Subclasses can override removeGaps and onPackageSyncItemsRemoved to compact positions or react
 * after a sync changes items.
 */
package com.velnenor.home.model;

import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Abstract model class representing a list of {@link Item}s (e.g. an app grid).
 */
public abstract class ListModel extends Model {
    /** The maximum number of items that can exist in the list */
    protected final int mMaxNbrOfItems;

    /**
     * Constructs a new ListModel instance.
     *
     * @param context a {@link Context} used for retrieving resources
     * @param pageViewName the name of the page view this model represents
     * @param storage the {@link Storage} instance used by this model for loading and storing data
     * @param packageHandler the {@link PackageHandler} used to retrieve package related data
     * @param badgeManager the BadgeManager instance used by this model
     * @param folderManager the FolderManager instance used by this model
     * @param itemCreator the ItemCreator instance used by this model
     * @param maxNbrOfItems the maximum number of items this model can contain
     */
    public ListModel(Context context, String pageViewName, Storage storage,
            PackageHandler packageHandler, BadgeManager badgeManager, FolderManager folderManager,
            ItemCreator itemCreator, int maxNbrOfItems) {
        super(context, pageViewName, storage, packageHandler, null, badgeManager,
                folderManager, itemCreator);
        mMaxNbrOfItems = maxNbrOfItems;
        // The three callbacks are stored in inherited fields. Two of the factory methods are
        // final, so subclasses can only replace the packages-loaded listener.
        mOnPackagesLoadedListener = createOnPackagesLoadedListener();
        mOnPackageChangedListener = createOnPackageChangeListener();
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    @Override
    protected final OnPackageChangeListener createOnPackageChangeListener() {
        return new PackageChangeListener();
    }

    @Override
    protected final ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        return new ResourceHandler.OnResourceLoadedCallback() {

            @Override
            public void onResourceLoaded(Item item, ResourceItem resources) {
                // A finished resource load only triggers a change notification for that item; the
                // item itself is not modified here.
                notifyOnModelItemChanged(item);
            }
        };
    }

    @Override
    public PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
                List<Item> insertedItems = new ArrayList<Item>();
                // Folders are synced before items, both adding to the same insertedItems list, and
                // changed is set if either reports a change.
                boolean changed = syncFolders(insertedItems);
                changed |= syncItems(insertedItems);

                // Replacements are looked up only when the sync inserted something. Otherwise gaps
                // are removed at once, and any removal counts as a change.
                if (!insertedItems.isEmpty()) {
                    replaceItemsIfNeededAsync(insertedItems,
                            new ReplacementManager.ReplacementListener() {
                                @Override
                                public void onReplacingItemsSearchComplete(List<Item> replacements) {
                                    // The search completes asynchronously, so a model destroyed in
                                    // the meantime must not be modified.
                                    if (mIsDestroyed) {
                                        return;
                                    }

                                    // With no replacements, the model is updated only if
                                    // removeGaps actually removed something.
                                    if (replacements.isEmpty()) {
                                        if (removeGaps()) {
                                            updateModel(Collections.<Item>emptyList());
                                        }
                                        return;
                                    }

                                    // Whatever addItems returns is dropped from replacements, so
                                    // resources are loaded only for the rest.
                                    replacements.removeAll(addItems(replacements));

                                    if (mResourceHandler != null) {
                                        mResourceHandler.loadResources(new ArrayList<Item>(
                                                replacements));
                                    }

                                    removeGaps();
                                    updateModel(Collections.<Item>emptyList());
                                }
                            });
                } else {
                    changed |= removeGaps();
                }

                // The callback is registered before all resources are loaded, so every load that
                // completes reaches notifyOnModelItemChanged.
                if (mResourceHandler != null) {
                    mResourceHandler.addOnResourceLoadedCallback(
                            mOnResourceLoadedCallback, mMainThreadHandler);
                    loadAllResources();
                }

                // The model is marked loaded before the first change notification, so observers
                // see it as loaded.
                setModelLoaded();

                // add FolderChangeListener before pushing an update to View
                mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
                notifyOnModelChanged();

                // Storage is written only when the sync, or gap removal without inserted items,
                // changed the model.
                if (changed) {
                    writeModelToStorage(insertedItems);
                }
            }
        };
    }

    @Override
    protected final ModelSynchronizer createSynchronizer() {
        return new ModelSynchronizer() {
            @Override
            public boolean addDuringSync(Item item) {
                // Always false, so a sync never adds items to this list through the synchronizer.
                return false;
            }

            @Override
            public boolean removeDuringSync(Item item) {
            	// Items from this one package are never removed during a sync, even when the sync
            	// would remove them.
            	if ("com.android.stk".equals(item.getPackageName())) {
            		return false;
            	}
                return removeItem(item);
            }

            @Override
            public boolean replaceDuringSync(Item originalItem, Item newItem) {
                // Replacing requires the original to be in the model. The new item must support
                // simple create and takes over the original's location.
                if (!removeItem(originalItem)) {
                    throw new IllegalStateException("Removing an item not in the model: "
                            + originalItem);
                }

                if (newItem.supportsSimpleCreate()) {
                    Item item = newItem.create();
                    item.setLocation(originalItem.mLocation);
                    addItem(item);
                } else {
                    throw new IllegalArgumentException("Unsupported item: " + newItem);
                }

                return true;
            }
        };
    }

    /**
     * Returns the maximum number of items at this model may contain.
     *
     * @return the maximum number of items at this model may contain
     */
    public final int getMaxNumberOfItems() {
        return mMaxNbrOfItems;
    }

    /**
     * Called after a package change has been synchronized
     * and the model's items have changed
     */
    public void onPackageSyncItemsRemoved() {
    }

    @Override
    protected List<Item> doLoadModel() {
        return mStorage.getPageViewItems(mPageViewName);
    }

    @Override
    protected final boolean isWithinBounds(ItemLocation location) {
        // Valid positions are 0 to mMaxNbrOfItems - 1. With a maximum of 20, position 19 is in
        // bounds and 20 is not.
        return location.position >= 0 && location.position < mMaxNbrOfItems;
    }

    /**
     * Removes all gaps belonging to this data model.
     */
    protected boolean removeGaps() {
        // The default has no gaps to remove and reports no change; subclasses that keep positions
        // compact override it.
        return false;
    }

    @Override
    protected final void doStoreModel(List<Item> insertedItems, List<Item> removedItems) {
        mStorage.syncPageViewItems(mPageViewName, insertedItems, removedItems);
    }

    @Override
    protected final boolean syncItems(Collection<Item> insertedItems) {
        return SyncHelper.sync(mSynchronizer, mItems, mPackageHandler, mFolderManager,
                        insertedItems, false);
    }

    /**
     * Maintains the model in the case of dynamic package changes (while Home is running).
     */
    protected final class PackageChangeListener implements OnPackageChangeListener {
        /**
         * Added widgets leave this list unchanged.
         */
        @Override
        public void onWidgetsAdded(String packageName, UserHandle user) {
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            Set<ActivityItem> activities =
                    mPackageHandler.getVisibleActivityItemSet(packageName, user);
            List<Item> insertedItems = new ArrayList<Item>();
            // Inserted items are collected so updateModel can apply and store them, but only when
            // the sync changed something.
            boolean changed = SyncHelper.syncPackageAdded(packageName, user, mSynchronizer,
                    mItems, activities, null, insertedItems, false);
            if (changed) {
                onPackageSyncItemsRemoved();
                updateModel(insertedItems);
            }
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            Set<ActivityItem> activities =
                    mPackageHandler.getVisibleActivityItemSet(packageName, user);
            // The raw set of unavailable apps is passed read-only so the sync cannot change it.
            Set unavailables =
                    Collections.unmodifiableSet(mPackageHandler.mUnavailableApps);
            List<Item> insertedItems = new ArrayList<Item>();
            boolean changed = SyncHelper.syncPackageChanged(packageName, user, mSynchronizer,
                    mItems, activities, unavailables, Collections.emptySet(),
                    Collections.emptySet(), insertedItems, false);
            // The view is notified even when nothing changed, while storage is written only on
            // change.
            notifyOnModelChanged();
            if (changed) {
                onPackageSyncItemsRemoved();
                writeModelToStorage(insertedItems);
            }
        }

        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            List<Item> removedItems = new ArrayList<Item>();
            boolean changed = SyncHelper.syncPackageRemoved(
                    packageName, user, mSynchronizer, mItems, removedItems);
            if (changed) {
                onPackageSyncItemsRemoved();
                notifyOnModelChanged();
                // Removed items are passed to storage so their records can be dropped.
                writeModelToStorage(removedItems);
            }
        }

        @Override
        public void onShortcutsDeleted(ArrayList<ShortcutKey> dyingShortcuts) {
            List<Item> removedItems = new ArrayList<Item>();
            boolean changed = SyncHelper.syncShortcutsRemoved(dyingShortcuts, mSynchronizer, mItems,
                    removedItems);
            if (changed) {
                onPackageSyncItemsRemoved();
                notifyOnModelChanged();
                writeModelToStorage(removedItems);
            }
        }

        @Override
        public void onPackagesAvailable(String[] packages, UserHandle user) {
            // Availability and suspension changes alter no items here; they only refresh the view.
            notifyOnModelChanged();
        }

        @Override
        public void onPackagesUnavailable(String[] packages, UserHandle user) {
            notifyOnModelChanged();
        }

        @Override
        public void onPackagesSuspended(String[] packageNames, UserHandle user) {
            notifyOnModelChanged();
        }

        @Override
        public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
            notifyOnModelChanged();
        }
    }

    protected void loadAllResources() {
        // The items are copied into a new list, so later changes to mItems do not alter the list
        // passed to loadResources. The one caller in this class checks mResourceHandler for null
        // first.
        mResourceHandler.loadResources(new ArrayList<Item>(mItems));
    }
}
