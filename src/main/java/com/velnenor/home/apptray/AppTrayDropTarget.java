package com.velnenor.home.apptray;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.grid.Grid;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderHintManager;
import com.velnenor.home.model.Model;
import com.velnenor.home.transfer.DropEvent;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.transfer.DropTarget;
import com.velnenor.home.transfer.TransferHandler;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The drop target of the app tray pages. In own order an item dragged over a page opens a hole
 * where it would go, dropping it there puts it in that place, and dwelling on another item makes
 * a folder of the two or puts the item in the folder. A drag that rests at the side of a page
 * turns to the page beside it. In the other sort modes the tray keeps its order: an item of the
 * tray goes back to its place and an item from a folder joins the tray.
 */
public final class AppTrayDropTarget implements DropTarget {

    /** Marks that no item is hidden behind a folder hint. */
    private static final long NO_HIDDEN_ITEM = -9223372036854775807L;

    /** How long a drag has to rest at the side of a page before the page turns. */
    private static final long PAGE_SWITCH_DELAY = 500L;

    /** The view of the item picked up from the tray, or null when the drag began elsewhere. */
    PageItemView mDraggedView;

    AppTrayView mView;
    AppTrayAdapter mAdapter;
    Grid mGrid;
    final FolderHintManager mFolderHintManager;

    private final Scene mScene;
    private final Context mContext;
    private final AppTrayModel mModel;
    private final TransferHandler mTransferHandler;
    private final ItemCreator mItemCreator;
    private final AppTrayPresenter mPresenter;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final float[] mCoordsOver = new float[2];

    /** The item a folder hint is shown for, or null. */
    private Item mFolderTarget;
    private long mHiddenItemId = NO_HIDDEN_ITEM;
    private PageItemView mHiddenView;
    private Image mFolderHintView;

    private float mStartX;
    private float mStartY;
    private float mMaxDistanceBeforeClosingShortcutMenu;
    private boolean mShouldCloseShortcutMenu;

    /** The page the pending page switch goes to, or -1. */
    private int mPageSwitchTarget = -1;

    private final Runnable mPageSwitcher = new Runnable() {
        @Override
        public void run() {
            if (mPageSwitchTarget >= 0 && mView != null) {
                resetFolderHint(true);
                mView.scrollTo(mPageSwitchTarget);
            }
            mPageSwitchTarget = -1;
        }
    };

    /**
     * @param scene The scene.
     * @param context The application context.
     * @param model The app tray model.
     * @param transferHandler The handler of the transfers.
     * @param itemCreator Makes folders and adds items to them.
     * @param presenter The app tray presenter.
     */
    public AppTrayDropTarget(Scene scene, Context context, AppTrayModel model,
            TransferHandler transferHandler, ItemCreator itemCreator,
            AppTrayPresenter presenter) {
        mScene = scene;
        mContext = context;
        mModel = model;
        mTransferHandler = transferHandler;
        mItemCreator = itemCreator;
        mPresenter = presenter;
        mFolderHintManager = new AppTrayFolderHintManager(scene);
    }

    @Override
    public boolean enter(Transferable transferable, Image transferImage, TransferEvent event) {
        mStartX = event.xScreenItemPosition;
        mStartY = event.yScreenItemPosition;
        mShouldCloseShortcutMenu = true;
        mMaxDistanceBeforeClosingShortcutMenu =
                ViewConfiguration.get(mContext).getScaledTouchSlop();
        return true;
    }

    @Override
    public void over(Transferable transferable, TransferView transferView, TransferEvent event) {
        // The app menu of the long pressed item closes once the drag leaves the touch slop.
        if (mShouldCloseShortcutMenu
                && (Math.abs(mStartX - event.xScreenItemPosition)
                        > mMaxDistanceBeforeClosingShortcutMenu
                || Math.abs(mStartY - event.yScreenItemPosition)
                        > mMaxDistanceBeforeClosingShortcutMenu)) {
            mShouldCloseShortcutMenu = false;
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mPresenter.closeAppShortcutMenu();
                }
            });
        }

        Item item = transferable.getItem();
        if (mView == null || mAdapter == null || mGrid == null || item == null
                || !transferable.supportsHinting() || !mModel.acceptItem(item)
                || !mPresenter.isOwnOrder()) {
            return;
        }
        int page = mView.getCurrentPagePosition();
        PageView pageView = mView.findPage(page);
        if (page < 0 || pageView == null || mView.mIsInteracting) {
            cancelPageSwitch();
            return;
        }

        ComponentTransform.projectScreenPointOnComponent(pageView, event.xScreenItemPosition,
                event.yScreenItemPosition, mCoordsOver);
        float xPos = mCoordsOver[0] / mGrid.mCellWidth;
        float yPos = mCoordsOver[1] / mGrid.mCellHeight;

        // Resting within half a cell of the side of the page turns to the page beside it.
        if (xPos < 0.5f && page > 0) {
            schedulePageSwitch(page - 1);
            return;
        } else if (xPos > mGrid.mCols - 0.5f && page < mAdapter.getPageCount() - 1) {
            schedulePageSwitch(page + 1);
            return;
        }
        cancelPageSwitch();

        int col = Math.max(0, Math.min(mGrid.mCols - 1, (int) xPos));
        int row = Math.max(0, Math.min(mGrid.mRows - 1, (int) yPos));
        int position = row * mGrid.mCols + col;

        // Dwelling on the middle of another item shows a folder hint; anywhere else the hole
        // follows the drag.
        Item target = mAdapter.getItemAtLocation(page, position);
        float inCellX = xPos - (int) xPos;
        float inCellY = yPos - (int) yPos;
        boolean inMiddle = inCellX > 0.25f && inCellX < 0.75f
                && inCellY > 0.25f && inCellY < 0.75f;
        if (target != null && target != item && inMiddle
                && (Model.canCreateContainer(item, target) || Model.acceptItem(target, item))) {
            PageItemView targetView = pageView.getItemView(target);
            if (target != mFolderTarget && targetView != null) {
                resetFolderHint(true);
                mFolderTarget = target;
                if (target instanceof FolderItem) {
                    mFolderHintManager.animateFolder(targetView, transferView);
                } else {
                    mFolderHintManager.createHint(targetView, transferView);
                }
            }
            return;
        }
        if (mFolderTarget != null) {
            resetFolderHint(true);
        }
        mAdapter.makeRoom(page, position);
    }

    @Override
    public boolean yield(TransferEvent event) {
        return false;
    }

    @Override
    public void exit(Image transferImage) {
        cancelPageSwitch();
        resetFolderHint(true);
        // The pages close the hole again; a drop elsewhere or a cancel decides where the item
        // goes.
        if (mAdapter != null && mAdapter.mHolePage != -1) {
            mAdapter.clearHoleLocation();
            mAdapter.mObservable.notifyContentChanged();
        }
    }

    @Override
    public void drop(Transferable transferable, int action, Image transferImage,
            DropCallback callback) {
        cancelPageSwitch();
        final Item item = transferable.getItem();
        final boolean local = mDraggedView != null;
        Item folderTarget = mFolderTarget;
        boolean folderHinted = folderTarget != null
                && (folderTarget instanceof FolderItem || folderTarget.mUniqueId == mHiddenItemId);
        resetFolderHint(!folderHinted);

        if (item == null || mAdapter == null || !mModel.acceptItem(item)) {
            callback.dropFinished(0, null);
        } else if (folderHinted && folderTarget instanceof FolderItem
                && Model.acceptItem(folderTarget, item)) {
            addToFolder(folderTarget, item, local, callback);
        } else if (folderHinted && Model.canCreateContainer(item, folderTarget)) {
            createFolder(folderTarget, item, local, callback);
        } else if (mPresenter.isOwnOrder()) {
            // The item takes the place of the hole, or its own place back without one. Its view,
            // hidden while picked up, shows again.
            if (local) {
                mDraggedView.setVisible(true);
            }
            mAdapter.dropItem(item);
            item.setPageViewName(mModel.getPageViewName());
            List<Item> items = mAdapter.removeHoles();
            mView.mIsItemAnimationsEnabled = false;
            mModel.updateModelAndItems(items, Collections.singletonList(item));
            mAdapter.mObservable.notifyContentChanged();
            mView.mIsItemAnimationsEnabled = true;
            callback.dropFinished(1, new DropEvent(true, 4, local, getDropLocation(item)));
        } else if (!local && !mModel.getItems().contains(item)) {
            // An item from a folder joins the tray, which then sorts it in.
            mModel.addItemLast(item);
            mModel.updateModel(Collections.singletonList(item));
            callback.dropFinished(1, new DropEvent(true, 4, false));
        } else {
            // The order is set by the sort mode, so the item goes back to its place.
            callback.dropFinished(0, null);
        }
    }

    private DropLocation getDropLocation(Item item) {
        DropLocation dropLocation = null;
        if (mTransferHandler.isPreparedForDropAnimation()) {
            dropLocation = mView.getDropLocation(item.mUniqueId);
            if (dropLocation != null) {
                mAdapter.mDropAnimatedItem = item;
                mAdapter.onModelItemChanged(item);
            }
        }
        return dropLocation;
    }

    /**
     * Replaces the target with a new folder holding the target and the dropped item.
     */
    private void createFolder(Item target, Item item, boolean local, DropCallback callback) {
        List<Item> folderItems = new ArrayList<>(2);
        folderItems.add(target);
        folderItems.add(item);
        FolderItem folder = mItemCreator.createFolder(folderItems);
        folder.setPageViewName(mModel.getPageViewName());
        folder.setLocation(target.mLocation);

        List<Item> changed = new ArrayList<>(2);
        if (local) {
            mModel.removeItem(item);
            changed.add(item);
        }
        mModel.removeItem(target);
        changed.add(target);
        mModel.addItem(folder);
        mModel.syncFolder(folder);
        mAdapter.clearPickup();
        mModel.updateModel(changed);
        callback.dropFinished(1, new DropEvent(false, 16, local));
    }

    /**
     * Puts the dropped item in the target folder.
     */
    private void addToFolder(Item folder, final Item item, final boolean local,
            final DropCallback callback) {
        mItemCreator.addItemToFolder(folder, item, new ItemCreator.ResultListener() {
            @Override
            public void onResult(Item result) {
                mModel.syncFolder((FolderItem) result);
                if (local) {
                    mModel.removeItem(item);
                }
                mAdapter.clearPickup();
                mModel.updateModel(Collections.singletonList(item));
                callback.dropFinished(1, new DropEvent(false, 8, local));
            }

            @Override
            public void onFailure(int errorResource) {
                callback.dropFinished(0, null);
            }
        }, mMainThreadHandler);
    }

    private void schedulePageSwitch(int page) {
        if (mPageSwitchTarget != page) {
            cancelPageSwitch();
            mPageSwitchTarget = page;
            mMainThreadHandler.postDelayed(mPageSwitcher, PAGE_SWITCH_DELAY);
        }
    }

    private void cancelPageSwitch() {
        mPageSwitchTarget = -1;
        mMainThreadHandler.removeCallbacks(mPageSwitcher);
    }

    /**
     * Takes the folder hint away. With restoreViewState the hidden item shows again.
     */
    private void resetFolderHint(boolean restoreViewState) {
        PageView pageView = mView != null ? mView.getCurrentPageView() : null;
        mFolderHintManager.performReset(mFolderHintView, pageView, mHiddenView, mHiddenItemId,
                restoreViewState);
        mHiddenItemId = NO_HIDDEN_ITEM;
        mFolderHintView = null;
        mHiddenView = null;
        mFolderTarget = null;
    }

    /**
     * Keeps the hint state of the folder hint manager in this drop target.
     */
    private final class AppTrayFolderHintManager extends FolderHintManager {

        AppTrayFolderHintManager(Scene scene) {
            super(scene, 1.2f);
        }

        @Override
        public long getHiddenItemId() {
            return mHiddenItemId;
        }

        @Override
        public void moveToCurrentPage() {
            PageView currentPageView = mView.getCurrentPageView();
            Component parent = mFolderHintView.getParent();
            // The hint goes on the page of the hidden item, off any page it was on.
            if (currentPageView != null && parent != mHiddenView.getParent()) {
                if (parent != null) {
                    parent.removeChild(mFolderHintView);
                }
                currentPageView.addChild(mFolderHintView);
            }
        }

        @Override
        public boolean postDelayed(Runnable r) {
            return mMainThreadHandler.postDelayed(r, 50);
        }

        @Override
        public void removeCallbacks(Runnable r) {
            mMainThreadHandler.removeCallbacks(r);
        }

        @Override
        public void reset() {
            resetFolderHint(true);
        }

        @Override
        public void setOverlappedFolderId() {
            // Each hint is for a new item; the target is kept in mFolderTarget.
        }

        @Override
        public void setHiddenView(PageItemView pageItemView) {
            mHiddenView = pageItemView;
        }

        @Override
        public void setFolderHintView(Image hintImage) {
            mFolderHintView = hintImage;
        }

        @Override
        public void setHiddenItemId(long id) {
            mHiddenItemId = id;
        }
    }
}
