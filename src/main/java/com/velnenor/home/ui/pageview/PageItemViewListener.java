package com.velnenor.home.ui.pageview;

/**
 * Receives the clicks and long presses of the {@link PageItemView}s that a presenter shows.
 */
public interface PageItemViewListener {

    /**
     * Called when a page item view is clicked.
     *
     * @param pageItemView The clicked view.
     */
    void onClicked(PageItemView pageItemView);

    /**
     * Called when a page item view is long pressed.
     *
     * @param pageItemView The long pressed view.
     */
    void onLongPress(PageItemView pageItemView);
}
