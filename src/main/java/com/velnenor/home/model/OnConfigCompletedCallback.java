package com.velnenor.home.model;

/**
 * Called when a model has been configured and its new items have been stored.
 */
public interface OnConfigCompletedCallback {

    /** Called when the configuration of the model has completed. */
    void onConfigCompleted();
}
