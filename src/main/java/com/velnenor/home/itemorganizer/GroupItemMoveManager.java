/*
 * Rearranges single-cell items on a desktop page while one item is dragged, and hands items or
 * target locations spanning more than one cell to a second ItemMoveManager. Drag callbacks record
 * the drag position, overlap and target cell, then schedule PackItemRunnable on a Handler, either
 * at once or after 100 ms. The runnable restores the earlier layout through GroupItemMover when a
 * cancel is pending, and otherwise packs the page's items around the target. onItemDragStarted
 * must run before onItemDragged because it sets the current item and resets the mover for the
 * page. Moved items are reported through notifyItemsAutoMoved.
 */
package com.velnenor.home.itemorganizer;

import android.content.Context;
import android.os.Handler;

import com.velnenor.grid.GridRect;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.DesktopModel;

import java.util.List;

/**
 * Handles moving of items when dragging over group items.
 */
public final class GroupItemMoveManager extends ItemMoveManager {

    private final DesktopModel mDesktopModel;

    private final Handler mHandler;
    /**
     * A single runnable instance, so each trigger replaces the pending pack instead of queuing
     * another.
     */
    private final PackItemRunnable mPackItemRunnable;
    private final ItemMoveManager mLargeItemMoveManager;
    /**
     * Pixel movement on either axis that a drag must exceed before a delayed rearrange is
     * scheduled.
     */
    private final int mPixelRearrangeThreshold;
    /**
     * Copied from INVALID_ITEM_LOCATION and then changed in place through set, so the shared
     * constant itself is not modified.
     */
    private final ItemLocation mCurrentItemLocation;
    private final GroupItemMover mItemMover;

    // Temporary variables below.
    boolean mCancel = false;
    private boolean mItemHasMoved;
    /**
     * Overlap value from the last drag event; arrange anchors the item when it is 7, 8 or 9.
     */
    private int mItemOverlap = 0;
    private int mPreviousX;
    private int mPreviousY;
    /**
     * Cleared after a rearrange while the item holds still, so hovering on one cell does not
     * repack over and over.
     */
    private boolean mAllowIconRearrange = true;
    /**
     * Set when the item starts on the page view being shown, so the first drag event rearranges at
     * once.
     */
    private boolean mRearrangeAtFirstItemDrag;
    private Item mCurrentItem;
    private boolean mLargeMoveStarted;

    public GroupItemMoveManager(Context context, DesktopModel desktopModel,
            ItemMoveManager largeItemMoveManager) {

        mDesktopModel = desktopModel;
        mLargeItemMoveManager = largeItemMoveManager;
        mItemMover = new GroupItemMover(mDesktopModel.getColumnSpan(),
                mDesktopModel.getRowSpan());
        mPixelRearrangeThreshold = context.getResources().getDimensionPixelSize(
                R.dimen.desktop_grid_item_organizer_threshold);
        mHandler = new Handler();
        mPackItemRunnable = new PackItemRunnable();
        mCurrentItemLocation = ItemLocation.copy(INVALID_ITEM_LOCATION);
    }

    private boolean isCurrentItemLarge() {
        // Because && binds tighter than ||, this is true when the item's own span is large or when
        // the tracked location, which follows the drag, is large.
        return mCurrentItem != null && isLocationLarge(mCurrentItem.mLocation)
                || isLocationLarge(mCurrentItemLocation);
    }

    private static boolean isLocationLarge(ItemLocation location) {
        return location != null && (location.grid.colSpan > 1 || location.grid.rowSpan > 1);
    }

    /**
     * Triggers auto rearrange of the items on the page of the dragged item.
     *
     * @param toLocation the location where to arrange the items
     * @param withDelay if the rearrange should be triggered with a delay, or immediately
     */
    private void triggerItemRearrange(ItemLocation toLocation, boolean withDelay) {
        // Removing first keeps at most one pack pending; the immediate path also drops any delayed
        // one.
        mHandler.removeCallbacks(mPackItemRunnable);
        mPackItemRunnable.toLocation = toLocation;
        if (withDelay) {
            mHandler.postDelayed(mPackItemRunnable, 100);
        } else {
            mPackItemRunnable.run();
        }
    }

    private void updateCurrentLocation(ItemLocation location) {
        // A null location leaves the previous tracked location in place.
        if (location != null) {
            mCurrentItemLocation.set(location);
        }
    }

    /**
     * Auto arrange to new location.
     *
     * @param location the new location
     */
    final void arrange(ItemLocation location, int pageToArrange) {
        final boolean anchor;
        switch (mItemOverlap) {
            case 7:
            case 8:
            case 9:
                // Apply special rules when dragging over a item with same span, this shall anchor
                // the icon in the drag location.
                anchor = location != null && location.grid.colSpan <= 1 && location.grid.rowSpan <= 1;
                break;
            default:
                anchor = false;
                break;
        }

        GridRect toLocation = location != null ? location.grid : null;
        // Packing happens when the reservation fails or the model still has room; if the
        // reservation succeeds on a full model, nothing is packed.
        if (!mItemMover.reserveLocation(toLocation, anchor) || mDesktopModel.canItemBeAdded()) {
            boolean shiftItems = true;

            List<Item> movedItems = mItemMover.packItems(mDesktopModel.getItemsOnPage(pageToArrange),
                    shiftItems);

            if (movedItems != null && movedItems.size() > 0) {
                mItemHasMoved = true;
                notifyItemsAutoMoved(movedItems);
            }
        }
    }

    @Override
    public final void cancelAutoMove() {
        mLargeMoveStarted = false;
        // A pending PackItemRunnable sees this flag and restores instead of arranging.
        mCancel = true;
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.cancelAutoMove();
        }
    }

    @Override
    public final boolean handleItemOverflow() {
        if (isCurrentItemLarge()) {
            return false;
        }
        // The item pushed past the page end is moved to the next page, and the result tells
        // whether one was moved.
        Item removedItem = mItemMover.removeSpillOverItem();
        if (removedItem != null) {
            mDesktopModel.moveItemToNextPage(removedItem);
        }
        return removedItem != null;
    }

    @Override
    public final boolean hasMovedItems() {
        if (isCurrentItemLarge()) {
            return mLargeItemMoveManager.hasMovedItems();
        }
        return mItemHasMoved;
    }

    @Override
    public final void onDestroy() {
        // Listeners are cleared and the pending runnable removed so no pack runs or reports after
        // destruction.
        mListeners.clear();
        cancelAutoMove();
        mHandler.removeCallbacks(mPackItemRunnable);
        mLargeItemMoveManager.onDestroy();
    }

    @Override
    public final void onItemDragStarted(int dragX, int dragY, int pageIndex, Item dragItem) {
        mCurrentItem = dragItem;
        updateCurrentLocation(mCurrentItem.mLocation);
        // The item's own location is copied, then its page is replaced by the page where the drag
        // began.
        mCurrentItemLocation.page = pageIndex;

        // Large drags are handed off whole, so the single-cell state below is not reset for them.
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.onItemDragStarted(dragX, dragY, pageIndex, dragItem);
            mLargeMoveStarted = true;
            return;
        }

        mCancel = false;
        mItemOverlap = 0;
        mItemHasMoved = false;
        mPreviousX = dragX;
        mPreviousY = dragY;
        mAllowIconRearrange = true;
        // A prior cell is passed to the mover only when the item belongs to the page view
        // currently shown.
        ItemLocation previousLocationOnPage = mDesktopModel.getPageViewName()
                .equals(dragItem.getPageViewName()) ? dragItem.mLocation : null;
        mRearrangeAtFirstItemDrag = previousLocationOnPage != null;
        mItemMover.resetWidgetAndIconLocations(mDesktopModel.getItemsOnPage(pageIndex),
                previousLocationOnPage != null ? previousLocationOnPage.grid : null);
    }

    @Override
    public final void onItemDragged(int dragX, int dragY, ItemLocation occupiedLocation,
            int overlap) {
        if (isLocationLarge(occupiedLocation)) {
            // The large manager is started lazily, once, the first time the drag reaches a large
            // location.
            if (!mLargeMoveStarted) {
                mLargeItemMoveManager.onItemDragStarted(dragX, dragY, occupiedLocation.page,
                        mCurrentItem);
                mLargeMoveStarted = true;
            }
            updateCurrentLocation(occupiedLocation);
            mLargeItemMoveManager.onItemDragged(dragX, dragY, occupiedLocation, overlap);
            return;
        }

        mCancel = false;

        // With a column span of 4, a column of 4 returns here before any tracked state except
        // mCancel changes.
        if (occupiedLocation.grid.col >= mDesktopModel.getColumnSpan()
                || occupiedLocation.grid.row >= mDesktopModel.getRowSpan()) {
            // Row or col was larger than the page so aborting.
            return;
        }

        int deltaX = Math.abs(dragX - mPreviousX);
        int deltaY = Math.abs(dragY - mPreviousY);
        // Hold means the item stayed on the same cell with no overlap on both this event and the
        // last one.
        boolean hold = mItemOverlap == overlap && overlap == 0 && mCurrentItemLocation
                .equals(occupiedLocation);

        if (!hold) {
            mAllowIconRearrange = true;
        }
        mItemOverlap = overlap;

        // restore runs before the location update so it still uses the old page; then the mover is
        // reset for the new page.
        if (occupiedLocation.page != mCurrentItemLocation.page) {
            restore(null);
            mItemMover.resetWidgetAndIconLocations(mDesktopModel.getItemsOnPage(occupiedLocation
                    .page), occupiedLocation.grid);
        }

        updateCurrentLocation(occupiedLocation);

        // The first event after starting on the item's own page rearranges immediately, ignoring
        // the threshold.
        if (mRearrangeAtFirstItemDrag) {
            mRearrangeAtFirstItemDrag = false;
            triggerItemRearrange(mCurrentItemLocation, false);
            return;
        }

        // If the threshold were 20 px, a previous point (100,100) and drag (125,105) give deltaX
        // 25, which schedules a delayed rearrange and moves the reference point.
        if (mAllowIconRearrange && (deltaX > mPixelRearrangeThreshold || deltaY
                > mPixelRearrangeThreshold)) {
            triggerItemRearrange(mCurrentItemLocation, true);
            mPreviousX = dragX;
            mPreviousY = dragY;
            if (hold) {
                // While holding, only one rearrange runs until a non-hold event enables it again.
                mAllowIconRearrange = false;
            }
        }
    }

    /**
     * Called when a item is hovering over a folder.
     */
    @Override
    public final void onItemFolderOverlapped() {
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.onItemFolderOverlapped();
            return;
        }

        mAllowIconRearrange = true;
        mCancel = false;
        // Hovering over a folder drops any pending pack without scheduling a new one.
        mHandler.removeCallbacks(mPackItemRunnable);
    }

    /**
     * Forwards the resize frame press to the large item move manager.
     *
     * @param item The item that is dragged.
     * @param resizeFrame the pressed resize frame
     */
    @Override
    public final void onResizeFramePressed(Item item, int resizeFrame) {
        // Cleared so the next drag over a large location starts the large manager again.
        mLargeMoveStarted = false;
        mLargeItemMoveManager.onResizeFramePressed(item, resizeFrame);
    }

    /**
     * Resize items according to the new size.
     *
     * @param updatedLocation The new location and span for the item.
     */
    @Override
    public final void onResizeFrameResized(ItemLocation updatedLocation) {
        mLargeMoveStarted = false;
        mLargeItemMoveManager.onResizeFrameResized(updatedLocation);
    }

    @Override
    public final void registerListener(AutoMoveEventListener listener) {
        super.registerListener(listener);
        // Both managers report to the same listener.
        mLargeItemMoveManager.registerListener(listener);
    }

    @Override
    public final void reset() {
        cancelAutoMove();
        mLargeMoveStarted = false;
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.reset();
        }
    }

    /**
     * Restore items according to last know locations and anchored.
     *
     * @param anchoredLocation optional anchor.
     */
    final void restore(ItemLocation anchoredLocation) {
        // Restores the items on the tracked page, and persists the model only when something
        // moved.
        List<Item> movedItems = mItemMover.restore(
                mDesktopModel.getItemsOnPage(mCurrentItemLocation.page),
                anchoredLocation != null ? anchoredLocation.grid : null);
        if (movedItems != null && movedItems.size() > 0) {
            mItemHasMoved = true;
            notifyItemsAutoMoved(movedItems);
            mDesktopModel.writeModelToStorage();
        }
    }

    /**
     * Restores items locations to original local according to last anchor.
     */
    @Override
    public final void restoreLocationsIfNeeded(boolean animation) {
        if (isCurrentItemLarge()) {
            mLargeItemMoveManager.restoreLocationsIfNeeded(animation);
            return;
        }

        mAllowIconRearrange = true;
        // cancelAutoMove sets mCancel, so the runnable posted below restores without an anchor
        // after 100 ms.
        cancelAutoMove();

        triggerItemRearrange(null, true);
    }

    final private class PackItemRunnable implements Runnable {

        ItemLocation toLocation;

        @Override
        public final void run() {
            // On cancel, toLocation, possibly null, serves as the anchor; without cancel a null
            // target does nothing.
            if (mCancel) {
                restore(toLocation);
            } else if (toLocation != null) {
                arrange(toLocation, toLocation.page);
            }
        }
    }
}
