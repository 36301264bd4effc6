/*
 * Keeps launch counts per package, class and user in memory and mirrors each change to storage on
 * the storage executor. A launch updates the in-memory entry first, then queues the storage write,
 * then notifies observers. The package listener, registered in the constructor, prunes entries
 * when a package is removed or its visible activities change. Memory is always updated before the
 * matching storage task is queued, so lookups through getStartCount see the change at once.
 */
package com.velnenor.home.statistics

import android.os.Handler
import android.os.Looper
import android.os.UserHandle
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.Item
import com.velnenor.home.data.ShortcutItem
import com.velnenor.home.model.OnPackageChangeListener
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.model.ShortcutKey
import com.velnenor.home.storage.Storage
import com.velnenor.home.storage.StorageManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync

/**
 * This class handles the statistics data, mainly launch count per component
 */
class StatisticsManager(val storage: Storage, val packageHandler: PackageHandler) {

    interface StatisticsObserver {
        fun onStatisticsItemChanged()
    }

    /**
     * Callbacks run through the main-looper handler given in init, and only removal and change
     * events touch statistics.
     */
    private var packageChangeListener = object : OnPackageChangeListener {
        override fun onPackagesAvailable(packageNames: Array<out String>, user: UserHandle) {
        }

        override fun onPackagesUnavailable(packageNames: Array<out String>, user: UserHandle) {
        }

        override fun onPackageAdded(packageName: String, user: UserHandle) {
        }

        override fun onPackageRemoved(packageName: String, user: UserHandle) {
            // Delete stats for the removed package
            statisticsItems
                    .filterKeys { it.packageName == packageName && it.user == user }
                    .forEach { statisticsItems.remove(it.key) }
            // filterKeys returns a separate map, so removing from the live map inside forEach is
            // not iterating over it; the stored rows for this package and user are deleted later
            // on the storage executor.
            this@StatisticsManager.doAsyncStorage {
                storage.deleteStatistics(packageName, user)
            }
        }

        override fun onPackageChanged(packageName: String, user: UserHandle) {
            // Delete stats for removed activities
            val activityItems = packageHandler.getVisibleActivityItemSet(packageName, user)
            // An empty visible set skips pruning, because passing an empty list would remove every
            // entry for this package and user.
            if (activityItems.isNotEmpty()) {
                removeStatisticsData(packageName, user, activityItems.map { it.className })
            }
        }

        override fun onWidgetsAdded(packageName: String, user: UserHandle) {
        }

        override fun onShortcutsDeleted(shortcuts: ArrayList<ShortcutKey>) {
        }

        override fun onPackagesSuspended(packages: Array<out String>, user: UserHandle) {
        }

        override fun onPackagesUnsuspended(packages: Array<out String>, user: UserHandle) {
        }
    }

    init {
        // Handing over a main-looper Handler makes the package callbacks run on the main thread.
        packageHandler.addOnPackageChangeListener(packageChangeListener, Handler(Looper.getMainLooper()))
    }

    /**
     * As a data class, keys compare by value, so a key rebuilt from the same package, class and
     * user finds the existing entry.
     */
    data class StatisticsKey(
            val packageName: String,
            val className: String,
            val user: UserHandle?
    ) {
        constructor(statisticsItem: StatisticsItem) : this(
                statisticsItem.packageName,
                statisticsItem.className,
                statisticsItem.user
        )
    }

    val _isLoaded = AtomicBoolean(false)

    /**
     * Entries are added only by incrementStartCount and removed only by the pruning paths below.
     */
    val statisticsItems = ConcurrentHashMap<StatisticsKey, StatisticsItem>()
    /**
     * Observers are called in insertion order, synchronously, on whatever thread called
     * incrementStartCount.
     */
    val statisticsObservers = ArrayList<StatisticsObserver>()

    /**
     * Only activities and launcher shortcuts that have both a package and a class name are
     * counted; other items are ignored without error.
     */
    fun incrementStartCount(item: Item) {
        when (item) {
            is ActivityItem -> {
                incrementStartCount(item.packageName, item.className, item.user)
            }
            is ShortcutItem -> {
                val packageName = item.packageName
                val className = item.className
                if (packageName != null && className != null && item.isLauncherShortcut) {
                    incrementStartCount(packageName, className, item.user)
                }
            }
        }
    }

    /**
     * Looks up the entry by key or creates and stores a new one, then bumps the count on that same
     * object.
     */
    private fun incrementStartCount(packageName: String, activityName: String, user: UserHandle) {
        val key = StatisticsKey(packageName, activityName, user)
        var statisticsItem = statisticsItems[key]
        if (statisticsItem == null) {
            statisticsItem = StatisticsItem(packageName, activityName, user)
            statisticsItems[key] = statisticsItem
        }

        // The count changes in memory immediately, so getStartCount returns the new value before
        // the storage insert has run.
        statisticsItem.startCount++

        doAsyncStorage {
            storage.insertStatisticsItem(statisticsItem)
        }
        for (statisticsObserver in statisticsObservers) {
            statisticsObserver.onStatisticsItemChanged()
        }
    }

    /**
     * Removes this package's entries for the given user whose class is not in activityNames; e.g.
     * names [Main] with entries Main and Old removes only Old.
     */
    fun removeStatisticsData(packageName: String, user: UserHandle, activityNames: List<String>) {
        val toBeRemoved = statisticsItems.filter {
            it.key.packageName == packageName && it.key.user == user &&
                    !activityNames.contains(it.key.className)
        }

        // toBeRemoved is a separate map built by filter, and the async task deletes from storage
        // exactly the items in it.
        toBeRemoved.keys.forEach { statisticsItems.remove(it) }

        doAsyncStorage {
            toBeRemoved.values.forEach { statisticsItem -> storage.deleteStatisticsItem(statisticsItem) }
        }
    }

    companion object {
        /**
         * Runs the task on the storage executor, reporting failures to the tracking exception handler.
         */
        @JvmStatic
        fun <T> T.doAsyncStorage(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
            val storageExecutor: ExecutorService = StorageManager.getStorageExecutor()
            return doAsync(trackingExceptionHandler, storageExecutor, task)
        }

        /**
         * A missing entry reads as 0, so a component that was never launched gets a count of zero.
         */
        fun getStartCount(packageName: String, className: String, user: UserHandle, statisticsItems: Map<StatisticsKey, StatisticsItem>): Int {
            val statisticsKey = StatisticsKey(packageName, className, user)
            val statisticsItem = statisticsItems[statisticsKey]

            return statisticsItem?.startCount ?: 0
        }

        @JvmStatic
        fun getStartCount(item: Item, statisticsItems: Map<StatisticsKey, StatisticsItem>): Int {
            // Any item that is not an ActivityItem yields -1, which keeps it apart from a tracked
            // activity whose count is 0.
            return when (item) {
                is ActivityItem -> getStartCount(item.packageName, item.className, item.user, statisticsItems)
                else -> -1
            }
        }
    }
}
