package com.velnenor.home.search

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.support.v7.widget.RecyclerView

import com.velnenor.home.HomeApplication
import com.velnenor.home.R
import com.velnenor.home.search.entry.HeadingEntry
import com.velnenor.home.search.entry.LocalOutOfBoxEntry
import com.velnenor.home.search.entry.PersonalizeCardEntry
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.search.suggest.OnlineSuggestionsModel
import com.velnenor.home.settings.UserSettings

/**
 * Adapter responsible for handling the bulk of the available suggestions when the user is in the
 * search root mode. Items include apps, headings and personalization boxes.
 */
class SearchSuggestionsAdapter(@JvmField val context: Context,
        userSettings: UserSettings,
        private val suggestionsModel: SearchSuggestionsModel,
        searchableModelsWrapper: SearchableModelsWrapper,
        recyclerView: RecyclerView,
        columnCount: Int,
        rowCount: Int,
        horizontalSpacing: Int,
        verticalSpacing: Int)
    : SearchAdapter(columnCount,
        rowCount,
        userSettings,
        searchableModelsWrapper,
        recyclerView,
        horizontalSpacing,
        verticalSpacing),
        NotifyContainerChanged,
        SearchableModelsWrapper.LocalSearchEntryCacheUpdateListener {

    /**
     * Checked when the background task finishes, so that a manager built after onDestroy is never
     * installed and the cache listener is not registered again.
     */
    private var isDestroyed = false
    private var moduleManager: SearchModuleManager? = null

    /**
     * Heading entry that only exist when there are App suggestions.
     */
    private var localHeadingEntry: HeadingEntry? = null

    /**
     * Out of box entry that only exist when there are no App suggestions.
     */
    private var localOutOfBoxEntry: LocalOutOfBoxEntry? = null

    /**
     * Personalize or recommendations card entry, if one is shown.
     */
    private var personalizeCardEntry: PersonalizeCardEntry? = null

    @JvmField var onlineSuggestionsModel: OnlineSuggestionsModel? = null

    @SuppressLint("StaticFieldLeak")
    private inner class AsyncModuleActions :
            AsyncTask<Void, Void, SearchModuleManager>() {
        override fun doInBackground(vararg params: Void) = SearchModuleManager(context)

        /**
         * Runs on the main thread, so the entry list and the adapter notifications below are
         * touched from the same thread as the rest of the adapter.
         */
        override fun onPostExecute(searchModuleManager: SearchModuleManager) {
            if (!isDestroyed) {
                moduleManager = searchModuleManager
                // If the suggestions are already loaded, the list is built now. Otherwise the
                // cache update listener registered below triggers the first build.
                if (suggestionsModel.isLoaded) {
                    updateLocalItems()
                }
                mSearchableModelsWrapper.setSearchSuggestionsUpdateListener(this@SearchSuggestionsAdapter)
                if (UserSettings.isOnlineSuggestionsEnabled()) {
                    onlineSuggestionsModel = OnlineSuggestionsModel(context,
                            mSearchEntries,
                            this@SearchSuggestionsAdapter,
                            HomeApplication.getPackageHandler(context))
                } else {
                    onlineSuggestionsModel = null
                }
            }
        }
    }

    init {
        // The module manager is built on the shared single-thread executor. Until it arrives,
        // moduleManager is null and updateLocalItems adds no personalize or recommendations card.
        AsyncModuleActions().executeOnExecutor(HomeApplication.getSingleThreadExecutor())
    }

    /**
     * Keeps the head of the list in this order: an optional card, then either the heading or the
     * out-of-box entry, then the app suggestions. The cap is rows times columns, e.g. 2 rows and 5
     * columns allow at most 10 suggested apps.
     */
    private fun updateLocalItems() {
        val availableItems = if (UserSettings.isOnlineSuggestionsEnabled()) {
            suggestionsModel.getAvailableItems(context.resources.getInteger(R.integer.search_max_suggested_rows_online) * numberOfColumns)
        } else {
            suggestionsModel.getAvailableItems(context.resources.getInteger(R.integer.search_max_suggested_rows_offline) * numberOfColumns)
        }
        val hasSuggestions = !availableItems.isEmpty()
        if (hasSuggestions && localHeadingEntry == null) {
            // There are suggested apps and no heading for them, create the heading and remove
            // all the personalize boxes and out of box entries.
            if (personalizeCardEntry != null) {
                mSearchEntries.remove(personalizeCardEntry)
                personalizeCardEntry = null
                // Cards and out-of-box entries are always inserted at index 0, so their removal is
                // reported at position 0.
                notifyItemRemoved(0)
            }
            if (localOutOfBoxEntry != null) {
                mSearchEntries.remove(localOutOfBoxEntry)
                localOutOfBoxEntry = null
                notifyItemRemoved(0)
            }

            val headerText = context.getString(R.string.home_search_suggested_apps_header)
            val hintText = context.getString(R.string.home_search_suggested_apps_header_hint)
            val n = HeadingEntry(SearchEntry.Type.LOCAL_HEADING,
                    headerText,
                    true,
                    hintText)
            // The heading goes in first so that a card added next at index 0 ends up above it:
            // card, heading, apps.
            mSearchEntries.add(0, n)
            notifyItemInserted(0)
            localHeadingEntry = n

            val searchModuleManager = moduleManager
            if (searchModuleManager != null && personalizeCardEntry == null) {
                if (searchModuleManager.shouldShowPersonalizeCard()) {
                    personalizeCardEntry =
                            PersonalizeCardEntry(SearchEntry.Type.PERSONALIZE_CARD_SMALL)
                } else if (searchModuleManager.shouldShowRecommendationsCard()) {
                    personalizeCardEntry = PersonalizeCardEntry(SearchEntry.Type.RECOMMENDATIONS_CARD)
                }
                personalizeCardEntry?.let {
                    mSearchEntries.add(0, it)
                    notifyItemInserted(0)
                }
            }
        } else if (!hasSuggestions) {
            // The heading is removed whenever there are no apps. It sits right below the card, if
            // one is shown, and never coexists with the out-of-box entry.
            if (localHeadingEntry != null) {
                mSearchEntries.remove(localHeadingEntry)
                localHeadingEntry = null
                notifyItemRemoved(if (personalizeCardEntry != null) 1 else 0)
            }

            val searchModuleManager = moduleManager
            if (searchModuleManager != null) {
                if (personalizeCardEntry == null &&
                        searchModuleManager.shouldShowPersonalizeCard()) {
                    // There are no apps currently and we should show a big personalize box, add it.
                    val n = PersonalizeCardEntry(SearchEntry.Type.PERSONALIZE_CARD_LARGE)
                    mSearchEntries.add(0, n)
                    notifyItemInserted(0)
                    personalizeCardEntry = n
                } else if (personalizeCardEntry == null &&
                        searchModuleManager.shouldShowRecommendationsCard()) {
                    // There are no apps currently and we should show recommendations, add it too.
                    val n = PersonalizeCardEntry(SearchEntry.Type.RECOMMENDATIONS_CARD)
                    mSearchEntries.add(0, n)
                    notifyItemInserted(0)
                    personalizeCardEntry = n
                } else if (personalizeCardEntry != null &&
                        !(searchModuleManager.shouldShowPersonalizeCard() ||
                                searchModuleManager.shouldShowRecommendationsCard())) {
                    // The module shouldn't be shown anymore, remove it.
                    mSearchEntries.remove(personalizeCardEntry)
                    personalizeCardEntry = null
                    notifyItemRemoved(0)
                }
            }

            // The out-of-box entry is added only when no card is shown, so at most one of the two
            // ever exists.
            if (personalizeCardEntry == null && localOutOfBoxEntry == null) {
                val n = LocalOutOfBoxEntry()
                mSearchEntries.add(0, n)
                notifyItemInserted(0)
                localOutOfBoxEntry = n
            }
        }

        // Always reset all the suggestions because we can't really tell what has changed and what
        // hasn't.
        var removedAll = mSearchEntries.removeTypes(SearchEntry.Type.LOCAL_APP_SEARCH_RESULT)
        // The index to where to insert the suggestions depends on whether a personalize card is
        // shown at this point.
        var insertIdx = if (personalizeCardEntry != null) 2 else 1
        // Apps go directly after the heading. With a card at 0 and the heading at 1, the first app
        // lands at 2. Entries the wrapper cannot resolve are skipped without taking an index.
        for (item in availableItems) {
            val e = mSearchableModelsWrapper.getSearchEntry(item)
            if (e != null) {
                mSearchEntries.add(insertIdx, e)
                insertIdx++
                removedAll = true
            }
        }
        // A single full refresh covers both the removed and the inserted app rows, instead of
        // notifying each one.
        if (removedAll) {
            notifyDataSetChanged()
        }
    }

    override fun dataSetChanged() {
        notifyDataSetChanged()
    }

    override fun itemChanged(position: Int) {
        notifyItemChanged(position)
    }

    override fun itemRangeInserted(positionStart: Int, itemCount: Int) {
        // Empty ranges are not reported to the view.
        if (itemCount > 0) {
            notifyItemRangeInserted(positionStart, itemCount)
        }
    }

    override fun itemRangeRemoved(position: Int) {
        notifyItemRemoved(position)
    }

    override fun onDestroy() {
        super.onDestroy()
        isDestroyed = true
        moduleManager = null
        // Cache updates stop reaching this adapter once it is destroyed.
        mSearchableModelsWrapper.setSearchSuggestionsUpdateListener(null)
        onlineSuggestionsModel?.onDestroy()
    }

    override fun onLocalSearchEntryCacheUpdate() {
        updateLocalItems()
    }

    fun tryToShowFacebookPromotion() {
        onlineSuggestionsModel?.tryToShowFacebookPromotion()
    }

    fun updateRecommendations() {
        onlineSuggestionsModel?.update()
    }

    @SuppressLint("StaticFieldLeak")
    fun updateSearchModules() {
        moduleManager?.let {
            // The list is rebuilt only when update() reports that the module state changed.
            if (it.update()) {
                updateLocalItems()
            }
        }
    }

    companion object
}
