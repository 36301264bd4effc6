/*
 * Keeps an in-memory set of searchable launcher entries built from models and ranks them against
 * typed queries. storeModel first drops a model's old entries, then walks its items and folder
 * contents under a filter mask and stores only the entries whose icon resource already has both a
 * label and a bitmap. onResourceLoaded later refreshes stored entries and notifies the two
 * listeners. The observer map and id counter live in the companion, so every instance shares them,
 * and clearModel empties both the data set and the observer registrations.
 */
package com.velnenor.home.search

import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.support.v4.util.ArrayMap

import com.velnenor.home.bitmap.ScalableBitmapDrawable
import com.velnenor.home.data.ActivityItem
import com.velnenor.home.data.FolderItem
import com.velnenor.home.data.Item
import com.velnenor.home.data.ShortcutItem
import com.velnenor.home.model.Model
import com.velnenor.home.model.ModelObserver
import com.velnenor.home.model.ResourceHandler
import com.velnenor.home.model.ResourceItem
import com.velnenor.home.presenter.resource.IconResource
import com.velnenor.home.search.entry.LocalAppEntry

import java.lang.ref.WeakReference
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * Helper class for updating a list of searchable items.
 */
class SearchAdapterHelper(@JvmField val mResourceHandler: ResourceHandler) : ResourceHandler.OnResourceLoadedCallback {

    /**
     * Bound to the main looper, so anything posted through this handler runs on the UI thread.
     */
    @JvmField internal val mMainThreadHandler: Handler = Handler(Looper.getMainLooper())

    @JvmField internal val mDataSet: DataSet = DataSet()

    /**
     * While false, onResourceLoaded ignores callbacks; clearModel resets it to false.
     */
    @JvmField internal var mAreModelsStored: Boolean = false

    @JvmField var mSearchSuggestionsUpdateListener: SearchableModelsWrapper.LocalSearchEntryCacheUpdateListener? = null

    @JvmField var mSearchResultUpdateListener: SearchableModelsWrapper.LocalSearchEntryCacheUpdateListener? = null

    /**
     * Search entries, each stored as a key mapped to itself.
     */
    internal class DataSet {
        /**
         * Mapping each entry to itself lets put in storeModel return the equal entry already
         * stored, so its suggestionId can be carried over; LocalAppEntry's equals and hashCode
         * decide which entries count as the same.
         */
        @JvmField val mBackingMap: MutableMap<LocalAppEntry, LocalAppEntry> = ArrayMap()

        fun getData(): Set<LocalAppEntry> {
            return mBackingMap.keys
        }
    }

    /**
     * Activities are added whenever filterActivities is set. Shortcuts are added unless they are
     * launcher shortcuts or an entry already in mDataSet has the same label and component; entries
     * collected earlier in the same list are not checked. A shortcut with no intent, label or
     * component is always added, and items of any other type are skipped.
     */
    private fun addItemToSearchEntriesIfPossible(model: Model, item: Item, parentFolder: FolderItem?, filterActivities: Boolean, filterShortcuts: Boolean, entries: MutableList<LocalAppEntry>) {
        if (item is ActivityItem && filterActivities) {
            entries.add(LocalAppEntry(model, item, parentFolder))
        } else if (item is ShortcutItem && filterShortcuts && !item.isLauncherShortcut) {
            var contains = false
            val label = item.mLabel
            val intent = item.intent
            if (intent != null && label != null) {
                val componentName = intent.component
                if (componentName != null) {
                    // entry.mLabel here is the resource label written by
                    // addResourcesToSearchEntry, not the shortcut's own label.
                    for (entry in mDataSet.getData()) {
                        val modelItem = entry.modelItem
                        val matchIntent = modelItem?.intent
                        val isSame = label == entry.mLabel && modelItem != null
                                && matchIntent != null && componentName == matchIntent.component
                        if (isSame) {
                            // Found a shortcut that has the same label and points to the same component, do not add duplicates
                            contains = true
                            break
                        }
                    }
                }
            }
            if (!contains) {
                entries.add(LocalAppEntry(model, item, parentFolder))
            }
        }
    }

    /**
     * Observers are removed only from models still reachable through their references. The static
     * map is then emptied, which affects every instance.
     */
    fun clearModel() {
        mDataSet.mBackingMap.clear()
        for ((key, value) in sModelObservers) {
            val model = value.get()
            model?.removeModelObserver(key)
        }
        sModelObservers.clear()
        mResourceHandler.removeOnResourceLoadedCallback(this)
        mAreModelsStored = false
    }

    fun containsItem(item: Item): Boolean {
        return getSearchEntry(item) != null
    }

    /**
     * Matching entries are appended without sorting, and the rank is written onto the shared
     * entry. Rank 0 means the label starts with the query and rank 1 means it does so once accents
     * are removed. A match on word i scores 2*i, or 2*i+1 without accents, and any other substring
     * match scores MAX_VALUE. For example, the query "café" against the label "Le Cafe" fails at
     * word 1 with accents, then matches without them, giving rank 3. An empty or null query
     * prefixes every label, so every entry gets rank 0.
     */
    fun getSearchEntriesFromQueryFoundInLabelTokens(queryValue: String?, output: ArrayList<LocalAppEntry>) {
        val normalizedQuery = normalizeString(queryValue)
        val normalizedQueryWithoutDiacriticals = removeDiacriticals(normalizedQuery)

        for (localAppEntry in mDataSet.getData()) {
            val normalizedLabel = normalizeString(localAppEntry.mLabel)
            val labelWithoutDiacriticals = removeDiacriticals(normalizedLabel)

            var shouldAdd = false

            if (normalizedLabel.startsWith(normalizedQuery)) {
                localAppEntry.searchPriority = 0
                shouldAdd = true
            }
            if (!shouldAdd && labelWithoutDiacriticals.startsWith(normalizedQueryWithoutDiacriticals)) {
                localAppEntry.searchPriority = 1
                shouldAdd = true
            }
            if (!shouldAdd) {
                val words = SPLIT_PATTERN.split(normalizedLabel)
                val wordsWithoutDiacriticals = SPLIT_PATTERN.split(labelWithoutDiacriticals)
                // Priorities 0 and 1 are taken by matches at the start of the label
                var startAt = 2

                // Loop over the words, and see if we can find anything that starts with query
                for (i in 1 until Math.min(words.size, wordsWithoutDiacriticals.size)) {
                    if (words[i].startsWith(normalizedQuery)) {
                        localAppEntry.searchPriority = startAt
                        shouldAdd = true
                        break
                    }
                    startAt++
                    if (!shouldAdd && wordsWithoutDiacriticals[i].startsWith(normalizedQueryWithoutDiacriticals)) {
                        localAppEntry.searchPriority = startAt
                        shouldAdd = true
                        break
                    }
                    startAt++
                }
            }
            if (!shouldAdd && normalizedLabel.contains(normalizedQuery)) {
                // Should be last
                localAppEntry.searchPriority = Integer.MAX_VALUE
                shouldAdd = true
            }
            if (shouldAdd) {
                output.add(localAppEntry)
            }
        }
    }


    /**
     * This is a linear scan of the set that compares items with ==, so it costs O(n) on each
     * resource callback.
     */
    fun getSearchEntry(item: Item): LocalAppEntry? {
        for (localAppEntry in mDataSet.getData()) {
            if (localAppEntry.modelItem == item) {
                return localAppEntry
            }
        }
        return null
    }



    fun notifySearchUpdateListeners() {
        mSearchSuggestionsUpdateListener?.onLocalSearchEntryCacheUpdate()

        mSearchResultUpdateListener?.onLocalSearchEntryCacheUpdate()
    }

    /**
     * Only entries already stored are updated, and listeners are notified only when the resource
     * supplied both a label and a bitmap.
     */
    override fun onResourceLoaded(item: Item, resourceItem: ResourceItem) {
        if (mAreModelsStored) {
            val entry = getSearchEntry(item)
            if (entry != null && addResourcesToSearchEntry(entry, resourceItem)) {
                notifySearchUpdateListeners()
            }
        }
    }

    // Mask bits: 1 includes activities, 2 includes shortcuts, 4 includes folders
    fun storeModel(model: Model, dataSetFilterMask: Int) {
        // Entries are matched to this model by reference identity before it is rebuilt.
        val it = mDataSet.mBackingMap.entries.iterator()
        while (it.hasNext()) {
            if (it.next().key.parentModel.get() === model) {
                it.remove()
            }
        }

        val newEntries = ArrayList<LocalAppEntry>()

        val items = model.items
        // For example, a mask of 3 includes activities and shortcuts but leaves out folders.
        val activitiesIncluded = (dataSetFilterMask and 1) != 0
        val shortcutsIncluded = (dataSetFilterMask and 2) != 0
        val foldersIncluded = (dataSetFilterMask and 4) != 0

        for (item in items) {
            if (item !is FolderItem) {
                addItemToSearchEntriesIfPossible(model, item, null, activitiesIncluded, shortcutsIncluded, newEntries)
            } else {
                if (foldersIncluded) {
                    newEntries.add(LocalAppEntry(model, item, null))
                }
                // Folder contents are walked even when folders themselves are excluded, and each
                // inner item gets the folder as its parent.
                val folderItems = model.getFolderItems(item)
                if (folderItems != null) {
                    //Inner items to folder
                    for (folderItem in folderItems) {
                        addItemToSearchEntriesIfPossible(model, folderItem, item, activitiesIncluded, shortcutsIncluded, newEntries)
                    }
                }
            }
        }
        // Get icons for the resources found, and if already loaded, add them to the search.
        for (entry in newEntries) {
            // An entry whose resource is not loaded yet is left out of the set rather than stored
            // without an icon.
            val resource = mResourceHandler.getResource(entry.modelItem)
            if (addResourcesToSearchEntry(entry, resource)) {
                val existingLocalAppEntry = mDataSet.mBackingMap.put(entry, entry)
                if (existingLocalAppEntry == null) {
                    // New entries get the next id, replaced entries keep their previous id
                    entry.suggestionId = sIdCounter.andIncrement
                } else {
                    entry.suggestionId = existingLocalAppEntry.suggestionId
                }
            }
        }
    }

    /**
     * A whole-model change runs the action at once. Each item change cancels any pending run and
     * reposts it 100 ms later, so a burst of changes runs the action once, 100 ms after the last
     * one. Order changes are ignored.
     */
    internal class DelayedModelObserver(private val mHandler: Handler, private val mAction: Runnable) : ModelObserver {

        private val mDelay: Long = 100

        override fun onModelChanged() {
            mAction.run()
        }


        override fun onModelItemChanged(modelItem: Item) {
            mHandler.removeCallbacks(mAction)
            mHandler.postDelayed(mAction, mDelay)
        }

        override fun onModelOrderChanged() {}

    }

    companion object {

        /**
         * This removes the runs of combining marks that NFD decomposition splits off from accented
         * letters.
         */
        private val REMOVE_DIACRITICALS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

        /**
         * Splits on whitespace, Java space characters and hyphens, so "Wi-Fi Settings" becomes
         * "wi", "fi" and "settings".
         */
        private val SPLIT_PATTERN = Pattern.compile("[\\s\\p{javaSpaceChar}-]+")

        /**
         * This map is static, so every instance shares it, and holding the models weakly does not
         * keep them alive.
         */
        @JvmField internal val sModelObservers: MutableMap<ModelObserver, WeakReference<Model>> = ArrayMap()

        /**
         * Ids start at 1 and are shared by all instances; the atomic increment keeps them unique
         * across threads.
         */
        private val sIdCounter = AtomicInteger(1)

        /**
         * Returns true only for an IconResource whose label and bitmap are both non-null, and only
         * then overwrites the entry's label, icon and badge. A null or other resource leaves the
         * entry unchanged.
         */
        private fun addResourcesToSearchEntry(entry: LocalAppEntry, resource: ResourceItem?): Boolean {
            var label: String? = null
            var bitmap: Bitmap? = null
            if (resource is IconResource) {
                label = resource.label
                bitmap = resource.bitmap
            }
            if (label != null && bitmap != null) {
                entry.mLabel = label
                entry.icon = ScalableBitmapDrawable(bitmap, Matrix.ScaleToFit.CENTER)
                entry.mBadgeData = (resource as IconResource).badgeData
                return true
            }
            return false
        }

        private fun normalizeString(string: String?): String {
            // NFD splits accented letters into a base letter plus combining marks so
            // removeDiacriticals can strip them, and null becomes the empty string.
            val normalizedOriginal = Normalizer.normalize(string ?: "", Normalizer.Form.NFD)
            return normalizedOriginal.lowercase(Locale.getDefault())
        }

        private fun removeDiacriticals(string: String?): String {
            val string1 = string ?: ""
            return REMOVE_DIACRITICALS_PATTERN.matcher(string1).replaceAll("")
        }
    }
}
