/*
 * Shows an open folder and lets the user launch, long-press and drag its items. A long press opens
 * the app context menu through AppContextMenuManager. When the view is draggable, the long press
 * also starts a transfer with the anonymous DragSource, makes the item's slot the adapter's hole
 * and hides the pressed view. During the transfer, OpenFolderDropTarget follows the pointer,
 * scrolls near the grid edges and moves the hole through HoleMaker; on drop it writes the
 * reordered items back to OpenFolderModel. The DragSource callbacks then decide whether the item
 * leaves the folder or returns to it, and registered OpenFolderPresenterListener instances are
 * told about drags, drops, closing and uninstall requests.
 */
package com.velnenor.home.folder;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.AddItemListener;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.AppContextMenuView;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.util.HomeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the folder-name dialog listener, item adder, adapter data observer and page item click
 * and long-press listener; the constructor registers it only with the dialog handler, for the
 * folder-name action code.
 */
public final class OpenFolderPresenter implements DialogActionResultHandler.DialogActionListener,
        AddItemListener, OpenFolderAdapter.FolderDataObserver, PageItemViewListener {

    /**
     * Listener interface that will be notified about certain events of the {@code OpenFolderPresenter}.
     */
    public interface OpenFolderPresenterListener {

        /**
         * Notifies the listener that the user has started dragging an item located in the
         * {@code OpenFolderView}.
         *
         * @param item The item that is being dragged.
         */
        void onFolderItemDragged(Item item);

        /**
         * Notifies the listener that the user has dropped an item on the {@code OpenFolderView}.
         */
        void onFolderItemDropped();

        /**
         * Notifies the listener that the folder has been closed.
         *
         * @param itemDragged Whether an item was being dragged when the folder closed.
         */
        void onClose(boolean itemDragged);

        /**
         * Notifies the listener that the user has requested to uninstall an item.
         *
         * @param item The item to uninstall.
         */
        void onUninstall(Item item);
    }

    /**
     * Transferable representing an item in a folder.
     */
    private final class OpenFolderTransferable extends PageItemViewTransferable {

        public OpenFolderTransferable(PageItemView itemView) {
            super(itemView);
        }

        /**
         * Every folder item occupies exactly one grid cell, so both spans are fixed at 1.
         */
        @Override
        public int getColSpan() {
            return 1;
        }

        @Override
        public int getRowSpan() {
            return 1;
        }
    }

    /**
     * Drop target that represents the {@link OpenFolderView}
     */
    public final class OpenFolderDropTarget implements ModelObserver, DropTarget {
        /**
         * Schedules making room for the hole at the hovered position.
         */
        private final HoleMaker mHoleMaker;
        /**
         * Reused two-element buffer that receives the pointer projected onto mDropTargetView;
         * index 1 is the vertical coordinate compared against mViewHeight.
         */
        final float[] mCoordsOver;
        /**
         * Adapter index last chosen as the hover target; HoleMaker.run overwrites it with the hole
         * it actually made.
         */
        int mDragPosition;
        /**
         * Touch slop read in enter; movement beyond it along either axis counts as a real drag.
         */
        float mMaxDistanceBeforeClosingShortcutMenu;
        /**
         * Scene view used only as a message queue for posting and removing the HoleMaker runnable.
         */
        final View mPostman;
        /**
         * Screen position at which the transfer entered the folder, measured against in over for
         * the slop check.
         */
        float mStartX;
        float mStartY;
        /**
         * Grid height captured on enter, used to size the top and bottom scroll zones.
         */
        float mViewHeight;

        /**
         * Constructs a new {@code OpenFolderDropTarget}
         * @param scene The scene of the container.
         */
        public OpenFolderDropTarget(Scene scene) {
            this.mHoleMaker = new HoleMaker();
            this.mCoordsOver = new float[2];
            this.mPostman = scene.getView();
        }

        @Override
        public boolean enter(Transferable transferable, Image dropImage, TransferEvent event) {
            // Captures the grid height and entry point once per entry and re-arms the one-shot
            // menu-closing flag, so the first move beyond the slop closes the shortcut menu.
            this.mViewHeight = OpenFolderPresenter.this.mView.mGridView.getHeight();
            this.mStartX = event.xScreenItemPosition;
            this.mStartY = event.yScreenItemPosition;
            OpenFolderPresenter.this.mShouldCloseShortcutMenu = true;
            // Scaled touch slop in pixels; with a slop of 24, a move of 25 pixels on either axis
            // trips the check in over.
            this.mMaxDistanceBeforeClosingShortcutMenu = ViewConfiguration.get(
                    OpenFolderPresenter.this.mContext).getScaledTouchSlop();
            // Always accepts the transfer.
            return true;
        }

        @Override
        public void over(Transferable transferable, TransferView transferView, TransferEvent event) {
            ComponentTransform.projectScreenPointOnComponent(OpenFolderPresenter.this
                    .mDropTargetView, event.xScreenItemPosition, event.yScreenItemPosition,
                    this.mCoordsOver);

            // The flag is cleared before posting, so only the first move beyond the slop posts the
            // runnable; later moves skip this block until enter re-arms it. The runnable closes
            // the menu and then starts the transfer drag, on the main thread after this callback
            // returns.
            if (OpenFolderPresenter.this.mShouldCloseShortcutMenu) {
                float x = Math.abs(this.mStartX - event.xScreenItemPosition);
                float y = Math.abs(this.mStartY - event.yScreenItemPosition);
                if ((x > this.mMaxDistanceBeforeClosingShortcutMenu)
                        || (y > this.mMaxDistanceBeforeClosingShortcutMenu)) {
                    OpenFolderPresenter.this.mShouldCloseShortcutMenu = false;
                    OpenFolderPresenter.this.mMainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OpenFolderPresenter.this.mAppContextMenuManager.closeMenuIfNeeded(false);
                            OpenFolderPresenter.this.mTransferHandler.startTransferDrag();
                        }
                    });
                }
            }

            // The top and bottom eighths of the grid are scroll zones: with a height of 800, y
            // below 100 scrolls up one step and y above 700 scrolls down, on every over call while
            // the pointer stays there.
            if (this.mCoordsOver[1] < this.mViewHeight / 8.0f) {
                OpenFolderPresenter.this.mView.scrollContent(-1);
            } else if (this.mCoordsOver[1] > (this.mViewHeight * 7.0f) / 8.0f) {
                OpenFolderPresenter.this.mView.scrollContent(1);
            }

            int hoverPos = OpenFolderPresenter.this.mView.getItemIndexAtScreenLocation(this
                    .mCoordsOver);
            // Last valid index, clamped to 0 for an empty folder. A pointer outside any item or
            // past the end parks the hole at that slot; with 5 items, a hover beyond the grid
            // targets index 4.
            int lastPos = Math.max(0, OpenFolderPresenter.this.mAdapter.getItemCount() - 1);
            if (hoverPos < 0 || hoverPos > lastPos) {
                this.mDragPosition = lastPos;
                this.mHoleMaker.updateHole(lastPos);
                return;
            }
            PageItemView dragItem = OpenFolderPresenter.this.mAdapter.getItemView(hoverPos);
            this.mDragPosition = hoverPos;
            // A missing or invisible view at the hover index, such as the hidden view of the
            // dragged item, cancels any pending hole move instead of scheduling a new one.
            if (dragItem == null || !dragItem.isVisible()) {
                this.mHoleMaker.cancel();
                if (this.mDragPosition > OpenFolderPresenter.this.mAdapter.getItemCount()
                        && OpenFolderPresenter.this.mAdapter.setHole(this.mDragPosition)) {
                    OpenFolderPresenter.this.mAdapter.makeRoom(this.mDragPosition);
                    return;
                }
                return;
            }
            // Fraction of the hovered item crossed by the pointer; at or below one half the hole
            // is aimed at the item's own slot side before it, above one half at the side after it.
            float dragPercent = OpenFolderPresenter.this.mView.getItemViewFraction(this
                    .mCoordsOver);
            int holePos = OpenFolderPresenter.this.mAdapter.mHolePosition;
            // Worked case for the first half of item 5: a hole at 4 or 5 is left as is; a hole at
            // 2 (before the target) moves to 4, because items shift back as it travels; a hole at
            // 7 moves to 5.
            if (dragPercent <= 0.5f) {
                if (holePos == this.mDragPosition - 1 || holePos == this.mDragPosition) {
                    this.mHoleMaker.cancel();
                } else if (holePos < this.mDragPosition) {
                    this.mHoleMaker.updateHole(this.mDragPosition - 1);
                } else {
                    this.mHoleMaker.updateHole(this.mDragPosition);
                }
            } else if (dragPercent > 0.5f) {
                if (holePos == this.mDragPosition + 1 || holePos == this.mDragPosition) {
                    this.mHoleMaker.cancel();
                } else if (holePos < this.mDragPosition) {
                    this.mHoleMaker.updateHole(this.mDragPosition);
                } else {
                    int cols = OpenFolderPresenter.this.mView.mGridView.mNumberOfColumns;
                    boolean lastInRow;
                    if (this.mDragPosition % cols == cols - 1) {
                        lastInRow = true;
                    } else {
                        lastInRow = false;
                    }

                    if (!lastInRow) {
                        this.mHoleMaker.updateHole(this.mDragPosition + 1);
                    }
                }
            } else {
                // Reached only for a NaN fraction, since both comparisons above fail for NaN.
                this.mHoleMaker.cancel();
            }
        }

        @Override
        public boolean yield(TransferEvent event) {
            // Never yields the transfer to another target.
            return false;
        }

        @Override
        public void exit(Image dropImage) {
            // Leaving the folder drops any pending hole move and closes the folder, passing true
            // to the view's close.
            this.mHoleMaker.cancel();
            OpenFolderPresenter.this.close(true);
        }

        @Override
        public void drop(Transferable transferable, int action, Image dropImage, DropCallback callback) {
            // Places the item into the hole, clears mDraggedView so HoleMaker and onModelChanged
            // stop treating the drag as active, strips leftover holes and saves the resulting
            // order before notifying observers and listeners. Item animations are turned off
            // before these adapter changes.
            Item item = transferable.getItem();
            OpenFolderView openFolderView = OpenFolderPresenter.this.mView;
            openFolderView.enableItemAnimations(false);
            OpenFolderAdapter openFolderAdapter = OpenFolderPresenter.this.mAdapter;
            openFolderAdapter.dropItem(item);
            OpenFolderPresenter.this.mDraggedView = null;
            List<Item> updatedItems = OpenFolderPresenter.this.mAdapter.removeHoles();
            OpenFolderPresenter.this.mModel.updateModelAndItems(updatedItems);
            OpenFolderPresenter.this.mAdapter.mObservable.notifyContentChanged();
            for (OpenFolderPresenterListener listener : OpenFolderPresenter.this.mListeners) {
                listener.onFolderItemDropped();
            }

            // Check if we're allowed to animate to the expected location, and if so, find what the
            // expected pos/size of it will be.
            OpenFolderView thisView = OpenFolderPresenter.this.mView;
            // Linear scan of the grid container's children for the view now bound to the dropped
            // item, matched by unique id.
            int itemsInView = thisView.mGridView.mItemContainer.getNbrChildren();
            PageItemView draggedView = null;

            //For-loop to find the related view
            for (int index = 0; index < itemsInView; index++) {
                Component candidate = thisView.mGridView.mItemContainer.getChild(index);
                if (candidate instanceof PageItemView) {
                    PageItemView itemView = (PageItemView) candidate;
                    if (itemView.mItem.mUniqueId == item.mUniqueId) {
                        draggedView = itemView;
                        break;
                    }
                }
            }

            DropLocation dropLoc = null;
            // An end location is built only when that view exists and the transfer handler is
            // ready for a drop animation; otherwise dropLoc stays null and the event carries no
            // location.
            if (draggedView != null
                    && OpenFolderPresenter.this.mTransferHandler.isPreparedForDropAnimation()) {
                float iconY = 0.0f;
                float iconScale = 1.0f;
                // When the icon may serve as the transfer image, the target is the icon itself:
                // its y offset inside the view is added and its scaling used. Otherwise the target
                // is the view's origin at scale 1.
                if (draggedView instanceof IconLabelView) {
                    IconLabelView iconLabelView = (IconLabelView) draggedView;
                    if (iconLabelView.isAllowedToUseIconAsTransferImage()) {
                        iconScale = iconLabelView.getIconScaling();
                        iconY = iconLabelView.getImage().getY();
                    }
                }
                dropLoc = new DropLocation(draggedView.getWorldX(), draggedView.getWorldY
                        () + iconY, draggedView.getWorldZ(), iconScale);
            }

            if (dropLoc != null) {
                OpenFolderAdapter openFolderAdapter2 = OpenFolderPresenter.this.mAdapter;
                // Records the item as the drop-animated one on the adapter and refreshes it, only
                // when an animation location exists.
                openFolderAdapter2.mDropAnimatedItem = item;
                openFolderAdapter2.onModelItemChanged(item);
            }

            DropEvent dropEvent = new DropEvent(true, 4, true, dropLoc);
            callback.dropFinished(1, dropEvent);
        }

        @Override
        public void onModelItemChanged(Item item) {
        }

        @Override
        public void onModelOrderChanged() {
        }

        @Override
        public void onModelChanged() {
            // Acts only while a drag started from this folder is in flight. If the model's item
            // list no longer contains the dragged item, the transfer is cancelled; a null list
            // skips the check.
            if (OpenFolderPresenter.this.mTransferHandler != null
                    && OpenFolderPresenter.this.mTransferHandler.isInTransfer()
                    && OpenFolderPresenter.this.mTransferHandler.isOurTransfer(OpenFolderPresenter.this.mDragSource)
                    && OpenFolderPresenter.this.mDraggedView != null) {
                List<Item> items = OpenFolderPresenter.this.mModel.getItems();
                if (items != null && !items.contains(OpenFolderPresenter.this.mDraggedView.mItem)) {
                    OpenFolderPresenter.this.mTransferHandler.cancelTransfer();
                }
            }
        }

        /**
         * Handles the scheduling of making room according to a specific hole position.
         */
        private final class HoleMaker implements Runnable {

            /** Hole position that will be made as time elapses. */
            private int mHolePosition = -1;

            HoleMaker() {
            }

            @Override
            public final void run() {
                // Runs later on the scene view's queue and does nothing once the drag has ended,
                // so a post still queued after a drop cannot move items.
                if (mDraggedView != null) {
                    int hole = this.mHolePosition;
                    mAdapter.makeRoom(hole);
                    // Keeps mDragPosition in step with the hole just made.
                    mDragPosition = this.mHolePosition;
                }
            }

            final void updateHole(int hole) {
                // Repeating the same position is ignored, so over calls on one cell don't restart
                // the post. A new position replaces any queued run, so only the latest hole is
                // made.
                if (hole != this.mHolePosition) {
                    this.mHolePosition = hole;
                    View postman = OpenFolderDropTarget.this.mPostman;
                    postman.removeCallbacks(this);
                    postman.post(this);
                }
            }

            final void cancel() {
                // Resetting to -1 makes a later updateHole for the previous position count as a
                // change again.
                this.mHolePosition = -1;
                OpenFolderDropTarget.this.mPostman.removeCallbacks(this);
            }
        }


    }

    /**
     * Adapter for the folder grid, which also holds the hole state; not set by the constructor.
     */
    OpenFolderAdapter mAdapter;
    final AppContextMenuManager mAppContextMenuManager;
    /**
     * Receives items forwarded by onAddItem; not set by the constructor, and onAddItem
     * dereferences it unchecked.
     */
    AddItemListener mAddItemListener;
    /**
     * Last view whose click the view itself reported as handled.
     */
    public PageItemView mClickedView;
    final Context mContext;
    public final DialogHandler mDialogHandler;
    /**
     * Component that over projects screen points onto; not set by the constructor.
     */
    Component mDropTargetView;
    public final OpenFolderDropTarget mDropTarget;
    /**
     * Decides where the dragged item ends up once the transfer finishes or is cancelled.
     */
    private final DragSource mDragSource = new DragSource() {
        public final void onTransferCompleted(Transferable transferable, DropEvent dropEvent) {
            // Was the item dropped outside the folder?
            if (dropEvent != null && !dropEvent.isLocal) {
                // A persistent target removes the item from the folder model and closes the hole
                // it left.
                if (dropEvent.targetPersistent) {
                    // The drop directly targeted something persistent, so the item was probably
                    // added to the model. Remove the item from the folder.
                    OpenFolderPresenter.this.mModel.removeItem(OpenFolderPresenter.this.mDraggedView.mItem);
                    OpenFolderPresenter.this.mAdapter.removeHoles();
                } else if ((OpenFolderPresenter.this.mModes & 4) == 4) {
                    if (OpenFolderPresenter.this.mDraggedView != null) {
                        OpenFolderPresenter.this.mAdapter.dropItem(OpenFolderPresenter.this.mDraggedView.mItem);
                    }
                } else if (HomeUtils.hasFlag(dropEvent.targetActions, 2)) {
                    OpenFolderPresenter.this.mModel.deleteItem(OpenFolderPresenter.this.mDraggedView.mItem);
                    OpenFolderPresenter.this.mAdapter.removeHoles();
                } else {
                    OpenFolderPresenter.this.mModel.removeItem(OpenFolderPresenter.this.mDraggedView.mItem);
                    OpenFolderPresenter.this.mAdapter.removeHoles();
                }
            }
            // Cleared in every case, so isInTransfer, HoleMaker and onModelChanged see the drag as
            // over.
            OpenFolderPresenter.this.mDraggedView = null;
            OpenFolderPresenter.this.mAdapter.clearPickup();
        }

        public final DropLocation onTransferCanceled(Transferable transferable) {
            // Shows the hidden source view again and returns the item to its hole; returning null
            // supplies no location to animate back to.
            transferable.getComponent().setVisible(true);
            OpenFolderPresenter.this.mAdapter.clearPickup();
            if (OpenFolderPresenter.this.mDraggedView != null) {
                OpenFolderPresenter.this.mAdapter.dropItem(OpenFolderPresenter.this.mDraggedView.mItem);
                OpenFolderPresenter.this.mDraggedView = null;
                OpenFolderPresenter.this.mAdapter.mObservable.notifyContentChanged();
            }
            return null;
        }
    };
    /**
     * Set in onLongPress when a drag starts and cleared by drop and by both DragSource callbacks;
     * HoleMaker, onModelChanged, onClose and isInTransfer all test it.
     */
    PageItemView mDraggedView = null;
    final FragmentHandler mFragmentHandler;
    /**
     * Guards close so it acts only while open; cleared by close and by the view's onClose
     * callback.
     */
    boolean mIsOpen;
    public final OpenFolderModel mModel;
    /**
     * Lets callbacks defer work, such as closing the menu, to the main thread after the current
     * callback returns.
     */
    final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    final OpenFolderView.OpenFolderViewListener mOpenFolderViewListener = new OpenFolderView.OpenFolderViewListener() {
        @Override
        public final void onScrollPositionChanged() {
            // Scrolling closes the shortcut menu once, sharing the one-shot flag with the slop
            // check in over.
            if (OpenFolderPresenter.this.mShouldCloseShortcutMenu) {
                OpenFolderPresenter.this.mShouldCloseShortcutMenu = false;
                OpenFolderPresenter.this.mMainThreadHandler.post(new Runnable() {
                    public final void run() {
                        OpenFolderPresenter.this.mAppContextMenuManager.closeMenuIfNeeded(false);
                    }
                });
            }
        }

        @Override
        public final void onLabelClicked() {
            // Renaming is skipped in multi-window mode. The dialog result returns through
            // onDialogActionPerformed, registered for the same action code in the constructor.
            if (OpenFolderPresenter.this.mFragmentHandler.isHomeInMultiWindowMode()) {
                return;
            }
            DialogFactory.showDialog(DialogFactory.Action.FOLDER_NAME.mDialogTag,
                    FolderNameDialogFragment.newInstance(
                            DialogFactory.Action.FOLDER_NAME
                                    .mDialogActionCode, // dialog action
                            OpenFolderPresenter.this.mModel.mClosedFolderItem.mName)
            );
        }

        @Override
        public final void onClose() {
            // Tells each listener whether a drag from this folder was still in progress when the
            // view closed.
            OpenFolderPresenter.this.mIsOpen = false;
            for (OpenFolderPresenterListener listener : OpenFolderPresenter.this.mListeners) {
                listener.onClose(OpenFolderPresenter.this.mDraggedView != null);
            }
        }
    };
    /**
     * Bit flags; onTransferCompleted tests the value 4.
     */
    int mModes;
    public OpenFolderView mView;
    /**
     * One-shot flag set on each drag enter and cleared by the first slop-exceeding move or scroll,
     * which closes the shortcut menu.
     */
    boolean mShouldCloseShortcutMenu;
    /**
     * Iterated with for-each while notifying, so listeners must not add or remove entries during a
     * callback or the ArrayList iterator throws ConcurrentModificationException.
     */
    public final List<OpenFolderPresenterListener> mListeners = new ArrayList();
    final Scene mScene;
    private final StatisticsManager mStatisticsManager;
    final TransferHandler mTransferHandler;

    public OpenFolderPresenter(Scene scene, OpenFolderModel openFolderModel,
            StatisticsManager statisticsManager, DialogHandler dialogHandler, TransferHandler transferHandler,
            FragmentHandler fragmentHandler, AppContextMenuManager appMenuManager) {
        // Keeps the application context, used for strings, touch slop, click handling and app-info
        // launches.
        this.mContext = scene.getContext().getApplicationContext();
        this.mScene = scene;
        this.mModel = openFolderModel;
        this.mStatisticsManager = statisticsManager;
        this.mTransferHandler = transferHandler;
        this.mDialogHandler = dialogHandler;
        this.mDialogHandler.addDialogActionListener(DialogFactory.Action.FOLDER_NAME.mDialogActionCode, this);

        this.mDropTarget = new OpenFolderDropTarget(scene);
        // Registering the drop target lets its onModelChanged cancel a drag whose item has left
        // the model.
        this.mModel.addModelObserver(this.mDropTarget);

        this.mFragmentHandler = fragmentHandler;
        this.mAppContextMenuManager = appMenuManager;
    }

    /**
     * Does nothing unless open. Cancels any pending drop animation before the view closes, then
     * announces the closing when accessibility exists and is enabled.
     */
    public final void close(boolean z) {
        if (this.mIsOpen) {
            this.mTransferHandler.cancelDropAnimationIfNeeded();
            this.mView.close(z);
            this.mIsOpen = false;
            Accessibility accessibility = this.mScene.getAccessibility();
            if (accessibility != null && accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, this.mContext.getString(R.string.home_accessibility_folder_closed));
            }
        }
    }

    /**
     * True only when all three hold: a dragged view is set, a transfer is running and that
     * transfer belongs to this presenter's DragSource.
     */
    public final boolean isInTransfer() {
        return this.mDraggedView != null && this.mTransferHandler.isInTransfer() && this.mTransferHandler.isOurTransfer(this.mDragSource);
    }

    @Override
    public final void onDialogActionPerformed(int dialogActionCode, Bundle bundle) {
        // Handles only the folder-name action with a bundle; a missing "message" entry leaves the
        // name unchanged.
        if (dialogActionCode == DialogFactory.Action.FOLDER_NAME.mDialogActionCode
                && bundle != null) {
            String folderName = bundle.getString("message");
            if (folderName != null) {
                this.mModel.setFolderName(folderName);
                Accessibility accessibility = this.mScene.getAccessibility();
                if (accessibility.isEnabled()) {
                    String string = this.mScene.getContext().getString(R.string.home_accessibility_folder_renamed);
                    // The announcement string is a format that receives the new name.
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, String.format(string, folderName));
                }
            }
        }
    }

    @Override
    public final void onAddItem(Item item) {
        // Closes the folder first, then forwards the item to mAddItemListener.
        close(true);
        this.mAddItemListener.onAddItem(item);
    }

    @Override
    public final void onFolderNameChanged() {
    }

    @Override
    public final void onBelowMinimumNumberOfFolderItems() {
    }

    @Override
    public final void onClicked(PageItemView itemView) {
        Item item = itemView.mItem;
        // Records the view and counts a start only when the view reports the click as handled.
        if (itemView.doHandleClick(this.mContext)) {
            this.mClickedView = itemView;
            this.mStatisticsManager.incrementStartCount(item);
        }
    }

    @Override
    public final void onLongPress(final PageItemView longPressedView) {
        // The context menu opens on every long press, before the drag checks below; when a drag
        // follows, over closes the menu once the pointer moves past the touch slop.
        this.mAppContextMenuManager.openMenu(longPressedView, this.mAdapter.mGrid, new AppContextMenuView.MenuViewListener() {
            // Item captured at press time, used by the uninstall and app-info actions.
            final Item mItem = longPressedView.mItem;

            @Override public final void removeAppShortcut() {
                OpenFolderPresenter.this.mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            @Override public final void resizeWidget() {
            }

            @Override public final void uninstallApp() {
                for (OpenFolderPresenterListener listener : OpenFolderPresenter.this.mListeners) {
                    listener.onUninstall(this.mItem);
                }
                OpenFolderPresenter.this.mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            @Override public final void showAppInfo() {
                ShortcutUtils.startAppInfoActivity(OpenFolderPresenter.this.mContext, this.mItem);
            }

            // Closes the menu and the folder before opening the widgets menu for the package.
            @Override public final void addWidgets(UserPackage userPackage) {
                OpenFolderPresenter.this.mAppContextMenuManager.closeMenuIfNeeded(true);
                OpenFolderPresenter.this.close(false);
                OpenFolderPresenter.this.mFragmentHandler.openCuiWidgetsMenuForPackage(userPackage);
            }

            @Override public final void onMenuClosed() {
            }

            @Override public final void closeMenu() {
                OpenFolderPresenter.this.mAppContextMenuManager.closeMenuIfNeeded(false);
            }

            @Override public final void renameFolder() {
            }
        }, this.mView, this, this.mFragmentHandler.isHomeInMultiWindowMode(), DisplayData.getTopInset());
        // No drag starts while another transfer runs or in multi-window mode; the menu stays open
        // in those cases.
        if (this.mTransferHandler.isInTransfer()) {
            return;
        }

        if (this.mFragmentHandler.isHomeInMultiWindowMode()) {
            return;
        }

        // Starting a drag records the dragged view, starts the transfer with mDragSource and sets
        // both the hole and the original position to the item's slot. For example, an item at
        // position 3 makes hole 3 before its view is hidden, and the listeners are told last.
        if (longPressedView.isDraggable()) {
            this.mView.cancelItemPressed();
            this.mDraggedView = longPressedView;
            this.mTransferHandler.startTransfer(this.mDragSource, 4, new OpenFolderTransferable(longPressedView));
            OpenFolderAdapter adapter = this.mAdapter;
            int position = longPressedView.mItem.mLocation.position;
            adapter.mHolePosition = position;
            adapter.mOriginalPosition = position;
            adapter.mObservable.notifyContentChanged();
            this.mDraggedView.setVisible(false);
            Item item = longPressedView.mItem;
            for (OpenFolderPresenterListener listener : this.mListeners) {
                listener.onFolderItemDragged(item);
            }
        }
    }
}
