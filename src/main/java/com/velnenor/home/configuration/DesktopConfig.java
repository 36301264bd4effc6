/*
 * Holds fixed desktop layout values (page count, default and leftmost page, grid spans and page
 * view name) on top of the item list and done flag kept by Config.
 */
package com.velnenor.home.configuration;

public final class DesktopConfig extends Config {

    public final int mNumberOfPages;

    public final int mDefaultPage;

    public final int mColSpan;

    public final int mRowSpan;

    public final int mLeftmostPage;
    
    public final String mPageViewName;

    public DesktopConfig(int numberOfPages, int defaultPage, int colSpan, int rowSpan,
                         int leftMostPage, String pageViewName) {
        mNumberOfPages = numberOfPages;
        mDefaultPage = defaultPage;
        mLeftmostPage = leftMostPage;
        mColSpan = colSpan;
        mRowSpan = rowSpan;
        mPageViewName = pageViewName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a DesktopConfig never equals another Config
        // subclass. mLeftmostPage and mPageViewName are not compared, so configs differing only in
        // those are equal.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DesktopConfig that = (DesktopConfig) o;
        if (mColSpan != that.mColSpan) return false;
        if (mDefaultPage != that.mDefaultPage) return false;
        if (mNumberOfPages != that.mNumberOfPages) return false;
        if (mRowSpan != that.mRowSpan) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in the same four ints that equals compares, which keeps the hashes of equal
        // objects equal. For example, a base hash h with three pages becomes 31*h+3 before the
        // next field is added.
        int result = super.hashCode();
        result = 31 * result + mNumberOfPages;
        result = 31 * result + mDefaultPage;
        result = 31 * result + mColSpan;
        result = 31 * result + mRowSpan;
        return result;
    }

    @Override
    public String toString() {
        // Leaves out mLeftmostPage, mPageViewName and the done flag.
        return "DesktopConfig{" +
                "mNumberOfPages=" + mNumberOfPages +
                ", mDefaultPage=" + mDefaultPage +
                ", mColSpan=" + mColSpan +
                ", mRowSpan=" + mRowSpan +
                ", mItems=" + mItems +
                '}';
    }
}
