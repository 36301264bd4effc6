package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * The part of a model that {@link SyncHelper} changes the model through while it syncs the
 * model's items with the installed packages. Each model decides here what a sync may do to it.
 */
public abstract class ModelSynchronizer {

    /**
     * Asks the model to add an item that is missing from it.
     *
     * @return true if the model has changed.
     */
    public abstract boolean addDuringSync(Item item);

    /**
     * Asks the model to remove an item that is no longer valid.
     *
     * @return true if the item has been removed.
     */
    public abstract boolean removeDuringSync(Item item);

    /**
     * Asks the model to replace an item with another one, e.g. a promise with the installed app.
     *
     * @return true if the model has changed.
     */
    public abstract boolean replaceDuringSync(Item item, Item replacement);
}
