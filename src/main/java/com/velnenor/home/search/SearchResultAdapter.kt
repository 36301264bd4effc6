/*
 * Builds the search result list for a query typed by the user. update trims the query. For a new
 * query it clears the list, puts matching local apps at the front, adds a Google Play button when
 * that package is installed and enabled, and starts a global search task. That task's callbacks
 * append contact and message results under headings, then add a web search button. A loading entry
 * is posted to the main thread with a delay and removed as modules start or all finish.
 * previousQuery is shared state: an unchanged query only refreshes local app results, and cache
 * updates and onDestroy both depend on it and on the stored task.
 */
package com.velnenor.home.search

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView

import com.velnenor.globalsearch.GlobalSearch
import com.velnenor.globalsearch.OnGlobalSearchCompletedCallback
import com.velnenor.home.R
import com.velnenor.home.model.PackageHandler
import com.velnenor.home.search.entry.GenericSearchButtonEntry
import com.velnenor.home.search.entry.HeadingEntry
import com.velnenor.home.search.entry.LoadingEntry
import com.velnenor.home.search.entry.SearchEntry
import com.velnenor.home.settings.UserSettings

import kotlin.LazyThreadSafetyMode

/**
 * An Adapter to display the search results
 */
internal class SearchResultAdapter(context: Context, headerButtonCount: Int, footerButtonCount: Int,
                         userSettings: UserSettings,
                         searchableModelsWrapper: SearchableModelsWrapper,
                         recyclerView: RecyclerView,
                         itemSpacing: Int, itemSpacingLand: Int)
    : SearchAdapter(headerButtonCount, footerButtonCount, userSettings, searchableModelsWrapper, recyclerView, itemSpacing, itemSpacingLand),
    SearchableModelsWrapper.LocalSearchEntryCacheUpdateListener {
    /**
     * True if Google Play is installed and enabled
     */
    private val isGooglePlayPackageInstalled: Boolean = PackageHandler.isGooglePlayPackageInstalledAndEnabled(context)
    /**
     * Heading texts placed above the results of module 0 (contacts) and module 1 (messages).
     */
    private val contactsHeaderText = context.getString(R.string.home_search_contacts_header)
    private val messagesHeaderText = context.getString(R.string.home_search_messages_header)

    /**
     * Button to search in Google Play store
     */
    val googlePlayEntry: GenericSearchButtonEntry by lazy(LazyThreadSafetyMode.NONE) {
        // Built on first access, which happens only after init has assigned googleEntryText and
        // googleEntryIcon. NONE mode means there is no synchronization, so access must stay on one
        // thread.
        GenericSearchButtonEntry(googleEntryText, googleEntryIcon, SearchEntry.Type.SEARCH_ON_GOOGLE_PLAY_BUTTON)
    }

    private val googleEntryIcon: Drawable
    private val searchWebEntryIcon: Drawable

    /**
     * One shared instance whose search text is overwritten on each call to updateSearchWebEntry.
     */
    private val searchWebEntry: GenericSearchButtonEntry by lazy(LazyThreadSafetyMode.NONE) {
        GenericSearchButtonEntry(searchWebEntryText, searchWebEntryIcon, SearchEntry.Type.SEARCH_ON_WEB_BUTTON)
    }

    private val googleEntryText: String
    private val searchWebEntryText: String

    /**
     * Holds the last trimmed query. It starts empty, so a first call with a blank query takes the
     * unchanged-query branch of update.
     */
    private var previousQuery = ""
    private val globalSearchApi = GlobalSearch()
    private val searchModuleManager: SearchModuleManager = SearchModuleManager(context)

    private val mainThreadHandler = Handler(Looper.getMainLooper())
    /**
     * Adds the loading entry only when the list already holds more than two entries. For example,
     * a list with just one app and the Play button gets no indicator.
     */
    private val showLoadingIndicator = Runnable {
        if (mSearchEntries.count > 2) {
            mSearchEntries.add(LoadingEntry())
            notifyDataSetChanged()
        }
    }

    init {
        googleEntryText = context.getString(R.string.google_play_button_txt)
        searchWebEntryText = context.getString(R.string.search_web_button_txt)
        // The !! throws if a drawable cannot be loaded.
        googleEntryIcon = context.getDrawable(R.drawable.ic_shop_20dp)!!
        searchWebEntryIcon = context.getDrawable(R.drawable.ic_search_20dp)!!
        // Registers for cache updates, which rerun update with previousQuery. onDestroy removes
        // this registration.
        searchableModelsWrapper.setSearchResultUpdateListener(this)
    }

    internal fun addLoadingIndicatorAndNotifyWithDelay() {
        // Removing first keeps repeated calls from stacking runnables or leaving an old loading
        // entry. With the 100 ms delay, no indicator appears if removeLoadingIndicator runs within
        // that time.
        removeLoadingIndicator()
        mainThreadHandler.postDelayed(showLoadingIndicator, 100)
    }

    internal fun removeLoadingIndicator() {
        mainThreadHandler.removeCallbacks(showLoadingIndicator)
        // Cancelling the runnable alone would not be enough once it has already run and added an
        // entry.
        mSearchEntries.removeTypes(SearchEntry.Type.LOADING_INDICATOR)
    }

    private fun updateLocalApps(query: String) {
        val itemsPerRow = numberOfColumns
        // Matches go to the front so local apps appear above the buttons and module results.
        val result = mSearchableModelsWrapper.getSearchEntriesFromQuery(query, itemsPerRow)
        if (result.isNotEmpty()) {
            mSearchEntries.addAllToFront(result)
        }
    }

    internal fun updateSearchWebEntry(queryText: String) {
        // The entry is added once, but its text is refreshed on every call.
        if (!mSearchEntries.contains(SearchEntry.Type.SEARCH_ON_WEB_BUTTON)) {
            mSearchEntries.add(searchWebEntry)
        }
        searchWebEntry.setSearchText(queryText)
    }

    override fun onDestroy() {
        // Cancels the pending indicator and detaches the listener before the base teardown, so no
        // later callback changes the list.
        mainThreadHandler.removeCallbacks(showLoadingIndicator)
        mSearchableModelsWrapper.setSearchResultUpdateListener(null)
        globalSearchApi.cancelOngoingSearchTask()
        super.onDestroy()
    }

    override fun onLocalSearchEntryCacheUpdate() {
        update(previousQuery)
    }

    /**
     * Update result view with new query
     *
     * @param text query, surrounding whitespace is ignored
     */
    fun update(text: String) {
        // Manual trim: start moves past leading whitespace, then end moves back past trailing
        // whitespace. For "  ab ", start becomes 2 and end becomes 3, giving "ab". For
        // all-whitespace input, start reaches length and the result is empty.
        val length = text.length
        var start = 0
        var end = length - 1
        var leadingSpaceReached = false
        while (start <= end) {
            val charIndexToCheck = if (leadingSpaceReached) end else start
            val isSpace = text[charIndexToCheck].isWhitespace()
            if (leadingSpaceReached) {
                if (isSpace) {
                    end--
                } else {
                    break
                }
            } else {
                if (isSpace) {
                    start++
                } else {
                    leadingSpaceReached = true
                }
            }
        }
        val queryText = text.subSequence(start, end + 1).toString()
        // For an unchanged query, such as on a cache update, module results and buttons are kept
        // and only local app results are replaced.
        if (previousQuery == queryText) {
            if (!mSearchEntries.contains(SearchEntry.Type.SEARCH_ON_WEB_BUTTON)) {
                updateSearchWebEntry(queryText)
            }
            mSearchEntries.removeTypes(SearchEntry.Type.LOCAL_APP_SEARCH_RESULT)
            updateLocalApps(queryText)

        } else {
            // A new query drops everything, including buttons, loading entry and earlier module
            // results.
            mSearchEntries.clear()

            // An empty query leaves the list empty and starts no search task.
            if (queryText.isNotEmpty()) {
                updateLocalApps(queryText)

                if (isGooglePlayPackageInstalled) {
                    if (!mSearchEntries.contains(SearchEntry.Type.SEARCH_ON_GOOGLE_PLAY_BUTTON)) {
                        mSearchEntries.add(googlePlayEntry)
                    }
                    googlePlayEntry.setSearchText(queryText)
                }

                // The indicator is scheduled before the task starts, so it can appear while
                // modules are running.
                addLoadingIndicatorAndNotifyWithDelay()

                // Cancels the task stored by the previous update before the new one is stored
                // below.
                globalSearchApi.cancelOngoingSearchTask()
                val task = GlobalSearch.SearchTask(queryText, searchModuleManager.activeModules,
                        object: OnGlobalSearchCompletedCallback<SearchEntry> {
                            override fun onSearchQueryCompleted() {
                                removeLoadingIndicator()
                                updateSearchWebEntry(queryText)
                                this@SearchResultAdapter.notifyDataSetChanged()
                            }

                            override fun onSingleSearchModuleQueryCompleted(moduleId: Int, searchResults: List<SearchEntry>) {
                                // The cast throws ClassCastException unless the list is an
                                // ArrayList. A mutable list is needed because contacts are trimmed
                                // in place.
                                val results = searchResults as ArrayList<SearchEntry>
                                // Only module ids 0 and 1 are handled; any other id throws
                                // IllegalArgumentException.
                                when (moduleId) {
                                    0 -> { // contacts module
                                        if (results.isNotEmpty()) {
                                            mSearchEntries.add(HeadingEntry(SearchEntry.Type.CONTACTS_HEADING,
                                                    contactsHeaderText, true, null))
                                            // Caps contacts at one per column. With 4 columns and
                                            // 7 contacts, subList(4, 7) is cleared and 4 remain.
                                            val threshold = numberOfColumns
                                            if (results.size > threshold) {
                                                results.subList(threshold, results.size).clear()
                                            }
                                            mSearchEntries.addAll(results)
                                        }
                                    }
                                    1 -> { // messages module
                                        if (results.isNotEmpty()) {
                                            mSearchEntries.add(HeadingEntry(SearchEntry.Type.SMS_HEADING,
                                                    messagesHeaderText, true, null))
                                            mSearchEntries.addAll(results)
                                        }
                                    }
                                    else -> throw IllegalArgumentException("Invalid module id: $moduleId")
                                }
                            }

                            override fun onSingleSearchModuleQueryStarted() {
                                addLoadingIndicatorAndNotifyWithDelay()
                            }
                        })
                // The task is stored so the next new query or onDestroy can cancel it.
                task.executeOnExecutor(GlobalSearch.executor)
                globalSearchApi.currentSearchTask = task
            }
            // Updated only on this branch, after the new task has started, so the unchanged-query
            // branch compares against the last distinct query.
            previousQuery = queryText
        }
    }
}
