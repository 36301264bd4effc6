package com.velnenor.home.search.suggest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.velnenor.home.search.entry.SuggestionEntry;
import com.velnenor.home.storage.StorageManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class caches the suggestions in a file.
 *
 * <p>
 * The age of the cached data is taken from the last modified property of the file,
 * and the data is considered valid for one day.
 * </p>
 */
public final class SuggestionCache {

    // used for measuring the max age while reading the cached data
    private static final long MAX_SUGGESTION_AGE = TimeUnit.DAYS.toMillis(1);

    /**
     * A weak reference: once no caller holds the instance it can be collected. getInstance then
     * creates a new one, and any queued removals are lost with the old one.
     */
    private static WeakReference<SuggestionCache> sInstance;

    /**
     * Object used for ensuring thread safety when retrieving the cache instance.
     */
    protected static final Object INSTANCE_LOCK = new Object();

    /**
     * The cache data file.
     */
    final File mCacheFile;

    /**
     * Package names of suggestions that should be removed from the cache.
     */
    public final ArrayList<String> mSuggestionRemoveList = new ArrayList<>();

    /**
     * Creates a new SuggestionCache instance.
     *
     * @param context The Context is needed for retrieving the package cache directory to store
     *                the cache
     * @param fileName The file that the client can use for cache its data file.
     */
    private SuggestionCache(Context context, String fileName) {
        // The file lives in the app cache directory. A missing file is treated as no cached data.
        mCacheFile = new File(context.getCacheDir(), fileName);
    }

    /**
     * Merges two JSONArray lists.
     *
     * Entries of the second list whose packageName is already present
     * are skipped, to avoid duplicates.
     *
     * @param firstList a JSONArray
     * @param secondList a JSONArray
     * @return a new JSON array
     * @throws JSONException in case the JSON parsing fails.
     */
     static JSONArray concatArraysWithUniqueEntries(
            JSONArray firstList, JSONArray secondList) throws JSONException {
        // Copied through toString so firstList is left unchanged. The first entry for each package
        // wins, including duplicates within secondList. An entry without packageName throws
        // JSONException.
        JSONArray result = new JSONArray(firstList.toString());
        for (int i = 0; i < secondList.length(); i++) {
            JSONObject secondListObject = secondList.getJSONObject(i);

            boolean alreadyExist = false;
            String secondListPackageName = secondListObject.getString("packageName");

            // check if the result array contains the object we are trying to add
            for (int j = 0; j < result.length(); j++) {
                JSONObject firstListObject = result.getJSONObject(j);
                String firstListPackageName = firstListObject.getString("packageName");
                if (secondListPackageName.equals(firstListPackageName)) {
                    alreadyExist = true;
                    break;
                }
            }
            if (!alreadyExist) {
                result.put(secondListObject);
            }
        }
        return result;
    }

    /**
     * Callers must hold INSTANCE_LOCK.
     */
    private static SuggestionCache createCache(Context context) {
        SuggestionCache instance = new SuggestionCache(context, "suggestions");
        sInstance = new WeakReference<>(instance);
        return instance;
    }

    /**
     * Retrieves a (not nullable) instance of this cache.
     *
     * @param context A Context object.
     * @return the cache instance.
     */
    public static SuggestionCache getInstance(Context context) {
        // The lock makes check-and-create atomic, so concurrent callers share one instance.
        synchronized (INSTANCE_LOCK) {
            SuggestionCache instance = null;
            if (sInstance == null) {
                instance = createCache(context);
            } else {
                instance = sInstance.get();
                if (instance == null) {
                    instance = createCache(context);
                }
            }
            return instance;
        }
    }

    static boolean isFileValid(File file) {
        long lastUpdate = file.lastModified();
        // Valid while under 24 hours old: 23 h is valid, 24 h is not. A missing file has
        // lastModified 0, so it is never valid.
        return System.currentTimeMillis() - lastUpdate < MAX_SUGGESTION_AGE;
    }

    /**
     * Read the cache file to parse the Suggestion list.
     *
     * @param cacheFile the File to read the data from.
     * @return the suggestions.
     */
     static ArrayList<SuggestionEntry> readSuggestions(File cacheFile) {
        ArrayList<SuggestionEntry> result = new ArrayList<>();
        try {
            // An unreadable file yields an empty list, not null.
            String json = FileUtils.readFileToString(cacheFile, StandardCharsets.UTF_8);
            result.addAll(AppMetadataParser.parse(json));
        } catch (IOException ioException) {
            // Just go show empty list.
        }
        return result;
    }

    static void setLastModified(File file, long timestamp) {
        // The result is ignored. If setting the time fails, the file keeps its write time as its
        // age.
        file.setLastModified(timestamp);
    }

    final void deleteSuggestionData() {
        // A failed delete is only logged.
        if (!mCacheFile.delete()) {
            Log.e("SuggestionCache", "Couldn't delete suggestions " + mCacheFile);
        }
    }

    /**
     * Reads the cached suggestions in the background, leaving out apps that are installed. The
     * callback gets them on the main thread, or null when there is no valid cache.
     *
     * @param context A context.
     * @param callback Gets the cached suggestions.
     */
    public final void load(Context context, SuggestionRequestCallback callback) {
        new SuggestionCacheReadTask(this, context.getApplicationContext(), callback)
                .executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Store the given List to disk.
     *
     * @param suggestions the suggestions to store.
     */
    @SuppressLint("StaticFieldLeak")
    public final void store(List<SuggestionEntry> suggestions) {
        // Copied on the caller's thread, so the caller may change its list while the write runs.
        final List<SuggestionEntry> suggestionsCopy = new ArrayList<>(suggestions);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] params) {
                try {
                    JSONArray suggestionArray = new JSONArray();
                    for (SuggestionEntry suggestionEntry : suggestionsCopy) {
                        JSONObject suggestionObject = new JSONObject();
                        suggestionObject.put("genre", suggestionEntry.mGenre);
                        suggestionObject.put("rating", suggestionEntry.mRating);
                        suggestionObject.put("packageName", suggestionEntry.mPackageName);
                        suggestionObject.put("title", suggestionEntry.mLabel);

                        JSONArray metadataArray = new JSONArray();
                        JSONObject metadataObject = new JSONObject();

                        metadataObject.put("rel", "iconUrl");
                        metadataObject.put("href", suggestionEntry.mIconUrl);
                        metadataArray.put(metadataObject);
                        suggestionObject.put("links", metadataArray);

                        suggestionArray.put(suggestionObject);
                    }

                    // keep the age of a still valid cache file when merging into it
                    long expiryDate = -1;
                    // A missing or expired file is replaced by the new entries alone, and its age
                    // starts from this write. A valid file is merged and its old time restored, so
                    // adding entries never extends its one-day life.
                    if (mCacheFile.exists() && isFileValid(mCacheFile)) {
                        expiryDate = mCacheFile.lastModified();
                        String cacheString = FileUtils.readFileToString(
                                mCacheFile, StandardCharsets.UTF_8);
                        JSONObject cacheJson = new JSONObject(cacheString);
                        // A file without "content" throws JSONException and drops the whole store.
                        JSONArray cachedSuggestions = cacheJson.getJSONArray("content");
                        JSONArray array = concatArraysWithUniqueEntries(
                                cachedSuggestions, suggestionArray);
                        suggestionArray = array;
                    }

                    JSONObject object = new JSONObject();
                    object.put("content", suggestionArray);
                    FileUtils.writeStringToFile(
                            mCacheFile, object.toString(), StandardCharsets.UTF_8);
                    if (expiryDate != -1) {
                        setLastModified(mCacheFile, expiryDate);
                    }

                } catch (IOException | JSONException ignored) {
                }
                // Any IO or JSON failure drops this store silently, leaving the file as it was.
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }
}
