package com.velnenor.home.search;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.velnenor.home.search.entry.SuggestionEntry;

/**
 * Listener of the app tray search page ({@link AppTraySearchView}).
 */
public interface AppTraySearchListener {

    /**
     * Called when the search page has been fully shown.
     *
     * @param source How the page was opened.
     */
    void onSearchShown(int source);

    /**
     * Called when the search page has been fully hidden.
     *
     * @param shouldClose True if the page was hidden at once, without animation.
     */
    void onSearchHidden(boolean shouldClose);

    /**
     * Called when a local search result is to be acted on, e.g. launched.
     *
     * @param intentData The action to perform.
     * @param pageIndex The id of the search result.
     * @param rect The on-screen rect of the result's view.
     * @param trackableItemIndex The index to track the action with.
     * @param eventType The kind of input that triggered the action.
     */
    void onSearchItemAction(String intentData, int pageIndex, Rect rect, int trackableItemIndex,
            int eventType);

    /**
     * Called to show an app store search or an app's store page.
     *
     * @param path The store path, e.g. "search?q=maps&c=apps" or "details?id=com.example".
     * @param entry The recommendation that was clicked, or null for a plain store search.
     * @param position The position of the clicked row.
     * @param eventType The kind of input that triggered the action.
     */
    void onShowMarketSearch(String path, SuggestionEntry entry, int position, int eventType);

    /**
     * Called when a local search result has been long pressed.
     *
     * @param itemIndex The id of the search result.
     * @param rect The on-screen rect of its icon.
     * @param icon The icon.
     */
    void onSearchItemLongClicked(int itemIndex, Rect rect, Bitmap icon);
}
