/*
 * Presents the stage: it runs edit and transfer modes, item clicks, long presses and show or hide
 * fades over a StageView and a StageModel. A long press may open the app context menu. If the view
 * is draggable and the other guards pass, the long press also takes the item out of the model,
 * records it as the picked-up drag item and starts a transfer with the inner drag source. That
 * drag source ends the drag: on cancel it puts the item back into the model, and on a drop outside
 * the stage it removes or deletes it. Both paths clear mDragItem and the adapter's picked-up item.
 * Listeners in mListeners hear mode changes and drags, and mAnimation holds at most one fade,
 * which is cancelled before another starts.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.util.Log;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.AnimationListenerAdapter;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.flix.components.util.CancelableComponentAnimation;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.presenter.view.FolderItemView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.shortcut.AppContextMenuView;
import com.velnenor.home.shortcut.ShortcutUtils;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.transfer.DragSource;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.PageItemViewTransferable;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class StagePresenter extends PageViewPresenter implements PageItemViewListener {

    public interface StagePresenterListener {
        void onEditModeEnter();
        void onEditModeExit();

        void onTransferModeEnter();
        void onTransferModeExit();

        void onItemDragged(Item item);
    }

    /**
     * The show fade uses the accelerate interpolator and the hide fade the decelerate one; both
     * fades last ANIMATION_DURATION.
     */
    private static final Interpolator ANIM_SHOW_INTERPOLATOR
            = HomeAnimationUtils.getAccelerateInterpolator();

    private static final Interpolator ANIM_HIDE_INTERPOLATOR
            = HomeAnimationUtils.getDecelerateInterpolator();

    private static final long ANIMATION_DURATION = 300L;

    /**
     * Number of application starts tracked per session
     */
    private static int sSessionAppStartCount = 0;

    /**
     * Ends a drag started in onLongPress, where the item was already removed from the model and
     * its view hidden.
     */
    private final DragSource mDragSource = new DragSource() {
        @Override
        public DropLocation onTransferCanceled(Transferable transferable) {
            Component component = transferable.getComponent();
            Item item = transferable.getItem();
            // Both the component and the item are needed to put the item back in the model.
            DropLocation dropLocation = null;
            // Both the component and the item must be present; otherwise the item is only logged,
            // never re-added, and null is returned.
            if (component == null || item == null) {
                Log.e("StagePresenter", "Item + " + item + " couldn't be added"
                        + " back to the model  due to  comp " + component + " item " + item);
            } else {
                // The view hidden at pickup is shown again before the item is re-added.
                component.setVisible(true);
                // With arrangeItems false, the pack before the add keeps the other items'
                // positions. If the original slot is refused, the next-available search steps
                // forward modulo the maximum: with a maximum of 5, an item at position 4 is tried
                // next at 0, then 1.
                boolean added = mStageModel.addItemInPosition(item,
                        item.mLocation.position, false);
                if (!added) {
                    // Attempt to add the icon to the next free spot.
                    added = mStageModel.addItemInNextAvailablePosition(item);
                }
                // A drop location is returned only when the item got back into the model and the
                // handler expects a drop animation; the adapter then marks the item as
                // drop-animated and refreshes it.
                if (added && mTransferHandler.isPreparedForDropAnimation()) {
                    // Prepare drop animation.
                    dropLocation = mPageViewGroup.getDropLocation(item.mUniqueId);
                    if (dropLocation != null) {
                        mAdapter.mDropAnimatedItem = item;
                        mAdapter.onModelItemChanged(item);
                    }
                }

            }
            // Cleared on every cancel, even a failed re-add, so isDragLocal turns false.
            mDragItem = null;
            mAdapter.mPickedUpItem = null;

            return dropLocation;
        }

        @Override
        public void onTransferCompleted(Transferable transferable, DropEvent event) {
            // Items dropped outside the stage are taken out of the stage model.
            if (event != null && !event.isLocal && transferable != null) {
                Item item = transferable.getItem();
                // When flag 2 is set in the target actions, the item goes through deleteItem; any
                // other non-local drop uses removeItem.
                if (HomeUtils.hasFlag(event.targetActions, 2)) {
                    mStageModel.deleteItem(item);
                } else {
                    mStageModel.removeItem(item);
                }
                // The single affected item is passed to updateModel, and the tracking event
                // reports the item's location position as its value.
                List<Item> changedItems = Collections.singletonList(item);
                mStageModel.updateModel(changedItems);

                GaTracking.sendEvent(getTrackingCategory(), "ItemRemoved",
                        GaTracking.getTrackingName(item), item.mLocation.position);
            }
            mDragItem = null;
            mAdapter.mPickedUpItem = null;
        }
    };

    /**
     * Notified in list order by the mode and drag methods. The list is iterated directly, so
     * adding or removing a listener from inside a callback would throw
     * ConcurrentModificationException.
     */
    public final ArrayList<StagePresenterListener> mListeners = new ArrayList<StagePresenterListener>();

    private final TransferHandler mTransferHandler;

    final StageModel mStageModel;
    /**
     * Created once in the constructor with this presenter. StageBoundsChangeListener resizes it,
     * and layoutDropTarget places it.
     */
    final StageDropTarget mDropTarget;
    StageView mStageView;
    StageAdapter mAdapter;

    /**
     * Replaced by updateConfiguration; mStageGrid is the grid handed to the context menu on long
     * press.
     */
    Grid mStageGrid;
    Grid mOpenFolderGrid;

    /**
     * Recomputed from the scene on every updateConfiguration.
     */
    boolean mLandscape;
    public boolean mIsInEditMode = false;
    public boolean mInTransferMode;

    /**
     * Non-null only from a long-press pickup until the drag source cancels or completes that drag.
     */
    PageItemView mDragItem;
    /**
     * Set while a springy fade runs; its end listener or stopAnimationsIfNeeded sets it back to
     * null.
     */
    private CancelableComponentAnimation mAnimation;

    public StagePresenter(Scene scene, StageModel stageModel, StatisticsManager statisticsManager,
            Grid grid, TransferHandler transferHandler, ItemCreator itemCreator,
            PackageHandler packageHandler, IntentHandler intentHandler,
            DialogHandler dialogHandler, FragmentHandler fragmentHandler, UserSettings userSettings,
            AppContextMenuManager appContextMenuManager) {

        super(scene, stageModel, intentHandler, dialogHandler, fragmentHandler,
                packageHandler, statisticsManager, userSettings, appContextMenuManager);
        mStageModel = stageModel;
        mTransferHandler = transferHandler;

        mDropTarget = new StageDropTarget(scene, stageModel, itemCreator, this,
                appContextMenuManager, transferHandler);

        setOpenFolderListener(new StageOpenFolderListener());
        // Sets the initial grid and orientation; the adapter notification inside is skipped while
        // mAdapter is null.
        updateConfiguration(grid);
    }

    /**
     * Toggles the click sound of every item view on every page. Entering edit mode turns it off,
     * and leaving edit mode turns it back on.
     */
    private void setPageViewClickSoundEnabled(boolean enabled) {
        Iterator<PageView> pageViewIterator = mStageView.getPageIterator().iterator();
        while (pageViewIterator.hasNext()) {
            PageView pageView = pageViewIterator.next();
            for (PageItemView pageItemView : pageView.mPageItems.getTypedIterator()) {
                pageItemView.enableClickSoundIfNeeded(enabled);
            }
        }
    }

    /**
     * A repeated call while already in edit mode does nothing. Entering resets
     * mTrackUninstallCount, which exitEditMode later sends as the event value.
     */
    public void enterEditMode() {
        if (!mIsInEditMode) {
            mTrackUninstallCount = 0;
            mIsInEditMode = true;
            setPageViewClickSoundEnabled(false);
            for (StagePresenterListener l : mListeners) {
                l.onEditModeEnter();
            }
        }
    }

    public void enterTransferMode() {
        if (!mInTransferMode) {
            mInTransferMode = true;

            // Transfer mode is recorded even during edit mode, but listeners hear
            // onTransferModeEnter only outside edit mode.
            if (!mIsInEditMode) {
                for (StagePresenterListener l : mListeners) {
                    l.onTransferModeEnter();
                }
            }
        }
    }

    /**
     * Does nothing unless edit mode is active, so exit listeners and the tracking event fire once
     * per entry.
     */
    public void exitEditMode() {
        if (mIsInEditMode) {
            mIsInEditMode = false;
            setPageViewClickSoundEnabled(true);
            for (StagePresenterListener l : mListeners) {
                l.onEditModeExit();
            }

            GaTracking.sendEvent(getTrackingCategory(), "EditMode",
                    "", mTrackUninstallCount);
        }
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public Grid getOpenFolderGrid() {
        return mOpenFolderGrid;
    }

    public void hide(boolean isSpringy) {
        // Any running fade is cancelled first, so a hide interrupts a show mid-way. A springy hide
        // fades descendant alpha from 1 to 0 and turns the view invisible at the end; otherwise
        // both change at once.
        if (isSpringy) {
            stopAnimationsIfNeeded();

            mAnimation = new CancelableComponentAnimation(mStageView, ANIMATION_DURATION);
            mAnimation
                    .setInterpolator(ANIM_HIDE_INTERPOLATOR)
                    .setDescendantAlpha(1, 0)
                    .setInvisibleOnEnd(true)
                    .addListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(ComponentAnimation animation) {
                            mAnimation = null;
                        }
                    });
            mScene.addTask(mAnimation);
            mScene.invalidate();
        } else {
            stopAnimationsIfNeeded();

            mStageView.setDescendantAlpha(0);
            mStageView.setVisible(false);
            mScene.invalidate();
        }
    }

    @Override
    protected int incrementTrackSessionAppStartCount() {
        // Pre-increments, so the first call returns 1. The counter is static, so all
        // StagePresenter instances share it.
        return ++sSessionAppStartCount;
    }

    public boolean isDragLocal() {
        return mDragItem != null;
    }

    /**
     * True while transfer mode is set or a folder is open, and only while the stage view is
     * visible.
     */
    public boolean isUserInteracting() {
        return (mInTransferMode || mFolderOpener.mIsOpen) && mStageView.isVisible();
    }

    /**
     * Called by StageBoundsChangeListener after each resize, so the drop target is re-placed
     * against the resized stage view.
     */
    final void layoutDropTarget() {
        Layouter.place(mDropTarget, 0.5f, 0, mStageView, 0.5f, 0);
    }

    /**
     * Views without an item are ignored. A click that closes an open context menu is consumed, and
     * in edit mode any click just leaves edit mode; only in normal mode is the item handled.
     */
    @Override
    public void onClicked(PageItemView view) {
        if (view == null) {
            return;
        }

        Item item = view.mItem;
        if (item == null) {
            return;
        }

        if (mAppContextMenuManager.closeMenuIfNeeded(false)) {
            // Avoid clicks while closing menu.
        } else if (mIsInEditMode) {
            exitEditMode();
        } else {
            handleItemViewClickInNormalMode(view, item);
        }
    }

    @Override
    public void onDestroy() {
        // Destroys the stage view and drops all listeners before the superclass teardown runs.
        mStageView.onDestroy();
        mListeners.clear();
        super.onDestroy();
    }

    @Override
    public void onLongPress(final PageItemView view) {
        // The menu opens only if no menu was just closed and the desktop is shown. The drag checks
        // below run on their own, so one long press can both open the menu and pick up the item.
        if (mAppContextMenuManager.closeMenuIfNeeded(false) || !mFragmentHandler.isDesktopShown()) {
            // A menu was just closed or the desktop is not shown, so no menu is opened.
        } else {
            // The ongoing touch on the stage view is cancelled before the menu opens.
            mScene.cancelTouch(mStageView);
            mAppContextMenuManager.openMenu(view, mStageGrid, new AppContextMenuView.MenuViewListener() {

                /** The item that the long click was monitored upon. */
                private final Item mItem = view.mItem;

                @Override
                public void onMenuClosed() {
                }

                @Override
                public void closeMenu() {
                    mAppContextMenuManager.closeMenuIfNeeded(false);
                }

                @Override
                public void resizeWidget() {
                    // Stage items are not resized.
                }

                @Override
                public void addWidgets(UserPackage appInfo) {
                    mAppContextMenuManager.closeMenuIfNeeded(false);
                    mFragmentHandler.openCuiWidgetsMenuForPackage(appInfo);
                }

                // Actions that leave the menu close it first and then act on the item captured at
                // long press.
                @Override
                public void uninstallApp() {
                    mAppContextMenuManager.closeMenuIfNeeded(false);
                    handleUninstall(mItem);
                }

                @Override
                public void showAppInfo() {
                    ShortcutUtils.startAppInfoActivity(mContext, mItem);
                }

                @Override
                public void renameFolder() {
                    // Renaming applies only to folder views; for any other view the menu stays
                    // open.
                    if (view instanceof FolderItemView) {
                        mFolderOpener.showRenameFolderDialog((FolderItemView) view);
                        mAppContextMenuManager.closeMenuIfNeeded(false);
                    }
                }

                @Override
                public void removeAppShortcut() {
                    // Only closes the menu; the stage model is not changed.
                    mAppContextMenuManager.closeMenuIfNeeded(false);
                }

            }, mStageView.getParent(), mAddItemListener,
                    mFragmentHandler.isHomeInMultiWindowMode(), DisplayData.getTopInset());
        }
        // No drag starts while another transfer is running, while a page is being dragged, or
        // while the stage is not set to visible.
        if (mTransferHandler.isInTransfer() || isGoogleNowPageDragged() || !mStageView.isSetToVisible()) {
            return;
        }
        // Pickup hides the view, removes the item from the model, records it as picked up and as
        // the drag item, and then starts the transfer. The drag source later puts the item back or
        // removes it for good.
        if (view.isDraggable()) {
            mScene.cancelTouch(mStageView.getScrollableContent());

            view.setVisible(false);
            mStageModel.removeItem(view.mItem);
            mAdapter.mPickedUpItem = view.mItem;
            mDragItem = view;
            Transferable transferable = new StageTransferable(view);
            mTransferHandler.startTransfer(mDragSource, 4, transferable);

            for (StagePresenterListener l : mListeners) {
                l.onItemDragged(view.mItem);
            }
            // Reset on every new pickup, so each drag starts with the item treated as still at its
            // original location.
            mDropTarget.mIsItemDraggedOutsideOriginalLocation = false;
        }
    }

    public void show(boolean isSpringy) {
        // The view becomes visible as the fade starts and descendant alpha goes from 0 to 1. The
        // instant path sets full alpha and visibility directly.
        if (isSpringy) {
            stopAnimationsIfNeeded();

            mAnimation = new CancelableComponentAnimation(mStageView, ANIMATION_DURATION);
            mAnimation.setInterpolator(ANIM_SHOW_INTERPOLATOR)
                    .setDescendantAlpha(0, 1)
                    .setVisibleOnStart()
                    .addListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(ComponentAnimation animation) {
                            mAnimation = null;
                        }
                    });
            mScene.addTask(mAnimation);
            mScene.invalidate();
        } else {
            stopAnimationsIfNeeded();

            mStageView.setDescendantAlpha(1);
            mStageView.setVisible(true);
            mScene.invalidate();
        }
    }

    public void stopAnimationsIfNeeded() {
        // Cancels the fade and removes its task from the scene; when no fade is running, nothing
        // happens.
        if (mAnimation != null) {
            mAnimation.cancel();
            mScene.removeTask(mAnimation);
            mAnimation = null;
        }
    }

    /**
     * Stores the new grid and recomputes the landscape flag. Once an adapter exists, it is told
     * that the content changed.
     */
    public void updateConfiguration(Grid grid) {
        mStageGrid = grid;
        mLandscape = LayoutUtils.useLandscapeLayout(mScene);
        if (mAdapter != null) {
            mAdapter.mObservable.notifyContentChanged();
        }
    }

    /**
     * Stage items always drag as a single cell, with one column and one row.
     */
    private static final class StageTransferable extends PageItemViewTransferable {
        public StageTransferable(PageItemView parent) {
            super(parent);
        }

        @Override
        public int getColSpan() {
            return 1;
        }

        @Override
        public int getRowSpan() {
            return 1;
        }
    }

    private final class StageOpenFolderListener extends FolderOpener.OpenFolderListener.Adapter {

        @Override
        public void onFolderClosed(boolean shouldFollowFinger) {
            // On close, the listener unregisters itself from the folder opener. A close that
            // should follow the finger enters transfer mode while the stage is visible.
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);

            if (shouldFollowFinger && mStageView.isVisible()) {
                enterTransferMode();
            }

            // The status bar comes back only when neither edit mode nor a transfer is active.
            if (!mIsInEditMode && !mTransferHandler.isInTransfer()) {
                mFragmentHandler.showStatusBar(true);
            }
        }

        @Override
        public void onFolderOpen() {
            // Hides the status bar for as long as a folder is open.
            mFragmentHandler.showStatusBar(false);
        }

        @Override
        public void onUninstall(Item item) {
            handleUninstall(item);
        }
    }
}
