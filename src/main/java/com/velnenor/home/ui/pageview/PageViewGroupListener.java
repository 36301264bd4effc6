package com.velnenor.home.ui.pageview;

/**
 * Follows the pages of a {@link PageViewGroup}: their number and the scroll position.
 */
public interface PageViewGroupListener {

    /**
     * Called when the number of pages has changed.
     *
     * @param nbrPages The new number of pages.
     * @param position The scroll position, in pages, counted from the leftmost page.
     */
    void onNbrPagesChanged(int nbrPages, float position);

    /**
     * Called each time the scroll position changes.
     *
     * @param position The scroll position, in pages.
     * @param offset The leftmost page position.
     */
    void onScroll(float position, float offset);
}
