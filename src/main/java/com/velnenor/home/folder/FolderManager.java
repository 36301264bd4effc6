package com.velnenor.home.folder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.replacements.ReplacementManagerFactory;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Manages every {@link FolderContent} contained in a page in order to respond
 * appropriately to user iteration and package updates.
 */
public final class FolderManager
        implements FolderContent.Callback,
        FolderContent.StorageProvider {

    /**
     * Observer for listening to changes in a folder.
     */
    public interface FolderChangeListener {

        /**
         * Called when the items in the folder has been replaced.
         * @param id Id of the folder item
         */
        void onFolderItemsReplaced(long id);

        /**
         * Called when a folder name has changed.
         * @param id Id of the folder item
         * @param newName The new name of the folder
         */
        void onFolderNameChanged(long id, String newName);

        /**
         * Called when a folder has been added to a page view.
         * @param pageViewName The page view name to which the folder was added
         */
        void onFolderAdded(String pageViewName);

        /**
         * Called when a folder has changed.
         * @param id Id of the folder item
         */
        void onFolderChanged(long id);
    }

    /**
     * The list of observers observing changes to this folder.
     */
    final ObserverList<FolderChangeListener> mFolderChangeListeners =
            new ObserverList<>();

    /**
     * A {@link ConcurrentMap} containing pairs of ({@link Long} idFolder,
     * FolderContent content) values.
     */
    public final ConcurrentMap<Long, FolderContent> mFolderMap =
            new ConcurrentHashMap<>();

    /**
     * Context that was passed in during construction.
     */
    private final Context mContext;

    /**
     * Storage that was passed in during construction.
     */
    public final Storage mStorage;

    /**
     * PackageHandler that was passed in during construction.
     */
    private final PackageHandler mPackageHandler;

    /**
     * The badge manager.
     */
    private BadgeManager mBadgeManager;

    /**
     * The number of miniatures allowed.
     */
    private final int mMaxNumberOfMiniatures;

    /**
     * The listener for badge changes.
     */
    private BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;

    /**
     * Handler used for calling the main thread.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * The on package change listener registered on the {@link PackageHandler}.
     */
    private final OnPackageChangeListener mOnPackageChangeListener;

    /**
     * Listener for installation sessions.
     */
    private final PackageInstallerHandler.PackageInstallerListener mPackageInstallerListener;

    /**
     * @param context the context to use for listener operations
     * @param storage the storage instance to save objects persistently
     * @param packageHandler the packageHandler instance which is used for installation of packages
     * @param badgeManager the handler for badges
     * @param maxNumberOfMiniatures how many miniatures are displayed in a folder
     */
    public FolderManager(Context context, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, int maxNumberOfMiniatures) {
        // All listeners below are registered here and fan out to every cached FolderContent.
        // Package and badge callbacks are delivered through the main-thread handler.
        mContext = context;
        mStorage = storage;
        mPackageHandler = packageHandler;
        mBadgeManager = badgeManager;
        mMaxNumberOfMiniatures = maxNumberOfMiniatures;

        mOnPackageChangeListener = new OnPackageChangeListener() {

            @Override
            public final void onPackagesSuspended(String[] packageNames, UserHandle user) {
                // Suspend and unsuspend take the same path. Each FolderContent works out the new
                // state itself.
                for (String packageName : packageNames) {
                    handleSuspendedChange(packageName);
                }
            }

            @Override
            public final void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
                for (String packageName : packageNames) {
                    handleSuspendedChange(packageName);
                }
            }

            @Override
            public final void onPackagesAvailable(String[] packageNames, UserHandle user) {
                // Available and unavailable take the same path. Each FolderContent works out the
                // new state itself.
                for (String packageName : packageNames) {
                    handleAvailabilityChange(packageName);
                }
            }

            @Override
            public final void onPackagesUnavailable(String[] packageNames, UserHandle user) {
                for (String packageName : packageNames) {
                    handleAvailabilityChange(packageName);
                }
            }

            @Override
            public final void onPackageAdded(String packageName, UserHandle user) {
                for (FolderContent content : mFolderMap.values()) {
                    content.syncFolderItemsPackageAdded(packageName, user);
                }
            }

            @Override
            public final void onPackageChanged(String packageName, UserHandle user) {
                for (FolderContent content : mFolderMap.values()) {
                    content.syncFolderItemsPackageChanged(packageName, user);
                }
            }

            @Override
            public final void onPackageRemoved(String packageName, UserHandle user) {
                for (FolderContent content : mFolderMap.values()) {
                    content.syncFolderItemsPackageRemoved(packageName, user);
                }
            }

            @Override
            public final void onWidgetsAdded(String packageName, UserHandle user) {
            }

            @Override
            public final void onShortcutsDeleted(ArrayList<ShortcutKey> shortcutKeys) {
                for (FolderContent content : mFolderMap.values()) {
                    content.syncShortcutsDeleted(shortcutKeys);
                }
            }

            /**
             * Update the availability of the package.
             * @param packageName the package that needs to be updated
             */
            private void handleAvailabilityChange(String packageName) {
                for (FolderContent content : mFolderMap.values()) {
                    content.handleAvailabilityChange(packageName);
                }
            }

            /**
             * Update the suspension status of the package.
             * @param packageName the package that needs to be updated
             */
            private void handleSuspendedChange(String packageName) {
                for (FolderContent content : mFolderMap.values()) {
                    content.handleSuspendedChange(packageName);
                }
            }
        };

        mPackageHandler.addOnPackageChangeListener(mOnPackageChangeListener, mMainThreadHandler);

        mPackageInstallerListener = new PackageInstallerHandler.PackageInstallerListener() {

            @Override
            public final void onInstallStarted(PackageInstallerHandler.InstallSession session) {
                // ignore
            }

            @Override
            public final void onInstallFinished(PackageInstallerHandler.InstallSession session,
                    boolean iconVisible, boolean labelVisible) {
                // Every cached folder receives the finished session. Folders without a matching
                // item are expected to ignore it.
                for (FolderContent content : mFolderMap.values()) {
                    content.onInstallFinished(session, iconVisible, labelVisible);
                }
            }

            @Override
            public final void onResourcesChanged(PackageInstallerHandler.InstallSession session) {
                // ignore
            }

            @Override
            public final void onProgressChanged(PackageInstallerHandler.InstallSession inSession) {
                // ignored
            }

            @Override
            public final void onInstallSessionReplaced(PackageInstallerHandler.InstallSession old,
                    PackageInstallerHandler.InstallSession next) {
                for (FolderContent content : mFolderMap.values()) {
                    content.onInstallSessionReplace(old, next);
                }
            }
        };

        mPackageHandler.mPackageInstallerHandler.addPackageInstallerListener(
                mPackageInstallerListener);

        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {

            @Override
            public final void onDotBadgeChanged(UserPackage userPackage) {
                // change dot of folder item in all folders
                for (FolderContent content : mFolderMap.values()) {
                    if (content != null) {
                        content.notifyBadgeChanged(userPackage);
                    }
                }
            }

            @Override
            public final void onSonyBadgeChanged(Item item) {
                // Check whether it belongs to any folder
                for (FolderContent content : mFolderMap.values()) {
                    if (content != null) {
                        content.notifyBadgeChanged(item);
                    }
                }
            }
        };
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener, mMainThreadHandler);
    }

    /**
     * Indicates whether the given item can be put in a folder or not.
     * @param item The item.
     * @return true if the item can be put in a folder, otherwise false.
     */
    public static boolean canBePutInFolder(Item item) {
        // Only these three types qualify. Any other type, and null, gives false.
        return item instanceof ActivityItem || item instanceof ShortcutItem
                || item instanceof PromiseItem;
    }

    /**
     * Registers an observer for listening to folder changes.
     * @param listener Observer to be notified when a folder changes
     * @param handler Handler on which the observer is notified
     */
    public final void addFolderChangeListener(FolderChangeListener listener, Handler handler) {
        mFolderChangeListeners.registerObserver(listener, handler);
    }

    /**
     * Adds an item into a folder.
     * @param folder FolderItem in which the item will be added.
     * @param item The item to be added.
     */
    public final void addItem(FolderItem folder, Item item) {
        // For an uncached folder this goes into a fresh content that is not put into mFolderMap,
        // yet listeners are still notified.
        FolderContent content = getFolderContent(folder);
        content.addItem(item);
        notifyFolderChanged(folder.mUniqueId);
    }

    /**
     * Creates an instance of {@link FolderContent}.
     * @param items the items that should exist in the folder
     * @param folder the actual folder that we want to construct
     * @return a new instance of {@link FolderContent}
     */
    public final FolderContent createFolderContent(List<Item> items, FolderItem folder) {
        // This manager serves as both the callback and the storage provider of the new content.
        return new FolderContent(items, mPackageHandler, mBadgeManager, this, this, folder);
    }

    /**
     * One can use this call in order to know if a folder contains an specific activity.
     * @param folder the folder we want to know whether it contains an activity
     * @param item the item
     * @param checkPromises true if you want to check if a promise exists as well
     * @return true if the activity is located in the current folder, otherwise false
     */
    public final boolean folderContainsItem(FolderItem folder, Item item, boolean checkPromises) {
        List<Item> folderItems = getFolderItems(folder);

        for (Item i : folderItems) {
            // Equality always counts. When checkPromises is set, an activity also matches a
            // promise item of the same package.
            if (item.equals(i)
                    || checkPromises && item instanceof ActivityItem
                    && i instanceof PromiseItem
                    && item.getPackageName().equals(i.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the badge data for the specified folder.
     * @param folderId the identifier of the folder
     * @return the badge data
     */
    public final BadgeData getBadgeData(long folderId) {
        // An uncached folder gives null here. Unlike getFolderContent, nothing is created.
        FolderContent content = mFolderMap.get(folderId);
        if (content == null) {
            return null;
        }
        return content.getBadgeData();
    }

    /**
     * Retrieves the FolderModel of a FolderItem one is focusing on.
     * @param folder the FolderItem we want to retrieve its model from.
     * @return the FolderContent.
     */
    public final synchronized FolderContent getFolderContent(FolderItem folder) {
            long id = folder.mUniqueId;
            // A missing folder yields a new empty content that is not stored in mFolderMap. Each
            // call for an uncached folder builds a separate one.
            FolderContent content = mFolderMap.get(id);
            if (content == null) {
                content = createFolderContent(Collections.<Item>emptyList(), folder);
            }
            return content;
    }

    /**
     * Returns a sub-list (or view) of the actual items with a maximum size of
     * {@link #mMaxNumberOfMiniatures}.
     * @param folder the FolderItem we want to retrieve its items from.
     * @return a sub-list view of the actual items with at most
     *  {@link #mMaxNumberOfMiniatures} elements in length
     */
    public final List<Item> getFolderItemMiniatures(FolderItem folder) {
        List<Item> folderItems = getFolderItems(folder);
        // With 7 items and a maximum of 4, indices 0 to 3 are returned. With 2 items, both are
        // returned. subList is a view of whatever getItems returns, not a copy.
        int endIndex = Math.min(folderItems.size(), mMaxNumberOfMiniatures);
        return folderItems.subList(0, endIndex);
    }

    /**
     * Retrieves all the items of the present folder.
     * @param folder the folder the user is currently focusing on.
     * @return a list of the items contained in the given folder.
     */
    public final List<Item> getFolderItems(FolderItem folder) {
        FolderContent model = getFolderContent(folder);
        return model.getItems();
    }

    /**
     * @param folder the folder for which we want to know the size of its items' collection.
     * @return the size of all the items contained in the present folder.
     */
    public final int getNumberOfItemsInFolder(FolderItem folder) {
        FolderContent model = getFolderContent(folder);
        return model.getSize();
    }

    /**
     * Inserts a set of items into a folder.
     * @param folderItem the folder which will be used during the storage operation
     * @param shortcuts List of shortcuts that will be added to the list of a folder
     */
    @Override
    public final void insertFolderItems(FolderItem folderItem, List<Item> shortcuts) {
        mStorage.insertFolderItems(folderItem, shortcuts);
    }

    /**
     * @param folder whose miniatures are checked for instances of {@link ShortcutItem}
     * @return true if any miniature of the folder is a {@link ShortcutItem}
     */
    public final boolean isAnyFolderMiniatureShortcutItem(FolderItem folder) {
        return isAnyFolderMiniatureShortcutItem(folder, null);
    }

    /**
     * @param folder whose miniatures are checked for instances of {@link ShortcutItem}
     * @param packageName of which we want to check for, or null for any package
     * @return true if any miniature of the folder is a {@link ShortcutItem} of the package
     */
    public final boolean isAnyFolderMiniatureShortcutItem(FolderItem folder, String packageName) {
        // Only the first mMaxNumberOfMiniatures items are examined. A shortcut beyond them does
        // not count.
        List<Item> miniatures = getFolderItemMiniatures(folder);

        for (Item i : miniatures) {
            if (i instanceof ShortcutItem) {
                if (packageName == null) {
                    return true;
                } else {
                    if (packageName.equals(i.getPackageName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Notifies all registered {@link FolderChangeListener} that the badge for the folder with the
     * provided id has changed.
     * @param folderId id of the folder whose badge changed.
     */
    @Override
    public final void notifyFolderBadgeChanged(final long folderId) {
        ObserverList.DispatchRunnable dispatcher = new ObserverList.DispatchRunnable() {
            @Override
            public void run(Object observer) {
                final FolderChangeListener folderChangeListener = (FolderChangeListener) observer;
                // Listeners get the same onFolderChanged call as for a content change, so they
                // cannot tell a badge change apart.
                folderChangeListener.onFolderChanged(folderId);
            }
        };
        mFolderChangeListeners.notifyObservers(dispatcher);
    }

    /**
     * Notifies all the listeners of the changed folder.
     * @param id Folder id of the changed folder.
     */
    @Override
    public final void notifyFolderChanged(final long id) {
        ObserverList.DispatchRunnable dispatcher = new ObserverList.DispatchRunnable() {

            @Override
            public void run(Object observer) {
                ((FolderChangeListener) observer).onFolderChanged(id);
            }
        };
        mFolderChangeListeners.notifyObservers(dispatcher);
    }

    /**
     * Removes a folder together with its contents from the cache.
     * @param folder the folder we want to remove from the cache.
     */
    public final void removeCachedFolder(FolderItem folder) {
        // Only the cache entry is dropped. Storage is not touched and no listener is notified.
        mFolderMap.remove(folder.mUniqueId);
    }

    /**
     * Unregisters an folder change listener.
     * @param listener Listener to be unregistered from any changes in the folder
     */
    public final void removeFolderChangeListener(FolderChangeListener listener) {
        mFolderChangeListeners.unregisterObserver(listener);
    }

    /**
     * Removes an item of a {@link FolderItem} from the cache.
     * @param folder the folder that holds the folder item to be removed
     * @param itemId the ID of the folder item
     */
    public final void removeFolderItem(FolderItem folder, long itemId) {
        long folderId = folder.mUniqueId;
        FolderContent folderContent = mFolderMap.get(folderId);
        // An uncached folder is a no-op, and no listener is notified here.
        if (folderContent == null) {
            return;
        }

        folderContent.removeFolderItem(itemId);
    }

    /**
     * Inserts an {@link FolderItem} into the {@link FolderManager#mFolderMap} map.
     * @param folder the folder to be cached
     * @param items the initial set of items the folder will hold
     */
    public final void insertFolder(final FolderItem folder, final List<Item> items) {
        // put replaces any content already cached for this id. The map is updated before storage
        // is written.
        mFolderMap.put(folder.mUniqueId, createFolderContent(items, folder));

        // In safe mode the folder is cached but never persisted.
        if (!mPackageHandler.mIsSafeMode) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Storage writes are moved off the main thread. Other callers store inline on
                // their own thread.
                StorageManager.getStorageExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        storeFolder(folder, items);
                    }
                });
            } else {
                storeFolder(folder, items);
            }
        }

        final String pageViewName = folder.getPageViewName();
        ObserverList.DispatchRunnable dispatcher = new ObserverList.DispatchRunnable() {
            @Override
            public void run(Object observer) {
                ((FolderChangeListener) observer).onFolderAdded(pageViewName);
            }
        };
        // Listeners are told right away, possibly before the store has finished.
        mFolderChangeListeners.notifyObservers(dispatcher);
    }

    /**
     * Saves Folder item and its items to the storage.
     * @param folder the folder that needs to be persisted
     * @param items the items that are to be persisted for the given folder
     */
    final void storeFolder(final FolderItem folder, final List<Item> items) {
        // Prevent two simultaneous stores of the same folder
        synchronized (mStorage) {
            // The folder is written as a page view item first, then its contents under it.
            List<Item> folderList = Collections.<Item>singletonList(folder);
            mStorage.insertPageViewItems(folder.getPageViewName(), folderList);
            mStorage.insertFolderItems(folder, items);
        }
    }

    /**
     * Goes through all the items in the folder and finds replacements for
     * broken/corrupt/missing items.
     * @param folder the folder which items need to be examined for possible obsolete items
     */
    public final void syncFolderAndReplaceObsoleteItems(FolderItem folder) {
        ArrayList<Item> obsoleteItems = new ArrayList<>();
        FolderContent folderContent = getFolderContent(folder);
        // syncFolder fills obsoleteItems. Replacement starts only when it returns some and a
        // replacement manager could be created.
        folderContent.syncFolder(obsoleteItems);

        if (!obsoleteItems.isEmpty()) {
            ReplacementManager recoveryManager =
                    ReplacementManagerFactory.createReplacementManager(mContext, mPackageHandler,
                            null, "folder");

            if (recoveryManager != null) {
                recoveryManager.findReplacingItems(obsoleteItems,
                        new FolderReplaceCallback(folderContent, folder, obsoleteItems), false);
            }
        }
    }

    /**
     * Replaces the broken items of a folder and notifies the listeners.
     */
    private final class FolderReplaceCallback implements ReplacementManager.ReplacementListener {
        /**
         * The folder data.
         */
        private final FolderContent mFolderData;
        /**
         * The original folder.
         */
        private final FolderItem mOriginalFolder;

        /**
         * Creates a new {@link FolderReplaceCallback} instance.
         * @param folderData to manipulate on
         * @param originalFolder folder that holds the broken activities needed to be replaced.
         */
        private FolderReplaceCallback(FolderContent folderData, FolderItem originalFolder,
                List<Item> brokenItems) {
            mFolderData = folderData;
            mOriginalFolder = originalFolder;
            mBrokenItems = brokenItems;
        }

        /** The broken items that replacements were searched for. */
        private final List<Item> mBrokenItems;

        @Override
        public void onReplacingItemsSearchComplete(List<Item> replacingItems) {
            if (shouldReplace(mBrokenItems)) {
                onItemsReplaced(mBrokenItems, replacingItems);
            }
        }

        public void onItemsReplaced(List<Item> broken, List<Item> newItems) {
            // The content is updated on the calling thread. The listener notification is always
            // posted to the main thread.
            mFolderData.replaceInFolder(broken, newItems);
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    ObserverList.DispatchRunnable dispatcher =
                            new ObserverList.DispatchRunnable() {
                                @Override
                                public void run(Object listener) {
                                    FolderChangeListener folderChangeListener =
                                            (FolderChangeListener) listener;
                                    folderChangeListener.onFolderItemsReplaced(
                                            mOriginalFolder.mUniqueId);
                                }
                            };
                    mFolderChangeListeners.notifyObservers(dispatcher);
                }
            };
            mMainThreadHandler.post(callback);
        }

        public boolean shouldReplace(List<Item> brokenItems) {
            // Every broken set is accepted for replacement.
            return true;
        }
    }

    @Override
    public final void writeModelToStorage(long folderId, List<Item> items, List<Item> broken) {
        FolderContent oldFolderContent = mFolderMap.get(folderId);
        // Nothing happens for an uncached folder, neither in the cache nor in storage.
        if (oldFolderContent == null) {
            return;
        }
        // Copied so later changes to the caller's list do not alter what is persisted. The Item
        // objects themselves are shared.
        List<Item> itemsToPersist = new ArrayList<>(items);
        final List<Item> brokenItems;
        brokenItems = broken != null ? new ArrayList<>(broken) : null;

        if (brokenItems != null) {
            // Renumbering happens only when broken items were given. Three remaining items get
            // positions 0, 1 and 2. The objects are shared, so the new content sees these
            // positions too.
            int pos = 0;
            for (Item item : itemsToPersist) {
                item.mLocation.position = pos++;
            }
        }

        final FolderItem folder = oldFolderContent.getFolder();
        FolderContent newFolderContent = createFolderContent(items, folder);
        // replace only swaps an entry that is still present, so a folder removed meanwhile is not
        // re-added.
        mFolderMap.replace(folderId, newFolderContent);
        // Listeners are notified before persisting, which in safe mode never happens.
        notifyFolderChanged(folderId);

        if (!mPackageHandler.mIsSafeMode) {
            StorageManager.getStorageExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    if (brokenItems != null) {
                        // Broken items are deleted before the remaining ones are inserted, all in
                        // one task on the storage executor.
                        for (Item item : brokenItems) {
                            mStorage.deleteFolderItem(item);
                        }
                    }
                    mStorage.insertFolderItems(folder, itemsToPersist);
                }
            });
        }
    }
}
