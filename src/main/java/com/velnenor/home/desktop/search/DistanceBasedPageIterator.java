package com.velnenor.home.desktop.search;

/**
 * A {@link PageIterator} that returns the start page first and then the pages closest to it,
 * alternating to the right and to the left: start, start + 1, start - 1, start + 2, start - 2 and
 * so on. Indices outside the page array are skipped, so every page is returned once.
 */
public final class DistanceBasedPageIterator extends PageIterator {

    /**
     * Counts the candidates tried since the start. Candidate 0 is the start index, odd candidates
     * lie to the right and even ones to the left, e.g. 3 gives start + 2 and 4 gives start - 2.
     */
    private int mCandidate;

    public DistanceBasedPageIterator(int startIndex, int[] pagePositions) {
        super(startIndex, pagePositions);
        mCandidate = 0;
    }

    @Override
    public final void reset() {
        super.reset();
        mCandidate = 0;
    }

    @Override
    public final int next() {
        // hasNext() guarantees a page is left, and one lies within 2 * length candidates.
        do {
            int offset = (mCandidate % 2 == 1) ? (mCandidate + 1) / 2 : -(mCandidate / 2);
            mCurrentIndex = mStartIndex + offset;
            mCandidate++;
        } while (!isInValidRange(mCurrentIndex));
        mNumberOfPagesIterated++;
        return mPagePositions[mCurrentIndex];
    }
}
