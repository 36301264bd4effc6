/*
 * Stores values, null slots included, in an ordered list of pages, each capped at mMaxPageSize
 * entries; the no-argument constructor sets the cap to Integer.MAX_VALUE. addLast appends and
 * opens a new page when the last one is full, while insert places a value at a page offset and
 * pushes overflow onto the following pages. mapLocation turns a flat position into a page and
 * offset, and iteration walks the pages in order, returning every entry including nulls.
 * removeGaps drops null slots page by page without refilling pages, so pages may afterwards hold
 * fewer entries than the cap.
 */
package com.velnenor.home.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A container for elements which between which there can be empty slots. It represents
 * these empty slots using {@code null}. By default this container can hold a number of
 * sub-containers (pages) of no max size. By defining the max size of the sub-containers
 * they will be treated as pages.
 *
 * @param <V> The type of elements to be hold by this collection.
 */
public final class PagedList<V> implements Iterable<V> {

    /**
     * Mutable result of mapLocation: the page and the offset inside that page.
     */
    public static final class Location {
        public int pageIndex;
        public int pageLocation;

        @Override
        public String toString() {
            return "Location [pageIndex=" + pageIndex + ", pageLocation=" + pageLocation + "]";
        }
    }

    public final int mMaxPageSize;

    /**
     * The outer list gives the page order; each inner list is one page, and null entries mark
     * empty slots.
     */
    public final ArrayList<ArrayList<V>> mPages = new ArrayList<>();

    public PagedList() {
        this(Integer.MAX_VALUE);
    }

    public PagedList(int maxPageSize) {
        this.mMaxPageSize = maxPageSize;
    }

    private boolean isPageFull(int pageIndex) {
        return mPages.get(pageIndex).size() == mMaxPageSize;
    }

    public final void addLast(V value) {
        int pageIndex = mPages.size() - 1;

        // On an empty list pageIndex is -1, so the increment gives 0, which is the index of the
        // page that addPageLast creates.
        if (pageIndex == -1 || isPageFull(pageIndex)) {
            pageIndex += 1;
            addPageLast();
        }

        addToPage(pageIndex, value);
    }

    /**
     * Add a page last in the collection.
     *
     * @return {@code pageIndex}
     */
    public final int addPageLast() {
        int pageIndex = mPages.size();
        mPages.add(new ArrayList<V>());
        return pageIndex;
    }

    public final void addToPage(int pageIndex, V value) {
        // Throws once the page holds mMaxPageSize entries; unlike addLast, this method never opens
        // a new page.
        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        mPages.get(pageIndex).add(value);
    }

    public final V get(int pageIndex, int position) {
        return mPages.get(pageIndex).get(position);
    }

    public final int getPageSize(int pageIndex) {
        return mPages.get(pageIndex).size();
    }

    public final void insert(int pageIndex, int pagePosition, V value) {
        if (pageIndex >= mPages.size() || pageIndex < 0) {
            throw new IndexOutOfBoundsException();
        }

        // A full page hands its last entry to the front of the next page, creating that page if
        // needed, and the recursive call cascades further while pages are full. For example, with
        // cap 2 and pages [[a,b]], insert(0,0,x) moves b to a new page and then puts x first,
        // giving [[x,a],[b]].
        if (isPageFull(pageIndex)) {
            V moveToNextPage = mPages.get(pageIndex).remove(mMaxPageSize - 1);
            if (pageIndex + 1 >= mPages.size()) {
                addPageLast();
            }
            insert(pageIndex + 1, 0, moveToNextPage);
        }

        if (isPageFull(pageIndex)) {
            throw new IllegalStateException("page is full");
        }
        mPages.get(pageIndex).add(pagePosition, value);
    }

    @Override
    public final Iterator<V> iterator() {
        return new Iterator<V>() {

            Iterator<V> elementIterator;

            final Iterator<ArrayList<V>> pageIterator = mPages.iterator();

            @Override
            public boolean hasNext() {
                // Keeps advancing through pages until one still has an element, so empty pages are
                // skipped.
                do {
                    if (elementIterator != null && elementIterator.hasNext()) {
                        return true;
                    }
                    if (pageIterator.hasNext()) {
                        elementIterator = pageIterator.next().iterator();
                    } else {
                        return false;
                    }
                } while (true);
            }

            @Override
            public V next() {
                do {
                    if (elementIterator != null && elementIterator.hasNext()) {
                        return elementIterator.next();
                    }
                    if (pageIterator.hasNext()) {
                        elementIterator = pageIterator.next().iterator();
                    } else {
                        throw new NoSuchElementException();
                    }
                } while (true);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Subtracts each page's size until the position falls inside a page. With page sizes [3,2],
     * position 4 gives page 1, offset 1; position 6 runs past the end and gives page 2 (the page
     * count), offset 1.
     */
    public final void mapLocation(int listPosition, Location outLocation) {
        int pageIndex = 0;
        for (int size = mPages.size(); pageIndex < size; pageIndex++) {
            int pageSize = mPages.get(pageIndex).size();
            if (listPosition < pageSize) {
                break;
            }
            listPosition -= pageSize;
        }
        outLocation.pageIndex = pageIndex;
        outLocation.pageLocation = listPosition;
    }

    public final boolean remove(V value) {
        for (int pageIndex = 0, pages = mPages.size(); pageIndex < pages; pageIndex++) {
            // Removes only the first equal entry, searching the pages in order; passing null
            // removes the first gap.
            if (mPages.get(pageIndex).remove(value)) {
                return true;
            }
        }
        return false;
    }

    public final void removeGaps() {
        for (int i = 0, size = mPages.size(); i < size; i++) {
            ArrayList<V> page = mPages.get(i);
            // Each call drops one null, and the empty loop repeats until the page has none left.
            while (page.remove(null))
                ;
        }
    }

    public final void set(int pageIndex, int pageItem, V value) {
        mPages.get(pageIndex).set(pageItem, value);
    }

    /**
     * Null slots count as entries.
     */
    public final int size() {
        int size = 0;

        for (int pageIndex = 0, pages = mPages.size(); pageIndex < pages; pageIndex++) {
            size += mPages.get(pageIndex).size();
        }
        return size;
    }

    @Override
    public String toString() {
        return "PagedList{maxPageSize=" + mMaxPageSize + ", pages=" + mPages + "}";
    }
}
