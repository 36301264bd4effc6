package com.velnenor.home.search.suggest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.velnenor.home.R;
import com.velnenor.home.search.entry.SearchEntry;

import java.util.ArrayList;

/**
 * A Callback implementation for handling swiping for search suggestion items, and
 * set alpha to views for item removal.
 */
public final class ItemSwipeHandler extends ItemTouchHelper.Callback {

    /**
     * Interface for communicating search item removal.
     */
    public interface ItemDismissCallback {
        /**
         * Callback for removal of items.
         *
         * @param position the position of the item that was removed.
         */
        void onDismissItem(int position);

        /**
         * Callback for when a swipe dismiss action has started.
         */
        void onSwipeDismissStarted();

        /**
         * Callback for when a swipe dismiss action has finished.
         */
        void onSwipeDismissStopped();
    }

    /**
     * The ItemTouchHelper this callback is attached to.
     */
    public ItemTouchHelper mItemTouchHelper;

    /**
     * ViewHolders that have had remove animation and is ready to be removed on a
     * scheduled runnable.
     */
    final ArrayList<RecyclerView.ViewHolder> mItemsToRemove = new ArrayList<>();

    /**
     * ViewHolders that have been released after a swipe and may still need their views cleared.
     */
    private final ArrayList<RecyclerView.ViewHolder> mRemovalCandidates = new ArrayList<>();

    /**
     * Handler used for the runnable that removes lingering views after swipe animation.
     */
    private final Handler mHandler;

    /**
     * A callback to execute when an item is swiped away.
     */
    private final ItemDismissCallback mItemDismissCallback;

    /**
     * A drawable showing up under the swiped view on dismiss.
     */
    private final Drawable mSwipeBackground;

    /**
     * An icon drawable indicating dismiss. Shown in the swipe background view.
     */
    private final Drawable mDismissIcon;

    /**
     * Used for timing the delay to when we clear up the ViewHolders for swipe removal.
     */
    private final Runnable mClearLingeringViews = new Runnable() {
        // Runs on the main looper 500 ms after a dismiss. It restores full alpha on each queued
        // view and passes the view to the ItemTouchHelper as if it had left the window.
        // mItemTouchHelper must be set before any swipe completes, or this throws.
        @Override
        public void run() {
            for (RecyclerView.ViewHolder itemsToRemove : mItemsToRemove) {
                View view = itemsToRemove.itemView;
                view.setAlpha(1.0f);
                mItemTouchHelper.onChildViewDetachedFromWindow(view);
            }
            mItemsToRemove.clear();
        }
    };

    /**
     * Used when the swipe dismiss is disabled to avoid user taps
     * on the search results to also trigger a swipe dismiss.
     */
    boolean mSwipeDismissEnabled;

    /**
     * Posted with an 800 ms delay by setSwipeDismissEnabled, so swipes only become possible once
     * that delay has passed.
     */
    private final Runnable enableSwipeDismissRunnable = new Runnable() {
        @Override
        public void run() {
            mSwipeDismissEnabled = true;
        }
    };

    /**
     * A margin from the left side relative to the bounds of the view, used for drawing the
     * background and icon drawing.
     */
    private final int mDismissIconMargin;

    /**
     * Holds an extra side margin, used for adding padding from the edge of the search activity
     * window when drawing the swipe background and delete icon.
     */
    private final int mBackgroundMargin;

    /**
     * The current ViewHolder that is being swipe-dismissed.
     */
    private RecyclerView.ViewHolder mSelectedHolder;

    /**
     * Constructor.
     *
     * @param context The context used for getting Resources data.
     * @param dismissCallback The callback object for handling dismiss actions.
     */
    public ItemSwipeHandler(
            Context context, ItemDismissCallback dismissCallback) {

        // The callback is required: every swipe start, stop and dismiss calls it without a null
        // check.
        mItemDismissCallback = dismissCallback;

        int color = ContextCompat.getColor(
                context, R.color.search_activity_dismiss_item_background_color);
        mSwipeBackground = new ColorDrawable(color);

        mBackgroundMargin = (int) context.getResources().getDimension(
                R.dimen.search_horizontal_margin);
        mDismissIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete_white_24dp);

        if (mDismissIcon == null) {
            mDismissIconMargin = 0;
        } else {
            int dismissIconWidth = mDismissIcon.getIntrinsicWidth();
            int iconMaxWidth = (int) context.getResources().getDimension(
                    R.dimen.search_suggestion_online_item_icon_size);
            // Centres the icon in an icon-sized slot after the side margin. For example, a 16 px
            // margin, 40 px slot and 24 px icon give 16 + 20 - 12 = 24 px from the item's left
            // edge.
            mDismissIconMargin = mBackgroundMargin + iconMaxWidth / 2 - dismissIconWidth / 2;
        }
        // The main looper keeps the delayed runnables on the UI thread, whichever thread builds
        // this handler.
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // The helper has finished with this view, so it no longer needs clearing later.
        mRemovalCandidates.remove(viewHolder);
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
            RecyclerView.ViewHolder viewHolder) {
        int swipeFlags = 0;
        // Only online search results can be swiped, and only to the right. Dragging is always off.
        if (viewHolder.getItemViewType() == SearchEntry.Type.ONLINE_SEARCH_RESULT.ordinal()) {
            swipeFlags = ItemTouchHelper.RIGHT;
        }
        return makeMovementFlags(0, swipeFlags);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // False while disabled and during the 800 ms wait after enabling.
        return mSwipeDismissEnabled;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // dont draw if the view holder have been removed
        View itemView = viewHolder.itemView;
        // A holder already removed from the adapter gets no background or icon.
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        // draw the colored background
        mSwipeBackground.setBounds(itemView.getLeft() + mBackgroundMargin, itemView.getTop(),
                itemView.getLeft() + mBackgroundMargin + (int) dX, itemView.getBottom());
        // The right edge follows dX, so the band widens as the item slides.
        mSwipeBackground.draw(c);

        // draw the dismiss icon
        int intrinsicWidth = mDismissIcon.getIntrinsicWidth();
        int intrinsicHeight = mDismissIcon.getIntrinsicWidth();

        itemView = viewHolder.itemView;
        int itemHeight = itemView.getBottom() - itemView.getTop();

        int left = itemView.getLeft() + mDismissIconMargin;
        int right = itemView.getLeft() + mDismissIconMargin + intrinsicWidth;
        int top = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int bottom = top + intrinsicHeight;
        mDismissIcon.setBounds(left, top, right, bottom);

        // The icon is fully opaque at half the view's right coordinate. With right = 1000, dX =
        // 250 gives ratio 0.5 and alpha 127. dX of 500 or more gives 255.
        float swipeRatio = dX / (itemView.getRight() / 2f);
        int alphaIcon = (int) (swipeRatio * 255);
        mDismissIcon.setAlpha(Math.min(alphaIcon, 255));
        mDismissIcon.draw(c);
        // The item fades in step with the swipe: dX = 500 and right = 1000 give alpha 0.5.
        itemView.setAlpha(1f - (dX / itemView.getRight()));
        // The super call moves the item after the background and icon are painted, so both show
        // underneath it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
            RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            mSelectedHolder = viewHolder;
            mItemDismissCallback.onSwipeDismissStarted();
            mRemovalCandidates.remove(viewHolder);

        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            mItemDismissCallback.onSwipeDismissStopped();
            // When a swipe ends, its holder becomes a removal candidate. It leaves the list again
            // through clearView, a new swipe on it, or its own dismissal.
            mRemovalCandidates.add(mSelectedHolder);
            mSelectedHolder = null;

        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Holders of any other type are ignored here.
        if (!(viewHolder instanceof SuggestionEntryViewDataBinder)) {
            return;
        }
        // Alpha is reset before the item is removed, so the view is not reused faded.
        viewHolder.itemView.setAlpha(1.0f);
        mRemovalCandidates.remove(viewHolder);
        mItemDismissCallback.onDismissItem(viewHolder.getAdapterPosition());

        // Candidates left by earlier swipes that the helper never cleared are reset after 500 ms.
        // Clearing the list now stops them being queued twice.
        if (mRemovalCandidates.size() > 0) {
            mItemsToRemove.addAll(mRemovalCandidates);
            mHandler.postDelayed(mClearLingeringViews, 500);
            mRemovalCandidates.clear();
        }
    }

    /**
     * Set the enabled state of swipe dismissing.
     *
     * @param enabled if it should be possible to swipe dismiss items.
     */
    public void setSwipeDismissEnabled(boolean enabled) {
        // Cancels any pending enable. Re-enabling restarts the full 800 ms wait, and disabling
        // overrides an enable that has not run yet.
        mHandler.removeCallbacks(enableSwipeDismissRunnable);
        if (enabled) {
            mHandler.postDelayed(enableSwipeDismissRunnable, 800);
        } else {
            // Disabling takes effect immediately.
            mSwipeDismissEnabled = false;
        }
    }
}
