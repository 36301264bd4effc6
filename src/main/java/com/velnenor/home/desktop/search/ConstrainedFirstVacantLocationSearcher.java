package com.velnenor.home.desktop.search;

import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;

import java.util.List;

/**
 * A {@link LinearVacantLocationSearcher} that only accepts locations lying wholly within a given
 * area of the page, e.g. a band of columns in the middle of the page.
 */
public final class ConstrainedFirstVacantLocationSearcher extends LinearVacantLocationSearcher {

    private final GridRect mConstraint;

    /**
     * @param items the items that occupy locations, on any page
     * @param spanX the column span of the item to place
     * @param spanY the row span of the item to place
     * @param pageIterator gives the pages to search and their order
     * @param constraint the area the item must lie within
     * @param columns the number of columns of a page
     * @param rows the number of rows of a page
     */
    public ConstrainedFirstVacantLocationSearcher(List<Item> items, int spanX, int spanY,
            PageIterator pageIterator, GridRect constraint, int columns, int rows) {
        super(columns, rows, items, spanX, spanY, pageIterator);
        mConstraint = new GridRect(constraint);
    }

    @Override
    protected int getFirstColumn() {
        return mConstraint.col;
    }

    @Override
    protected int getFirstRow() {
        return mConstraint.row;
    }

    @Override
    protected int getColumnCount() {
        return mConstraint.colSpan;
    }

    @Override
    protected int getRowCount() {
        return mConstraint.rowSpan;
    }
}
