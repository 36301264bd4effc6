/*
 * Keeps the application tray's items (activities, promise items for installs in progress, and
 * folders) laid out on paged grids, loading them from storage and then keeping them in step with
 * package and folder changes. doLoadModel reads sort preferences, application statistics, badges
 * and the stored items; the packages-loaded listener then reconciles those items with the
 * installed packages, removes duplicates, starts resource loading and renumbers locations before
 * marking the model loaded and writing changes back. Later package events go through the
 * synchronizer and SyncHelper and end in updateModel, which compacts locations before the base
 * update. mNumberOfCellsOnPage, columns times rows from user settings, bounds every page and is
 * shared by all the layout methods. mPendingLoadRequest tracks resource loads so that an update
 * asked for during a load waits for the batch callback.
 */
package com.velnenor.home.apptray

import android.content.Context
import android.os.AsyncTask
import android.os.UserHandle
import android.util.Log
import com.velnenor.home.R
import com.velnenor.home.badge.BadgeManager
import com.velnenor.home.configuration.Config
import com.velnenor.home.configuration.ConfigException
import com.velnenor.home.customization.CustomizedLocationFinder
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.AdvWidgetItem
import com.velnenor.home.data.FolderItem
import com.velnenor.home.data.Item
import com.velnenor.home.data.ItemCreator
import com.velnenor.home.data.ItemLocation
import com.velnenor.home.data.PromiseItem
import com.velnenor.home.data.WidgetItem
import com.velnenor.home.folder.FolderManager
import com.velnenor.home.model.AppComparators
import com.velnenor.home.model.Model
import com.velnenor.home.model.ModelSynchronizer
import com.velnenor.home.model.OnConfigCompletedCallback
import com.velnenor.home.model.OnPackageChangeListener
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.PackageInstallerHandler
import com.velnenor.home.model.ResourceHandler
import com.velnenor.home.model.ShortcutKey
import com.velnenor.home.model.SyncHelper
import com.velnenor.home.settings.UserSettings
import com.velnenor.home.statistics.StatisticsItem
import com.velnenor.home.statistics.StatisticsManager
import com.velnenor.home.statistics.RemoveStatisticsItemAction
import com.velnenor.home.statistics.StatisticsManager.Companion.doAsyncStorage
import com.velnenor.home.storage.Storage
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet

/**
 * The data model for the application tray. Handles loading of the application tray data.
 * After loading has completed this model is kept in sync with the changes of the data,
 * i.e it observes activity system by listening to package change and then update app tray model
 * accordingly.
 */
class AppTrayModel(
        context: Context,
        storage: Storage,
        packageHandler: PackageHandler,
        resourceHandler: ResourceHandler,
        statisticsManager: StatisticsManager,
        badgeManager: BadgeManager?,
        folderManager: FolderManager,
        itemCreator: ItemCreator,
        userSettings: UserSettings
) : Model(
        context,
        "apptray",
        storage,
        packageHandler,
        resourceHandler,
        badgeManager,
        folderManager,
        itemCreator
) {

    /**
     * Resource request in flight; set when a load or update starts and cleared by the batch
     * callback, and updateResources checks it to decide whether to defer.
     */
    var mPendingLoadRequest: ResourceHandler.LoadRequest? = null

    /**
     * Set when a resource update is asked for while loading or while a request is pending. The
     * packages-loaded listener consumes it by calling updateResources on the handler instead of
     * loadResources, or the batch callback consumes it by calling updateResources again.
     */
    var mNeedsResourceUpdate = false

    /**
     * Runs once a whole batch of resources has arrived through the main thread handler.
     * Alphabetical sorting needs the loaded labels, so a pending one-shot alphabetical sort is
     * applied here and not during loading.
     */
    private val mOnResourceBatchLoadedCallback = object : ResourceHandler.OnResourceBatchLoadedCallback {

        override fun onResourceBatchLoaded() {
            if (mPreferences.shouldOwnOrderBeSortedAlphabetically()) {
                val preferences = mPreferences
                synchronized(preferences.mPreferenceLock) {
                    // The old flag value goes into mHasChanged before the flag is cleared, so the
                    // cleared preference is marked for storing; both writes happen under the
                    // preference lock.
                    preferences.mHasChanged = preferences.mShouldOwnOrderBeSortedAlphabetically
                    preferences.mShouldOwnOrderBeSortedAlphabetically = false
                }
                sortAlphabeticallyAndUpdateModel()
            }

            // The per-item callback is registered only after a batch completes; updateResources
            // removes it again before starting a new batch.
            mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                                                         mMainThreadHandler)
            notifyOnModelChanged()
            // The request is cleared before mNeedsResourceUpdate is checked, so the
            // updateResources call below starts a new request instead of deferring once more.
            mPendingLoadRequest = null

            if (mNeedsResourceUpdate) {
                mNeedsResourceUpdate = false
                updateResources()
            }
        }
    }

    /* package */ var mNumberOfCellsOnPage: Int = 0

    private val mUserSettings: UserSettings

    private val mStatisticsManager: StatisticsManager

    /**
     * Holds the sort mode and the one-shot alphabetical sort flag; these are read and written
     * under its mPreferenceLock because the batch callback also changes them.
     */
    @JvmField internal val mPreferences: AppTrayPreferenceManager

    /**
     * The listener and callback factories run during construction and their results are stored in
     * base-class fields; the returned objects read this model's fields only when they are invoked.
     */
    init {
        mStatisticsManager = statisticsManager
        mPreferences = AppTrayPreferenceManager(context)
        mOnPackagesLoadedListener = createOnPackagesLoadedListener()
        mOnPackageChangedListener = createOnPackageChangeListener()
        mOnResourceLoadedCallback = createResourceLoaderCallbacks()
        mUserSettings = userSettings
    }

    /**
     * Does nothing with the configuration, and the callback is not invoked by this method.
     */
    @Throws(ConfigException::class)
    override fun configureModel(config: Config, callback: OnConfigCompletedCallback) {
    }

    /**
     * Reconciles the stored items with the installed packages once the package handler has loaded;
     * the model is marked loaded at the end of this listener.
     */
    override fun createOnPackagesLoadedListener(): PackageHandler.OnPackagesLoadedListener {
        return PackageHandler.OnPackagesLoadedListener {
            // Zero means no stored cell count was found by doLoadModel. The count is then computed
            // from settings, and the model counts as changed so that the count gets written.
            val movedToNumberOfCellsView = mNumberOfCellsOnPage == 0

            if (movedToNumberOfCellsView) {
                mNumberOfCellsOnPage = mUserSettings.getCurrentNumberOfAppTrayGridColumns() *
                        mUserSettings.getCurrentNumberOfAppTrayGridRows()
            }

            // Statistics pruning and badge sync are skipped in safe mode.
            if (!mPackageHandler.mIsSafeMode) {
                // Drop the statistics of activities that are no longer installed
                val statisticsManager = mStatisticsManager
                if (statisticsManager._isLoaded.get()) {
                    val iterator = statisticsManager.statisticsItems.values.iterator()
                    while (iterator.hasNext()) {
                        val statisticsItem = iterator.next()
                        val packageName = statisticsItem.packageName
                        val className = statisticsItem.className
                        val user = statisticsItem.user
                        // An entry is dropped only if its activity is not installed and, for an
                        // entry with a user, the package is not reported unavailable; entries of
                        // unavailable packages keep their start counts.
                        if (!statisticsManager.packageHandler.isActivityInstalled(packageName, className, user) &&
                                (user == null ||
                                        !statisticsManager.packageHandler.isPackageUnavailable(packageName, user))) {
                            iterator.remove()
                            // A fresh StatisticsItem with the same fields is handed to the async
                            // removal action, separate from the entry just removed from the map.
                            val removedItem = StatisticsItem(statisticsItem.packageName,
                                                             statisticsItem.className,
                                                             statisticsItem.user,
                                                             statisticsItem.startCount)
                            statisticsManager.doAsyncStorage(
                                    RemoveStatisticsItemAction(statisticsManager, removedItem))
                        }
                    }
                }
                syncBadges()
            }

            // Collects items that the sync steps below added, replaced or removed; it drives both
            // the async replacement search and the storage write.
            val changed = ArrayList<Item>()
            var modelChanged = false
            modelChanged = modelChanged or movedToNumberOfCellsView
            // Folders are synced before top-level items, and duplicate removal runs last, after
            // folder change listening has started.
            modelChanged = modelChanged or syncFolders(changed)
            modelChanged = modelChanged or syncItems(changed)
            mFolderManager.addFolderChangeListener(mFolderChangeListener, mMainThreadHandler)
            modelChanged = modelChanged or removeDuplicateItems(changed)

            // Resources are requested for every tray item plus all visible activities; the set
            // merges entries that are equal.
            val apps = HashSet<Item>(mItems)
            apps.addAll(mPackageHandler.getVisibleActivityItemSet())

            // A resource update asked for before loading finished turns this first request into an
            // update instead of a plain load.
            if (mNeedsResourceUpdate) {
                mNeedsResourceUpdate = false
                mPendingLoadRequest = mResourceHandler.updateResources(apps,
                                                                       mOnResourceBatchLoadedCallback,
                                                                       mMainThreadHandler)
            } else {
                mPendingLoadRequest = mResourceHandler.loadResources(apps,
                                                                     mOnResourceBatchLoadedCallback,
                                                                     mMainThreadHandler)
            }

            // When the settings give a different cell count than the stored one, items are
            // refilled in sorted order; for example 20 items with 4x4=16 cells fill page 0
            // positions 0..15 and page 1 positions 0..3.
            if (updateNumberOfCellsOnPage()) {
                relocateItemsToMatchNumberOfCellsOnPage()
                modelChanged = true
            }
            // Runs even after relocation, so gaps and empty pages are also removed when the cell
            // count did not change.
            modelChanged = modelChanged or updateItemLocations()

            if (!changed.isEmpty()) {
                // Replacements arrive later through the callback; they are put in the model, get
                // their resources loaded and pass through updateModel.
                replaceItemsIfNeededAsync(changed) { replacements ->
                    // The search ends later on the main thread; a destroyed model takes nothing.
                    if (!mIsDestroyed && !replacements.isEmpty()) {
                        replaceModelItems(replacements)
                        mResourceHandler.loadResources(ArrayList<Item>(replacements))
                        updateModel(replacements)
                    }
                }
            }

            // The model is marked loaded only after all reconciliation steps above have run.
            setModelLoaded()

            if (modelChanged) {
                // Storage is written only when some step reported a change, with the changed items
                // passed along.
                writeModelToStorage(changed)
            }
        }
    }

    /**
     * Each loaded resource triggers a change notification for its single item.
     */
    override fun createResourceLoaderCallbacks(): ResourceHandler.OnResourceLoadedCallback {
        return ResourceHandler.OnResourceLoadedCallback { item, _ -> notifyOnModelItemChanged(item) }
    }

    /**
     * Only activity and folder items are accepted; null and every other item type are rejected.
     */
    override fun acceptItem(item: Item?): Boolean {
        return item != null && (item is ActivityItem || item is FolderItem)
    }

    /**
     * Only the position is checked against the cell count, not the page: with 16 cells, position
     * 15 is in bounds on any page and position 16 is not.
     */
    override fun isWithinBounds(location: ItemLocation): Boolean {
        return location.position < mNumberOfCellsOnPage
    }

    /**
     * Reads the sort preferences, statistics and badges before the stored items, and loads the
     * folders of those items before they are returned to the base class.
     */
    override fun doLoadModel(): List<Item>? {
        mNumberOfCellsOnPage = mStorage.getNumberOfCellsOnPage(mPageViewName)

        // Read the app tray preferences
        val preferences = mPreferences
        val sharedPreferences = preferences.mContext.getSharedPreferences("apptray", Context.MODE_PRIVATE)
        var sortMode = AppTrayPreferenceManager.DEFAULT_SORT_MODE
        val sortOrder = sharedPreferences.getString("sort_order", null)
        // A missing sort_order keeps DEFAULT_SORT_MODE, and so does a value getSortMode rejects;
        // that failure is logged and does not stop the load.
        if (sortOrder != null) {
            try {
                sortMode = AppTrayPreferenceManager.SortMode.getSortMode(sortOrder)
            } catch (e: IllegalArgumentException) {
                Log.e("AppTrayPreferenceMgr", "Couldn't convert sort order preference")
            }
        }
        // Both values are written under the preference lock because the batch callback reads and
        // clears the alphabetical flag.
        synchronized(preferences.mPreferenceLock) {
            preferences.mSortMode = sortMode
            // When the preference was never stored, the default comes from the
            // sort_own_order_alphabetically boolean resource.
            preferences.mShouldOwnOrderBeSortedAlphabetically = sharedPreferences.getBoolean(
                    "preference_apptray_should_own_order_be_sorted_alphabetically",
                    preferences.mContext.resources.getBoolean(R.bool.sort_own_order_alphabetically))
        }

        // Load the application statistics once
        val statisticsManager = mStatisticsManager
        // Statistics are loaded into the statistics manager only once. The atomic flag is set even
        // when storage returns null, so later loads skip this block.
        if (!statisticsManager._isLoaded.get()) {
            val applicationStatistics = statisticsManager.storage.getApplicationStatistics()
            if (applicationStatistics != null) {
                for (statisticsItem in applicationStatistics) {
                    // Entries are keyed by a StatisticsKey built from the item, so a later stored
                    // entry with an equal key replaces an earlier one.
                    statisticsManager.statisticsItems[StatisticsManager.StatisticsKey(statisticsItem)] =
                            statisticsItem
                }
            }
            statisticsManager._isLoaded.set(true)
        }

        val badgeManager = mBadgeManager
        if (badgeManager != null) {
            // Badge state is read from storage during the load, when a badge manager exists.
            badgeManager.mSonyBadgeManager.readFromStorage()
        }

        // Folder contents are loaded from the stored items before the items are returned.
        val appTrayItems = mStorage.getPageViewItems(mPageViewName)
        loadFolders(appTrayItems)
        return appTrayItems
    }

    /**
     * Tells SyncHelper how to apply changes to this model; each hook returns whether the change
     * counts as a model change.
     */
    override fun createSynchronizer(): ModelSynchronizer {
        return object : ModelSynchronizer() {

            override fun removeDuringSync(item: Item): Boolean {
                return removeItem(item)
            }

            /**
             * The new item is created from the target and takes the old item's location. A widget
             * target only removes the old item, yet it still reports a change.
             */
            override fun replaceDuringSync(from: Item, to: Item): Boolean {
                removeItem(from)
                if (to is WidgetItem || to is AdvWidgetItem) {
                    // Widgets are not supported in the application view / tray.
                    return true
                }
                val item = mItemCreator.createItem(to)
                item.setLocation(from.mLocation)
                addItem(item)
                return true
            }

            /**
             * Items already inside a folder are skipped. A promise item starts an install entry,
             * and other items are appended when getInstallReason returns -1 or 4 and go to a
             * customized location otherwise. Only the append branch returns true; the other
             * branches update the model themselves through updateModel, so they report no change
             * here.
             */
            override fun addDuringSync(to: Item): Boolean {
                if (!existsInFolder(to)) {
                    if (to is PromiseItem) {
                        onInstallStarted(mPackageHandler.mPackageInstallerHandler
                                                 .getInstallSession(to.mSessionId))
                    } else {
                        val installReason = mPackageHandler.getInstallReason(to.getPackageName())
                        if (installReason == -1 || installReason == 4) {
                            val createdItem = mItemCreator.createItem(to)
                            if (createdItem != null) {
                                addItemLast(createdItem)
                                return true
                            }
                        } else {
                            insertOnCustomizedLocation(to)
                        }
                    }
                }
                return false
            }
        }
    }

    /**
     * Routes package events into SyncHelper through the synchronizer and then into updateModel
     * when a change results; widget and shortcut events are ignored.
     */
    override fun createOnPackageChangeListener(): OnPackageChangeListener {
        return object : OnPackageChangeListener {
            override fun onWidgetsAdded(packageName: String, user: UserHandle) {
                // No op
            }

            /**
             * Resources for the new activities are requested without a batch callback or handler,
             * and then SyncHelper places the items; the model updates only when SyncHelper reports
             * a change.
             */
            override fun onPackageAdded(packageName: String, user: UserHandle) {
                val addedApps = mPackageHandler.getVisibleActivityItemSet(packageName, user)
                if (!addedApps.isEmpty()) {
                    mResourceHandler
                            .loadResources(Collections.unmodifiableCollection(addedApps), null, null)
                }

                val changed = ArrayList<Item>()
                val synchronizer = mSynchronizer
                val modelChanged = SyncHelper.syncPackageAdded(packageName, user, synchronizer, mItems,
                                                               addedApps, null, changed, true)
                if (modelChanged) {
                    updateModel(changed)
                }
            }

            /**
             * Badges are synced even when no tray item changed.
             */
            override fun onPackageRemoved(packageName: String, user: UserHandle) {
                val changed = ArrayList<Item>()
                val synchronizer = mSynchronizer
                val modelChanged = SyncHelper.syncPackageRemoved(packageName, user, synchronizer,
                                                                 mItems, changed)
                if (modelChanged) {
                    updateModel(changed)
                }
                syncBadges()
            }

            override fun onShortcutsDeleted(shortcuts: ArrayList<ShortcutKey>) {
                // No op
            }

            override fun onPackageChanged(packageName: String, user: UserHandle) {
                updatePackageItems(packageName, user)
                syncBadges()
            }

            /**
             * Items of unavailable packages stay in the model; only a change notification is sent.
             */
            override fun onPackagesUnavailable(packages: Array<String>, user: UserHandle) {
                notifyOnModelChanged()
            }

            /**
             * Each returning package is synced on its own, and one change notification follows for
             * all of them.
             */
            override fun onPackagesAvailable(packages: Array<String>, user: UserHandle) {
                for (pkg in packages) {
                    updatePackageItems(pkg, user)
                }
                notifyOnModelChanged()
            }

            /**
             * Suspension leaves the items in place and only notifies listeners.
             */
            override fun onPackagesSuspended(packages: Array<String>, user: UserHandle) {
                notifyOnModelChanged()
            }

            override fun onPackagesUnsuspended(packages: Array<String>, user: UserHandle) {
                for (pkg in packages) {
                    updatePackageItems(pkg, user)
                }
                notifyOnModelChanged()
            }

            /**
             * Syncs one package, passing a read-only view of the current unavailable packages and
             * empty sets for the two other collections. Resources for the package's visible
             * activities are loaded after the sync, and updateModel runs only on a reported
             * change.
             */
            private fun updatePackageItems(packageName: String,
                                           user: UserHandle) {
                val addedItems = mPackageHandler.getVisibleActivityItemSet(packageName, user)
                val unavailablePackages = Collections.unmodifiableSet(
                        mPackageHandler.mUnavailableApps)
                val changed = ArrayList<Item>()
                val modelChanged = SyncHelper.syncPackageChanged(packageName, user, mSynchronizer,
                                                                 mItems, addedItems,
                                                                 unavailablePackages,
                                                                 Collections.emptySet(),
                                                                 Collections.emptySet(),
                                                                 changed, true)
                if (!addedItems.isEmpty()) {
                    mResourceHandler.loadResources(Collections.unmodifiableCollection(addedItems))
                }
                if (modelChanged) {
                    updateModel(changed)
                }
            }
        }
    }

    /**
     * A promise item started by the user is appended and the model updated right away; any other
     * install goes through the customized placement, which updates the model in its own callback.
     */
    override fun onInstallStarted(session: PackageInstallerHandler.InstallSession) {
        val promise = PromiseItem(session)
        if (session.isStartedByUser()) {
            addItemLast(promise)
            updateModel(Collections.emptyList())
        } else {
            insertOnCustomizedLocation(promise)
        }
    }

    /**
     * Runs once the model is loaded. Items that are now inside the folder are taken out of the
     * top-level list, so each shows only in the folder, and the removed items are reported as
     * changed.
     */
    override fun handleOnFolderItemsReplaced(itemId: Long) {
        addOnLoadedRunnable {
            val changed = ArrayList<Item>()
            val folderItem = getItemWithId(itemId)
            if (folderItem is FolderItem) {
                for (item in mFolderManager.getFolderItems(folderItem)) {
                    val index = mItems.indexOf(item)
                    if (index != -1) {
                        changed.add(mItems.removeAt(index))
                    }
                }

                if (!changed.isEmpty()) {
                    updateModel(changed)
                }
            }
        }
    }

    /**
     * The finder reports its result through the callback. A folder result adds the item to the
     * tray folder with the same name. A location result places the item on the last cell of that
     * page, or of a new page when the page lies beyond the used ones. No result appends the item.
     */
    private fun insertOnCustomizedLocation(item: Item) {
        val customization = AppTrayCustomization(mContext, mPackageHandler, mFolderManager,
                                                 mStorage)
        CustomizedLocationFinder.findLocation(item.getPackageName(),
                                              customization) { location ->
            if (location is FolderItem) {
                for (myItem in mItems) {
                    // Folders are matched by name; when no tray folder has that name, the code
                    // below uses the folder result's own location.
                    if (myItem is FolderItem && myItem.mName == location.mName) {
                        mFolderManager.addItem(myItem, item)
                        syncFolder(myItem)
                        return@findLocation
                    }
                }
            }

            val loc = location?.mLocation
            if (loc != null) {
                val locationPage = loc.page
                var maxPage = -1
                // maxPage ends one past the highest used page, or 1 for an empty tray. For
                // example, items on pages 0 and 2 give maxPage 3, so a requested page of 3 or more
                // becomes getLastPage()+1, which is 3.
                if (mItems.size == 0) {
                    maxPage = 1
                } else {
                    for (appItem in mItems) {
                        val page = appItem.mLocation.page
                        if (page > maxPage) {
                            maxPage = page
                        }
                    }
                    maxPage++
                }
                if (locationPage >= maxPage) {
                    loc.page = getLastPage() + 1
                }
                // insert on last position;
                loc.position = mNumberOfCellsOnPage - 1
                item.setLocation(loc)
                if (!addItem(item)) {
                    // if it exist find last position and add one
                    addItemLast(item)
                }
            } else {
                addItemLast(item)
            }

            // The placed item is synced on its own, and its changes go through updateModel, which
            // also compacts locations.
            val changed = ArrayList<Item>()
            syncItem(item, changed)
            updateModel(changed)
        }
    }

    /**
     * Highest page number among the top-level items, or 0 when the tray is empty.
     */
    private fun getLastPage(): Int {
        var last = 0
        for (item in mItems) {
            if (item.mLocation.page > last) {
                last = item.mLocation.page
            }
        }
        return last
    }

    /**
     * Any activity or promise item counts as contained whether or not it is in the list, and so
     * does any other item present in mItems; null does not.
     */
    override fun contains(item: Item?): Boolean {
        return item != null && (item is ActivityItem || item is PromiseItem ||
                                mItems.contains(item))
    }

    /**
     * Returns all activity and promise items of the application tray, including those in folders.
     * Folder items found in [items] are taken from there, other folder items are copied.
     */
    fun getActivityAndPromiseItems(items: List<Item>?): MutableList<Item> {
        if (!isLoaded()) {
            return Collections.emptyList()
        }

        // Capacity is taken from the package handler's total of activity and promise items.
        val result = ArrayList<Item>(mPackageHandler.getTotalNumberOfActivityAndPromiseItems())
        val size = mItems.size
        for (i in 0 until size) {
            val appTrayItem = mItems[i]
            if (appTrayItem is ActivityItem || appTrayItem is PromiseItem) {
                result.add(appTrayItem)
            } else if (appTrayItem is FolderItem) {
                val folderItems = mFolderManager.getFolderItems(appTrayItem)
                if (folderItems != null) {
                    for (folderItem in folderItems) {
                        if (folderItem !is ActivityItem && folderItem !is PromiseItem) {
                            continue
                        }
                        // A folder entry equal to an element of items reuses that element, so the
                        // caller keeps its own instances; other entries are copied with create()
                        // and tagged with the apptray page view name.
                        val index = items?.indexOf(folderItem) ?: -1
                        if (index != -1) {
                            result.add(items!![index])
                        } else {
                            val createdItem = folderItem.create()
                            createdItem.setPageViewName("apptray")
                            result.add(createdItem)
                        }
                    }
                }
            }
        }
        return result
    }

    /**
     * Updates the {@link #mNumberOfCellsOnPage} field.
     *
     * @return {@code true} if the number of cells on page is updated; {@code false} otherwise
     */
    internal fun updateNumberOfCellsOnPage(): Boolean {
        val oldValue = mNumberOfCellsOnPage
        // For example, 5 columns and 6 rows give 30 cells, and a change from 16 to 30 returns
        // true.
        mNumberOfCellsOnPage = mUserSettings.getCurrentNumberOfAppTrayGridColumns() *
                mUserSettings.getCurrentNumberOfAppTrayGridRows()

        if (oldValue != mNumberOfCellsOnPage) {
            Log.i(TAG, "Number of cells on AppTray changed from " +
                       oldValue + " to " + mNumberOfCellsOnPage)
            return true
        }
        return false
    }

    /**
     * Does nothing without a badge manager; otherwise the package handler is passed to the badge
     * manager's sync with an empty list.
     */
    internal fun syncBadges() {
        mBadgeManager?.let { badgeManager ->
            mPackageHandler?.let { packages ->
                badgeManager.mSonyBadgeManager.sync(packages, ArrayList())
            }
        }
    }

    /**
     * Delegates to SyncHelper with this tray's synchronizer, items, package handler and folder
     * manager; changes are collected into updatedItems, and the result says whether the model
     * changed.
     */
    override fun syncItems(updatedItems: Collection<Item>): Boolean {
        return SyncHelper.sync(mSynchronizer, mItems, mPackageHandler, mFolderManager,
                               updatedItems, true)
    }

    /**
     * Preferences are stored along with the items. The cell count is saved too, so the next
     * doLoadModel starts from it and the listener can tell when settings changed it.
     */
    override fun doStoreModel(items: List<Item?>?, removedItems: List<Item?>?) {
        mPreferences.store()
        mStorage.syncPageViewItems(mPageViewName, items, removedItems, mNumberOfCellsOnPage)
    }

    /**
     * Sorts by location and then refills the cells in order from page 0 position 0, starting a new
     * page after the last cell; returns whether any location moved.
     */
    internal fun relocateItemsToMatchNumberOfCellsOnPage(): Boolean {
        sortApps()
        var currentPosition = 0
        var currentPage = 0
        var changed = false
        for (item in mItems) {
            changed = changed || item.mLocation.position != currentPosition ||
                      item.mLocation.page != currentPage
            item.mLocation.position = currentPosition
            item.mLocation.page = currentPage

            // With 16 cells, position 15 is the last one, and the next item goes to position 0 of
            // the next page.
            if (currentPosition >= mNumberOfCellsOnPage - 1) {
                currentPage++
                currentPosition = 0
            } else {
                currentPosition++
            }
        }
        return changed
    }

    /**
     * Sorting first matters because removeGapsAndEmptyPages walks items in list order and treats
     * each run of equal page numbers as one page.
     */
    internal fun updateItemLocations(): Boolean {
        sortApps()
        return removeGapsAndEmptyPages(mItems)
    }

    /**
     * Renumbers the pages and positions of the sorted items so that there are no gaps,
     * no empty pages and no page holds more than the number of cells on a page.
     *
     * @return {@code true} if any location changed
     */
    private fun removeGapsAndEmptyPages(items: List<Item>): Boolean {
        // newPage starts at -1 so that the first item opens page 0. With 4 cells, items at (0,1),
        // (0,3) and (2,0) become (0,0), (0,1) and (1,0); five items on page 0 become four on page
        // 0 and one on page 1.
        var previousPage = -1
        var changed = false
        var newPosition = 0
        var newPage = -1
        for (item in items) {
            val location = item.mLocation
            if (location.page != previousPage || newPosition >= mNumberOfCellsOnPage) {
                previousPage = location.page
                newPage++
                newPosition = 0
            }
            changed = changed or (newPage != location.page || newPosition != location.position)
            location.page = newPage
            location.position = newPosition
            newPosition++
        }
        return changed
    }

    /**
     * Folder contents are checked first, against each other and against earlier folders, and later
     * copies are removed from their folders. Top-level activities that repeat an earlier top-level
     * item or any folder item are then removed and reported in changed. The result is true when a
     * top-level duplicate was found, even if removeItem rejected it; duplicates found only in
     * folders do not set it.
     */
    private fun removeDuplicateItems(changed: MutableList<Item>): Boolean {
        val items = ArrayList<Item>()
        // First check for duplicates in folders
        for (item in mItems) {
            if (item is FolderItem) {
                val folder = item
                val folderItems = mFolderManager.getFolderItems(folder)
                for (duplicate in findDuplicateActivityItems(folderItems, items)) {
                    mFolderManager.removeFolderItem(folder, duplicate.mUniqueId)
                }
                items.addAll(folderItems)
            }
        }
        val duplicates = findDuplicateActivityItems(mItems, items)
        for (item in duplicates) {
            if (removeItem(item)) {
                changed.add(item)
            }
        }
        return !duplicates.isEmpty()
    }

    /**
     * Every model update re-sorts and compacts locations first, so callers can place items
     * anywhere and rely on this to close gaps.
     */
    override fun updateModel(changedItems: List<Item>?) {
        updateItemLocations()
        super.updateModel(changedItems)
    }

    /**
     * Replaces the whole item list with items before the usual update.
     */
    fun updateModelAndItems(items: List<Item>, changedItems: List<Item>) {
        mItems.clear()
        mItems.addAll(items)
        updateModel(changedItems)
    }

    /**
     * Does nothing after the model is destroyed. While loading, or with a request pending, it only
     * sets mNeedsResourceUpdate, which the packages-loaded listener or the batch callback acts on
     * later. Otherwise the per-item callback is removed, so per-item notifications stop until the
     * batch callback registers it again.
     */
    fun updateResources() {
        if (mIsDestroyed) {
            return
        }

        if (!isLoaded() || mPendingLoadRequest != null) {
            // will update resources once loading is finished
            mNeedsResourceUpdate = true
        } else {
            mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback)
            val apps = HashSet<Item>(mItems)
            apps.addAll(mPackageHandler.getVisibleActivityItemSet())
            mPendingLoadRequest = mResourceHandler.updateResources(apps,
                                                                   mOnResourceBatchLoadedCallback,
                                                                   mMainThreadHandler)
        }
    }

    /**
     * Sorts the application tray alphabetically and then updates the model.
     */
    internal fun sortAlphabeticallyAndUpdateModel() {
        val resources = mResourceHandler.getResources()
        Collections.sort(mItems, AppComparators.getAlphabeticalComparator(resources))
        // Locations follow the sorted index: with 16 cells, index 17 goes to page 1 position 1.
        for (i in mItems.indices) {
            val location = mItems[i].mLocation
            location.position = i % mNumberOfCellsOnPage
            location.page = i / mNumberOfCellsOnPage
        }
        updateModel(Collections.emptyList<Item>())
    }

    /**
     * Rejects null, an item already present, or a location that isVacant reports as taken; an
     * accepted item gets the tray's page view name.
     */
    override fun addItem(item: Item?): Boolean {
        if (item == null || mItems.contains(item) ||
            !isVacant(item.mLocation, mItems)) {
            return false
        }

        item.setPageViewName(mPageViewName)
        mItems.add(item)
        return true
    }

    /**
     * Does nothing if the item is already present. It counts the items on the last page: with 16
     * cells and 5 items on page 2 the new item goes to (2,5), and with 16 items there it goes to
     * (3,0).
     */
    fun addItemLast(item: Item) {
        if (mItems.contains(item)) {
            return
        }

        var lastPage = getLastPage()
        var position = 0
        var itemCount = 0
        for (i in mItems) {
            if (i.mLocation.page == lastPage) {
                itemCount++
            }
        }

        var maxCount = mNumberOfCellsOnPage
        if (itemCount >= maxCount) {
            lastPage++
        } else {
            position = itemCount
        }

        item.setLocation(ItemLocation(lastPage, position))
        item.setPageViewName(mPageViewName)
        mItems.add(item)
    }

    /**
     * Puts the item at the given list index and then renumbers all locations in list order without
     * sorting. An index equal to the size appends, and any other index outside the list throws.
     */
    internal fun insertItem(item: Item, index: Int) {
        if (index < 0 || index > mItems.size) {
            throw IndexOutOfBoundsException("attempt to insert item at invalid index")
        }

        item.setPageViewName(mPageViewName)

        var itemToAdd = item
        var insertIndex = index
        val previousIndex = mItems.indexOf(itemToAdd)
        // An item already in the list is moved: the existing instance takes the new item's
        // location. Removing it shifts the later elements down, so moving it from index 2 to index
        // 5 inserts it at index 4.
        if (previousIndex != -1) {
            itemToAdd = mItems.removeAt(previousIndex)
            itemToAdd.setLocation(item.mLocation)
            if (previousIndex < index) {
                insertIndex--
            }
        }

        mItems.add(insertIndex, itemToAdd)
        removeGapsAndEmptyPages(mItems)
    }

    /**
     * Returns whether the given item is at the given index of the model items.
     */
    internal fun isItemAtIndex(item: Item, index: Int): Boolean {
        // False for any index outside the list, so callers need no bounds check.
        return index >= 0 && index < mItems.size && item == mItems[index]
    }

    /**
     * Sorts the items.
     */
    internal fun sortApps() {
        // Orders mItems with AppComparators.LocationComparator; relocation and location
        // renumbering depend on this order.
        Collections.sort(mItems, AppComparators.LocationComparator())
    }

    /**
     * Linear search for the item at exactly the given page and position; returns -1 when that cell
     * is empty.
     */
    internal fun getIndex(location: ItemLocation): Int {
        for (i in mItems.indices) {
            val appTrayItem = mItems[i]
            val itemLocation = appTrayItem.mLocation
            if (itemLocation.page == location.page &&
                itemLocation.position == location.position) {
                return i
            }
        }
        return -1
    }

    /**
     * This is an AsyncTask that will store the preference manager data to disk.
     */
    internal class WritePreferencesTask(
            private val mPreferences: AppTrayPreferenceManager
    ) : AsyncTask<Any, Any, Any>() {

        /**
         * Stores the preferences off the main thread; the task result is always null.
         */
        override fun doInBackground(vararg params: Any?): Any? {
            mPreferences.store()
            return null
        }
    }

    companion object {

        private const val TAG = "AppTrayModel"

        /**
         * Keeps the first occurrence and reports later ones, checking only activity items; an
         * activity also found in existingItems is reported even at its first occurrence. For
         * activities [A, B, A] with existing [B], it returns [B, A].
         */
        private fun findDuplicateActivityItems(items: List<Item>,
                                               existingItems: List<Item>): List<Item> {
            val duplicates = ArrayList<Item>()
            val filtered = ArrayList<Item>()
            for (item in items) {
                if (item is ActivityItem &&
                        (filtered.contains(item) || existingItems.contains(item))) {
                    Log.e(TAG, "Found duplicate activity item: $item")
                    duplicates.add(item)
                } else {
                    filtered.add(item)
                }
            }
            return duplicates
        }
    }
}
