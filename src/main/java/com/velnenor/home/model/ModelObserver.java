package com.velnenor.home.model;

import com.velnenor.home.data.Item;

/**
 * Observer of the changes of a {@link Model}.
 */
public interface ModelObserver {

    /** Called when the content of the model has changed. */
    void onModelChanged();

    /** Called when an item of the model has changed, e.g. got a new resource. */
    void onModelItemChanged(Item item);

    /** Called when the order of the items of the model has changed. */
    void onModelOrderChanged();
}
