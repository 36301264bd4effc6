package com.velnenor.home.storage;

/**
 * Told when a write of model items to the storage has completed.
 */
public interface OnWriteCompletedCallback {
    void onWriteCompleted();
}
