package com.velnenor.home.cui;

import java.util.List;

/**
 * Receives the changes of a {@link CuiGridViewBaseAdapter}'s content.
 */
public interface CuiGridViewObserver {

    /**
     * The whole content has changed.
     */
    void onChanged();

    /**
     * Items were appended at the end of the content.
     *
     * @param items the appended items.
     */
    void onItemsAppended(List<? extends CuiGridItem> items);

    /**
     * The item at the given position has changed.
     *
     * @param position the index of the changed item.
     */
    void onViewChanged(int position);
}
