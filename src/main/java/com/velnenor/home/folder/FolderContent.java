package com.velnenor.home.folder;

import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemInsideFolder;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.AppComparators;
import com.velnenor.home.model.ModelSynchronizer;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.model.SyncHelper;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.shortcut.ShortcutUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * FolderContent handles update of folder items and its content.
 */
public final class FolderContent {

    /** Interface providing persistence capabilities for folder items. */
    public interface StorageProvider {
        /**
         * Inserts individual items inside a folder.
         *
         * @param folder The folder the items should be inserted in.
         * @param items A list of items that should be inserted into the folder.
         */
        void insertFolderItems(FolderItem folder, List<Item> items);
        /**
         * Writes given item models to the persistence storage.
         *
         * @param folderId Id of the folder to write changes to.
         * @param currentItems Current items in the folder model.
         * @param changedItems Items that have changed, i.e. added, updated or removed from the
         *                     model. The list may be empty if no changes have been done to items.
         */
        void writeModelToStorage(long folderId, List<Item> currentItems, List<Item> changedItems);
    }

    /**
     * A callback for notifying changes to the folder.
     *
     * @see FolderContent#mCallback
     * @see FolderContent#syncFolder(List)
     */
    public interface Callback {
        /**
         * Notifies that folder has changed.
         *
         * @param folderId Id for the folder that has been changed.
         */
        void notifyFolderChanged(long folderId);
        /**
         * Notifies that folder badge has changed.
         *
         * @param folderId Id for the folder that has changed badge.
         */
        void notifyFolderBadgeChanged(long folderId);
    }

    /** Defines order for items inside a folder. */
    private static final Comparator<ItemInsideFolder> sItemsInsideFolderSorter =
            (object, other) -> Integer.compare(object.index, other.index);

    /** Item models, sorted by their position. */
    final ArrayList<Item> mItems = new ArrayList<Item>();

    /** Contains logic for item syncing. */
    private final ModelSynchronizer mSynchronizer = new ModelSynchronizer() {
        // Syncing never adds items to a folder; only removal and replacement are accepted.
        @Override
        public final boolean addDuringSync(Item newItem) {
            return false;
        }

        @Override
        public final boolean removeDuringSync(Item item) {
            // Prevent removal of STK if accessed from anywhere else than app tray.
            if ("com.android.stk".equals(item.getPackageName()) &&
                    !"apptray".equals(mFolder.getPageViewName())) {
                return false;
            }
            // True only if an item with that id was in the model.
            return removeItemWithIdLocked(item.mUniqueId) != null;
        }

        @Override
        public final boolean replaceDuringSync(Item oldItem, Item newItem) {
            // The index is taken before removal so the replacement goes back into the same slot.
            int index = getIndexForItemInFolder(oldItem);

            if (removeItemWithIdLocked(oldItem.mUniqueId) == null) {
                throw new IllegalStateException("Removing an item not in the model: " + oldItem);
            } else {
                if (!newItem.supportsSimpleCreate()) {
                    throw new IllegalArgumentException("Unsupported item: " + newItem);
                } else {
                    Item itemToInsert = newItem.create();
                    // The replacement inherits the folder view name and the old item's location.
                    itemToInsert.setPageViewName("folder");
                    itemToInsert.setLocation(oldItem.mLocation);
                    if (index != -1) {
                        mItems.add(index, itemToInsert);
                    } else {
                        mItems.add(itemToInsert);
                    }
                    return true;
                }
            }
        }
    };

    private final FolderItem mFolder;
    private final PackageHandler mPackageHandler;
    private final BadgeManager mBadgeManager;
    private final StorageProvider mStorageProvider;
    private final Callback mCallback;

    public FolderContent(List<Item> items, PackageHandler packageHandler,
            BadgeManager badgeManager, StorageProvider storageProvider, Callback callback,
            FolderItem folderItem) {
        // Later changes to the caller's list do not affect the model.
        mItems.addAll(items);
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mStorageProvider = storageProvider;
        mCallback = callback;
        mFolder = folderItem;
    }

    /**
     * Checks the presence of a package in the model.
     *
     * @param packageName The package name that should be checked.
     */
    private boolean containsPackage(String packageName) {
        // packageName must be non-null; items whose package name is null never match.
        boolean contains = false;
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Item item = mItems.get(i);
            if (packageName.equals(item.getPackageName())) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Finds a promise item from the model.
     *
     * @param sessionPackageName The package name of a package that is being installed.
     */
    private Item getPromiseItemLocked(String sessionPackageName) {
        // Returns the first promise item for the package only.
        for (Item promiseItem : mItems) {
            if (promiseItem instanceof PromiseItem && promiseItem.getPackageName()
                    .equals(sessionPackageName)) {
                return promiseItem;
            }
        }

        return null;
    }

    /**
     * Removes an item from the model.
     */
    private Item removeItemWithIdLocked(long itemId) {
        // Callers must hold this object's lock. Removes only the first item with the id and
        // returns null if none matches.
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Item item = mItems.get(i);
            if (item.mUniqueId == itemId) {
                return mItems.remove(i);
            }
        }
        return null;
    }

    private synchronized void sortItemsInsideFolder() {
        // Restores model order before insertion positions are applied.
        Collections.sort(mItems, new AppComparators.PositionComparator());
    }

    /** Updates position values to locations for all items in folder. */
    private synchronized void updatePositionsForItemsInsideFolder() {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Item item = mItems.get(i);
            // Renumbers positions to 0..size-1 so they match list order.
            item.mLocation.position = i;
        }
    }

    /**
     * Adds an item to the end of the list. Also stores the item in the database and adds it to the
     * end.
     *
     * @param item the item to add
     */
    public final synchronized void addItem(Item item) {
        item.setPageViewName("folder");
        // The location is built from the current size, the index the item gets in mItems below.
        item.setLocation(new ItemLocation(0, mItems.size()));
        List<Item> items = Collections.singletonList(item);
        // In safe mode the item is added in memory only and not persisted.
        if (!mPackageHandler.mIsSafeMode) {
            mStorageProvider.insertFolderItems(mFolder, items);
        }
        mItems.add(item);
    }

    /**
     * Adds all items to the end and writes them to the database.
     */
    public final synchronized void addItems(ArrayList<ItemInsideFolder> itemsToAdd) {
        // Copied so the caller's list is not reordered.
        ArrayList<ItemInsideFolder> items = new ArrayList<ItemInsideFolder>(itemsToAdd);
        if (items.size() > 1) {
            // Ascending order matters: inserting lower indices first means later inserts land at
            // their requested index once earlier ones have shifted the list.
            Collections.sort(items, sItemsInsideFolderSorter);
        }
        // Create a copy of all items in the folder and add the new ones.
        LinkedList<Item> updatedItems = new LinkedList<Item>(mItems);
        for (ItemInsideFolder item : items) {
            int index = item.index;
            // Indices outside 0..size are appended at the end.
            if (index < 0 || index > updatedItems.size()) {
                updatedItems.add(item.item);
            } else {
                updatedItems.add(index, item.item);
            }
        }

        // mItems is left unchanged here; the combined list goes only to storage, with the current
        // items passed as the changed ones.
        mStorageProvider.writeModelToStorage(mFolder.mUniqueId, updatedItems, mItems);
    }

    /**
     * Calculates and returns badge data for the current folder.
     * Counting stops once the sum of the badges exceeds 999.
     * If no counted badges exist but there are uncounted badges,
     * a BadgeData with uncounted badge is returned, otherwise null.
     */
    public final synchronized BadgeData getBadgeData() {
        int count = 0;
        boolean uncounted = false;
        for (Item item : mItems) {
            BadgeData itemBadgeData = null;
            if (item instanceof ShortcutItem) {
                // Shortcuts take their badge from their launcher activity; a shortcut without one
                // is skipped.
                ActivityItem activityItem = ShortcutUtils.createLauncherActivityFromShortcutItem(
                        (ShortcutItem) item);
                if (activityItem == null) {
                    continue;
                }
                itemBadgeData = mBadgeManager.getBadgeData(activityItem);
            } else {
                itemBadgeData = mBadgeManager.getBadgeData(item);
            }
            if (itemBadgeData == null) {
                continue;
            }
            // Type 1 badges carry no count; they only set the uncounted flag.
            if (itemBadgeData.mBadgeType == 1) {
                uncounted = true;
            } else {
                count += itemBadgeData.mBadgeCount;
                // Summing stops once past 999, so the result can exceed it, e.g. 990 + 20 gives
                // 1010.
                if (count > 999) {
                    break;
                }
            }
        }
        // A counted total takes precedence over the uncounted flag.
        if (count > 0) {
            return new BadgeData(count);
        } else if (uncounted) {
            return new BadgeData();
        }
        return null;
    }

    /**
     * Gets the folder item connected to this folder content.
     */
    public final synchronized FolderItem getFolder() {
        return mFolder;
    }

    public final synchronized int getIndexForItemInFolder(Item item) {
        int size = mItems.size();
        int result = -1;
        for (int i = 0; i < size; i++) {
            Item itemInFolder = mItems.get(i);
            if (itemInFolder.mUniqueId == item.mUniqueId) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Gets all items within the folder model.
     *
     * @return The items contained within the folder.
     */
    public final synchronized List<Item> getItems() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<Item>(mItems);
    }

    /**
     * Gets the size of the folder model.
     * @return The size of the model.
     */
    public final synchronized int getSize() {
        return mItems.size();
    }

    /**
     * Handles availability changes.
     *
     * Notifies folder item changes if needed.
     *
     * @param packageName The name of the package that had its availability changed.
     */
    public final synchronized void handleAvailabilityChange(String packageName) {
        if (containsPackage(packageName)) {
            mCallback.notifyFolderChanged(mFolder.mUniqueId);
        }
    }

    /**
     * Handles suspended changes.
     *
     * Notifies folder item changes if needed.
     *
     * @param packageName The name of the package that had its suspended state changed.
     */
    public final synchronized void handleSuspendedChange(String packageName) {
        if (containsPackage(packageName)) {
            mCallback.notifyFolderChanged(mFolder.mUniqueId);
        }
    }

    /**
     * Inserts a list of items at their positions.
     *
     * @param itemsToInsert a list of all items to insert
     */
    public final synchronized void insertItems(List<Item> itemsToInsert) {
        sortItemsInsideFolder();
        // Sorts the caller's list in place so items go in by ascending position.
        Collections.sort(itemsToInsert, new AppComparators.PositionComparator());
        for (Item item : itemsToInsert) {
            // Positions past the end are clamped, e.g. position 7 into 3 items lands at 3.
            // Renumbering after each insert keeps later positions relative to the updated list.
            int insertPos = Math.min(mItems.size(), item.mLocation.position);
            mItems.add(insertPos, item);
            updatePositionsForItemsInsideFolder();
        }
    }

    /**
     * @return true if folder contains no items, false otherwise
     */
    public final synchronized boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Notifies that a badge has changed. Will produce folder update callback
     * if the item is found in folder.
     *
     * @param item The item that has changed badge.
     */
    public final synchronized void notifyBadgeChanged(Item item) {
        boolean exists = false;
        for (Item i : mItems) {
            // ShortcutItems are also matched through their launcher activity.
            if (i.equals(item)) {
                exists = true;
                break;
            }
            if (i instanceof ShortcutItem) {
                ActivityItem activityItem =
                        ShortcutUtils.createLauncherActivityFromShortcutItem(
                            ((ShortcutItem) i));
                if (activityItem != null && activityItem.equals(item)) {
                    exists = true;
                    break;
                }
            }
        }
        if (exists) {
            mCallback.notifyFolderBadgeChanged(mFolder.mUniqueId);
        }
    }

    /**
     * Notifies that an item with a specific {@link UserPackage} has changed
     * badge. Will produce folder update callback if a badge capable item with that
     * package is found in the folder.
     *
     * @param userPackage The userPackage that has changed badge.
     */
    public final synchronized void notifyBadgeChanged(UserPackage userPackage) {
        boolean changed = false;
        for (Item i : mItems) {
            // Only items that can carry a badge count.
            if (BadgeManager.canHaveBadge(i) && userPackage.equals(i.getPackageName(),
                    i.getUser())) {
                changed = true;
                break;
            }
        }
        if (changed) {
            mCallback.notifyFolderBadgeChanged(mFolder.mUniqueId);
        }
    }

    /**
     * Handles installation results. Removes the promise item when installation
     * failed or when promoted is set.
     *
     * @param session The session for an item that has been installed.
     * @param success True if successful, false otherwise.
     * @param promoted True if the promise item should be removed even on success.
     */
    public final synchronized void onInstallFinished(PackageInstallerHandler.InstallSession session,
            boolean success, boolean promoted) {
        // On plain success the promise item stays; it is removed on failure or when promoted.
        if (!success || promoted) {
            Item promiseItem = getPromiseItemLocked(session.mSessionInfo.getAppPackageName());
            if (promiseItem != null) {
                removeFolderItem(promiseItem.mUniqueId);
            }
        }
    }

    /**
     * Handles the event when a session is being replaced with a new session.
     *
     * @param oldSession the session that is being substituted for a new one.
     * @param newSession the session to replace the old session.
     */
    public final synchronized void onInstallSessionReplace(
            PackageInstallerHandler.InstallSession oldSession,
            PackageInstallerHandler.InstallSession newSession) {
        Item promiseItem = getPromiseItemLocked(oldSession.mSessionInfo.getAppPackageName());
        if (promiseItem != null) {
            Item newPromiseItem = new PromiseItem(newSession);
            // The old promise item was just found in mItems, so the replace cannot hit its
            // not-in-model exception.
            boolean replaced = mSynchronizer.replaceDuringSync(promiseItem, newPromiseItem);
            if (replaced) {
                mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems,
                        Collections.singletonList(promiseItem));
            }
        }
    }

    /**
     * Removes the requested item from this folder.
     *
     * @param itemId The unique id of the item.
     */
    public final synchronized void removeFolderItem(long itemId) {
        // Storage is written only when an item was actually removed.
        Item removedItem = removeItemWithIdLocked(itemId);
        if (removedItem != null) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, Collections.singletonList(
                    removedItem));
        }
    }

    /**
     * Replaces broken items with the items found to replace them. Each replacement goes to the
     * position stored in its location, which is the position of the item it replaces; broken items
     * are removed. The new content is written to storage.
     *
     * @param brokenItems The items to remove.
     * @param newItems The items to insert.
     */
    public final synchronized void replaceInFolder(List<Item> brokenItems, List<Item> newItems) {
        ArrayList<Item> removedItems = new ArrayList<Item>();
        for (Item brokenItem : brokenItems) {
            Item removedItem = removeItemWithIdLocked(brokenItem.mUniqueId);
            removedItems.add(removedItem != null ? removedItem : brokenItem);
        }
        List<Item> itemsToInsert = new ArrayList<Item>(newItems);
        Collections.sort(itemsToInsert, new AppComparators.PositionComparator());
        for (Item item : itemsToInsert) {
            item.setPageViewName("folder");
            int insertPos = Math.min(mItems.size(), item.mLocation.position);
            mItems.add(insertPos, item);
        }
        updatePositionsForItemsInsideFolder();
        mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, removedItems);
    }

    /**
     * Syncs the content of this folder with the given list of items.
     *
     * @param items The new items of this folder.
     *
     * @return true changes occurred during this sync.
     */
    public final synchronized boolean syncFolder(List<Item> items) {
        // The synchronizer callbacks change mItems while the sync runs, under this object's lock.
        boolean changed = SyncHelper.sync(mSynchronizer, mItems, mPackageHandler, null, items,
                false);
        if (changed) {
            // The whole incoming list is passed as changed items, not only the ones that changed.
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, items);
        }
        return changed;
    }

    /**
     * Syncs a package that has been added.
     *
     * @param packageName The package name of the package that has been added.
     * @param user User handle for added package.
     */
    public final synchronized void syncFolderItemsPackageAdded(String packageName, UserHandle user) {
        ArrayList<Item> updatedItems = new ArrayList<Item>();

        // No package filter is applied.
        Set<String> packageFilter = null;
        Set<ActivityItem> validActivities;
        validActivities = mPackageHandler.getVisibleActivityItemSet(packageName, user);
        boolean changed = SyncHelper.syncPackageAdded(packageName, user, mSynchronizer, mItems,
                validActivities, packageFilter, updatedItems, false);
        if (changed) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, updatedItems);
        }
    }

    /**
     * Syncs a package that has been changed. It could be added, upgraded or otherwise changed.
     *
     * @param packageName The package name of the package that has been changed.
     * @param user User handle for changed package.
     */
    public final synchronized void syncFolderItemsPackageChanged(String packageName, UserHandle user) {
        ArrayList<Item> updatedItems = new ArrayList<Item>();
        Set<ActivityItem> validActivities = mPackageHandler.getVisibleActivityItemSet(packageName, user);
        if (SyncHelper.syncPackageChanged(
                packageName, user, mSynchronizer, mItems, validActivities,
                Collections.unmodifiableSet(mPackageHandler.mUnavailableApps),
                Collections.emptySet(), Collections.emptySet(),
                updatedItems, false)) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, updatedItems);
        } else {
            // Without a model change, a folder holding the package is still reported changed so
            // its state can be refreshed.
            if (containsPackage(packageName)) {
                mCallback.notifyFolderChanged(mFolder.mUniqueId);
            }
        }
    }

    /**
     * Handles package removals.
     *
     * @param packageName The package name of the package removed.
     * @param user User handle for removed package.
     */
    public final synchronized void syncFolderItemsPackageRemoved(String packageName, UserHandle user) {
        ArrayList<Item> updatedItems = new ArrayList<Item>();

        boolean changed = SyncHelper.syncPackageRemoved(packageName, user, mSynchronizer, mItems, updatedItems);
        if (changed) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, updatedItems);
        }
    }

    /**
     * Handles shortcut removals.
     *
     * @param shortcutKeys The keys of the shortcuts removed.
     */
    public final synchronized void syncShortcutsDeleted(ArrayList<ShortcutKey> shortcutKeys) {
        ArrayList<Item> updatedItems = new ArrayList<Item>();
        boolean changed = SyncHelper.syncShortcutsRemoved(shortcutKeys, mSynchronizer, mItems,
                updatedItems);
        if (changed) {
            mStorageProvider.writeModelToStorage(mFolder.mUniqueId, mItems, updatedItems);
        }
    }
}
