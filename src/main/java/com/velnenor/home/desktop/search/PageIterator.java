package com.velnenor.home.desktop.search;

/**
 * A {@link PageIterator} defines how pages to search for a vacant position should be iterated
 * through.
 * <p/>
 * This class is not thread safe for iteration.
 */
public abstract class PageIterator {

    protected final int mStartIndex;
    protected final int[] mPagePositions;

    protected int mCurrentIndex;
    protected int mNumberOfPagesIterated;

    protected PageIterator(int startIndex, int[] pagePositions) {
        mStartIndex = startIndex;
        mPagePositions = pagePositions;

        // mStartIndex is an index into mPagePositions, not a page number.
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    /**
     * Resets this {@link PageIterator} back to its start parameters, making it suitable for
     * reuse.
     */
    public void reset() {
        mCurrentIndex = mStartIndex;
        mNumberOfPagesIterated = 0;
    }

    /**
     * Indicates whether the iteration has more pages defined for it.
     */
    public boolean hasNext() {
        // Counts pages visited rather than the index, so an iterator that wraps around still stops
        // after each page has been visited once.
        return mNumberOfPagesIterated < mPagePositions.length;
    }

    /**
     * Returns the next page in the iteration. On subclasses, this function should keep track of
     * the number of elements that have been iterated, and when moving along the page list, use
     * mCurrentIndex as a moving pointer.
     */
    public abstract int next();

    /**
     * Returns true if the given page number is a valid page number.
     * @param page A page number, or in other words its position.
     */
    protected final boolean isInValidRange(int page) {
        // Checks against the array length, so the argument is treated as an index from 0 to length
        // - 1.
        return page >= 0 && page < mPagePositions.length;
    }

    /**
     * Searches the list of pages of this iterator to see if a page exists in it.
     */
    public final boolean searchPage(int page) {
        // Linear scan over the page values themselves.
        for (int pagePosition : mPagePositions) {
            if (pagePosition == page) {
                return true;
            }
        }
        return false;
    }
}
