package com.velnenor.home.search.suggest;

import com.velnenor.home.storage.Storage;

/**
 * Keeps the package names of the recommendations the user has dismissed, so they are not
 * recommended again.
 */
public final class DismissedAppManager {

    /**
     * Where the dismissed package names are stored. Use it off the main thread.
     */
    public final Storage mStorage;

    public DismissedAppManager(Storage storage) {
        mStorage = storage;
    }
}
