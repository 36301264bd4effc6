package com.velnenor.home.search.suggest;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;

/**
 * Counts the clicks on recommendations per genre, so the genres the user likes are known.
 */
public final class PopularGenreManager {

    private final Storage mStorage;

    public PopularGenreManager(Storage storage) {
        mStorage = storage;
    }

    /**
     * Counts one click on a recommendation of the genre. The count is stored in the background
     * on the storage executor.
     *
     * @param genre The genre of the clicked recommendation.
     */
    @SuppressLint("StaticFieldLeak")
    public void updateGenre(final String genre) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mStorage.updateGenre(genre);
                return null;
            }
        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }
}
