package com.velnenor.home.search.suggest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Removes the entries whose package names are queued in the removal list from the
 * suggestion cache file.
 */
public final class RemoveSuggestionsRunnable implements Runnable {

    private final SuggestionCache cache;

    /**
     * Constructor.
     *
     * @param suggestionCache the cache to mutate.
     */
    public RemoveSuggestionsRunnable(SuggestionCache suggestionCache) {
        cache = suggestionCache;
    }

    @Override
    public final void run() {
        List<String> removalList;
        SuggestionCache suggestionCache = cache;
        // Code that queues names must lock on the same list. The queue is emptied even when no
        // file exists, since there is nothing to filter.
        synchronized (suggestionCache.mSuggestionRemoveList) {
            // lock the removal list and create a copy to change outside of the lock
            if (suggestionCache.mCacheFile.exists()
                    && !suggestionCache.mSuggestionRemoveList.isEmpty()) {
                // Copying and clearing under the lock lets the file work run unlocked. Names
                // queued meanwhile wait for the next run.
                removalList = new ArrayList<>(suggestionCache.mSuggestionRemoveList);
                suggestionCache.mSuggestionRemoveList.clear();
            } else {
                suggestionCache.mSuggestionRemoveList.clear();
                return;
            }
        }

        // A failure here discards the copied names, because the queue is already cleared.
        try {
            // read the cache file data and re-write the filtered content to the same file
            String cacheString = FileUtils.readFileToString(
                    suggestionCache.mCacheFile, StandardCharsets.UTF_8);
            JSONObject root = new JSONObject(cacheString);
            JSONArray cachedArray = root.getJSONArray("content");

            // we create a new array to save
            JSONArray array = new JSONArray();
            // only select the items we want to persist
            for (int i = 0; i < cachedArray.length(); i++) {
                JSONObject object = cachedArray.getJSONObject(i);
                boolean isApplicationUninstalled = removalList.contains(
                        object.getString("packageName"));

                if (!isApplicationUninstalled) {
                    array.put(object);
                }
            }

            // only store data when the new array not the same as the old one
            if (array.length() != cachedArray.length()) {
                root.put("content", array);
                // The old time is restored so that removing entries does not extend the one-day
                // validity.
                long modifiedTime = suggestionCache.mCacheFile.lastModified();
                FileUtils.writeStringToFile(
                        suggestionCache.mCacheFile, root.toString(), StandardCharsets.UTF_8);
                SuggestionCache.setLastModified(suggestionCache.mCacheFile, modifiedTime);
            }

        } catch (IOException | JSONException ignored) {
            // abort, its better to leave it as it is if something fails.
        }
    }
}
