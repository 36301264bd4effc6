/*
 * Presents the items of one folder as a model. load(FolderItem) records the folder and copies its
 * items from the folder manager into mItems. It then registers a resource callback and a folder
 * change listener on the main thread handler, and unload removes both. While they are registered,
 * a change to that folder reloads the whole item list, and a loaded resource refreshes just its
 * item. Removal, renaming and bulk replacement are passed on to the folder manager, while most
 * storage, sync and package hooks of the base model are left empty or return null.
 */
package com.velnenor.home.folder;

import android.content.Context;
import android.os.Handler;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ModelSynchronizer;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.ObserverList;

import java.util.Collection;
import java.util.List;

public final class OpenFolderModel extends Model {
    /**
     * Folder whose contents this model shows. It is set by load(FolderItem) and then read by the
     * change listener and by the removal, rename and storage calls below.
     */
    FolderItem mClosedFolderItem;

    public OpenFolderModel(Context context,
            Storage storage,
            PackageHandler packageHandler,
            ResourceHandler resourceHandler,
            BadgeManager badgeManager,
            FolderManager folderManager,
            ItemCreator itemCreator) {
        super(context, "open_folder", storage, packageHandler, resourceHandler, badgeManager,
                folderManager, itemCreator);

        // Built once here so that load(FolderItem) registers, and unload removes, the same
        // callback instance.
        mOnResourceLoadedCallback = createResourceLoaderCallbacks();
    }

    @Override
    protected final void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {
            @Override
            public void onFolderAdded(String folderName) {
            }

            @Override
            public void onFolderItemsReplaced(long folderId) {
            }

            @Override
            public void onFolderChanged(long folderId) {
                // Only changes to the folder this model shows are handled, and other folders are
                // ignored. The list is then replaced wholesale, and a single model-changed
                // notification covers it.
                if (folderId == mClosedFolderItem.mUniqueId) {
                    List<Item> list = mFolderManager.getFolderItems(mClosedFolderItem);
                    mItems.clear();
                    mItems.addAll(list);
                    notifyOnModelChanged();
                }
            }

            @Override
            public void onFolderNameChanged(long folderId, String newName) {
            }
        };
    }

    @Override
    public final void configureModel(Config config,
            OnConfigCompletedCallback configCompletedListener) throws ConfigException {
    }

    @Override
    public final int getCount() {
        return mItems.size();
    }

    @Override
    public final ResourceItem getResource(int position) {
        Item item = mItems.get(position);
        // A null entry yields null without asking the resource handler.
        if (item != null) {
            return mResourceHandler.getResource(item);
        }
        return null;
    }

    @Override
    protected final OnPackageChangeListener createOnPackageChangeListener() {
        return null;
    }

    @Override
    protected final PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return null;
    }

    @Override
    protected final ResourceHandler.OnResourceLoadedCallback createResourceLoaderCallbacks() {
        ResourceHandler.OnResourceLoadedCallback resourceLoaderCallbacks =
                new ResourceHandler.OnResourceLoadedCallback() {
            @Override
            public void onResourceLoaded(Item item, ResourceItem resourceItem) {
                // Notifies per item, so only the item whose resource arrived is reported as
                // changed.
                notifyOnModelItemChanged(item);
            }
        };
        return resourceLoaderCallbacks;
    }

    @Override
    protected final ModelSynchronizer createSynchronizer() {
        return null;
    }

    @Override
    protected final List<Item> doLoadModel() {
        return null;
    }

    @Override
    protected final boolean isWithinBounds(ItemLocation itemLocation) {
        // This model never rejects a location.
        return true;
    }

    @Override
    public final Item removeItemWithId(long itemId) {
        // The base class removes the item from mItems first. Only when it found one is the folder
        // manager told to drop it from the folder and a change notification sent, so an unknown id
        // changes nothing.
        Item item = super.removeItemWithId(itemId);
        if (item != null) {
            mFolderManager.removeFolderItem(mClosedFolderItem, itemId);
            notifyOnModelChanged();
        }
        return item;
    }

    @Override
    public final ResourceItem getResource(Item item) {
        return mResourceHandler.getResource(item);
    }

    @Override
    protected final boolean syncItems(Collection<Item> items) {
        return false;
    }

    @Override
    protected final void doStoreModel(List<Item> attachedItems,
            List<Item> detachedItems) {
    }

    public final void load(FolderItem item) {
        mClosedFolderItem = item;
        // Items are copied before the listeners are registered, so callbacks only arrive once
        // mItems already holds the folder's contents.
        load();
        mResourceHandler.addOnResourceLoadedCallback(
                mOnResourceLoadedCallback, mMainThreadHandler);
        mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler);
    }

    @Override
    public final void load() {
        List<Item> items = mFolderManager.getFolderItems(mClosedFolderItem);
        mItems.clear();
        // An empty folder leaves mItems cleared but does not mark the model loaded.
        if (!items.isEmpty()) {
            mItems.addAll(items);
            setModelLoaded();
        }
    }

    public final void unload() {
        // The model is marked unloaded first, and then both listeners added in load(FolderItem)
        // are removed. mClosedFolderItem keeps its value.
        setModelUnloaded();
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        mFolderManager.removeFolderChangeListener(mFolderChangeListener);
    }

    public final void setFolderName(String name) {
        // The new name is set on the in-memory folder item only, and the id is captured as a final
        // local for the dispatched runnable.
        mClosedFolderItem.mName = name;
        final long folderId = mClosedFolderItem.mUniqueId;
        // Tell every registered folder listener about the new name
        mFolderManager.mFolderChangeListeners.notifyObservers(
                new ObserverList.DispatchRunnable<FolderManager.FolderChangeListener>() {
                    @Override
                    public void run(FolderManager.FolderChangeListener listener) {
                        listener.onFolderNameChanged(folderId, name);
                    }
                });
    }

    /**
     * Registers another listener for folder changes with the same folder manager, with its events
     * delivered on the given handler.
     */
    public final void addFolderChangeListener(FolderManager.FolderChangeListener listener, Handler handler) {
        mFolderManager.addFolderChangeListener(listener, handler);
    }

    public final void removeFolderChangeListener(FolderManager.FolderChangeListener listener) {
        mFolderManager.removeFolderChangeListener(listener);
    }

    /**
     * mItems is replaced without a change notification. The same list is then written to storage
     * under this folder's id, with null as the third argument.
     */
    public final void updateModelAndItems(List<Item> items) {
        mItems.clear();
        mItems.addAll(items);
        mFolderManager.writeModelToStorage(mClosedFolderItem.mUniqueId, items, null);
    }
}
