package com.velnenor.home.desktop;

import com.velnenor.home.data.Item;

/**
 * Classes implementing this interface will receive items to be added.
 */
public interface AddItemListener {

    /**
     * Called when an item should be added.
     *
     * @param droppedItem The dropped item.
     */
    public void onAddItem(Item droppedItem);
}
