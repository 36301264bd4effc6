package com.velnenor.home.ui.pageview;

/**
 * Told when a page is selected, for example by a click on it.
 */
public interface PageViewSelectionListener {

    /**
     * Called when a page is selected.
     *
     * @param position The adapter position of the selected page.
     */
    void onPageViewSelected(int position);
}
