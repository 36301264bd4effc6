package com.velnenor.home.itemorganizer;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for classes wishing to calculate the item locations.
 */
public abstract class ItemMoveManager {

    /**
     * Listeners get the items whose grid location was changed by the manager itself.
     */
    public interface AutoMoveEventListener {
        /**
         * Called when the items have been assigned a new grid location.
         *
         * @param items The changed items.
         */
        void onItemsAutoMoved(List<Item> items);
    }

    public abstract void onResizeFramePressed(Item item,
            int action);

    /**
     * Called when the resize frame has been resized.
     *
     * @param resizeFrameLocation the location and size of the frame
     */
    public abstract void onResizeFrameResized(ItemLocation resizeFrameLocation);

    public abstract void reset();

    public abstract void restoreLocationsIfNeeded(boolean isLargeLocationAvailable);

    /**
     * Returns whether any items have been moved.
     */
    public abstract boolean hasMovedItems();

    public abstract void onDestroy();

    /**
     * Register a listener to get notified when an item has been assigned a new location by the
     * manager automatically.
     */
    public void registerListener(AutoMoveEventListener listener) {
        // Null listeners are ignored. Duplicates are kept and will be notified once per
        // registration.
        if (listener != null) {
            mListeners.add(listener);
        }
    }

    protected final void notifyItemsAutoMoved(List<Item> items) {
        // Called in registration order. Registering a listener from inside the callback throws
        // ConcurrentModificationException.
        for (AutoMoveEventListener listener : mListeners) {
            listener.onItemsAutoMoved(items);
        }
    }

    public abstract void cancelAutoMove();

    /**
     * Returns whether item overflow is handled. Returns {@code false} by default.
     */
    public boolean handleItemOverflow() {
        // Subclasses return true when they deal with items that do not fit.
        return false;
    }

    public void onItemFolderOverlapped() {
    }

    public abstract void onItemDragged(
            int result, int orientation, ItemLocation target, int penCoordinatesType);

    /**
     * Start positioning of the given item.
     */
    public abstract void onItemDragStarted(
            int orientation, int item, int itemType, Item transientFolder);

    /**
     * Item location that is considered non existing.
     */
    public static final ItemLocation INVALID_ITEM_LOCATION =
            new ItemLocation(Integer.MAX_VALUE, -1);

    /**
     * List of auto move listeners.
     */
    protected final List<AutoMoveEventListener> mListeners = new ArrayList<AutoMoveEventListener>();
}
