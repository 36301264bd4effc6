package com.velnenor.globalsearch

import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.velnenor.home.statistics.TrackingUtil
import com.velnenor.home.util.ThreadUtils
import java.util.concurrent.Executor

/**
 * Represents a search using the [GlobalSearchModule]. The result of a [GlobalSearch] is
 * exposed through a listener.
 */
class GlobalSearch {

    @JvmField
    var currentSearchTask: SearchTask? = null

    /**
     * Cancels any ongoing search task.
     */
    fun cancelOngoingSearchTask() {
        // Clearing the reference makes a repeated call a no-op until a new task is assigned.
        currentSearchTask?.let {
            it.cancel(true)
            currentSearchTask = null
        }
    }

    /**
     * AsyncTask for submitting [GlobalSearchModule] queries on a separate thread.
     *
     * @param query The search query that is used to query the supplied [GlobalSearchModule]s.
     * @param searchModules Contains the [GlobalSearchModule]s that will be used for this search.
     */
    class SearchTask(
        private val query: String,
        private val searchModules: List<GlobalSearchModule>,
        searchCompletedCallback: OnGlobalSearchCompletedCallback<*>
    ) : AsyncTask<Unit, SearchTask.GlobalSearchResult, Unit>() {

        /**
         * The cast lets each module's List<Any> results go to a callback of any result type.
         */
        @Suppress("UNCHECKED_CAST")
        private val callback = searchCompletedCallback as OnGlobalSearchCompletedCallback<Any>

        private val mainThreadHandler = Handler(Looper.getMainLooper())

        class GlobalSearchResult(val moduleId: Int, val searchResults: List<Any>)

        override fun doInBackground(vararg params: Unit) {
            for (globalSearchModule in searchModules) {
                // Cancellation is checked only between modules, and the remaining modules are
                // skipped.
                if (isCancelled) {
                    break
                }
                // doInBackground runs off the main thread, so the start notice is posted to the
                // main looper.
                mainThreadHandler.post {
                    callback.onSingleSearchModuleQueryStarted()
                }
                try {
                    publishProgress(
                        GlobalSearchResult(
                            globalSearchModule.moduleId,
                            globalSearchModule.performSearch(query)
                        )
                    )
                } catch (e: java.lang.RuntimeException) {
                    // A failing module is reported and the remaining modules are still searched.
                    TrackingUtil.trackOrThrowDebugException(e)
                }
            }
        }

        override fun onProgressUpdate(vararg values: GlobalSearchResult) {
            // Results published before cancellation but delivered after it are dropped.
            if (!isCancelled) {
                // publishProgress always receives exactly one result, so the first value is the
                // only one.
                val searchResult = values.first()
                callback.onSingleSearchModuleQueryCompleted(
                    searchResult.moduleId,
                    searchResult.searchResults
                )
            }
        }

        /**
         * AsyncTask skips this after cancellation, so completion is reported only for searches
         * that ran to the end.
         */
        override fun onPostExecute(result: Unit?) {
            callback.onSearchQueryCompleted()
        }
    }

    companion object {
        @JvmField
        val executor: Executor = ThreadUtils.createTimeOutSingleThreadExecutor("GlobalSearch")
    }
}
