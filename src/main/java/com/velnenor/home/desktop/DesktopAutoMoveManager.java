/*
 * Rearranges the other items on a desktop page while one item is dragged or resized so they make
 * room for it, and puts them back once their old spots are free again. Starting a drag or resize
 * snapshots the page's items, sorted largest area first, together with copies of their locations.
 * Each drag or resize update records the dragged rectangle and a drag direction, then posts
 * debounced messages to AutoMoveHandler. The handler finds the items the dragged rectangle
 * overlaps, moves them with DesktopAutoMover or restores saved locations that are vacant, and
 * reports moved items to listeners. reset and onDestroy drop pending messages and the saved state.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.LongSparseArray;
import android.view.ViewConfiguration;

import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.itemorganizer.ItemMoveManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The item move manager used on the desktop.
 * This class uses a {@link DesktopAutoMover} for
 * auto-moving items.
 */
public final class DesktopAutoMoveManager extends ItemMoveManager {
    /**
     * Int constants 1 to 4 used for mDragDirection and passed to DesktopAutoMover.
     */
    public static final class DragDirection {
        public static final int UP = 1;
        public static final int DOWN = 2;
        public static final int LEFT = 3;
        public static final int RIGHT = 4;

        private static final int[] VALUES = new int[]{UP, DOWN, LEFT, RIGHT};

        /**
         * Returns a clone so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected DragDirection() {
        }
    }

    static final int MSG_NOTIFY_AUTO_MOVE_LISTENERS = 0;
    static final int MSG_RESTORE_LOCATIONS = 1;
    static final int MSG_FORCE_RESTORE_LOCATIONS = 2;

    /**
     * Orders larger grid areas first: a 2x2 item (area 4) against a 1x1 item (area 1) gives 1 - 4
     * = -3, so the 2x2 item sorts first. Items with a null location compare as equal.
     */
    private static final Comparator<Item> sAreaComparator = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            ItemLocation loc1 = item1.mLocation;
            ItemLocation loc2 = item2.mLocation;

            if (loc1 == null || loc2 == null) {
                return 0;
            }

            GridRect rect1 = loc1.grid;
            GridRect rect2 = loc2.grid;

            int area1 = rect1.colSpan * rect1.rowSpan;
            int area2 = rect2.colSpan * rect2.rowSpan;

            return area2 - area1;
        }
    };
    /**
     * The platform's scaled touch slop, used to decide when the pointer direction and movement are
     * meaningful.
     */
    private final int mTouchSlop;

    /**
     * Holds the manager only through a weak reference, so queued messages do not keep it
     * reachable; all auto-move work runs in handleMessage on this handler's thread.
     */
    public static final class AutoMoveHandler extends Handler {
        private final WeakReference<DesktopAutoMoveManager> mManager;

        public AutoMoveHandler(DesktopAutoMoveManager manager) {
            mManager = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            DesktopAutoMoveManager itemMoveManager = mManager.get();
            switch (msg.what) {
                // Collects the saved page items, in area order, whose current location overlaps
                // the dragged rectangle; nothing happens when none overlap.
                case MSG_NOTIFY_AUTO_MOVE_LISTENERS: {
                    List<Item> itemsMoved = new ArrayList<>();
                    boolean overlapped;
                    for (Item item : itemMoveManager.mItemsOnPage) {
                        ItemLocation location = item.mLocation;
                        overlapped = itemMoveManager.mDraggedItemLocation.overlaps(location);
                        if (overlapped) {
                            itemsMoved.add(item);
                        }
                    }
                    if (itemsMoved.isEmpty()) {
                        break;
                    }
                    // Move the items overlapped by the dragged item out of its way.
                    if (itemMoveManager.autoMoveOverlappedItems(itemsMoved)) {
                        itemMoveManager.notifyItemsAutoMoved(itemsMoved);
                    }
                    break;
                }

                case MSG_RESTORE_LOCATIONS:
                    itemMoveManager.restoreLocationsIfNeeded(false);
                    break;

                // A forced restore puts every item back, then re-snapshots the page the dragged
                // item is now on; onItemDragged posts this when the drag changes page.
                case MSG_FORCE_RESTORE_LOCATIONS:
                    itemMoveManager.restoreLocationsIfNeeded(true);
                    itemMoveManager.saveLocations(itemMoveManager.mDraggedItemLocation.page);
                    break;

                default:
                    // Do nothing.
                    break;
            }
        }
    }

    private final AutoMoveHandler mHandler;
    private final DesktopAutoMover mAutoMover;
    private final DesktopModel mModel;
    private final Grid mGrid;

    /**
     * A single mutable instance that is updated in place for every drag or resize step and handed
     * to the auto-mover as the rectangle to clear.
     */
    final ItemLocation mDraggedItemLocation;

    /**
     * Snapshot of the items on the current page, sorted largest area first by saveLocations; the
     * resized item is removed from it in onResizeFramePressed.
     */
    final List<Item> mItemsOnPage;

    /**
     * Saved copies of each snapshot item's location keyed by unique id; restores compare against
     * these.
     */
    private final LongSparseArray<ItemLocation> mItemLocationMap;

    private boolean mHasMovedItems = false;
    private int mPreviousX;
    private int mPreviousY;
    private int mDragDirection = DragDirection.UP;

    public DesktopAutoMoveManager(Context context, Grid grid, DesktopModel model) {
        mGrid = grid;
        mModel = model;

        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();

        mDraggedItemLocation = ItemLocation.copy(INVALID_ITEM_LOCATION);
        mAutoMover = new DesktopAutoMover(mGrid);
        mItemLocationMap = new LongSparseArray<>();
        mItemsOnPage = new ArrayList<>();

        mHandler = new AutoMoveHandler(this);
    }

    /**
     * Moves the specified items out of the way of the dragged item, or back to
     * their saved locations where these are vacant.
     *
     * @return true if any item was moved.
     */
    final boolean autoMoveOverlappedItems(List<Item> itemsMoved) {
        // Builds the occupied set from live item locations plus the dragged rectangle, then frees
        // the overlapped items' own locations so they may be placed anywhere.
        List<ItemLocation> occupied = new ArrayList<>();

        for (Item item : mItemsOnPage) {
            occupied.add(item.mLocation);
        }
        // Consider dragged item as occupied, too.
        occupied.add(mDraggedItemLocation);

        // Consider all moved items as free as they should be allowed to move around.
        for (Item item : itemsMoved) {
            occupied.remove(item.mLocation);
        }

        Map<ItemLocation, ItemLocation> clonedMoved = new HashMap<>();
        boolean overlapped = false;
        boolean restoredAny = false;
        for (Item item : itemsMoved) {
            ItemLocation current = item.mLocation;
            ItemLocation previous = mItemLocationMap.get(item.mUniqueId);
            // An item that has not moved since the snapshot is queued for moving; one that has
            // moved goes back to its saved spot if that is vacant, and that spot then counts as
            // occupied; otherwise it is queued too.
            if (previous == null || previous.equals(current)) {
                // Maps each live location to a copy; the auto-mover works on the copies, and the
                // live locations change only if the move succeeds.
                clonedMoved.put(current, ItemLocation.copy(current));
            } else if (DesktopAutoMover.isLocationVacant(previous, occupied, null, mGrid)) {
                current.set(previous);
                restoredAny = true;
                occupied.add(current);
            } else {
                clonedMoved.put(current, ItemLocation.copy(current));
            }
        }

        List<ItemLocation> movedLocations = new ArrayList<>(clonedMoved.values());

        // One item is moved on its own; several are first moved as a group, and if that fails each
        // is tried in turn, with each placed copy added to occupied before the next.
        switch (movedLocations.size()) {
            case 0:
                break;
            case 1:
                overlapped = mAutoMover.move(movedLocations.get(0), mDraggedItemLocation,
                        mDragDirection, occupied, null);
                break;
            default:
                overlapped = mAutoMover.move(mDraggedItemLocation, mDragDirection, occupied, movedLocations);
                // The fallback stops at the first item that cannot be placed; overlapped is then
                // false, so none of the earlier placements are applied.
                if (!overlapped) {
                    // Fallback solution, move item by item.
                    for (ItemLocation itemLocation : movedLocations) {
                        overlapped = mAutoMover.move(
                                itemLocation, mDraggedItemLocation, mDragDirection, occupied, null);
                        if (overlapped) {
                            occupied.add(itemLocation);
                        } else {
                            break;
                        }
                    }
                }
                break;
        }

        // Applies the moved copies to the live item locations only when the mover succeeded.
        if (overlapped) {
            for (Map.Entry<ItemLocation, ItemLocation> entry : clonedMoved.entrySet()) {
                entry.getKey().set(entry.getValue());
            }
        }

        // Accumulates across calls, so hasMovedItems stays true for the rest of the drag once
        // anything moved or was restored.
        mHasMovedItems |= overlapped | restoredAny;

        occupied.clear();
        movedLocations.clear();
        clonedMoved.clear();

        return overlapped | restoredAny;
    }

    @Override
    public void cancelAutoMove() {
        // Pending auto-moves are dropped and a non-forced restore is queued at once.
        mHandler.removeMessages(MSG_NOTIFY_AUTO_MOVE_LISTENERS);
        mHandler.removeMessages(MSG_RESTORE_LOCATIONS);
        mHandler.sendEmptyMessage(MSG_RESTORE_LOCATIONS);
    }

    @Override
    public boolean hasMovedItems() {
        return mHasMovedItems;
    }

    @Override
    public void onDestroy() {
        // Clears pending messages, saved state and the inherited listener list, so the manager
        // should not be used afterwards.
        mHandler.removeCallbacksAndMessages(null);
        mItemLocationMap.clear();
        mItemsOnPage.clear();
        mListeners.clear();
    }

    @Override
    public void onItemDragStarted(int x, int y, int page, Item item) {
        // Drops queued messages from any earlier drag, keeps only the page in the dragged
        // rectangle, and snapshots that page's items.
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);
        mDraggedItemLocation.page = page;
        mHasMovedItems = false;
        mPreviousX = x;
        mPreviousY = y;
        saveLocations(page);
    }

    @Override
    public void onItemDragged(int x, int y, ItemLocation location, int currentPage) {
        if (!mDraggedItemLocation.equals(location)) {
            int previousPage = mDraggedItemLocation.page;
            mDraggedItemLocation.set(location);

            // A page change schedules a forced restore after 5 ms, which also re-snapshots the new
            // page; a move within the page queues a normal restore immediately.
            if (previousPage != location.page) {
                mHandler.removeMessages(MSG_FORCE_RESTORE_LOCATIONS);
                mHandler.sendEmptyMessageDelayed(MSG_FORCE_RESTORE_LOCATIONS, 5);
            } else {
                mHandler.removeMessages(MSG_RESTORE_LOCATIONS);
                mHandler.sendEmptyMessage(MSG_RESTORE_LOCATIONS);
            }
        }

        int deltaX = Math.abs(x - mPreviousX);
        int deltaY = Math.abs(y - mPreviousY);

        // The drag direction is taken only from steps smaller than the touch slop in both axes;
        // the larger axis wins, and ties go to the vertical axis.
        if (deltaX < mTouchSlop && deltaY < mTouchSlop) {
            if (deltaX > deltaY) {
                mDragDirection = x > mPreviousX ? DragDirection.RIGHT : DragDirection.LEFT;
            } else {
                mDragDirection = y > mPreviousY ? DragDirection.DOWN : DragDirection.UP;
            }
        }

        // With a slop of 16 px, 16 / 20 = 0, so the threshold is raised to 1 px; any larger step
        // postpones the auto-move by 200 ms, so items move only after the pointer settles.
        int movementThreshold = Math.max(mTouchSlop / 20, 1);

        if (deltaX > movementThreshold || deltaY > movementThreshold) {
            mHandler.removeMessages(MSG_NOTIFY_AUTO_MOVE_LISTENERS);
            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_AUTO_MOVE_LISTENERS, 200);
        }

        mPreviousX = x;
        mPreviousY = y;
    }

    @Override
    public void onResizeFramePressed(Item item, int currentPage) {
        // The resized item becomes the dragged rectangle and is removed from the snapshot and
        // saved map, so it is never itself auto-moved or restored.
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(item.mLocation);
        mHasMovedItems = false;
        saveLocations(currentPage);
        mItemLocationMap.remove(item.mUniqueId);
        mItemsOnPage.remove(item);
    }

    @Override
    public void onResizeFrameResized(ItemLocation newLocation) {
        if (!mDraggedItemLocation.equals(newLocation)) {
            GridRect oldRect = mDraggedItemLocation.grid;
            GridRect newRect = newLocation.grid;

            // A moved corner sets the direction from the position change; otherwise it comes from
            // the span change. On equal magnitudes rows win, e.g. row +1 and col -1 gives DOWN.
            boolean move = newRect.col != oldRect.col || newRect.row != oldRect.row;

            if (move) {
                int rowDelta = newRect.row - oldRect.row;
                int colDelta = newRect.col - oldRect.col;

                if (rowDelta != 0 && Math.abs(rowDelta) >= Math.abs(colDelta)) {
                    mDragDirection = rowDelta > 0 ? DragDirection.DOWN : DragDirection.UP;
                } else if (colDelta != 0 && Math.abs(colDelta) >= Math.abs(rowDelta)) {
                    mDragDirection = colDelta > 0 ? DragDirection.RIGHT : DragDirection.LEFT;
                }
            } else {
                int rowSpanDelta = newRect.rowSpan - oldRect.rowSpan;
                int colSpanDelta = newRect.colSpan - oldRect.colSpan;

                if (rowSpanDelta != 0 && Math.abs(rowSpanDelta) >= Math.abs(colSpanDelta)) {
                    mDragDirection = rowSpanDelta > 0 ? DragDirection.DOWN : DragDirection.UP;
                } else if (colSpanDelta != 0 && Math.abs(colSpanDelta) >= Math.abs(rowSpanDelta)) {
                    mDragDirection = colSpanDelta > 0 ? DragDirection.RIGHT : DragDirection.LEFT;
                }
            }

            mDraggedItemLocation.set(newLocation);

            // Restore runs after 50 ms and the auto-move after 200 ms, so vacated spots are
            // refilled before new overlaps are pushed away.
            mHandler.removeMessages(MSG_NOTIFY_AUTO_MOVE_LISTENERS);
            mHandler.sendEmptyMessageDelayed(MSG_NOTIFY_AUTO_MOVE_LISTENERS, 200);

            mHandler.removeMessages(MSG_RESTORE_LOCATIONS);
            mHandler.sendEmptyMessageDelayed(MSG_RESTORE_LOCATIONS, 50);
        }
    }

    @Override
    public void reset() {
        // Unlike onDestroy, listeners are kept, so the manager can be used for another drag.
        mHandler.removeCallbacksAndMessages(null);
        mDraggedItemLocation.set(INVALID_ITEM_LOCATION);
        mHasMovedItems = false;
        mPreviousX = 0;
        mPreviousY = 0;
        mItemLocationMap.clear();
        mItemsOnPage.clear();
    }

    @Override
    public void restoreLocationsIfNeeded(boolean force) {
        List<Item> movedItems = new ArrayList<>();
        for (Item item : mItemsOnPage) {
            ItemLocation current = item.mLocation;
            ItemLocation previous = mItemLocationMap.get(item.mUniqueId);
            // Only items whose live location differs from the saved one are considered.
            if (previous != null && !previous.equals(current)) {
                if (force) {
                    current.set(previous);
                    movedItems.add(item);
                } else {
                    // Without force, an item stays where it is if either its saved or its current
                    // location touches the dragged rectangle, or if its saved spot is taken by
                    // another item's live location.
                    boolean draggedItemLocationOverlaps = previous.overlaps(mDraggedItemLocation)
                            || current.overlaps(mDraggedItemLocation);
                    if (draggedItemLocationOverlaps) {
                        continue;
                    }
                    List<ItemLocation> occupied = new ArrayList<>(mItemsOnPage.size());
                    for (Item other : mItemsOnPage) {
                        occupied.add(other.mLocation);
                    }
                    occupied.remove(item.mLocation);
                    if (DesktopAutoMover.isLocationVacant(previous, occupied, null, mGrid)) {
                        current.set(previous);
                        movedItems.add(item);
                    }
                    occupied.clear();
                }
            }
        }
        // Listeners get one notification listing all restored items.
        if (!movedItems.isEmpty()) {
            notifyItemsAutoMoved(movedItems);
        }
    }

    /**
     * Replaces the snapshot with the given page's items sorted largest first, and stores copies of
     * their locations so later moves do not change the saved values.
     */
    final void saveLocations(int iCurrentPage) {
        mItemsOnPage.clear();
        List<Item> itemsOnPage = mModel.getItemsOnPage(iCurrentPage);
        mItemsOnPage.addAll(itemsOnPage);
        Collections.sort(mItemsOnPage, sAreaComparator);

        mItemLocationMap.clear();
        for (Item item : mItemsOnPage) {
            mItemLocationMap.put(item.mUniqueId, ItemLocation.copy(item.mLocation));
        }
    }
}
