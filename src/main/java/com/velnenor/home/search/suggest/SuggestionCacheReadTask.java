package com.velnenor.home.search.suggest;

import android.content.Context;
import android.os.AsyncTask;

import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.statistics.IddTracking;

import java.util.ArrayList;
import java.util.List;

/**
 * An AsyncTask for reading the file cache data.
 * The task checks the cache file for any valid data and returns such content,
 * filtered from installed apps, to the callback.
 */
final class SuggestionCacheReadTask extends AsyncTask<Void, Void, List<SuggestionEntry>> {

    /**
     * The cache to read.
     */
    final SuggestionCache cache;

    /**
     * A context object.
     */
    final Context context;

    /**
     * Callback to post the result to.
     */
    final SuggestionRequestCallback callback;

    /**
     * Creates a new task instance.
     *
     * @param suggestionCache of the suggestions to request to.
     * @param appContext the context to be used for the task.
     * @param requestCallback the callback to be notified of the progress.
     */
    SuggestionCacheReadTask(
            SuggestionCache suggestionCache,
            Context appContext, SuggestionRequestCallback requestCallback) {
        cache = suggestionCache;
        context = appContext;
        callback = requestCallback;
    }

    @Override
    protected List<SuggestionEntry> doInBackground(Void[] params) {
        // Null means no usable cache: the file is missing or expired. A valid but unreadable file
        // gives an empty list instead.
        List<SuggestionEntry> result = null;
        SuggestionCache suggestionCache = cache;
        if (suggestionCache.mCacheFile.exists()) {
            ArrayList<SuggestionEntry> suggestionEntries;
            if (SuggestionCache.isFileValid(suggestionCache.mCacheFile)) {
                suggestionEntries = SuggestionCache.readSuggestions(suggestionCache.mCacheFile);
            } else {
                // An expired file is deleted here, so the next store starts a new cache instead of
                // merging.
                suggestionCache.deleteSuggestionData();
                suggestionEntries = null;
            }

            if (suggestionEntries != null) {
                // Filtering runs here, off the main thread.
                result = OnlineSuggestionsModel.filterInstalledApps(context, suggestionEntries);
            }
        }
        return result;
    }

    /**
     * Runs on the main thread. The callback also receives null when no valid cache exists.
     */
    @Override
    protected void onPostExecute(List<SuggestionEntry> suggestions) {
        // track input data and output result
        if (suggestions != null && suggestions.size() > 0) {
            // Only non-empty results are tracked.
            String type = "cache_read";
            String channel = "sony_recommendations";
            IddTracking.trackResponse("search", channel, type, suggestions.size(), null);
        }

        // notify up
        callback.onSuggestionRequestCompleted(suggestions);
    }
}
