package com.velnenor.home.ui.pageview;

import com.velnenor.home.data.Item;

/**
 * The data source of a {@link PageViewGroup}: the pages, the items on them with their locations,
 * and the views that show the items.
 */
public interface PageViewAdapter {

    /**
     * @param page A page position.
     * @return True if the page holds items that may not be removed with the page.
     */
    boolean containsNonRemovableItems(int page);

    /**
     * @return The position of the page shown first.
     */
    int getDefaultPagePosition();

    /**
     * @return The position of the home page.
     */
    int getHomePagePosition();

    /**
     * @param itemId The unique id of an item.
     * @return The index of the item, or -1 if the adapter does not hold it.
     */
    int getIndex(long itemId);

    /**
     * @return The number of items.
     */
    int getItemCount();

    /**
     * @param index The index of an item.
     * @return The unique id of the item.
     */
    long getItemId(int index);

    /**
     * Creates the view of an item.
     *
     * @param index The index of the item.
     * @return The view, or null if none could be created.
     */
    PageItemView getItemView(int index);

    /**
     * Writes the location of an item.
     *
     * @param index The index of the item.
     * @param location Receives the location.
     */
    void getLocation(int index, PageLocation location);

    /**
     * @return The largest number of pages allowed.
     */
    int getMaximumNumberOfPages();

    /**
     * @return The number of pages.
     */
    int getPageCount();

    /**
     * @return The page positions in ascending order.
     */
    int[] getPagePositions();

    /**
     * @param item An item.
     * @return True if the item is picked up, i.e. being dragged.
     */
    boolean isItemPickedUp(Item item);

    /**
     * @param page A page position.
     * @return True if the page holds no items.
     */
    boolean isPageEmpty(int page);

    /**
     * Registers an observer of the content.
     *
     * @param observer The observer.
     */
    void registerObserver(PageViewObserver observer);

    /**
     * Takes back a view that the page view group no longer shows.
     *
     * @param view The view.
     */
    void releaseView(PageItemView view);

    /**
     * Unregisters an observer of the content.
     *
     * @param observer The observer.
     */
    void unregisterObserver(PageViewObserver observer);

    /**
     * Updates the view of an item with its current data.
     *
     * @param view The view.
     * @param index The index of the item.
     */
    void updateItemView(PageItemView view, int index);
}
