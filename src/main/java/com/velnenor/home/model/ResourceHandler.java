/*
 * Keeps a cache of per-item resources such as icons, loads missing or stale ones on a single
 * background thread, and tells observers as each item is loaded. A caller asks through getResource
 * or loadResources; new items are recorded under a LoadRequest in mPendingItems, a
 * ResourceItemsLoader runs doLoad for each item on mExecutor, and doLoad takes the item off the
 * pending lists, stores the result and notifies observers. A LoadRequest's batch callback is
 * posted once its pending list becomes empty. Package, shortcut and icon-setting events release,
 * invalidate or reload cache entries through the same path. mDirtyLoaderId, guarded by mDirtyLock,
 * stops a loader's results from being stored while that loader's resources are being released.
 */
package com.velnenor.home.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.presenter.resource.IconNormalizer;
import com.velnenor.home.presenter.resource.IconResource;
import com.velnenor.home.presenter.resource.IconResourceLoader;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.FolderIconUtils;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.NamingThreadFactory;
import com.velnenor.home.util.ObserverList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the package, prepare-for-change and shortcut listener of the PackageHandler given to the
 * constructor, and as the icon settings listener of UserSettings.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ResourceHandler implements OnPackageChangeListener, PackageHandler.OnPrepareForPackageChangeListener,
        PackageHandler.OnShortcutsChangeListener {
    // Rebuilt by updateIconSize each time the icon size changes, and handed to every
    // IconResourceLoader together with that size.
    private IconNormalizer mIconNormalizer;
    // Only the icon pack, back plate and icon size callbacks do anything; every other setting
    // change is ignored.
    public final UserSettings.UserSettingsListener mUserSettingsListener;
    // Observers are told about each item whose resource doLoad or updateDynamicResource stores.
    public final ObserverList<OnResourceLoadedCallback> mResourceLoadedCallbacks;
    // Maps each item to a ResourceCacheItem holding its resource, the id of the loader that made
    // it and an invalid flag.
    public final ResourceCache mResourceCache;
    // Id of the loader whose resources are being released, or Integer.MIN_VALUE when none is.
    // While it is set, doLoad and updateDynamicResource do not store that loader's results.
    private int mDirtyLoaderId;
    // Guards mDirtyLoaderId, and also the check-then-store step in doLoad and
    // updateDynamicResource, so that step cannot interleave with setting the id.
    private final Object mDirtyLock;
    // Core and maximum size are both 1 and the queue is unbounded, so item loads and icon pack
    // tasks run one at a time in the order they were submitted.
    public final ThreadPoolExecutor mExecutor;
    // Items still waiting to load, grouped by the request that queued them. Every access is in a
    // method synchronized on this handler, and an entry is dropped and its callback posted as soon
    // as its list is empty.
    private final HashMap<LoadRequest, List<Item>> mPendingItems;
    public final PackageHandler mPackageHandler;
    // Passed to loaders so they can fetch or release the resources of other items through this
    // handler.
    final ResourcePreloader mPreloader;
    final Context mContext;
    // Volatile because the icon pack tasks read it on the executor thread while updateIconSize
    // writes it on the caller's thread. It starts at 0, so the first updateIconSize call with a
    // real size always applies.
    volatile int mIconSize;
    volatile IconPack mIconPack;
    private final FolderManager mFolderManager;
    public final UserSettings mUserSettings;
    // Looks up loaders both by item class, for loading, and by loader id, for releasing an entry
    // with the loader that made it.
    final ResourceLoaderFactory mLoaderFactory;

    public ResourceHandler(final Context context, final PackageHandler packageHandler, ResourceLoaderFactory factory,
            UserSettings userSettings, FolderManager folderManager) {
        this.mResourceLoadedCallbacks = new ObserverList<>();
        this.mResourceCache = new ResourceCache();
        // Integer.MIN_VALUE is the sentinel for "no loader is being released".
        this.mDirtyLoaderId = Integer.MIN_VALUE;
        this.mDirtyLock = new Object();
        this.mPendingItems = new HashMap<>();
        this.mPreloader = new ResourceHandlerPreloader();
        this.mContext = context;
        this.mLoaderFactory = factory;
        this.mExecutor = new ThreadPoolExecutor(1, 1, 120000L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new NamingThreadFactory(this.getClass().getSimpleName()));
        this.mPackageHandler = packageHandler;
        // Package and shortcut events are delivered on the main thread; the prepare-for-change
        // listener is registered without a handler.
        final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
        this.mPackageHandler.addOnPackageChangeListener(this, mainLooperHandler);
        this.mPackageHandler.addOnPrepareForPackageChangeListener(this);
        this.mPackageHandler.addOnShortcutsChangeListener(this, mainLooperHandler);
        this.mFolderManager = folderManager;
        this.mUserSettings = userSettings;
        this.mUserSettingsListener = new UserSettings.UserSettingsListener() {
            public final void onAllowRotateChanged() {}

            public final void onGridSizeChanged() {}

            public final void onPageTransitionChanged(final UserSettings.PageTransition pageTransition) {}

            public final void onShowLabelsInStageChanged() {}

            public final void onUserSettingsLoaded() {}

            public final void onHideAppTrayIconChanged(final boolean b) {}

            public final void onOnlineSuggestionsStatusChanged(final boolean b) {}

            public final void onAutoArrangeItemsChanged() {}

            public final void onGoogleNowPageOnDesktopChanged(final boolean b, final boolean b2) {}

            // Reloads the pack on the executor, then invalidates and re-queues every cached icon.
            public final void onIconPackChanged() {
                ResourceHandler.this.updateIconPack(true);
            }

            public final void onIconBackPlateChanged() {
                // Re-queues every cached icon without touching the pack.
                ResourceHandler.this.reloadIcons();
            }

            public final void onIconSizeChanged() {
                // Does nothing when the stored bitmap size has not changed.
                ResourceHandler.this.updateIconSize(true);
            }

            public final void onIconScalingChanged() {}

            public final void onResourcesChanged() {}
        };
        this.mUserSettings.addUserSettingsListener(this.mUserSettingsListener);
    }

    // Filters the collection down to items that need loading and records them under the request.
    // Items with a cached entry that is not invalid are skipped, and items already pending under
    // another request are dropped so that each one is loaded once. Example: for A, B and C, where
    // A is cached and valid and B is pending elsewhere, only C is stored and returned. If every
    // item is cached and valid, the batch callback is posted at once and nothing is stored.
    private synchronized List<Item> addPendingItems(final Collection<? extends Item> collection, final LoadRequest loadRequest) {
        final ArrayList<Item> list = new ArrayList<Item>();
        for (final Item next : collection) {
            final ResourceCacheItem resource = this.mResourceCache.getResource(next);
            if (resource != null && !resource.mInvalid) {
                continue;
            }
            list.add(next);
        }
        if (!list.isEmpty()) {
            // removeAll compares with equals against a flattened copy of all pending lists.
            list.removeAll(this.getPendingItems());
            if (!list.isEmpty()) {
                // A copy is stored so that later removals from mPendingItems do not alter the list
                // returned to loadResources.
                this.mPendingItems.put(loadRequest, new ArrayList<Item>(list));
            } else if (loadRequest.mCallback != null && loadRequest.mHandler != null) {
                // Everything is already pending elsewhere; keep an empty entry so the batch callback still fires
                this.mPendingItems.put(loadRequest, new ArrayList<Item>(list));
            }
        } else {
            // Posts the callback only if both a callback and a handler were given; a request
            // without them leaves no trace.
            notifyResourceBatchLoaded(loadRequest);
        }
        return list;
    }

    // Returns a new list, so callers can change it without touching mPendingItems.
    private synchronized List<Item> getPendingItems() {
        final ArrayList<Item> list = new ArrayList<Item>();
        final Iterator<List<Item>> iterator = this.mPendingItems.values().iterator();
        while (iterator.hasNext()) {
            list.addAll((Collection<? extends Item>)iterator.next());
        }
        return list;
    }

    // Linear scan over all pending lists, used by getResource so that repeated misses do not queue
    // the same item again.
    private synchronized boolean hasItemPendingResourceLoad(final Item item) {
        boolean b = false;
        final Iterator<List<Item>> iterator = this.mPendingItems.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().contains(item)) {
                b = true;
                break;
            }
        }
        return b;
    }

    // Posts the LoadRequest itself, whose run calls the callback, so the callback runs on the
    // caller's handler and not on the loader thread.
    private static void notifyResourceBatchLoaded(final LoadRequest loadRequest) {
        if (loadRequest.mCallback != null && loadRequest.mHandler != null) {
            loadRequest.mHandler.post((Runnable)loadRequest);
        }
    }

    // resourceCacheItem is the entry that the new resource replaced, or null. Inside the dispatch,
    // that old resource is released through the loader that made it before the observer hears of
    // the new one.
    private void notifyResourceLoaded(final Item item, final ResourceItem resourceItem, final ResourceCacheItem resourceCacheItem) {
        this.mResourceLoadedCallbacks.notifyObservers(new ObserverList.DispatchRunnable() {
            public final void run(final Object observer) {
                final OnResourceLoadedCallback onResourceLoadedCallback = (OnResourceLoadedCallback) observer;
                if (resourceCacheItem != null) {
                    final ResourceLoader resourceLoader = ResourceHandler.this.mLoaderFactory.getResourceLoader(resourceCacheItem.mLoaderId);
                    if (resourceLoader != null) {
                        resourceLoader.releaseResource(true, item, resourceCacheItem.getResource(), ResourceHandler.this.mPreloader);
                    }
                }
                onResourceLoadedCallback.onResourceLoaded(item, resourceItem);
            }
        });
    }

    // Each removal can empty a request's list and post its batch callback.
    private synchronized void removePendingItems(final List<Item> list) {
        final Iterator<Item> iterator = list.iterator();
        while (iterator.hasNext()) {
            this.removePendingItem(iterator.next());
        }
    }

    // If the executor rejects the task, its items are taken off the pending lists so they are not
    // left pending for good and can be queued again; this can also post batch callbacks.
    private void startLoading(final ResourceItemsLoader loader) {
        try {
            this.mExecutor.execute(loader);
        } catch (Exception ex) {
            this.removePendingItems(loader.mItems);
        }
    }

    // Returns the entry that was replaced, or null when the item had none.
    private ResourceCacheItem updateResourceCache(final Item item, final ResourceItem resourceItem, final int n) {
        return this.mResourceCache.mResources.put(item, new ResourceCacheItem(resourceItem, n));
    }

    public final void addOnResourceLoadedCallback(final OnResourceLoadedCallback onResourceLoadedCallback,
                                                  final Handler handler) {
        this.mResourceLoadedCallbacks.registerObserver(onResourceLoadedCallback, handler);
    }

    // Cancels batch callbacks that have been posted but have not run yet, then forgets all pending
    // items. Loads already queued still run, but doLoad will not store their results because
    // removePendingItem finds nothing.
    public final synchronized void clearPendingItems() {
        for (final LoadRequest loadRequest : this.mPendingItems.keySet()) {
            if (loadRequest.mHandler != null) {
                loadRequest.mHandler.removeCallbacks((Runnable)loadRequest);
            }
        }
        this.mPendingItems.clear();
    }

    // Loads on the calling thread with the loader registered for the item's class, and always
    // returns the loaded resource. It stores and announces the resource only when the item was
    // still pending, the result is non-null and the loader is not being released. A direct
    // fetchResource of an item that nobody queued therefore returns a fresh resource without
    // caching it.
    final ResourceItem doLoad(final Item item) {
        final ResourceLoader resourceLoader = this.mLoaderFactory.getResourceLoader(item.getClass());
        ResourceItem resource;
        if (resourceLoader != null) {
            resource = resourceLoader.getResource(this.mContext, item, this.mPreloader);
            final boolean removePendingItem = this.removePendingItem(item);
            // Checking the dirty id and storing under the same lock means that once
            // releaseAllResourcesForLoader has marked a loader, none of that loader's results can
            // be stored until the mark is cleared.
            synchronized (this.mDirtyLock) {
                final int loaderId = resourceLoader.getLoaderId();
                if (removePendingItem && resource != null && this.mDirtyLoaderId != loaderId) {
                    this.notifyResourceLoaded(item, resource, this.updateResourceCache(item, resource, loaderId));
                }
            }
        } else {
            // With no loader, the item is still taken off the pending lists so its batch can
            // complete; the result is null.
            this.removePendingItem(item);
            resource = null;
        }
        return resource;
    }

    // Blocking counterpart of getResource. A cached resource is reused only if it is non-null, not
    // a default and not flagged invalid; otherwise doLoad runs on the caller's thread. If loading
    // throws, the failure is logged and the earlier cached value, which may be a default or stale
    // one or null, is returned.
    public final ResourceItem fetchResource(final Item item) {
        if (item == null) {
            return null;
        }
        final ResourceCacheItem resource = this.mResourceCache.getResource(item);
        boolean b = true;
        ResourceItem resource2 = null;
        if (resource != null) {
            resource2 = resource.getResource();
            if (resource2 != null && !resource2.isDefault() && !resource.mInvalid) {
                b = false;
            }
        }
        if (b) {
            try {
                resource2 = this.doLoad(item);
            } catch (Throwable t) {
                Log.w("ResourceHandler", "Couldn't fetch item:" + item.mStorageId);
            }
        }
        return resource2;
    }

    // Returns null when no loader is registered for the item's class.
    final ResourceItem getDefaultResource(final Item item) {
        ResourceItem defaultResource = null;
        final ResourceLoader resourceLoader = this.mLoaderFactory.getResourceLoader(item.getClass());
        if (resourceLoader != null) {
            defaultResource = resourceLoader.getDefaultResource(this.mContext, item);
        }
        return defaultResource;
    }

    // Never blocks. It returns the cached resource even if that resource is flagged invalid; only
    // on a miss does it return the loader's default and queue a background load, unless the item
    // is already pending.
    public final ResourceItem getResource(final Item item) {
        if (item == null) {
            return null;
        }
        final ResourceCacheItem resource = this.mResourceCache.getResource(item);
        ResourceItem resourceItem = null;
        if (resource != null) {
            resourceItem = resource.getResource();
        }
        if (resourceItem == null) {
            resourceItem = this.getDefaultResource(item);
            if (!this.hasItemPendingResourceLoad(item)) {
                this.loadResource(item);
            }
        }
        return resourceItem;
    }

    // Snapshot of every cached item with a non-null key. A null resource is replaced by the item's
    // default, which can itself be null.
    public final Map<Item, ResourceItem> getResources() {
        final HashMap<Item, ResourceItem> map = new HashMap<Item, ResourceItem>();
        final ResourceHandler resourceHandler = ResourceHandler.this;
        // Always null, so the contains filter below never excludes an item.
        final List list = null;
        this.mResourceCache.forEach(new ResourceCache.IteratorAction() {
            public final void executeAction(final Item item, final ResourceCacheItem resourceCacheItem) {
                if (item != null && (list == null || list.contains(item))) {
                    final ResourceItem resource = resourceCacheItem.getResource();
                    map.put(item, (resource == null) ? resourceHandler.getDefaultResource(item) : resource);
                }
            }
        });
        return map;
    }

    public final LoadRequest loadResource(final Item item) {
        // No batch callback, so completion is seen only through the per-item observers.
        return this.loadResources(Collections.singletonList(item), null, null);
    }

    public final LoadRequest loadResources(final Collection<? extends Item> collection) {
        return this.loadResources(collection, null, null);
    }

    // Returns the request even when nothing was queued; a caller can keep it to recognise its
    // batch.
    public final LoadRequest loadResources(final Collection<? extends Item> collection, final OnResourceBatchLoadedCallback onResourceBatchLoadedCallback,
            final Handler handler) {
        final LoadRequest loadRequest = new LoadRequest(onResourceBatchLoadedCallback, handler);
        final List<Item> pendingItems = this.addPendingItems(collection, loadRequest);
        // Dividing by 1 leaves the size unchanged, so n equals the number of items that need
        // loading.
        final int n = pendingItems.size() / 1;
        int n2 = 0;
        if (n > 0) {
            // The loop runs once and submits one loader covering every pending item. Example: with
            // 5 items, n is 5, the sublist is [0, 5) and n2 becomes 5.
            for (int i = 0; i <= 0; ++i) {
                final int n3 = 0;
                n2 = n3 + n;
                this.startLoading(new ResourceItemsLoader(pendingItems.subList(n3, n2)));
            }
        }
        // After the loop n2 equals the size, so this branch does not run; with zero items, both
        // values are 0 and nothing is submitted.
        if (n2 < pendingItems.size()) {
            this.startLoading(new ResourceItemsLoader(pendingItems.subList(n2, pendingItems.size())));
        }
        return loadRequest;
    }

    // Lets each matching item's loader mark its cached resource as suspended; the entries stay in
    // the cache. Objects.equals makes a null user match only a null user.
    public final void onPackagesSuspended(final String[] arr, final UserHandle userHandle) {
        this.mResourceCache.forEach(new ResourceCache.IteratorAction() {
            @Override
            public final void executeAction(final Item item, final ResourceCacheItem resourceCacheItem) {
                if (Objects.equals(userHandle, item.getUser())
                        && HomeUtils.arrayContains(arr, item.getPackageName())) {
                    final ResourceLoader resourceLoader = ResourceHandler.this.mLoaderFactory
                            .getResourceLoader(item.getClass());
                    if (resourceLoader != null) {
                        resourceLoader.resourceSuspended(resourceCacheItem.getResource());
                    }
                }
            }
        });
    }

    // Same matching rule as for suspended packages, but the loader is told that the resource is
    // unavailable.
    public final void onPackagesUnavailable(final String[] arr, final UserHandle userHandle) {
        this.mResourceCache.forEach(new ResourceCache.IteratorAction() {
            @Override
            public final void executeAction(final Item item, final ResourceCacheItem resourceCacheItem) {
                if (Objects.equals(userHandle, item.getUser())
                        && HomeUtils.arrayContains(arr, item.getPackageName())) {
                    final ResourceLoader resourceLoader = ResourceHandler.this.mLoaderFactory
                            .getResourceLoader(item.getClass());
                    if (resourceLoader != null) {
                        resourceLoader.resourceUnavailable(resourceCacheItem.getResource());
                    }
                }
            }
        });
    }

    // This and the following package callbacks leave the cache untouched.
    public final void onWidgetsAdded(final String packageName, final UserHandle user) {

    }

    public final void onPackageAdded(final String s, final UserHandle userHandle) {
    }

    public final void onPackageChanged(final String s, final UserHandle userHandle) {
    }

    public final void onPackageRemoved(final String s, final UserHandle userHandle) {
    }

    public final void onPackagesAvailable(final String[] array, final UserHandle userHandle) {
    }

    public final void onPackagesUnsuspended(final String[] array, final UserHandle userHandle) {
    }

    // Collects cached items of the named package for every user. Taking them off the pending lists
    // first means loads already in flight for them will not be stored; each one is then released
    // with the flag set to true, and the loader decides whether the entry is removed.
    public final void onPrepareForPackageChange(final String str) {
        final ArrayList<Item> list = new ArrayList<Item>();
        this.mResourceCache.forEach(new ResourceCache.IteratorAction() {
            @Override
            public final void executeAction(final Item item, final ResourceCacheItem resourceCacheItem) {
                if (str.equals(item.getPackageName())) {
                    list.add(item);
                }
            }
        });
        if (!list.isEmpty()) {
            this.removePendingItems(list);
            final Iterator<Item> iterator = list.iterator();
            while (iterator.hasNext()) {
                this.releaseResource(iterator.next(), true);
            }
        }
    }

    // Selects shortcuts of this package and user, plus folders whose miniatures include a shortcut
    // from the package; the folder test does not use the user. The selected items are then
    // released and reloaded.
    public final void onShortcutsChanged(final String s, final UserHandle user) {
        final ArrayList<Item> list = new ArrayList<Item>();
        for (final Item next : this.mResourceCache.keySet()) {
            if (next instanceof ShortcutItem) {
                if (user.equals(next.getUser()) && s.equals(next.getPackageName())) {
                    list.add(next);
                }
            } else if (next instanceof FolderItem && this.mFolderManager.isAnyFolderMiniatureShortcutItem((FolderItem) next, s)) {
                list.add(next);
            }
        }
        this.updateResources(list, null, null);
    }

    public final void onShortcutsDeleted(final ArrayList<ShortcutKey> list) {
    }

    // Same as above for every cached shortcut and for every folder with any shortcut miniature,
    // whatever its package.
    public final void onShortcutsReloaded() {
        final ArrayList<Item> list = new ArrayList<Item>();
        for (final Item next : this.mResourceCache.keySet()) {
            if (next instanceof ShortcutItem || (next instanceof FolderItem && this.mFolderManager.isAnyFolderMiniatureShortcutItem((FolderItem) next))) {
                list.add(next);
            }
        }
        this.updateResources(list, null, null);
    }

    // Marking the loader before collecting its entries stops results that arrive during the
    // release from being stored after the snapshot. The entries are taken off the pending lists,
    // released with the flag set to false, and the mark is then cleared so that loader's results
    // can be stored again.
    public final void releaseAllResourcesForLoader(final int mDirtyLoaderId) {
        synchronized (this.mDirtyLock) {
            this.mDirtyLoaderId = mDirtyLoaderId;
        }
        final ArrayList<Item> list = new ArrayList<Item>();
        this.mResourceCache.forEach(new ResourceCache.IteratorAction() {
            @Override
            public final void executeAction(final Item item, final ResourceCacheItem resourceCacheItem) {
                if (resourceCacheItem.mLoaderId == mDirtyLoaderId) {
                    list.add(item);
                }
            }
        });
        if (!list.isEmpty()) {
            this.removePendingItems(list);
            final Iterator<Item> iterator = list.iterator();
            while (iterator.hasNext()) {
                this.releaseResource(iterator.next(), false);
            }
        }
        synchronized (this.mDirtyLock) {
            this.mDirtyLoaderId = Integer.MIN_VALUE;
        }
    }

    // Releases the entry through the loader that made it, found by its stored id rather than by
    // the item's class. The entry is removed only if that loader reports true; otherwise it stays,
    // still valid.
    final void releaseResource(final Item item, final boolean b) {
        final ResourceCacheItem resource = this.mResourceCache.getResource(item);
        if (resource != null) {
            final ResourceLoader resourceLoader = this.mLoaderFactory.getResourceLoader(resource.mLoaderId);
            if (resourceLoader != null) {
                if (resourceLoader.releaseResource(b, item, resource.getResource(), this.mPreloader)) {
                    this.mResourceCache.removeResource(item);
                }
            }
        }
    }

    final synchronized void reloadIcons() {
        // Iterates over a copy of the entries, so entries that the loads started here add to the
        // cache cannot disturb the loop.
        for (final Map.Entry<Item, ResourceCacheItem> entry : new ArrayList<Map.Entry>((Collection<? extends Map.Entry>)this.mResourceCache.mResources.entrySet())) {
            // Each cached icon is flagged invalid and queued again; getResource keeps returning
            // the old icon until the new one is stored.
            if (((ResourceCacheItem)entry.getValue()).getResource() instanceof IconResource) {
                this.updateResource(entry.getKey());
            }
        }
    }

    public final void removeOnResourceLoadedCallback(final OnResourceLoadedCallback onResourceLoadedCallback) {
        this.mResourceLoadedCallbacks.unregisterObserver(onResourceLoadedCallback);
    }

    // Removes the item from every request's list and returns whether it was found in any of them.
    // Any request whose list is now empty, including empty ones kept by addPendingItems, has its
    // callback posted and is dropped; they are collected first so that the map is not changed
    // while it is being iterated.
    final synchronized boolean removePendingItem(final Item item) {
        boolean b = false;
        final HashSet<LoadRequest> set = new HashSet<LoadRequest>();
        for (final Map.Entry<LoadRequest, List<Item>> entry : this.mPendingItems.entrySet()) {
            final List<Item> list = entry.getValue();
            b |= list.remove(item);
            if (!list.isEmpty()) {
                continue;
            }
            set.add(entry.getKey());
        }
        for (final LoadRequest o : set) {
            notifyResourceBatchLoaded(o);
            this.mPendingItems.remove(o);
        }
        return b;
    }

    // Asks the loader to refresh the item's existing resource. The result is stored when it is
    // non-null and its loader is not being released, but observers are told only when it replaced
    // an entry. A null old entry is passed to notifyResourceLoaded, so no old resource is released
    // there.
    public final void updateDynamicResource(final Item item) {
        final ResourceLoader resourceLoader = this.mLoaderFactory.getResourceLoader(item.getClass());
        final ResourceCacheItem resource = this.mResourceCache.getResource(item);
        ResourceItem resource2 = null;
        if (resource != null) {
            resource2 = resource.getResource();
        }
        if (resourceLoader != null && resource2 != null) {
            final ResourceItem updateResource = resourceLoader.updateResource(item, resource2);
            synchronized (this.mDirtyLock) {
                final int loaderId = resourceLoader.getLoaderId();
                if (updateResource != null && this.mDirtyLoaderId != loaderId && this.updateResourceCache(item, updateResource, loaderId) != null) {
                    this.notifyResourceLoaded(item, updateResource, null);
                }
            }
        }
    }

    // Runs on mExecutor, after any loads queued before it.
    @SuppressLint("StaticFieldLeak")
    public final void updateIconPack(final boolean b) {
        new AsyncTask() {
            private Void loadIconPackInBackground() {
                // Reads the chosen pack on the executor thread; an empty or missing name means no
                // pack, so loaders fall back to plain icons.
                final String string = UserSettings.readString(ResourceHandler.this.mContext, UserSettings.Setting.CURRENT_ICON_PACK);
                final int mIconSize = ResourceHandler.this.mIconSize;
                IconPack load;
                if (!TextUtils.isEmpty((CharSequence)string)) {
                    load = IconPack.load(ResourceHandler.this.mContext, string, mIconSize);
                } else {
                    load = null;
                }
                ResourceHandler.this.setIconPack(load);
                // Folder icon data is rebuilt at the size the pack was loaded for, as read before
                // loading began.
                FolderIconUtils.getInstance(ResourceHandler.this.mContext).updateIconData(mIconSize, true);
                return null;
            }

            protected final Object doInBackground(final Object[] array) {
                return this.loadIconPackInBackground();
            }

            // onPostExecute runs on the main thread, after the new pack is in place, so the reload
            // uses the new pack.
            protected final void onPostExecute(final Object o) {
                if (b) {
                    ResourceHandler.this.reloadIcons();
                }
            }
        }.executeOnExecutor(this.mExecutor);
    }

    // Gives the pack to this handler, to every icon loader and to the folder icons, each under
    // its own lock.
    private void setIconPack(final IconPack iconPack) {
        // Volatile, so the background task in updateIconSize sees the most recent pack.
        this.mIconPack = iconPack;
        for (final ResourceLoader resourceLoader : this.mLoaderFactory.getResourceLoaders()) {
            if (resourceLoader instanceof IconResourceLoader) {
                final IconResourceLoader iconResourceLoader = (IconResourceLoader)resourceLoader;
                synchronized (iconResourceLoader.mIconLock) {
                    iconResourceLoader.mIconPack = iconPack;
                }
            }
        }
        final FolderIconUtils instance = FolderIconUtils.getInstance(this.mContext);
        synchronized (instance.mLock) {
            instance.mIconPack = iconPack;
        }
    }

    // Updates the normalizer and every icon loader on the caller's thread, so icons requested
    // afterwards are built at the new size. It then adjusts the pack and folder data on the
    // executor and, if b is true, reloads the cached icons.
    @SuppressLint("StaticFieldLeak")
    public final void updateIconSize(final boolean b) {
        final int iconBitmapSize = this.mUserSettings.mIconBitmapSize;
        if (this.mIconSize != iconBitmapSize) {
            this.mIconSize = iconBitmapSize;
            this.mIconNormalizer = new IconNormalizer(this.mContext, iconBitmapSize);
            for (final ResourceLoader resourceLoader : this.mLoaderFactory.getResourceLoaders()) {
                if (resourceLoader instanceof IconResourceLoader) {
                    final IconResourceLoader iconResourceLoader = (IconResourceLoader)resourceLoader;
                    final IconNormalizer iconNormalizer = this.mIconNormalizer;
                    // Swap in the new icon info and drop cached bitmaps of the old size
                    synchronized (iconResourceLoader.mIconLock) {
                        iconResourceLoader.mIconInfo = new IconResourceLoader.IconInfo(iconBitmapSize, iconNormalizer);
                        iconResourceLoader.mLoadingBitmap = null;
                        iconResourceLoader.mDefaultBitmap = null;
                        iconResourceLoader.mBackPlateIcon = null;
                    }
                }
            }
            new AsyncTask() {
                private Void loadIconPackInBackground() {
                    IconPack mIconPack = ResourceHandler.this.mIconPack;
                    int n = iconBitmapSize;
                    if (mIconPack != null) {
                        // The pack is rebuilt only when its size differs, copying every other
                        // field. Example: a pack built for 96 with a new size of 128 gives a new
                        // 128 pack; a pack already at 128 is reused as is.
                        ResourceHandler.this.setIconPack((iconBitmapSize != mIconPack.mIconSize) ? new IconPack(mIconPack.mContext, mIconPack.mResources, mIconPack.mPackageName, mIconPack.mIconMap, mIconPack.mIconBacks, mIconPack.mIconMasks, mIconPack.mIconUpons, mIconPack.mIconScale, iconBitmapSize, mIconPack.mFolderBack, mIconPack.mFolderMask, mIconPack.mFolderUpon, mIconPack.mFolderScale, mIconPack.mFolderLayout) : mIconPack);
                    }
                    FolderIconUtils.getInstance(ResourceHandler.this.mContext).updateIconData(n, false);
                    return null;
                }

                protected final Object doInBackground(final Object[] array) {
                    return this.loadIconPackInBackground();
                }

                protected final void onPostExecute(final Object o) {
                    if (b) {
                        ResourceHandler.this.reloadIcons();
                    }
                }
            }.executeOnExecutor(this.mExecutor);
        }
    }

    // Flags the entry instead of removing it, so getResource keeps serving the old resource while
    // addPendingItems treats the entry as missing and queues it again.
    public final void updateResource(final Item item) {
        final ResourceCacheItem resource = this.mResourceCache.getResource(item);
        if (resource != null) {
            resource.mInvalid = true;
        }
        this.loadResource(item);
    }

    // Releases each item first, so that its entry is removed and the load below picks it up. If a
    // loader declines the release, the entry stays valid and loadResources skips it; when every
    // item is skipped, the batch callback is posted at once.
    public final LoadRequest updateResources(final Collection<Item> collection, final OnResourceBatchLoadedCallback onResourceBatchLoadedCallback, final Handler handler) {
        final Iterator<Item> iterator = collection.iterator();
        while (iterator.hasNext()) {
            this.releaseResource(iterator.next(), true);
        }
        return this.loadResources(collection, onResourceBatchLoadedCallback, handler);
    }

    // Posted on the request's handler once every item of that request has left the pending lists,
    // whether or not it loaded.
    public interface OnResourceBatchLoadedCallback {
        void onResourceBatchLoaded();
    }

    // Called through ObserverList for each item whose new resource is stored in the cache.
    public interface OnResourceLoadedCallback {
        void onResourceLoaded(final Item p0, final ResourceItem p1);
    }

    // Resolves resources that one loader needs from other items. getResource blocks through
    // fetchResource and falls back to the default resource.
    private final class ResourceHandlerPreloader implements ResourcePreloader {
        public final ResourceItem getResource(final Item item) {
            final ResourceItem fetchResource = ResourceHandler.this.fetchResource(item);
            ResourceItem defaultResource;
            if ((defaultResource = fetchResource) == null) {
                defaultResource = ResourceHandler.this.getDefaultResource(item);
            }
            return defaultResource;
        }

        /**
         * Delegates to the cache entry, which picks its own loader, and removes the entry only
         * when that release succeeds.
         */
        public final void releaseResource(final Item item) {
            final ResourceCacheItem resource = ResourceHandler.this.mResourceCache.getResource(item);
            if (resource != null) {
                if (resource.releaseResource(item, ResourceHandler.this.mLoaderFactory, this)) {
                    ResourceHandler.this.mResourceCache.removeResource(item);
                }
            }
        }
    }

    // One background task per loadResources call, loading its items in order on mExecutor.
    private final class ResourceItemsLoader implements Runnable {
        final ArrayList<Item> mItems;

        public ResourceItemsLoader(final List<Item> list) {
            // Copies the sublist view, so the task does not depend on the list that loadResources
            // built.
            this.mItems = new ArrayList<Item>(list);
        }

        public final void run() {
            final Iterator<Item> iterator = this.mItems.iterator();
            while (iterator.hasNext()) {
                final Item item = iterator.next();
                // The interrupt flag is not cleared, so once it is set every remaining item is
                // only taken off the pending lists; their batch callbacks still fire.
                if (Thread.currentThread().isInterrupted()) {
                    ResourceHandler.this.removePendingItem(item);
                }
                else {
                    try {
                        ResourceHandler.this.doLoad(item);
                    } catch (Throwable t) {
                        // doLoad may have thrown before removing the item, so it is removed again
                        // here; that keeps its batch from waiting forever and lets the loop go on
                        // to the next item.
                        ResourceHandler.this.removePendingItem(item);
                        Log.w("ResourceHandler", "Couldn't load item " + item.getPackageName() + " - " + t.toString());
                    }
                }
            }
        }
    }

    // Serves both as the caller's handle and as the key in mPendingItems. equals is not
    // overridden, so every request is a distinct key.
    public static final class LoadRequest implements Runnable {
        final OnResourceBatchLoadedCallback mCallback;
        final Handler mHandler;

        public LoadRequest(final OnResourceBatchLoadedCallback mCallback, final Handler mHandler) {
            this.mCallback = mCallback;
            this.mHandler = mHandler;
        }

        /**
         * Only posted after mCallback has been checked to be non-null.
         */
        public final void run() {
            this.mCallback.onResourceBatchLoaded();
        }
    }
}
