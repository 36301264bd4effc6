package com.velnenor.home.desktop.search;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

public final class SearchUtil {

    /**
     * Types of page iterators available.
     */
    public static final class PageIteratorType {
        /** Distance based page iterating. */
        public static final int DISTANCE = 1;
        /** Linear based page iterating. */
        public static final int LINEAR = 2;

        /**
         * Kept private; values() hands out a clone so callers cannot change the shared array.
         */
        private static final int[] VALUES = {DISTANCE, LINEAR};

        /** Returns all available page iterator types. */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    /**
     * Find first vacant spot according to parameters.
     *
     * @param x requested spot X
     * @param y requested spot Y
     * @param items list with items defining also used locations
     * @param startPage starting page for search
     * @param pagePositions page positions order as iterable
     * @param spanX requested colSpan
     * @param spanY requested rowSpan
     * @param pageIteratorType one of {@link PageIteratorType}, specifying a specific search
     *        algorithm to be used when the search for a vacant location is performed
     *
     * @return ItemLocation with vacant location, null if an
     *         empty array has been given as pagePositions.
     */
    public static ItemLocation getFirstVacantLocation(int x, int y, List<Item> items, int startPage,
            int[] pagePositions, int spanX, int spanY, int pageIteratorType) {
        // Checked before any iterator is built, so an empty page list yields null.
        if (pagePositions.length == 0) {
            return null;
        }
        // A start page missing from pagePositions falls back to index 0.
        int pageStartIndex = getPageStartIndex(startPage, pagePositions);
        PageIterator pageIterator;
        switch (pageIteratorType) {
            case PageIteratorType.DISTANCE:
                pageIterator = new DistanceBasedPageIterator(pageStartIndex, pagePositions);
                break;
            // Any type other than DISTANCE, including unknown values, uses linear iteration.
            default:
                pageIterator = new LinearPageIterator(pageStartIndex, pagePositions);
                break;
        }
        LinearVacantLocationSearcher searcher = new LinearVacantLocationSearcher(
                spanX, spanY, items, x, y, pageIterator);
        return searcher.getVacantLocation();
    }

    /**
     * Gets the pageIndex pointing to the pagePosition.
     * Returns 0 if page cannot be found.
     *
     * @param pagePosition The position of the page to find
     * @param pages The pages list to search through
     *
     * @return Returns pageIndex of positions, or 0 if no page found.
     */
    public static int getPageStartIndex(int pagePosition, int[] pages) {
        int pageStartIndex = 0;

        // The first match wins if a page value appears more than once.
        for (int i = 0 ; i < pages.length ; i++) {
            if (pages[i] == pagePosition) {
                pageStartIndex = i;
                break;
            }
        }
        return pageStartIndex;
    }

}
