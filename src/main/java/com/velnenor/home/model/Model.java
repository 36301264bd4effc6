package com.velnenor.home.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemInsideFolder;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseBase;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.folder.FolderContent;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.replacements.ReplacementManager;
import com.velnenor.home.replacements.ReplacementManagerFactory;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.HomeDebug;
import com.velnenor.home.util.MutableInt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base model class.
 * This class handles the inner list of items in the model.
 */
public abstract class Model {

    /**
     * This flag is shared by every model. While it is set, one-item folders are kept, but empty
     * folders are still deleted.
     */
    private static boolean sIsRemovalOfFoldersTemporarilyDisabled = false;

    protected final Context mContext;

    protected final Handler mMainThreadHandler;

    /**
     * Atomic because setModelLoaded may run on any thread, while readers run on the main thread.
     */
    protected final AtomicBoolean mIsLoaded = new AtomicBoolean(false);

    protected final String mPageViewName;

    protected final boolean mIsSafeMode;

    protected final FolderManager mFolderManager;

    protected final ItemCreator mItemCreator;

    protected final Storage mStorage;

    protected final ModelSynchronizer mSynchronizer;

    public final ArrayList<Item> mItems;

    /** Runnables to run when the model is loaded */
    private ArrayList<Runnable> mOnLoadedRunnables;

    /** Listeners to be notified when the content of the model has changed */
    private final List<ModelObserver> mModelObservers = new ArrayList<>();

    /**
     * Install callbacks are forwarded to the model; progress and resource changes are ignored.
     * This listener is registered in load and removed in onDestroy.
     */
    private final PackageInstallerHandler.PackageInstallerListener
            mPackageInstallerListener = new PackageInstallerHandler.PackageInstallerListener() {
        @Override
        public void onInstallStarted(PackageInstallerHandler.InstallSession session) {
            Model.this.onInstallStarted(session);
        }

        @Override
        public void onInstallSessionReplaced(PackageInstallerHandler.InstallSession oldSession,
                                             PackageInstallerHandler.InstallSession newSession) {
            Model.this.onInstallSessionReplaced(oldSession, newSession);
        }

        @Override
        public void onInstallFinished(PackageInstallerHandler.InstallSession session,
                                      boolean success, boolean existingPackage) {
            Model.this.onInstallFinished(session, success, existingPackage);
        }

        @Override
        public void onProgressChanged(PackageInstallerHandler.InstallSession session) {}

        @Override
        public void onResourcesChanged(PackageInstallerHandler.InstallSession session) {}
    };

    protected PackageHandler mPackageHandler;

    protected ResourceHandler mResourceHandler;

    protected BadgeManager mBadgeManager;

    protected FolderManager.FolderChangeListener mFolderChangeListener;

    /** Listener for when the installed packages changes */
    protected OnPackageChangeListener mOnPackageChangedListener;

    /** Listener for when we know which packages that are installed */
    protected PackageHandler.OnPackagesLoadedListener mOnPackagesLoadedListener;

    protected ResourceHandler.OnResourceLoadedCallback mOnResourceLoadedCallback;

    protected BadgeManager.OnBadgeChangeListener mOnBadgeChangeListener;

    /** Task loading the model items from storage */
    private AsyncTask<Void, Void, List<Item>> mReadModelTask;

    /**
     * Checked by the async callbacks so that work arriving after onDestroy is dropped.
     */
    public boolean mIsDestroyed = false;

    public Model(Context context, String pageViewName, Storage storage,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            BadgeManager badgeManager, FolderManager folderManager, ItemCreator itemCreator) {
        mContext = context;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mPackageHandler = packageHandler;
        mStorage = storage;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mItems = new ArrayList<>();
        mBadgeManager = badgeManager;
        mItemCreator = itemCreator;
        mPageViewName = pageViewName;
        // Safe mode is read once from the package handler and stays fixed for the model's
        // lifetime.
        mIsSafeMode = packageHandler.mIsSafeMode;
        // createSynchronizer is called from the constructor, before subclass field initializers
        // have run.
        createBadgeListener();
        createFolderChangeListener();
        mSynchronizer = createSynchronizer();
    }

    /**
     * Check if the model accepts a particular item. Each item will be treated differently.
     * For example, a widget will not be accepted on the app tray etc.
     *
     * @param item The item which should be validated.
     * @return True it the model accepts the item.
     */
    public boolean acceptItem(Item item) {
        // This default implementation will accept all the items
        return item != null;
    }

    /**
     * Add an item to the list of items.
     *
     * @param item The item to add.
     * @return true if the item was successfully added
     */
    public boolean addItem(Item item) {
        // isVacant returns false for a null location, so items without a location are always
        // rejected. The page view name is set only on items that are accepted.
        if (isVacant(item.mLocation, mItems)) {
            item.setPageViewName(mPageViewName);
            mItems.add(item);
            return true;
        }
        return false;
    }

    /**
     * Add items to the list of items.
     *
     * @param items The items to add.
     * @return The items that couldn't be added.
     */
    public final List<Item> addItems(List<Item> items) {
        List<Item> rejectedItems = new ArrayList<>();
        for (Item item : items) {
            boolean success = addItem(item);
            if (!success) {
                rejectedItems.add(item);
            }
        }
        return rejectedItems;
    }

    /**
     * Add items to the model and persist them.
     * Also checks if any model update is needed.
     *
     * @param items The collection of items to add to the model.
     * @param onWriteCompletedCallback The callback to receive when items have been stored.
     * @return True if items have been added.
     */
    protected final <E extends Item> boolean addItemsAndUpdatePersistentStorage(
            Collection<E> items, OnWriteCompletedCallback onWriteCompletedCallback) {
        boolean isAdded = false;
        for (Item item : items) {
            // The |= applies addItem to every item rather than stopping early. The model is
            // notified and written once, and only if at least one item was accepted.
            isAdded |= addItem(item);
        }
        if (isAdded) {
            notifyOnModelChanged();
            writeModelToStorage(Collections.<Item>emptyList(), onWriteCompletedCallback);
        }
        return isAdded;
    }

    /**
     * Method for registering a model observer.
     *
     * @param listener The model observer to notify of changes.
     */
    public final void addModelObserver(ModelObserver listener) {
        mModelObservers.add(listener);
    }

    /**
     * This allows us to wait for the model to be loaded.
     * By adding runnables to it that will be run when the model is loaded.
     * If the model is already loaded the specified runnable will be run immediately.
     *
     * @param runnable specifies what will be executed when the model is loaded.
     */
    public final void addOnLoadedRunnable(Runnable runnable) {
        // When the model is already loaded, the runnable runs at once on the caller's thread.
        // Otherwise it is queued and run later on the main thread by runOnLoadedRunnables.
        if (mIsLoaded.get()) {
            runnable.run();
        } else {
            if (mOnLoadedRunnables == null) {
                mOnLoadedRunnables = new ArrayList<>();
            }
            mOnLoadedRunnables.add(runnable);
        }
    }

    /**
     * This method will first remove the specified items from the model and then it will delete
     * them.
     *
     * @param itemsToClear a list containing the item to clear from the model.
     */
    final void clearItemsFromModel(final List<Item> itemsToClear) {
        // First remove them from the model.
        removeAll(itemsToClear);

        // Then delete from the storage.
        new AsyncTask<Void, Void, Void>() {
            private Void deleteItemsFromStorage() {
                for (Item item : itemsToClear) {
                    try {
                        mStorage.deletePageViewItem(item);
                    } catch (Throwable e) {
                        Log.e("Model", "Problem cleaning item: " + item);
                    }
                }
                return null;
            }

            @Override
            protected Void doInBackground(Void[] params) {
                return deleteItemsFromStorage();
            }

            @Override
            protected void onPostExecute(Void result) {
                // Resources are released on the main thread only after the storage deletes finish,
                // and not at all once the model is destroyed.
                if (!mIsDestroyed) {
                    for (Item item : itemsToClear) {
                        deleteItemResource(item);
                    }
                }
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    public abstract void configureModel(Config config, OnConfigCompletedCallback listener)
            throws ConfigException;

    /**
     * Configure the model with the specified list of items.
     *
     * @param newItems The new list of items to be stored.
     * @param configurator The ModelConfigurator will be used in order to give subclasses the
     *                     opportunity to do handle post and pre configure.
     * @param whenConfigCompleted The configuration completed callback to notify listener after the
     *                            configuration has been completed
     */
    @SuppressLint("StaticFieldLeak")
    protected void configureModel(final List<Item> newItems, final ModelConfigurator configurator,
            final OnConfigCompletedCallback whenConfigCompleted) {
        // newItems and the completion callback are required; the configurator may be null.
        if (newItems == null || whenConfigCompleted == null) {
            throw new IllegalArgumentException();
        }
        new AsyncTask<Void, Void, List<Item>>() {

            @Override
            protected List<Item> doInBackground(Void[] params) {
                // Items are created off the main thread, on the storage executor.
                return mItemCreator.createItemsSync(newItems);
            }

            @Override
            protected void onPostExecute(final List<Item> createdItems) {
                // The order is pre-configure, replace items, post-configure, notify observers,
                // then persist. The completion callback fires only after the write has finished.
                if (configurator != null) {
                    configurator.onPreConfigure();
                }

                // Replace items and save to storage
                final List<Item> oldItems = Model.this.replaceModelItems(createdItems);

                if (configurator != null) {
                    configurator.onPostConfigure();
                }

                notifyOnModelChanged();
                writeModelToStorage(oldItems, () -> {
                    whenConfigCompleted.onConfigCompleted();
                });
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Check whether an item exist within the list of items.
     *
     * @param item The item to be matched.
     * @return true if {@code item} can be found in this collection.
     */
    public boolean contains(Item item) {
        return mItems.contains(item);
    }

    /**
     * Creates the listener for badge changes.
     */
    protected void createBadgeListener() {
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {

            @Override
            public void onSonyBadgeChanged(Item item) {
                // Only top-level items are refreshed here. Shortcuts that launch this activity are
                // refreshed in every case.
                if (contains(item)) {
                    updateDynamicResource(item);
                    notifyOnModelItemChanged(item);
                }

                updateShortcutBadges(item);
            }

            @Override
            public void onDotBadgeChanged(UserPackage channel) {
                // We need to iterate over the model items because we can't retrieve the set of items
                // that are associated to a particular channel
                for (Item item : mItems) {
                    // Channels cannot be mapped back to items, so every top-level item is checked,
                    // and each folder's content is checked one level deep.
                    if (BadgeManager.canHaveBadge(item)
                            && channel.equals(item.getPackageName(), item.getUser())) {
                        updateDynamicResource(item);
                        notifyOnModelItemChanged(item);
                    } else if (item instanceof FolderItem) {
                        // Folders might contain items with badges so refresh them as well
                        for (Item innerItem : getFolderItems((FolderItem) item)) {
                            if (BadgeManager.canHaveBadge(innerItem)
                                    && channel.equals(innerItem.getPackageName(),
                                    innerItem.getUser())) {
                                updateDynamicResource(innerItem);
                                notifyOnModelItemChanged(innerItem);
                            }
                        }
                    }
                }
            }
        };
        // Badge callbacks are delivered on the main thread.
        mBadgeManager.addOnBadgeChangeListener(mOnBadgeChangeListener, mMainThreadHandler);
    }

    /**
     * Create a configuration object for this model.
     *
     * @return the configuration object.
     */
    public Config createConfig() {
        // Subclasses that support configuration must override this.
        throw new UnsupportedOperationException();
    }

    protected void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {

            @Override
            public void onFolderNameChanged(long folderId, String name) {
                // Only top-level items are searched, so a folder id is never found inside another
                // folder.
                Item item = getItemWithId(folderId);
                if (item instanceof FolderItem) {
                    FolderItem folder = (FolderItem) item;
                    folder.mName = name;
                    notifyOnModelItemChanged(item);
                    // In safe mode, the rename stays in memory and is not written to storage.
                    if (!mIsSafeMode) {
                        new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void[] params) {
                                mStorage.writeFolderName(folder);
                                return null;
                            }
                        }.executeOnExecutor(StorageManager.getStorageExecutor());
                    }
                }
            }

            @Override
            public void onFolderChanged(long folderId) {
                Item item = getItemWithId(folderId);
                if (item instanceof FolderItem) {
                    // A folder that is removed needs no resource update; one that is kept gets its
                    // resource refreshed.
                    if (!removeFolderIfUnderpopulated((FolderItem) item, null, true)) {
                        if (mResourceHandler != null) {
                            mResourceHandler.updateResource(item);
                        }
                    }
                }
            }

            @Override
            public void onFolderAdded(String source) {
                // Only folders added from this page view trigger a change notification.
                if (mPageViewName.equals(source)) {
                    notifyOnModelChanged();
                }
            }

            @Override
            public void onFolderItemsReplaced(long folderId) {
                handleOnFolderItemsReplaced(folderId);
            }
        };
    }

    protected abstract OnPackageChangeListener createOnPackageChangeListener();

    /**
     * Creates the listener that will observe when the activities get loaded into AM.
     */
    protected abstract PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener();

    /**
     * Called when we need to create a implementation of {@link ResourceHandler.OnResourceLoadedCallback}.
     */
    protected abstract ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks();

    protected abstract ModelSynchronizer createSynchronizer();

    /**
     * Deletes the item from the model and deletes its resources.
     *
     * @param item The Item to delete.
     */
    public final void deleteItem(Item item) {
        removeItemWithId(item.mUniqueId);
        deleteItemResource(item);
    }

    /**
     * Clean up the resources from this item since this item will be deleted soon.
     *
     * @param itemToDelete The item which resources should be cleaned up.
     */
    protected final void deleteItemResource(Item itemToDelete) {
        // The application context must be a HomeApplication; any other type makes the cast throw
        // ClassCastException. Resources are released only when no model, including the app tray
        // model, still holds an equal item at the top level or inside a folder.
        Context ctx = mContext.getApplicationContext();
        HomeApplication app = (HomeApplication) ctx;
        List<Model> models = app.peekModels();

        if (app.mAppTrayModel != null) {
            models.add(app.mAppTrayModel);
        }

        boolean existsInModels = false;
        for (Model model : models) {
            // The assignment inside the condition stops the scan at the first model that still
            // holds the item.
            if ((existsInModels  = model.existsInItemListOrInFolder(itemToDelete))) {
                break;
            }
        }

        if (!existsInModels) {
            if (itemToDelete instanceof FolderItem) {
                // A folder's resources cover its content, so each inner item goes through the same
                // check recursively.
                for (Item folderItem : getFolderItems((FolderItem) itemToDelete)) {
                    deleteItemResource(folderItem);
                }
            }

            if (mResourceHandler != null) {
                ResourceHandler resourceHandler = mResourceHandler;
                ResourceCacheItem cachedResource =
                        resourceHandler.mResourceCache.getResource(itemToDelete);
                // A cached resource is deleted by the loader that created it, looked up by loader
                // id. The cache entry is dropped only when that loader reports success.
                if (cachedResource != null) {
                    // Let the loader that created the cached resource delete it
                    ResourceLoader loader =
                            resourceHandler.mLoaderFactory.getResourceLoader(cachedResource.mLoaderId);
                    if (loader != null && loader.deleteResource(itemToDelete,
                            cachedResource.getResource(), resourceHandler.mPreloader)) {
                        resourceHandler.mResourceCache.removeResource(itemToDelete);
                    }
                } else {
                    // With nothing cached, the loader is chosen by item class and receives a null
                    // resource.
                    ResourceLoader loader =
                            resourceHandler.mLoaderFactory.getResourceLoader(itemToDelete.getClass());
                    if (loader != null) {
                        loader.deleteResource(itemToDelete, null, resourceHandler.mPreloader);
                    }
                }
            } else {
                // Without a resource handler, the item creator disposes of the item instead.
                mItemCreator.destroyItem(itemToDelete);
            }
        }
    }

    protected abstract List<Item> doLoadModel();

    protected abstract void doStoreModel(List<Item> items, List<Item> itemsToStore);

    /**
     * Return true if the item already exists within a folder.
     *
     * @param item The item to be checked.
     * @return True if it exists within a folder.
     */
    public final boolean existsInFolder(Item item) {
        // Only items inside top-level folders count; an equal item in the list itself does not.
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Item perhapsAFolder = mItems.get(i);
            if (perhapsAFolder instanceof FolderItem) {
                FolderItem folderItem = (FolderItem) perhapsAFolder;
                if (mFolderManager.folderContainsItem(folderItem, item, true)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Return true if the item already exists within the model (one level).
     *
     * @param item The item to be checked.
     * @return True if it exists within the model.
     */
    public final boolean existsInItemListOrInFolder(Item item) {
        int size = mItems.size();
        boolean found = false;
        // The loop stops at the first top-level item that is equal, or at the first folder that
        // contains the item.
        for (int i = 0; !found && i < size; i++) {
            Item perhapsAFolder = mItems.get(i);
            if (perhapsAFolder.equals(item)) {
                found = true;
            } else if (perhapsAFolder instanceof FolderItem) {
                FolderItem folder = (FolderItem) perhapsAFolder;
                found = mFolderManager.folderContainsItem(folder, item, false);
            }
        }

        return found;
    }

    /**
     * Returns occurrences of an item both outside folders and those inside.
     *
     * @param item The item we want to find occurrences of in this model.
     * @param itemsOutside The resulting list of items found outside folders.
     * @param itemsInFolders The resulting list of items found inside folders.
     */
    public final void getAllOccurrences(Item item, ArrayList<Item> itemsOutside,
                                        ArrayMap<FolderItem, ArrayList<ItemInsideFolder>> itemsInFolders) {
        for (Item itemInModel : mItems) {
            // A shortcut matches the activity it launches, in either direction. A top-level match
            // is not searched inside as a folder.
            if (areItemsEqual(itemInModel, item)) {
                itemsOutside.add(itemInModel);
            } else if (itemInModel instanceof FolderItem) {
                FolderItem folder = (FolderItem) itemInModel;
                for (Item itemInFolder : mFolderManager.getFolderItems(folder)) {
                    if (areItemsEqual(itemInFolder, item)) {
                        FolderContent folderContent = mFolderManager.getFolderContent(folder);
                        int slotInFolder = folderContent.getIndexForItemInFolder(itemInFolder);
                        // Items without a slot in the folder content (-1) are skipped. The list is
                        // put back because a new list may have been created just above.
                        if (slotInFolder != -1) {
                            ArrayList<ItemInsideFolder> itemInFolderArray = itemsInFolders.get(folder);
                            if (itemInFolderArray == null) {
                                itemInFolderArray = new ArrayList<>();
                            }
                            itemInFolderArray.add(new ItemInsideFolder(itemInFolder, slotInFolder, folder));
                            itemsInFolders.put(folder, itemInFolderArray);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the completed list of items for configuration. Includes all folder items both
     * temporary and permanent.
     *
     * @return A list of items for configuration.
     */
    public final List<Item> getConfigItems() {
        // This is a shallow copy. Each folder is replaced by a copy that carries its temporary
        // items, so the folders in mItems are left untouched.
        List<Item> configItems = new ArrayList<>(mItems);
        for (int i = 0, size = configItems.size(); i < size; i++) {
            Item item = configItems.get(i);
            if (item instanceof FolderItem) {
                FolderItem folderCopy = new FolderItem((FolderItem) item);
                folderCopy.addTemporaryItems(mFolderManager.getFolderItems((FolderItem) item));
                configItems.set(i, folderCopy);
            }
        }
        return configItems;
    }

    /**
     * @return The number of items in the model.
     */
    public int getCount() {
        // Reports zero until the model is marked loaded, even if items were already added.
        if (mIsLoaded.get()) {
            return mItems.size();
        }
        return 0;
    }

    /**
     * Returns all the items within the specified folder.
     *
     * @param folder The folder which items we want to get.
     * @return A list of items within the specified folder.
     */
    public final List<Item> getFolderItems(FolderItem folder) {
        return mFolderManager.getFolderItems(folder);
    }

    public final FolderManager getFolderManager() {
        return mFolderManager;
    }

    /**
     * @param index The index of the item in the list.
     * @return The item at the specified index.
     */
    public final Item getItem(int index) {
        return mItems.get(index);
    }

    /**
     * Returns the item at the highest location, or null if the model is empty.
     *
     * @return the item at the highest location.
     */
    protected final Item getItemAtHighestLocation() {
        if (mItems.isEmpty()) {
            return null;
        }
        return Collections.max(mItems, new AppComparators.ZIndexComparator());
    }

    /**
     * Returns the item at a given location.
     *
     * @return the item at the location.
     */
    public Item getItemAtLocation(ItemLocation location) {
        if (location == null) {
            return null;
        }
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Item item = mItems.get(i);
            // This needs an exact location match, unlike isVacant, which tests for overlap.
            if (location.equals(item.mLocation)) {
                return item;
            }
        }
        return null;
    }

    public final ItemCreator getItemCreator() {
        return mItemCreator;
    }

    /**
     * Get the item given a specified id.
     *
     * @param id The id to match.
     * @return The Item with the specified id.
     */
    public final Item getItemWithId(long id) {
        int size = mItems.size();
        for (int i = 0; i < size; i++) {
            Item item = mItems.get(i);
            if (id == item.mUniqueId) {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns an unmodifiable view of the internal list of items.
     *
     * @return The internal list of items.
     */
    public final List<Item> getItems() {
        return Collections.unmodifiableList(mItems);
    }

    /**
     * Get all items that are located on the specified page.
     *
     * @param pageNumber The page number on which the items should be retrieved.
     * @return All items on the specified page.
     */
    public final List<Item> getItemsOnPage(int pageNumber) {
        List<Item> itemsOnPage = new ArrayList<>();
        for (int i = 0, size = mItems.size(); i < size; i++) {
            Item currentItem = mItems.get(i);
            // Every item here must have a location, or this throws NullPointerException.
            if (currentItem.mLocation.page == pageNumber) {
                itemsOnPage.add(currentItem);
            }
        }

        return itemsOnPage;
    }

    public final int getNumberOfItemsInFolder(FolderItem folderItem) {
        if (mFolderManager != null) {
            return mFolderManager.getNumberOfItemsInFolder(folderItem);
        }
        return 0;
    }

    public final String getPageViewName() {
        return mPageViewName;
    }

    /**
     * Fetch the resource from the resource handler based on the index.
     *
     * @param index The index of the item for which we want the resource.
     * @return The resource item retrieved from the resource handler.
     */
    public ResourceItem getResource(int index) {
        // Returns null before loading. An index outside the list throws IndexOutOfBoundsException.
        if (mIsLoaded.get() && mResourceHandler != null) {
            Item item = mItems.get(index);
            if (item != null) {
                return mResourceHandler.getResource(item);
            }
        }
        return null;
    }

    public ResourceItem getResource(Item item) {
        if (mIsLoaded.get() && mResourceHandler != null) {
            return mResourceHandler.getResource(item);
        }
        return null;
    }

    public final ResourceHandler getResourceHandler() {
        return mResourceHandler;
    }

    public void handleOnFolderItemsReplaced(long id) {
        // implement in sub classes
    }

    public final boolean isLoaded() {
        return mIsLoaded.get();
    }

    public final boolean isPageEmpty(int page) {
        return getItemsOnPage(page).isEmpty();
    }

    /**
     * @return true if the given location is vacant - no other items occupies this position.
     */
    public final boolean isVacant(ItemLocation location) {
        return isVacant(location, mItems);
    }

    /**
     * Check if the location is within the bounds of the model.
     *
     * @return True if the location is within the bounds of the model.
     */
    protected abstract boolean isWithinBounds(ItemLocation location);

    @SuppressLint("StaticFieldLeak")
    public void load() {
        mReadModelTask = new AsyncTask<Void, Void, List<Item>>() {
            @Override
            protected List<Item> doInBackground(final Void[] params) {
                return doLoadModel();
            }

            @Override
            protected void onPostExecute(final List<Item> items) {
                if (!mIsDestroyed) {
                    List<Item> resultItems = items;
                    // A null result from doLoadModel is treated as an empty model.
                    if (resultItems == null) {
                        resultItems = new ArrayList<>();
                    }

                    // First add all the loaded items.
                    List<Item> rejectedItems = addItems(resultItems);

                    // Delete the items that couldn't be added.
                    if (rejectedItems.size() > 0) {
                        clearItemsFromModel(rejectedItems);
                    }

                    if (mOnPackagesLoadedListener != null) {
                        mPackageHandler.addOnPackagesLoadedListener(mOnPackagesLoadedListener,
                                mMainThreadHandler);
                    }
                    if (mOnPackageChangedListener != null) {
                        mPackageHandler.addOnPackageChangeListener(mOnPackageChangedListener,
                                mMainThreadHandler);
                    }

                    mPackageHandler.mPackageInstallerHandler.addPackageInstallerListener(
                            mPackageInstallerListener);

                    mReadModelTask = null;
                }
            }
        };
        mReadModelTask.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Load the folder content for each item of the specified list.
     *
     * @param loadedItems The items for which folder contents should be loaded.
     */
    protected final void loadFolders(List<Item> loadedItems) {
        for (Item item : loadedItems) {
            if (item instanceof FolderItem) {
                FolderItem folder = (FolderItem) item;
                // This reads folder content from storage synchronously, so it must run off the
                // main thread.
                if (HomeDebug.DEBUG_PLATFORM) {
                    HomeDebug.verifyWeAreNotInMainThread();
                }
                long storageId = folder.mStorageId;

                // Drop cached content that belongs to the same stored folder
                Iterator<FolderContent> iterator = mFolderManager.mFolderMap.values().iterator();
                while (iterator.hasNext()) {
                    Item cachedFolder = iterator.next().getFolder();
                    // At most one cached entry per stored folder is dropped. Folders whose storage
                    // id is -1 never match a cached entry.
                    if (storageId != -1L && cachedFolder.mStorageId == storageId) {
                        iterator.remove();
                        break;
                    }
                }

                FolderContent content = mFolderManager.createFolderContent(
                        mFolderManager.mStorage.getFolderItems(folder), folder);
                // The fresh content is keyed by the folder's unique id, not its storage id.
                mFolderManager.mFolderMap.put(folder.mUniqueId, content);
            }
        }
    }

    public final void loadItemResource(Item item) {
        if (mResourceHandler != null && item != null) {
            mResourceHandler.loadResource(item);
        }
    }

    /**
     * Notify all listeners that the model has changed.
     */
    public final void notifyOnModelChanged() {
        for (ModelObserver listener : mModelObservers) {
            listener.onModelChanged();
        }
    }

    protected final void notifyOnModelItemChanged(Item item) {
        // Observers hear only about items in the top-level list.
        if (contains(item)) {
            for (ModelObserver listener : mModelObservers) {
                listener.onModelItemChanged(item);
            }
        }
    }

    protected final void notifyOnModelOrderChanged() {
        for (ModelObserver listener : mModelObservers) {
            listener.onModelOrderChanged();
        }
    }

    /**
     * Clean up everything in order to not leak memory.
     */
    public void onDestroy() {
        if (mReadModelTask != null) {
            mReadModelTask.cancel(true);
            mReadModelTask = null;
        }
        if (mOnPackageChangedListener != null) {
            mPackageHandler.removeOnPackageChangeListener(mOnPackageChangedListener);
        }
        if (mOnPackagesLoadedListener != null) {
            mPackageHandler.removeOnPackagesLoadedListener(mOnPackagesLoadedListener);
        }
        mPackageHandler.mPackageInstallerHandler.removePackageInstallerListener(
                mPackageInstallerListener);
        mPackageHandler = null;
        if (mResourceHandler != null && mOnResourceLoadedCallback != null) {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        }
        // This also drops a runOnLoadedRunnables post that has not run yet, so pending on-loaded
        // runnables never run after destroy.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        mModelObservers.clear();
        // Cached folders are removed before mItems is cleared, because removeCachedFolders walks
        // that same list.
        removeCachedFolders(mItems);
        mItems.clear();
        mBadgeManager.mOnBadgeChangeListeners.unregisterObserver(mOnBadgeChangeListener);
        mBadgeManager = null;
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
        // The async callbacks in this class check mIsDestroyed, so results that arrive after this
        // point are ignored.
        mIsDestroyed = true;
    }

    public boolean removeFunctionIcon(String action) {
        Item removedItem = null;
        for (Item item : mItems) {
            if (item instanceof InternalFunctionItem) {
                InternalFunctionItem functionItem = (InternalFunctionItem) item;
                if (functionItem.mType.equals(action)) {
                    removedItem = item;
                    break;
                }
            }
        }
        if (removedItem == null) {
            return false;
        }

        // Only the first matching function item is removed; it is then passed as a removed item
        // when the model is written.
        deleteItem(removedItem);
        updateModel(Collections.singletonList(removedItem));

        return true;
    }

    protected void onInstallStarted(PackageInstallerHandler.InstallSession session) {
        // By default do nothing, override in model.
    }

    protected final void onInstallFinished(PackageInstallerHandler.InstallSession session,
            boolean success, boolean existingPackage) {
        // Promise items for the session's package are removed when the install failed or the
        // package already existed.
        if (!success || existingPackage) {
            // Remove all promise items related to the package from the model.
            ArrayList<Item> promisesToRemove = getPromiseIcons(session);
            if (promisesToRemove != null && !promisesToRemove.isEmpty()) {
                removeAll(promisesToRemove);
                updateModel(promisesToRemove);
            }
        }
    }

    public final boolean removeAll(List<Item> itemsToBeRemoved) {
        boolean itemsRemoved = false;
        for (Item item : itemsToBeRemoved) {
            // Items are matched by unique id. The |= attempts every item; the result is true if
            // any was removed.
            itemsRemoved |= removeItemWithId(item.mUniqueId) != null;
        }

        return itemsRemoved;
    }

    protected void removeCachedFolders(List<Item> items) {
        for (Item item : items) {
            if (item instanceof FolderItem) {
                mFolderManager.removeCachedFolder((FolderItem) item);
            }
        }
    }

    public final boolean removeItem(Item currentItem) {
        return removeItemWithId(currentItem.mUniqueId) != null;
    }

    public Item removeItemWithId(long id) {
        for (int i = 0, size = mItems.size(); i < size; i++) {
            Item item = mItems.get(i);
            if (item.mUniqueId == id) {
                return mItems.remove(i);
            }
        }

        return null;
    }

    public final void removeItemAndUpdate(Item item) {
        boolean containsItem = false;
        // This removes every entry equal to the item, unlike removeItem, which removes the first
        // entry with a matching id.
        while (mItems.remove(item)) {
            containsItem = true;
        }

        if (containsItem) {
            List<Item> removedItems = new ArrayList<>();
            removedItems.add(item);
            writeModelToStorage(removedItems, null);
            notifyOnModelChanged();
        }
    }

    /**
     * Method for unregistering a model observer.
     *
     * @param listener The model observer to notify of changes.
     */
    public final void removeModelObserver(ModelObserver listener) {
        mModelObservers.remove(listener);
    }

    /**
     * Removes a runnable based on the reference.
     * Will have no effect if the runnable has already been run.
     *
     * @param runnable to be removed from the list of runnables to run.
     */
    public final void removeOnLoadedRunnable(Runnable runnable) {
        if (mOnLoadedRunnables != null) {
            mOnLoadedRunnables.remove(runnable);
        }
    }

    /**
     * Find the items that needs to be replaced because they no longer exists on the current
     * system.
     * @param items The items for which we want to find replacements for.
     * @param listener The listener which will be notified when replacements have been found.
     */
    protected final void replaceItemsIfNeededAsync(final List<Item> items,
            final ReplacementManager.ReplacementListener listener) {
        ReplacementManager replacementManager = ReplacementManagerFactory.createReplacementManager
                (mContext, mPackageHandler, this, mPageViewName);
        // The factory may return null, in which case nothing happens and the listener is never
        // called.
        if (replacementManager != null) {
            replaceItemsIfNeededAsync(items, replacementManager, listener);
        }
    }

    /**
     * Find the items that needs to be replaced and replace them with the items returned
     * from the specified replacement manager.
     *
     * @param items The items for which we want to find replacements for.
     * @param replacementManager The manager which will find replacements for the items.
     * @param listener The listener which will be notified when replacements have been found.
     */
    protected final void replaceItemsIfNeededAsync(final List<Item> items,
            final ReplacementManager replacementManager,
            final ReplacementManager.ReplacementListener listener) {
        // Nothing is requested once the model is destroyed.
        if (replacementManager != null && !mIsDestroyed) {
            replacementManager.findReplacingItems(items, listener, true);
            // The manager's executor is shut down right after the request, so a manager passed
            // here should not be reused.
            if (replacementManager.mThreadExecutor != null) {
                replacementManager.mThreadExecutor.shutdown();
            }
        }
    }

    /**
     * Basically replaces the items in the model with the newer version of them.
     *
     * @param replacements List of the newer version of items in the model.
     * @return The list of old items that have been replaced.
     */
    protected final List<Item> replaceModelItems(List<Item> replacements) {
        // Preserve references so that we can sync them later.
        List<Item> oldItems = new ArrayList<>(mItems);

        // Delete all folders from the cache, they will be replaced with
        // newer versions that will be created soon
        removeCachedFolders(mItems);

        // Replace the new items into the model.
        mItems.clear();
        for (Item item : replacements) {
            // A replacement that does not fit, because of an overlap or no location, is not kept,
            // and its resources are released.
            boolean itemWasAdded = addItem(item);
            if (!itemWasAdded) {
                deleteItemResource(item);
            }

            // Widget resources held by the resource handler are released whether or not the widget
            // was accepted into the model.
            if (item instanceof WidgetItem && mResourceHandler != null) {
                // Release the widget resource held by the resource handler
                mResourceHandler.releaseResource(item, false);
            }
        }

        // Clean up all the old items that does not have a direct mapping/replacement in the current
        // system
        for (Item item : oldItems) {
            // contains uses equals. Old items with an equal replacement are kept as they are; the
            // rest have their resources released (widgets) or are removed by id.
            if (!mItems.contains(item)) {
                if (item instanceof WidgetItem || item instanceof AdvWidgetItem) {
                    deleteItemResource(item);
                } else {
                    removeItem(item);
                }
            }
        }

        // syncFolders may append folders it removes to oldItems, so the returned list holds those
        // folders as well as the replaced items. The folders are then written to storage as
        // removed items.
        syncFolders(oldItems);
        syncItems(oldItems);

        return oldItems;
    }

    /**
     * Runs the runnables that have been added before the model was loaded.
     * The method itself is called after the model is loaded
     */
    final void runOnLoadedRunnables() {
        if (!mIsDestroyed && mOnLoadedRunnables != null) {
            for (Runnable onLoadRunnable : mOnLoadedRunnables) {
                onLoadRunnable.run();
            }
        }
        // The list is dropped whether or not the runnables ran. After destroy, queued runnables
        // are discarded without running.
        mOnLoadedRunnables = null;
    }

    /**
     * Marks the model as loaded and runs the pending on-loaded runnables on the main thread.
     */
    protected final void setModelLoaded() {
        // The flag is set before the post. Runnables added from now on run at once instead of
        // joining a list that runOnLoadedRunnables is about to drop.
        mIsLoaded.set(true);
        mMainThreadHandler.post(Model.this::runOnLoadedRunnables);
    }

    /**
     * Marks the model as not loaded.
     */
    protected final void setModelUnloaded() {
        mIsLoaded.set(false);
    }

    public void setResourceHandler(ResourceHandler resourceHandler) {
        mResourceHandler = resourceHandler;
    }

    public final void syncFolder(FolderItem folder) {
        mFolderManager.syncFolderAndReplaceObsoleteItems(folder);
    }

    /**
     * Remove all illegal items recursively.
     *
     * @param allRemovedItems A collection of all items (included nested items in folders) that has
     *                        been removed
     *
     * @return true if the operation caused one or more changed items. False otherwise.
     */
    protected final boolean syncFolders(Collection<Item> allRemovedItems) {
        // Under-populated folders are collected first and removed after the loop. Removing them
        // while iterating mItems would change the list during the iteration.
        List<FolderItem> deadFolders = new ArrayList<>();

        for (Item itemInModel : mItems) {
            if (itemInModel instanceof FolderItem) {
                FolderItem folder = (FolderItem) itemInModel;
                syncFolder(folder);
                int numberOfItems = mFolderManager.getNumberOfItemsInFolder(folder);
                if (isBelowMinimumNumberOfItemsInFolder(numberOfItems)) {
                    deadFolders.add(folder);
                }
            }
        }

        // Clean up the dead folders before returning
        boolean returnValue = false;
        for (Item deadFolder : deadFolders) {
            returnValue |= removeFolderIfUnderpopulated((FolderItem) deadFolder, allRemovedItems,
                    false);
        }

        return returnValue;
    }

    /**
     * Returns true if the amount specified is below the amount needed to show folder (2) and the
     * option to disable folder removal is set to false.
     *
     * @return true if the amount of item are below the minimum, false otherwise.
     */
    public static boolean isBelowMinimumNumberOfItemsInFolder(int amount) {
        // The minimum is two items, so counts 0 and 1 are below it. While removal is disabled,
        // this always returns false.
        return !sIsRemovalOfFoldersTemporarilyDisabled && amount < 2;
    }

    /**
     * @param location The location where we want no item to be positioned.
     * @param items The list of items to check.
     * @return true if the given location is vacant - no other items occupies this position.
     */
    public static boolean isVacant(ItemLocation location, List<Item> items) {
        // A null location or list counts as occupied. Items with no location are ignored, and
        // overlap is tested rather than equality.
        if (location == null || items == null) {
            return false;
        }

        if (items.size() == 0) {
            return true;
        }

        for (Item item : items) {
            if (item.mLocation != null && location.overlaps(item.mLocation)) {
                return false;
            }
        }

        return true;
    }

    private boolean removeFolderIfUnderpopulated(FolderItem folderItem,
                                                 Collection<Item> allRemovedItems,
                                                 boolean replaceResources) {

        // An empty folder is always deleted, even while folder removal is disabled. A folder with
        // exactly one item is dissolved only when isBelowMinimumNumberOfItemsInFolder allows it.
        // Two or more items leave the folder alone and return false.
        int numberOfItemsInFolder = mFolderManager.getNumberOfItemsInFolder(folderItem);
        switch (numberOfItemsInFolder) {
            case 0:
                // If there are no items inside the folder, remove the folder itself
                if (allRemovedItems != null) {
                    allRemovedItems.add(folderItem);
                }

                deleteItem(folderItem);
                if (replaceResources) {
                    // The folder is passed as the removed item, so it is deleted from storage.
                    updateModel(Collections.<Item>singletonList(folderItem));
                }
                return true;

            case 1:
                if (isBelowMinimumNumberOfItemsInFolder(numberOfItemsInFolder)) {
                    if (allRemovedItems != null) {
                        allRemovedItems.add(folderItem);
                    }
                    List<Item> itemsInFolder = mFolderManager.getFolderItems(folderItem);
                    if (itemsInFolder.size() == 1) {
                        Item remainingItem = itemsInFolder.get(0);
                        Item newTopItem = mItemCreator.createItem(remainingItem);
                        if (newTopItem != null) {
                            // Replace the location of the new item with the location of
                            // the previously full folder
                            newTopItem.setLocation(folderItem.mLocation);
                            newTopItem.setPageViewName(mPageViewName);

                            // Remove the folder item before adding again
                            mFolderManager.removeFolderItem(folderItem, remainingItem.mUniqueId);
                            deleteItem(folderItem);
                            // The folder was deleted just above, so its location is vacant for the
                            // new top-level item. Doing these two steps in the other order would
                            // make addItem reject the item.
                            addItem(newTopItem);
                            if (replaceResources) {
                                updateModel(Collections.<Item>singletonList(folderItem));
                            }
                        }
                    }
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Synchronizes a single item with model items.
     *
     * @param item The item to synchronize.
     * @param illegalPackages  If not {@code null}, illegal packages will be added to the list
     *
     * @return false if there is no synchronizer, otherwise the result of the synchronization.
     */
    protected final boolean syncItem(Item item, List<Item> illegalPackages) {
        if (mSynchronizer != null) {
            return SyncHelper.sync(mSynchronizer, Collections.singletonList(item),
                    mPackageHandler, mFolderManager, illegalPackages, false);
        }

        return false;
    }

    protected abstract boolean syncItems(Collection<Item> allRemovedItems);

    /**
     * Used when an item change details and resources dynamically (badges mostly).
     *
     * @param item          The item to update and notify the resource loader about.
     */
    final void updateDynamicResource(Item item) {
        if (mResourceHandler != null) {
            mResourceHandler.updateDynamicResource(item);
        }
    }

    /**
     * Persist model changes and notify all listeners about the change.
     */
    public void updateModel(List<Item> removedItems) {
        notifyOnModelChanged();
        writeModelToStorage(removedItems, null);
    }

    final void updateShortcutBadges(Item item) {
        for (Item itemInModel : mItems) {
            if (itemInModel instanceof ShortcutItem) {
                ShortcutItem shortcutItem = (ShortcutItem) itemInModel;
                ActivityItem launcherActivityFromShortcutItem =
                        ShortcutUtils.createLauncherActivityFromShortcutItem(shortcutItem);
                if (launcherActivityFromShortcutItem != null
                        && launcherActivityFromShortcutItem.equals(item)) {
                    updateDynamicResource(shortcutItem);
                    notifyOnModelItemChanged(shortcutItem);
                }
            }
        }
    }

    /** Persist all items of the model to the storage. */
    public final void writeModelToStorage() {
        writeModelToStorage(Collections.<Item>emptyList(), null);
    }

    /** Persist all items of the model to the storage. */
    public final void writeModelToStorage(List<Item> itemsRemovedFromModel) {
        writeModelToStorage(itemsRemovedFromModel, null);
    }

    /**
     * Persist all items of the model to the storage.
     *
     * @param itemsRemovedFromModel Items to store
     * @param callback               Pass null if not using callbacks
     */
    public final void writeModelToStorage(
            final List<Item> itemsRemovedFromModel, final OnWriteCompletedCallback callback) {
        // The item list is copied on the calling thread before the task starts. The background
        // write then stores a fixed snapshot, even if mItems changes afterwards.
        final List<Item> itemsInModel = new ArrayList<>(mItems);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                List<Item> itemsToStore = itemsRemovedFromModel;
                // In safe mode only removed widgets, advanced widgets and tips are passed on. If
                // there are none, nothing is stored at all, not even the current item list. The
                // callback still runs afterwards.
                if (mIsSafeMode) {
                    itemsToStore = new ArrayList<>();
                    for (Item item : itemsRemovedFromModel) {
                        if (item instanceof WidgetItem || item instanceof AdvWidgetItem
                                || item instanceof TipItem) {
                            itemsToStore.add(item);
                        }
                    }
                }

                if (!mIsSafeMode || itemsToStore.size() > 0) {
                    doStoreModel(itemsInModel, itemsToStore);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (callback != null) {
                    callback.onWriteCompleted();
                }
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    private static boolean areItemsEqual(Item item1, Item item2) {
        // Objects.equals also covers two nulls or one null.
        if (Objects.equals(item1, item2)) {
            return true;
        }
        ActivityItem activity;
        if (item1 instanceof ShortcutItem && item2 instanceof ActivityItem) {
            activity = ShortcutUtils.createLauncherActivityFromShortcutItem(
                    (ShortcutItem) item1);
            if (activity != null && activity.equals(item2)) {
                return true;
            }
        } else if (item1 instanceof ActivityItem && item2 instanceof ShortcutItem) {
            activity = ShortcutUtils.createLauncherActivityFromShortcutItem(
                    (ShortcutItem) item2);
            if (activity != null && activity.equals(item1)) {
                return true;
            }
        }
        return false;
    }

    public static boolean acceptItem(Item targetItem, Item item) {
        // Items may be dropped only onto folders, and only if they can be put in a folder.
        return targetItem instanceof FolderItem && FolderManager.canBePutInFolder(item);
    }

    public static boolean canCreateContainer(Item item1, Item item2) {
        return FolderManager.canBePutInFolder(item1) && FolderManager.canBePutInFolder(item2);
    }

    public static void setIsRemovalOfFoldersTemporarilyDisabled(boolean isTemporarilyDisabled) {
        sIsRemovalOfFoldersTemporarilyDisabled = isTemporarilyDisabled;
    }

    /**
     * Runs the specified runnable once every model in the list has been loaded.
     *
     * @param models The models to wait for.
     * @param onAllLoaded The runnable to run when all models are loaded.
     */
    public static void waitForModelsToBeLoaded(List<Model> models, Runnable onAllLoaded) {
        // Each model decrements the shared counter once, and onAllLoaded runs when the counter
        // reaches zero. With an empty list it never runs.
        MutableInt remaining = new MutableInt(models.size());
        for (Model model : models) {
            model.addOnLoadedRunnable(() -> {
                remaining.value--;
                if (remaining.value == 0) {
                    onAllLoaded.run();
                }
            });
        }
    }

    private ArrayList<Item> getPromiseIcons(PackageInstallerHandler.InstallSession session) {
        ArrayList<Item> promiseIcons = null;
        for (Item item : mItems) {
            // Returns null, not an empty list, when no promise item matches.
            if (item instanceof PromiseBase &&
                    item.getPackageName().equals(session.mSessionInfo.getAppPackageName())) {
                if (promiseIcons == null) {
                    promiseIcons = new ArrayList<>();
                }
                promiseIcons.add(item);
            }
        }
        return promiseIcons;
    }

    protected final void onInstallSessionReplaced(PackageInstallerHandler.InstallSession oldSession,
           PackageInstallerHandler.InstallSession newSession) {
        ArrayList<Item> promiseReplacements = getPromiseIcons(oldSession);
        if (promiseReplacements != null && !promiseReplacements.isEmpty()) {
            for (Item item : promiseReplacements) {
                // Each promise is removed before its replacement is added, so the replacement can
                // take the freed location. It is keyed on the new session id.
                removeItem(item);
                addItem(((PromiseBase) item)
                        .createReplacement(newSession.mSessionInfo.getSessionId()));
            }
            // The old promises are passed as removed items when the model is written.
            updateModel(promiseReplacements);
        }
    }

    public interface ModelConfigurator {
        /**
         * Called after the model items have been replaced.
         */
        void onPostConfigure();

        /**
         * Called before the model items are replaced.
         */
        void onPreConfigure();
    }
}
