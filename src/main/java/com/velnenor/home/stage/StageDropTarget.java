/*
 * Handles drag-and-drop onto the stage grid, responding to the transfer system's enter, over,
 * exit, yield and drop callbacks. enter opens a hole at the pointer's cell and shows a drop hint.
 * Each over call maps the pointer to a grid cell and then does one of three things: shift a
 * neighbouring item aside, show a folder hint over an item, or move the drop hint. exit and
 * cleanup undo all per-drag state. drop reads the last hinted cell from mLocation and either
 * creates a folder, adds to a folder, places a new item or rejects. The inner
 * StageFolderHintManager reads and writes this class's hint fields, so folder-hint state is shared
 * between both classes.
 */
package com.velnenor.home.stage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.desktop.HintView;
import com.velnenor.home.folder.FolderHintManager;
import com.velnenor.home.presenter.DropHintHelper;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * {@link DropTarget} implementation for the stage.
 */
public final class StageDropTarget extends Component implements DropTarget {

    /**
     * Adapter that turns a column and row into an ItemLocation and receives change notifications.
     * The constructor does not set it, but enter, over and drop dereference it, so it must be
     * assigned before a drag reaches this target.
     */
    StageAdapter mAdapter;

    /**
     * Stage view used to project screen points, map coordinates to cells, supply hint pivots and
     * drop locations. It is assigned outside the constructor and is used by cleanup, so it must be
     * set before any callback runs.
     */
    StageView mStageView;

    /**
     * Page item view hidden while a folder hint is shown; it is set by the folder hint manager and
     * handed back to it on reset.
     */
    private PageItemView mHiddenView = null;

    /** The previously active position for the item being hovered over. */
    private final ItemLocation mLocation = new ItemLocation(Integer.MAX_VALUE, -1, -1, -1, 1, 1);

    private final StagePresenter mStagePresenter;

    private final StageModel mStageModel;

    final DropHintHelper mDropHintHelper;

    private final ItemCreator mItemCreator;

    final AppContextMenuManager mAppContextMenuManager;

    /** A handler for things that needs to run in the main thread */
    private final Handler mMainThreadHandler;

    /**
     * Unique id of the item whose view is hidden behind the folder hint, or this sentinel when
     * none is. drop creates a folder only when the overlapped item's id equals this value, so a
     * folder is created only if over had shown the folder hint for that exact item.
     */
    private long mHiddenItemId = -9223372036854775807L;

    private Image mFolderHintView = null;

    private final TransferHandler mTransferHandler;

    /** The manager for displaying folder hints */
    private final StageFolderHintManager mFolderHintManager;

    /**
     * Last pointer position projected into stage-view coordinates. over clones it before
     * overwriting, so the difference between the two gives the drag direction.
     */
    private final float[] mCoordsOver = new float[2];

    /**
     * Becomes true on exit or when over hovers a cell other than the item's own location; cleanup
     * does not clear it.
     */
    boolean mIsItemDraggedOutsideOriginalLocation;

    /** The x-position if the starting point where the drag operation over the grid started. */
    private float mStartX;

    /** The y-position if the starting point where the drag operation over the grid started. */
    private float mStartY;

    /** The maximum value the drag operation must have exceed from the starting point before
     * closing the shortcut menu if it was previously opened.*/
    private float mMaxDistanceBeforeClosingShortcutMenu;

    /** The flag to whether or not the shortcut menu should be closed if it is opened. */
    private boolean mShouldCloseShortcutMenu;

    /** The folder the the item is currently overlapping */
    private long mOverlappedFolderId = -1;

    /** The current tracker of item movement. */
    private final MovementBoundsCalculator mMovementBoundsCalculator;

    /**
     * Supplies hint coordinates; while it is null, displayHint shows no drop hint and leaves
     * mLocation unchanged.
     */
    StageHintPositionCalculator mStageHintPositionCalculator;

    /**
     * Instantiates a new {@link StageDropTarget}.
     *
     * @param scene
     * The scene.
     * @param stageModel
     * The stage model.
     * @param itemCreator
     * The item creator
     * @param stagePresenter
     * The stage pageview presenter.
     * @param appContextMenuManager
     * The AppContextMenuManager
     * @param transferHandler
     * The TransferHandler
     */
    public StageDropTarget(Scene scene, StageModel stageModel, ItemCreator itemCreator,
            StagePresenter stagePresenter, AppContextMenuManager appContextMenuManager,
            TransferHandler transferHandler) {
        super(scene);
        setId(R.id.stage_droparea);
        mItemCreator = itemCreator;
        mStagePresenter = stagePresenter;
        mAppContextMenuManager = appContextMenuManager;
        mTransferHandler = transferHandler;
        mStageModel = stageModel;
        mDropHintHelper = new DropHintHelper(mStageModel, PageItemViewFactory.getFactory(),
                mStageModel.getPageViewName());
        // Bound to the main looper, so item-creator results and folder-hint runnables run on the
        // main thread whichever thread posts them.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
        mFolderHintManager = new StageFolderHintManager(scene);
        mMovementBoundsCalculator = new MovementBoundsCalculator();
    }

    /**
     * Undoes everything a hover set up: hints, the recorded location, the folder hint, the model's
     * hole, the view's transfer state and the item packing. notifyHintHelper is only forwarded to
     * resetFolderHint.
     */
    private void cleanup(boolean notifyHintHelper) {
        mDropHintHelper.stopHinting(false);
        // Position MAX_VALUE with -1 fields marks "no hovered cell", so the next hovered cell
        // never compares equal to it.
        mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
        mOverlappedFolderId = -1;
        resetFolderHint(notifyHintHelper);
        mStageModel.setHolePosition(Integer.MIN_VALUE);
        mStageView.cleanupAfterTransfer();
        mStageModel.packItems(-1, true);
    }

    /**
     * Builds a folder holding targetItem and folderItem, which is either the dragged item or one
     * freshly created from it, and places the folder at the target's location. A local dragged
     * item is first removed from the model, and every removed item is passed to updateModel so the
     * view reflects the removal.
     */
    private void createNewFolderItem(Item draggedItem, Item targetItem, Item folderItem,
            boolean local, DropCallback dropCallback) {
        List<Item> folderItems = new ArrayList<Item>(2);
        folderItems.add(targetItem);
        folderItems.add(folderItem);
        FolderItem folder = mItemCreator.createFolder(folderItems);
        folder.setPageViewName(mStageModel.getPageViewName());
        folder.setLocation(targetItem.mLocation);

        List<Item> toUpdate = new ArrayList<Item>(2);
        if (local) {
            // The dragged item comes from this stage.
            mStageModel.removeItem(draggedItem);
            toUpdate.add(draggedItem);
        }

        mStageModel.removeItem(targetItem);
        toUpdate.add(targetItem);
        // The folder is added only after the target is removed, so the target's cell is free for
        // the folder to take over.
        mStageModel.addItem(folder);
        mStageModel.syncFolder(folder);

        // Runs before updateModel, so the hole and hints are gone when the model update is
        // processed; false skips notifying the hint helper about the hidden view.
        cleanup(false);
        // Enable item animations for the next model update
        mStageView.mIsItemAnimationsEnabled = true;
        mStageModel.updateModel(toUpdate);

        DropEvent dropEvent =
                new DropEvent(false, 16, local);
        dropCallback.dropFinished(1, dropEvent);

        GaTracking.sendEvent(mStagePresenter.getTrackingCategory(),
                "FolderCreated", "", folder.mLocation.position);
    }

    /**
     * Clears any folder hint first. It then shows a drop hint at the cell unless a visible hint is
     * already there, and records the cell in mLocation, which drop later uses as its target. In
     * landscape the calculator is asked for vertical positions.
     */
    private void displayHint(Grid grid, ItemLocation location) {
        resetFolderHint(true);
        if (mStageHintPositionCalculator != null) {
            HintView hintView = mDropHintHelper.mHintViews.get(location);
            if (hintView == null || !hintView.isVisible()) {
                boolean vertical = mStagePresenter.mLandscape;
                float x = mStageHintPositionCalculator.getHintLocationX(grid, location, vertical);
                float y = mStageHintPositionCalculator.getHintLocationY(grid, location, vertical);
                mDropHintHelper.hint(location, x, y, mStageView.getHintPivotX(),
                        mStageView.getHintPivotY());
                mLocation.set(location);
            }
        }
    }

    /**
     * Passes the current folder hint view, hidden view and hidden id to the manager to undo, then
     * clears the id and hint view; mHiddenView is left set.
     */
    private void resetFolderHint(boolean notifyHintHelperAboutRecentlyHiddenView) {
        PageView pageView = mStageView.getPageView();
        mFolderHintManager.performReset(
                mFolderHintView, pageView, mHiddenView, mHiddenItemId,
                notifyHintHelperAboutRecentlyHiddenView);
        mHiddenItemId = -9223372036854775807L;
        mFolderHintView = null;
    }

    @Override
    public void drop(
            final Transferable transferable, final int dropAnimationType, Image textureView,
            final DropCallback dropCallback) {
        // Snapshot of the hovered cell: cleanup rewrites mLocation during this method, while the
        // asynchronous result listeners below still need the target cell.
        final ItemLocation location = ItemLocation.copy(mLocation);
        mAdapter.mPickedUpItem = null;
        // Rejects when the model refuses the item or no valid cell was hinted. It reports 0 to the
        // callback with no event and resets all hover state.
        if (!mStageModel.acceptItem(transferable.getItem()) || location == null
                || location.position < 0) {
            dropCallback.dropFinished(0, null);
            cleanup(true);
            return;
        }

        mStageView.prepareForDrop();
        // Disable item animations for the next model update
        mStageView.mIsItemAnimationsEnabled = false;

        final Item item = transferable.getItem();
        // Shared listener for the item-creator calls: onResult does nothing by default, and
        // onFailure is final, so every branch fails the same way. A failure shows a toast when a
        // message id is given, cleans up and reports 0.
        class ResultBase implements ItemCreator.ResultListener {
            @Override
            public void onResult(Item item) {
            }

            @Override
            public final void onFailure(int messageId) {
                if (messageId != 0) {
                    Toast.makeText(mStagePresenter.getContext(), messageId, Toast.LENGTH_SHORT)
                            .show();
                }
                cleanup(true);
                dropCallback.dropFinished(0, null);
            }
        }

        // The branch is chosen from the item at the target cell. If the folder hint was shown for
        // that item and a container can be made, a folder is created. Otherwise, if the item
        // accepts the dragged one, the dragged item is added to it. An empty cell places a new
        // item, and anything else is rejected.
        final Item overlappedItem = mStageModel.getItemAtLocation(location);
        boolean isOverlappedFolderFirstHint = overlappedItem != null &&
                overlappedItem.mUniqueId == mHiddenItemId;
        boolean isCreatingFolder = isOverlappedFolderFirstHint &&
                StageModel.canCreateContainer(item, overlappedItem);
        boolean addingToFolder =
                overlappedItem != null && StageModel.acceptItem(overlappedItem, item);
        boolean newItem = overlappedItem == null;
        final boolean isDragLocal = mStagePresenter.isDragLocal();

        if (isCreatingFolder) {
            // When dropAnimationType is 16, a new item is created from the dragged one and that
            // result goes into the folder; otherwise the dragged item itself is used
            // synchronously.
            if (dropAnimationType == 16) {
                mItemCreator.create(item,
                        new ResultBase() {
                            @Override
                            public void onResult(Item folderItem) {
                                createNewFolderItem(item, overlappedItem, folderItem, isDragLocal,
                                        dropCallback);
                            }
                        }, mMainThreadHandler);
            } else {
                createNewFolderItem(item, overlappedItem, item, isDragLocal, dropCallback);
            }
            // Announces folder creation to accessibility services right after the request is made,
            // even while an asynchronous creation is still pending.
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                String announcement =
                        mStagePresenter.getContext().getString(
                                R.string.home_accessibility_folder_created);
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, announcement);
            }
        } else if (addingToFolder) {
            final DropEvent dropEvent =
                    new DropEvent(false, 8,
                            isDragLocal);
            final ResultBase addItemToFolder = new ResultBase() {
                @Override
                public void onResult(Item folderItem) {
                    // Syncs the folder and counts its items before reporting, so the analytics
                    // event carries the size after the addition.
                    mStageModel.syncFolder((FolderItem) folderItem);
                    int numberOfItemsInFolder = mStageModel.getNumberOfItemsInFolder(
                            (FolderItem) folderItem);
                    GaTracking.sendEvent(
                            mStagePresenter.getTrackingCategory(),
                            "AppAddedToFolder",
                            "", numberOfItemsInFolder);
                    // A local drag removes the item from its old stage cell before the model
                    // update. A drag from elsewhere only needs observers told that content
                    // changed.
                    if (isDragLocal) {
                        mStageModel.removeItem(item);
                        cleanup(false);
                        mStageModel.updateModel(Collections.singletonList(item));
                        dropCallback.dropFinished(1, dropEvent);
                    } else {
                        cleanup(true);
                        mAdapter.mObservable.notifyContentChanged();
                        dropCallback.dropFinished(1, dropEvent);
                    }
                }
            };
            // Chains creation and addition, both delivered on the main handler; a failure in
            // either step ends in ResultBase.onFailure.
            if (dropAnimationType == 16) {
                mItemCreator.create(item, new ResultBase() {
                    @Override
                    public void onResult(Item i) {
                        mItemCreator.addItemToFolder(
                                overlappedItem, i, addItemToFolder, mMainThreadHandler);
                    }
                }, mMainThreadHandler);
            } else {
                // The application will be added to an already existing folder.
                mItemCreator.addItemToFolder(
                        overlappedItem, item, addItemToFolder, mMainThreadHandler);
            }
        } else if (newItem) {
            // A local drop moves the existing item. The drag item is made visible again, and
            // isMove compares old and new cells so analytics record only real moves. The move is
            // accepted only if the item belongs to this stage's page view.
            if (isDragLocal) {
                DropLocation dropLocation = null;
                mStagePresenter.mDragItem.setVisible(true);
                boolean isMove = !item.mLocation.equals(location);
                item.setLocation(location);
                if (item.getPageViewName().equals(mStageModel.getPageViewName())) {
                    if (mStageModel.addItemToStage(item)) {
                        // A drop location is looked up only when the transfer handler is ready to
                        // animate. A location that is found marks the item as drop-animated in the
                        // adapter before the change notification.
                        if (mTransferHandler.isPreparedForDropAnimation()) {
                            dropLocation = mStageView.getDropLocation(item.mUniqueId);
                        }
                        if (dropLocation != null) {
                            mAdapter.mDropAnimatedItem = item;
                            mAdapter.onModelItemChanged(item);
                        }
                        DropEvent dropEvent = new DropEvent(false,
                                4, true, dropLocation);
                        dropCallback.dropFinished(1, dropEvent);
                        if (isMove) {
                            GaTracking.sendEvent(mStagePresenter.getTrackingCategory(),
                                    "ItemMoved", "", location.position);
                        }
                    } else {
                        Log.e("StageDropTarget", "Item " + item.getPackageName()
                                + " not added to the stage.");
                        dropCallback.dropFinished(0, null);
                    }
                } else {
                    Log.e("StageDropTarget", "Item " + item.getPackageName() +
                            " to move not part of the stage context");
                    dropCallback.dropFinished(0, null);
                }
                // In the local branch cleanup runs after dropFinished, on success and failure
                // alike.
                cleanup(true);
            } else {
                // An item from elsewhere is copied, or created when dropAnimationType is 16, then
                // placed at the snapshot cell. The result is 1 with an event only when
                // addItemToStage succeeds, and resources load only for added items. The analytics
                // event is sent either way.
                ResultBase copyItem = new ResultBase() {
                    @Override
                    public void onResult(Item i) {
                        i.setPageViewName(mStageModel.getPageViewName());
                        i.setLocation(location);
                        DropLocation dropLocation = null;
                        boolean addedItem = mStageModel.addItemToStage(i);
                        if (addedItem && mTransferHandler.isPreparedForDropAnimation()) {
                            dropLocation = mStageView.getDropLocation(i.mUniqueId);
                        }
                        if (dropLocation != null) {
                            mAdapter.mDropAnimatedItem = i;
                            mAdapter.onModelItemChanged(i);
                        }
                        cleanup(true);
                        DropEvent dropEvent = new DropEvent(false,
                                4, false, dropLocation);
                        dropCallback.dropFinished(addedItem ? 1 : 0, addedItem ? dropEvent : null);
                        if (addedItem) {
                            mStageModel.loadItemResource(i);
                        }
                        GaTracking.sendEvent(mStagePresenter.getTrackingCategory(),
                                "ItemAdded", GaTracking.getTrackingName(item),
                                i.mLocation.position);
                    }
                };
                if (dropAnimationType == 16) {
                    mItemCreator.create(item, copyItem, mMainThreadHandler);
                } else {
                    mItemCreator.copy(item, copyItem, mMainThreadHandler);
                }
            }
        } else {
            dropCallback.dropFinished(0, null);
            cleanup(true);
        }
        // Runs synchronously, before any asynchronous creator result arrives.
        mDropHintHelper.stopHinting(true);
    }

    @Override
    public boolean enter(Transferable transferable, Image image, TransferEvent event) {
        // Returns true even when it skips setup: for a null transferable, one without hinting, or
        // an item the model refuses.
        if (transferable == null || !transferable.supportsHinting() ||
                !mStageModel.acceptItem(transferable.getItem())) {
            return true;
        }
        // The start point and touch slop let over close the shortcut menu once the drag really
        // moves.
        mStartX = event.xScreenItemPosition;
        mStartY = event.yScreenItemPosition;
        mShouldCloseShortcutMenu = true;
        mMaxDistanceBeforeClosingShortcutMenu = ViewConfiguration.get(
                mScene.getContext()).getScaledTouchSlop();
        Grid grid = mStagePresenter.mStageGrid;
        if (transferable.getComponent() != null && image != null) {
            mDropHintHelper.setView(mStageView);
            mDropHintHelper.setupHint(transferable, grid.mCellWidth, grid.mCellHeight);
        }

        mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
        if (!mStageModel.isFull()) {
            mStageView.prepareForIncomingTransfer();
            ComponentTransform.projectScreenPointOnComponent(mStageView,
                    event.xScreenItemPosition, event.yScreenItemPosition, mCoordsOver);
            // Clamps into the grid, so a pointer left of the stage (col -1) maps to column 0. In a
            // 5-column grid, col 7 maps to 4.
            int col = MathUtil.clamp(mStageView.getCol((int) mCoordsOver[0]), 0, grid.mCols - 1);
            int row = MathUtil.clamp(mStageView.getRow((int) mCoordsOver[1]), 0, grid.mRows - 1);
            ItemLocation l = mAdapter.getLocationForColRow(col, row);
            // An empty model only notifies observers and gets no hole; otherwise items are packed
            // around a hole at the hovered cell.
            if (mStageModel.isEmpty()) {
                mAdapter.mObservable.notifyContentChanged();
            }
            if (mDropHintHelper.mModel.getItemAtLocation(l) != null) {
                Item.isMovable();
            }
            displayHint(grid, l);

            // Do not use hole when the model is empty
            if (!mStageModel.isEmpty()) {
                mStageModel.setHolePosition(l.position);
                mStageModel.packItems(l.position, true);
            }
        }
        return true;
    }

    @Override
    public void exit(Image image) {
        // Leaving the stage counts as leaving the original location; cleanup(true) removes the
        // hole, hints and folder hint.
        mIsItemDraggedOutsideOriginalLocation = true;
        cleanup(true);
    }

    @Override
    public void over(Transferable transferable, TransferView transferView, TransferEvent event) {
        Item item = transferable.getItem();
        Grid grid = mStagePresenter.mStageGrid;

        if (!transferable.supportsHinting() || !mStageModel.acceptItem(item)) {
            return;
        }
        // Closes the shortcut menu once per enter when movement on either axis exceeds the touch
        // slop. For example, with a slop of 24 and dx of 30, the close is posted to the main
        // thread and the flag is cleared.
        if (mShouldCloseShortcutMenu) {
            float dx = Math.abs(mStartX - event.xScreenItemPosition);
            float dy = Math.abs(mStartY - event.yScreenItemPosition);
            if (dx > mMaxDistanceBeforeClosingShortcutMenu ||
                    dy > mMaxDistanceBeforeClosingShortcutMenu) {
                mShouldCloseShortcutMenu = false;
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mAppContextMenuManager.closeMenuIfNeeded(false);
                    }
                });
            }
        }
        // Keeps the previous projected point so delta below can tell which way the pointer moved.
        float[] oldCoords = mCoordsOver.clone();
        ComponentTransform.projectScreenPointOnComponent(mStageView, event.xScreenItemPosition,
                event.yScreenItemPosition, mCoordsOver);
        int col = MathUtil.clamp(mStageView.getCol((int) mCoordsOver[0]), 0, grid.mCols - 1);
        int row = MathUtil.clamp(mStageView.getRow((int) mCoordsOver[1]), 0, grid.mRows - 1);
        ItemLocation l = mAdapter.getLocationForColRow(col, row);

        mIsItemDraggedOutsideOriginalLocation = mIsItemDraggedOutsideOriginalLocation
                || !l.equals(transferable.getItem().mLocation);

        Item targetItem = mStageModel.getItemAtLocation(l);
        boolean newItemAtCurrentLocation = targetItem == null;
        if (targetItem != null) {
            boolean movedItem = false;
            float itemX = event.xScreenItemPosition;
            float itemY = event.yScreenItemPosition;
            // Neighbours are shifted only for a local drag or when the adapter has room for
            // another item.
            if (mStagePresenter.isDragLocal() || !mAdapter.isFull()) {
                boolean vertical = mStagePresenter.mLandscape;
                PageItemView pageItem = mStageView.getPageItem(targetItem.mUniqueId);
                MovementBoundsCalculator bounds = mMovementBoundsCalculator;
                // Without a view for the target, bounds fall back to -1 and the pointer to 0.
                if (pageItem == null) {
                    bounds.mFarBound = -1.0f;
                    bounds.mCloseBound = -1.0f;
                    bounds.mOrientationAwarePointerIndex = 0;
                    Arrays.fill(bounds.mCoordsOverComponent, 0.0f);
                } else {
                    // Measure along the axis the stage is laid out in
                    float size = vertical ? pageItem.getHeight() : pageItem.getWidth();
                    // Edge zones are the outer 15% on each side along the layout axis. For a width
                    // of 100, closeBound is 15 and farBound is 85, and the middle 70% never shifts
                    // the target, leaving it available for folder hints.
                    bounds.mFarBound = size * 0.85f;
                    bounds.mCloseBound = 0.15f * size;
                    bounds.mOrientationAwarePointerIndex = vertical ? 1 : 0;
                    ComponentTransform.projectScreenPointOnComponent(pageItem, itemX, itemY,
                            bounds.mCoordsOverComponent);
                }
                Item.isMovable();
                int index = bounds.mOrientationAwarePointerIndex;
                // A positive delta means the pointer moved toward smaller coordinates. Entering
                // the near edge that way pushes the target RIGHT, or DOWN when vertical; entering
                // the far edge the other way pushes it LEFT or UP.
                float delta = oldCoords[index] - mCoordsOver[index];
                if (bounds.mCoordsOverComponent[index] < bounds.mCloseBound && delta > 0.0f) {
                    if (vertical) {
                        movedItem = StageItemMover.DOWN.move(targetItem, mStageModel);
                    } else {
                        movedItem = StageItemMover.RIGHT.move(targetItem, mStageModel);
                    }
                } else if (bounds.mCoordsOverComponent[index] > bounds.mFarBound
                        && delta < 0.0f) {
                    if (vertical) {
                        movedItem = StageItemMover.UP.move(targetItem, mStageModel);
                    } else {
                        movedItem = StageItemMover.LEFT.move(targetItem, mStageModel);
                    }
                }
            }
            // After a shift, the hole moves to the hovered cell, the drop hint is redrawn there
            // and observers learn the order changed.
            if (movedItem) {
                Item.isMovable();
                mStageModel.setHolePosition(l.position);
                displayHint(grid, l);
                mStageModel.notifyOrderChanged();
            } else {
                long itemId = targetItem.mUniqueId;
                boolean creatingFolder = StageModel.canCreateContainer(item, targetItem);
                boolean addingToFolder = StageModel.acceptItem(targetItem, item);
                // Hides the drop hint at the previous cell, records the new cell, then hides any
                // hint there before showing the folder hint over the target view.
                if (creatingFolder) {
                    PageItemView view = mStageView.getPageItem(itemId);
                    if (!l.equals(mLocation)) {
                        mDropHintHelper.hideHint(mLocation);
                        mLocation.set(l);
                    }
                    if (view != null) {
                        mDropHintHelper.hideHint(mLocation);
                        mFolderHintManager.createHint(view, transferView);
                    }
                } else if (addingToFolder) {
                    PageItemView view = mStageView.getPageItem(itemId);
                    if (!l.equals(mLocation)) {
                        mDropHintHelper.hideHint(mLocation);
                        mLocation.set(l);
                    }
                    // The folder animation and accessibility announcement run only the first time
                    // the pointer enters a given folder, tracked by mOverlappedFolderId.
                    if (mOverlappedFolderId != itemId) {
                        resetFolderHint(true);
                        mOverlappedFolderId = itemId;
                        if (view != null) {
                            Accessibility accessibility = mScene.getAccessibility();
                            if (accessibility.isEnabled()) {
                                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                        view.getButton().getDescription());
                            }
                            mFolderHintManager.animateFolder(view, transferView);
                        }
                    }
                } else {
                    // The target is neither a folder nor a folder candidate, so any folder hint is
                    // removed.
                    resetFolderHint(true);
                    mOverlappedFolderId = -1;
                }
            }
        }
        // If the drag event is located over a new item (empty location)
        // update the hints
        if (newItemAtCurrentLocation) {
            displayHint(grid, l);
        }
    }

    @Override
    public boolean yield(TransferEvent event) {
        // Yields only for a vertical stage in landscape with no right inset when the local x
        // passes 80% of a cell. With a cell width of 200, yield is true once x exceeds 160.
        boolean yield = mStagePresenter.mLandscape && mStageView.mIsVertical &&
                DisplayData.getRightInset() == 0 &&
                event.xLocalItemPosition > mStagePresenter.mStageGrid.mCellWidth * 0.8;
        return yield;
    }

    /**
     * Connects FolderHintManager to this target: its getters and setters read and write the outer
     * hint fields, and its timing uses the outer main-thread handler. It passes 1.15f to the base
     * manager.
     */
    private final class StageFolderHintManager extends FolderHintManager {
        public StageFolderHintManager(Scene scene) {
            super(scene, 1.15f);
        }

        @Override
        protected long getHiddenItemId() {
            return mHiddenItemId;
        }

        @Override
        protected void moveToCurrentPage() {
            // Moves the folder hint view into the page view when its parent differs from the
            // hidden view's parent, detaching it from any old parent first so it has only one
            // parent.
            PageView pageView = mStageView.getPageView();
            Component parent = mFolderHintView.getParent();
            if (parent != mHiddenView.getParent()) {
                if (parent != null) {
                    parent.removeChild(mFolderHintView);
                }
                pageView.addChild(mFolderHintView);
            }
        }

        @Override
        protected boolean postDelayed(Runnable runnable) {
            // Delayed work runs 50 ms later on the main thread; removeCallbacks cancels it through
            // the same handler.
            return mMainThreadHandler.postDelayed(runnable, 50);
        }

        @Override
        protected void removeCallbacks(Runnable runnable) {
            mMainThreadHandler.removeCallbacks(runnable);
        }

        @Override
        protected void reset() {
            // A reset from the manager takes the same path as the outer resets, which also clears
            // the hidden id and hint view.
            resetFolderHint(true);
        }

        @Override
        protected void setFolderHintView(Image hintView) {
            mFolderHintView = hintView;

        }

        @Override
        protected void setHiddenItemId(long id) {
            mHiddenItemId = id;
        }

        @Override
        protected void setHiddenView(PageItemView pageItemView) {
            mHiddenView = pageItemView;

        }

        @Override
        protected void setOverlappedFolderId() {
            // Use Long.MIN_VALUE so we always assume we are in a new folder the first time
            mOverlappedFolderId = Long.MIN_VALUE;
        }
    }
}
