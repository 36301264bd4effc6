package com.velnenor.home.search;

/**
 * Told by a model when it has changed the entries of a {@link SearchEntryContainer}, so the view
 * showing them can update.
 */
public interface NotifyContainerChanged {

    void dataSetChanged();

    void itemChanged(int position);

    void itemRangeInserted(int positionStart, int itemCount);

    /**
     * @param position The position of the one entry that was removed.
     */
    void itemRangeRemoved(int position);
}
