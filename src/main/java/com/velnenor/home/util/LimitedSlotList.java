package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Fixed-capacity list of mMaxSize slots where an empty slot holds null; the backing list's size
 * never changes after construction.
 */
public final class LimitedSlotList<V> implements Iterable<V> {

    public final int mMaxSize;

    public final ArrayList<V> mList;

    /**
     * Creates a list with max number of slots which only looks up in a small fixed array.
     * Unlike a regular list that has a change size. This list keeps null values in unused slots.
     *
     * @param maxSize the max number of slots for the list
     */
    public LimitedSlotList(int maxSize) {
        mMaxSize = maxSize;
        mList = new ArrayList<>(maxSize);
        // Pre-filling with nulls lets set() call ArrayList.set at any index below mMaxSize, which
        // would throw on an empty list.
        for (int i = 0; i < maxSize; i++) {
            mList.add(null);
        }
    }

    public final V get(int position) {
        V result;
        // Out-of-range positions read as an empty slot rather than throwing.
        if (position < 0 || position >= mMaxSize) {
            result = null;
        } else {
            result = mList.get(position);
        }
        return result;
    }

    /**
     * Can be used if an ordinary collection of the items is needed.
     *
     * @see LimitedSlotList#iterator()
     */
    final Collection<V> get() {
        // Empty slots are skipped, so indices in the result no longer match slot positions.
        ArrayList<V> collection = new ArrayList<>();
        for (int i = 0; i < mMaxSize; i++) {
            V item = get(i);
            if (item != null) {
                collection.add(item);
            }
        }
        return collection;
    }

    @Override
    public final Iterator<V> iterator() {
        // Do simplest thing for now and create a collection if iterator is used.
        return new Iterator<V>() {

            // Iterates a snapshot taken when the iterator is created; later set() calls are not
            // seen.
            private final Iterator<V> mIterator =
                    get().iterator();

            @Override
            public boolean hasNext() {
                return mIterator.hasNext();
            }

            @Override
            public V next() {
                return mIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public final boolean set(int position, V value) {
        boolean result;
        // Out-of-range positions are rejected by returning false instead of throwing.
        if (position < 0 || position >= mMaxSize) {
            result = false;
        } else {
            mList.set(position, value);
            result = true;
        }
        return result;
    }

}
