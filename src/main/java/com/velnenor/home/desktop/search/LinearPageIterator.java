/*
 * Yields page positions in array order, from the start index to the array end, so entries before
 * the start index are never returned.
 */
package com.velnenor.home.desktop.search;

public final class LinearPageIterator extends PageIterator {

    public LinearPageIterator(int currentPagePosition, int[] pagePositions) {
        super(currentPagePosition, pagePositions);
    }

    @Override
    public final boolean hasNext() {
        return mCurrentIndex < mPagePositions.length;
    }

    @Override
    public final int next() {
        mNumberOfPagesIterated++;
        mCurrentIndex++;
        // The index was already advanced, so step back one; with start index 2, the first call
        // returns entry 2.
        return mPagePositions[mCurrentIndex - 1];
    }
}
