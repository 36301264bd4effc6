package com.velnenor.home.ui.pageview;

/**
 * Observes the content of a {@link PageViewAdapter}.
 */
public interface PageViewObserver {

    /**
     * Called when the content of the adapter has changed: items added, removed or moved.
     */
    void onContentChanged();

    /**
     * Called when one item has changed.
     *
     * @param id The unique id of the item.
     */
    void onPageItemChanged(long id);

    /**
     * Called when the order of the items has changed.
     */
    void onPageItemOrderChanged();
}
