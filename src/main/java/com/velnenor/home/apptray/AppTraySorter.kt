package com.velnenor.home.apptray

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.velnenor.home.FragmentHandler
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.Item
import com.velnenor.home.model.AppComparators
import com.velnenor.home.model.ModelObserver
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.ResourceHandler
import com.velnenor.home.statistics.StatisticsManager
import com.velnenor.home.storage.StorageManager

import java.util.Collections

/**
 * Class responsible for sorting the AppTray items according to current preference settings.
 */
class AppTraySorter(context: Context, @JvmField val mModel: AppTrayModel, @JvmField val mAdapter: AppTrayAdapter,
                    private val mResourceHandler: ResourceHandler, private val mPackageHandler: PackageHandler,
                    private val mFragmentHandler: FragmentHandler) : ModelObserver {

    /**
     * Handler bound to the main thread.
     */
    @JvmField val mMainThreadHandler = Handler(Looper.getMainLooper())

    /**
     * App Tray Preference Manager used to get sort mode.
     */
    @JvmField val mPreferences = mModel.mPreferences

    /**
     * Manager used to get most used/last used data used during sorting.
     */
    @JvmField val mStatisticsManager = StorageManager.getStatistics(context, mPackageHandler)

    /**
     * Observer to detect if we need to resort app tray when statistics data has changed.
     */
    @JvmField val mStatisticsObserver: StatisticsManager.StatisticsObserver = object : StatisticsManager.StatisticsObserver {
        // Only the most-used order depends on statistics, so other modes ignore the change.
        override fun onStatisticsItemChanged() {
            if (getSortMode() == AppTrayPreferenceManager.SortMode.MOST_USED) {
                // Sorting and adapter notification run on the main thread. The mode is read again
                // there because it may change before the post runs.
                mMainThreadHandler.post {
                    if (sort(getSortMode())) {
                        mAdapter.mObservable.notifyContentChanged()
                    }
                }
            }
        }
    }

    init {
        // Registered at construction, so most-used sorting follows statistics from the start.
        mStatisticsManager.statisticsObservers.add(mStatisticsObserver)
    }

    fun getSortMode(): AppTrayPreferenceManager.SortMode {
        // Multi-window mode always uses most-used order, whatever the stored preference.
        return if (mFragmentHandler.isHomeInMultiWindowMode()) {
            AppTrayPreferenceManager.SortMode.MOST_USED
        } else {
            mPreferences.getSortMode()
        }
    }

    override fun onModelChanged() {
        // The adapter is notified even when sort kept the current items.
        sort(getSortMode())
        mAdapter.mObservable.notifyContentChanged()
    }

    /**
     * Dispatch model item changed, check if we need to sort again or if we can update in place.
     *
     * @param item Item changed.
     */
    override fun onModelItemChanged(item: Item) {
        when (getSortMode()) {
            AppTrayPreferenceManager.SortMode.ALPHABETICAL, AppTrayPreferenceManager.SortMode.MOST_USED,
            AppTrayPreferenceManager.SortMode.RECENTLY_INSTALLED, AppTrayPreferenceManager.SortMode.WORK -> {
                // In sorted modes the changed item may move, so sort again first.
                if (sort(getSortMode())) {
                    // A new list was set, so the whole content changes. Otherwise only this item
                    // is refreshed.
                    mAdapter.mObservable.notifyContentChanged()
                } else {
                    mAdapter.onModelItemChanged(item)
                }
            }
            else -> {
                // Other modes update the item in place.
                mAdapter.onModelItemChanged(item)
            }
        }
    }

    /**
     * Dispatch model order changed, check if we need to sort again or if we can refresh the adapter.
     */
    override fun onModelOrderChanged() {
        // Only a replaced list needs an order notification.
        if (this.sort(getSortMode())) {
            mAdapter.mObservable.notifyPageItemOrderChanged()
        }
    }

    /**
     * Sort the AppTrayItems (if needed) according to instance mode.
     *
     * @param mode Sort mode to use.
     * @return True if some items has been sorted (or filtered) in such a way that new items have
     *         to be set to the adapter.
     */
    fun sort(mode: AppTrayPreferenceManager.SortMode): Boolean {
        // Read-only view of the adapter's current items. It feeds the sorted modes and is the
        // baseline for the change check.
        val originalItems = Collections.unmodifiableList(mAdapter.mOriginalItems)
        val items: MutableList<Item>
        val sortByOriginalProperties: Boolean

        when (mode) {
            AppTrayPreferenceManager.SortMode.OWN_ORDER -> {
                // Manual mode keeps the model's order, so item locations are part of the
                // comparison.
                items = mModel.getItems()
                sortByOriginalProperties = false
            }
            AppTrayPreferenceManager.SortMode.ALPHABETICAL, AppTrayPreferenceManager.SortMode.MOST_USED,
            AppTrayPreferenceManager.SortMode.RECENTLY_INSTALLED, AppTrayPreferenceManager.SortMode.WORK -> {
                items = mModel.getActivityAndPromiseItems(originalItems)

                // Get the sorting mode set.
                val comparator: Comparator<Item> = when (mode) {
                    AppTrayPreferenceManager.SortMode.MOST_USED -> {
                        val statisticsManager = mStatisticsManager
                        // Copied so the comparator sees one fixed set of statistics for the whole
                        // sort.
                        val statisticsItems = HashMap(statisticsManager.statisticsItems)
                        // Apps with equal usage fall back to alphabetical order. Equal install
                        // times below do the same.
                        AppComparators.getMostUsedComparator(statisticsItems,
                                AppComparators.getAlphabeticalComparator(mResourceHandler.resources))
                    }
                    AppTrayPreferenceManager.SortMode.RECENTLY_INSTALLED -> {
                        val installTimes = mPackageHandler.getInstallTimes()
                        AppComparators.getRecentlyInstalledComparator(installTimes,
                                AppComparators.getAlphabeticalComparator(mResourceHandler.resources))
                    }
                    AppTrayPreferenceManager.SortMode.WORK -> {
                        AppComparators.getAlphabeticalComparator(mResourceHandler.resources)
                    }
                    else -> AppComparators.getAlphabeticalComparator(mResourceHandler.resources)
                }
                // Sorting runs before the work filter. Removal keeps the relative order, so the
                // work tab stays sorted.
                Collections.sort(items, comparator)
                // Sorted items no longer keep their original positions.
                sortByOriginalProperties = true

                // Filter items for the work tab.
                filterItemsIfNeeded(items, mode)
            }
        }

        val numberOfCells = mModel.mNumberOfCellsOnPage

        /*
         * Check if adapter has to be updated with the new items.
         * This is only the case, when the new set or ordering of items differs from the current items.
         * In some cases, this method can be called when it is not necessary.
         */
        val replaceAdapterItems = when {
            // A changed page size forces replacement even when the items are identical.
            numberOfCells != mAdapter.mPagedList.mMaxPageSize -> true
            // Items need to be replaced if the sorted list differs from the original list.
            !compareLists(items, originalItems, sortByOriginalProperties) -> true
            else -> false
        }

        if (replaceAdapterItems) {
            // The flag tells the adapter whether items keep their stored locations.
            mAdapter.setModelItems(items, numberOfCells, sortByOriginalProperties)
        }
        return replaceAdapterItems
    }

    /**
     * Filter for the work mode that keeps only work activity items.
     *
     * @param items Items to remove non-work items from.
     * @param mode Current sort mode.
     * @return True if any items were removed.
     */
    private fun filterItemsIfNeeded(items: MutableList<Item>, mode: AppTrayPreferenceManager.SortMode): Boolean {
        var numRemoved = false
        when (mode) {
            AppTrayPreferenceManager.SortMode.WORK -> {
                // Collects the items to drop: every non-ActivityItem and every ActivityItem that
                // is not a work item. Only work activity items remain after removeAll.
                val workSubList = ArrayList<Item>(items.size)
                for (i in items) {
                    if (i is ActivityItem) {
                        if (!mPackageHandler.isWorkActivityItem(i)) {
                            workSubList.add(i)
                        }
                    } else {
                        workSubList.add(i)
                    }
                }
                // removeAll matches by equals, so every element equal to a dropped item goes too.
                items.removeAll(workSubList)
                // True when at least one item was dropped. An empty list yields false.
                numRemoved = !workSubList.isEmpty()
            }
            else -> {}
        }
        return numRemoved
    }

    companion object {

        /**
         * Compare two item lists by comparing if contained items are equal and in the same order.
         *
         * @param list1 First list to compare.
         * @param list2 Second list to compare.
         * @param ignoreOldMatches If original locations should be ignored when comparing.
         * @return True if lists contains identical items in the same order, or false otherwise.
         */
        private fun compareLists(list1: List<Item>, list2: List<Item>, ignoreOldMatches: Boolean): Boolean {
            val size1 = list1.size
            val size2 = list2.size
            // Lists of different size never match. Two empty lists match.
            if (size1 != size2) {
                return false
            }
            for (i in 0 until size1) {
                val item1 = list1[i]
                val item2 = list2[i]
                if (item1 == item2) {
                    // With ignoreOldMatches false, the same item at a different mLocation counts
                    // as a change, so manual moves replace the adapter items.
                    if (!ignoreOldMatches && item1.mLocation != item2.mLocation) {
                        return false
                    }
                } else {
                    return false
                }
            }
            return true
        }
    }
}
