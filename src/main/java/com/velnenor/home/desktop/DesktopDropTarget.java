/*
 * Decides where a dragged item would land on the desktop and carries out the drop. enter prepares
 * the hint and the move-manager state, and over runs on each move. It maps the touch to a grid
 * cell, chooses between folder hinting and a vacant-cell hint, and schedules page switches near
 * the screen edges. drop then adds, moves or folds the item using the location over left in
 * mLocation, and exit runs cleanup to undo the transient state. A Postman holding a main-looper
 * handler carries both the delayed page switcher and the folder hint manager's timed callbacks,
 * and they share its mHasCallbacks flag; item-creation results arrive later through ResultBase
 * listeners.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.search.ClosestVacantAreaSearcher;
import com.velnenor.home.desktop.search.DistanceBasedPageIterator;
import com.velnenor.home.folder.FolderHintManager;
import com.velnenor.home.itemorganizer.ItemMoveManager;
import com.velnenor.home.itemorganizer.ItemOverlap;
import com.velnenor.home.presenter.DropHintHelper;
import com.velnenor.home.presenter.view.PageIndicatorView;
import com.velnenor.home.settings.UserSettings;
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

/** Drop target that handles items dragged over and dropped on the desktop pages. */
public final class DesktopDropTarget implements DropTarget {
    /**
     * Receives the drag start in enter, each move and folder overlap in over, and the overflow
     * check on a drop, and is restored or reset in cleanup.
     */
    ItemMoveManager mAutoMoveManager;

    public DesktopAdapter mAdapter;

    int mCurrentPageSwitchDuration;

    int mFirstPageSwitchLongWaitDuration;

    int mFirstPageSwitchShortWaitDuration;

    private boolean mIsItemDraggedOutsideOriginalLocation;

    /**
     * Page position prepended by the latest edge page switch, or Integer.MAX_VALUE if none; over
     * refuses further left scrolling while the current page equals it, so lingering at the edge of
     * a freshly added page does not keep adding pages.
     */
    int mLeftMostPageAddedOnPageSwitch = Integer.MAX_VALUE;

    /**
     * Direction chosen by over for the pending mPageSwitcher run: true moves one page right, false
     * one page left.
     */
    boolean mLatestPageSwitchForward;

    int mMinPageSwitchDuration;

    int mPageSwitchNudgeOffset;

    int mPageSwitchMarginLeft;

    int mPageSwitchMarginRight;

    int mPageSwitchMarginRightCui;

    /**
     * Right-hand counterpart of mLeftMostPageAddedOnPageSwitch, checked by over before scrolling
     * right.
     */
    int mRightMostPageAddedOnPageSwitch = Integer.MAX_VALUE;

    PageItemView mDragItem = null;

    DesktopView mDesktopView;

    PageIndicatorView mPageIndicatorView;

    public final DropHintHelper mDropHintHelper;

    /**
     * Current hint target: null before enter sets it up and after cleanup, page Integer.MAX_VALUE
     * when no vacant cell was found, otherwise the cell that drop will use.
     */
    private ItemLocation mLocation = null;

    /**
     * Id of the folder whose join hint is showing, or Long.MIN_VALUE when none; over compares
     * against it so the announcement and the folder animation fire only once per newly overlapped
     * folder.
     */
    long mOverlappedFolderId = Long.MIN_VALUE;

    Image mFolderHintView = null;

    PageItemView mHiddenView = null;

    /**
     * Id of the item hidden behind the folder-creation hint, set through the folder hint manager;
     * drop creates a folder only when the item under the drop location has this id, and
     * resetFolderHint puts this sentinel back.
     */
    long mHiddenItemId = -9223372036854775807L;

    /** When set, the first page switch of the next drag waits the long duration. */
    boolean mUseLongDurationOnFirstPageSwitch = false;

    /**
     * Scratch buffer reused on every move for the touch point projected into the page's local
     * coordinates, x then y.
     */
    private final float[] mCoordsOver = new float[2];

    /**
     * Cached vacant-area searcher; over rebuilds it when it does not cover the current page or the
     * desktop item count has changed, and cleanup discards it.
     */
    private ClosestVacantAreaSearcher mSearcher = null;

    private final ItemLocation mSearchLocation = new ItemLocation(Integer.MAX_VALUE, -1);

    final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    Grid mGrid;

    private final ItemLocation mTouchLocation = new ItemLocation(Integer.MAX_VALUE, -1);

    private final Scene mScene;

    final DesktopModel mDesktopModel;

    final ItemCreator mItemCreator;

    final AppContextMenuManager mAppContextMenuManager;

    final Context mContext;

    /**
     * True from enter until the drag first moves beyond the touch slop, after which the
     * shortcut-menu close is posted once.
     */
    private boolean mShouldCloseShortcutMenu;

    private float mStartY;

    private float mStartX;

    private float mMaxDistanceBeforeClosingShortcutMenu;

    final TransferHandler mTransferHandler;

    final DesktopPresenter mDesktopPresenter;

    final Postman mPostman;

    private final DesktopFolderHintManager mFolderHintManager;

    /**
     * Stores collaborators only; mDesktopView, mAdapter, mAutoMoveManager, mPageIndicatorView and
     * the page-switch sizes and durations are not set here and must be assigned before enter or
     * over run, since those methods use them directly.
     */
    public DesktopDropTarget(Context context, Scene scene, Grid grid,
            DesktopModel desktopModel, ItemCreator itemCreator, TransferHandler dragAndDropHandler,
            AppContextMenuManager appContextMenuManager, DesktopPresenter desktopPresenter) {
        mContext = context;
        mScene = scene;
        mGrid = grid;
        mDesktopModel = desktopModel;
        mItemCreator = itemCreator;
        mTransferHandler = dragAndDropHandler;
        mDesktopPresenter = desktopPresenter;
        mAppContextMenuManager = appContextMenuManager;
        mPostman = new Postman(new Handler(Looper.getMainLooper()));
        mDropHintHelper = new DropHintHelper(desktopModel,
                PageItemViewFactory.getFactory(), desktopModel.getPageViewName());
        mFolderHintManager = new DesktopFolderHintManager(scene);
    }

    /**
     * Pairs the main-thread handler with a flag recording whether a delayed callback is believed
     * pending; each post in this class sets the flag and each removal clears it, and the page
     * switcher and the folder hint manager share both.
     */
    private static final class Postman {
        boolean mHasCallbacks = false;

        private final Handler mHandler;

        Postman(Handler handler) {
            mHandler = handler;
        }
    }

    private final Runnable mPageSwitcher = new Runnable() {
        @Override
        public final void run() {
            // Does nothing unless this target still owns an active transfer, so a switch that
            // fires after the drag ended or moved elsewhere has no effect.
            if (!mTransferHandler.isInTransfer()
                    || !mTransferHandler.isOurTransfer(DesktopDropTarget.this)) {
                return;
            }
            final int currPosition = mDesktopView.getCurrentPagePosition();
            Animation.Listener pageSwitchListener = new Animation.Listener.Adapter() {
                @Override
                public void onStart() {
                    if (mDesktopPresenter.isInNormalState()) {
                        mDesktopView.showScrollBackplate();
                    }
                    hideNudge();
                }

                @Override
                public void onFinish(Animation animation) {
                    mDesktopView.hideScrollBackplate(400L);

                    // If we've reached the expand bounds pages, let's expand the desktop
                    if (mDesktopView.mEnableExpandLeftBoundPage
                            && mDesktopPresenter.isLeftExpandBoundsPage(mDesktopView
                                    .getCurrentPagePosition())) {
                        prependPageOnPageSwitch();
                        mDesktopPresenter.removeExpandBoundsPagesIfNeeded();
                    } else if (mDesktopView.mEnableExpandRightBoundPage
                            && mDesktopPresenter.isRightExpandBoundsPage(
                                    mDesktopView.getCurrentPagePosition())) {
                        appendPageOnPageSwitch();
                        mDesktopPresenter.removeExpandBoundsPagesIfNeeded();
                    }
                    mCurrentPageSwitchDuration = mMinPageSwitchDuration;
                }
            };
            // Moves one page in the chosen direction; on the outermost page it asks the model for
            // a new page instead of scrolling.
            if (mLatestPageSwitchForward) {
                if (currPosition < mDesktopView.getRightmostPagePosition()) {
                    mDesktopView.setCurrentPage(currPosition + 1, pageSwitchListener);
                } else if (currPosition == mDesktopView.getRightmostPagePosition()) {
                    appendPageOnPageSwitch();
                }
            } else {
                if (currPosition > mDesktopView.getLeftmostPagePosition()) {
                    mDesktopView.setCurrentPage(currPosition - 1, pageSwitchListener);
                } else if (currPosition == mDesktopView.getLeftmostPagePosition()) {
                    prependPageOnPageSwitch();
                }
            }
            // Clears the pending flag so the next edge move in over can post a fresh switch.
            mPostman.mHasCallbacks = false;
            mPostman.mHandler.removeCallbacks(this);
        }

        // Asks the model for a new leftmost page and records its position, unless the model
        // returned Integer.MAX_VALUE, which leaves the previous record in place.
        final int prependPageOnPageSwitch() {
            final int page = mDesktopPresenter.mDesktopModel.prependPage();
            if (page != Integer.MAX_VALUE) {
                mLeftMostPageAddedOnPageSwitch = page;
            }
            return page;
        }

        final int appendPageOnPageSwitch() {
            final int page = mDesktopPresenter.mDesktopModel.appendPage();
            if (page != Integer.MAX_VALUE) {
                mRightMostPageAddedOnPageSwitch = page;
            }
            return page;
        }
    };

    private void showNudge(int page) {
        PageView view = mDesktopView.findPage(page);
        if (view != null) {
            ((BackplatePageView) view).setNudgeColor();
        }
    }

    /**
     * Ends the transient drag state. With restoreItems, auto-moved items are put back first; the
     * check for remaining moved items runs before the reset, and if any remain the model is
     * written to storage. Page-switch timing returns to the short first wait, the long-wait flag
     * is cleared, and removeHint is passed to resetFolderHint.
     */
    final void cleanup(boolean restoreItems, boolean removeHint) {
        if (restoreItems) {
            mAutoMoveManager.restoreLocationsIfNeeded(true);
        }
        if (mAutoMoveManager.hasMovedItems()) {
            mDesktopModel.writeModelToStorage();
        }
        mAutoMoveManager.reset();
        hideNudge();
        mPostman.mHasCallbacks = false;
        mPostman.mHandler.removeCallbacks(mPageSwitcher);
        mDropHintHelper.stopHinting(true);
        mLocation = null;
        mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
        mUseLongDurationOnFirstPageSwitch = false;
        mSearcher = null;
        mOverlappedFolderId = Long.MIN_VALUE;
        resetFolderHint(removeHint);
    }

    /**
     * Accepts every transferable, but only those that support hinting get setup: the start point
     * for the slop check, a hint sized as span times cell size (a 2 by 1 item on 100 by 120 cells
     * gives 200 by 120 pixels), a fresh location, reset page-switch timing and the drag start
     * handed to the move manager.
     */
    @Override
    public final boolean enter(Transferable transferable, Image transferView,
            TransferEvent event) {

        if (!transferable.supportsHinting()) {
            return true;
        }
        mStartX = event.xScreenItemPosition;
        mStartY = event.yScreenItemPosition;
        mShouldCloseShortcutMenu = true;
        mMaxDistanceBeforeClosingShortcutMenu = ViewConfiguration.get(mContext)
                .getScaledTouchSlop();

        int colSpan = transferable.getColSpan();
        int rowSpan = transferable.getRowSpan();
        int itemPixelWidth = colSpan * mGrid.mCellWidth;
        int itemPixelHeight = rowSpan * mGrid.mCellHeight;

        mDropHintHelper.setView(mDesktopView);
        mDropHintHelper.setupHint(transferable, itemPixelWidth, itemPixelHeight);
        mLocation = new ItemLocation(Integer.MAX_VALUE, -1);

        mIsItemDraggedOutsideOriginalLocation = false;

        hideNudge();

        // The long wait applies only to the first drag after the flag is set; clearing it here
        // makes later drags use the short wait.
        if (mUseLongDurationOnFirstPageSwitch) {
            mCurrentPageSwitchDuration = mFirstPageSwitchLongWaitDuration;
            // it should only extend the first time
            mUseLongDurationOnFirstPageSwitch = false;
        } else {
            mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
        }

        mPostman.mHasCallbacks = false;
        mPostman.mHandler.removeCallbacks(mPageSwitcher);

        int pagePosition = mDesktopView.getCurrentPagePosition();
        int xLocalItemPos = (int) event.xLocalItemPosition;
        int yLocalItemPos = (int) event.yLocalItemPosition;
        mAutoMoveManager.onItemDragStarted(xLocalItemPos, yLocalItemPos, pagePosition,
                transferable.getItem());

        mOverlappedFolderId = Long.MIN_VALUE;

        return true;
    }

    @Override
    public final boolean yield(TransferEvent event) {
        return false;
    }

    /**
     * Handles each drag move in a fixed order: close the shortcut menu once past the slop, stop
     * for unsupported items or while the view is interacting, grow the desktop on expand-bound
     * pages, map the touch to a cell, decide whether the item would form or join a folder,
     * otherwise hint the nearest vacant cell, and finally handle edge page switching.
     */
    @Override
    public final void over(Transferable transferable,
            TransferView transferView, TransferEvent event) {
        Item item = transferable.getItem();
        if (mShouldCloseShortcutMenu) {
            // Each axis is tested separately against the scaled touch slop, so moving past it on
            // either axis is enough to close the menu.
            float xDelta = Math.abs(mStartX - event.xScreenItemPosition);
            float yDelta = Math.abs(mStartY - event.yScreenItemPosition);
            if (xDelta > mMaxDistanceBeforeClosingShortcutMenu
                    || yDelta > mMaxDistanceBeforeClosingShortcutMenu) {
                mShouldCloseShortcutMenu = false;
                // The flag is cleared before posting, so the close is posted only once per drag
                // rather than on every later move.
                Handler handler = new Handler(mContext.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        mAppContextMenuManager.closeMenuIfNeeded(false);
                    }
                });
            }
        }

        if (!transferable.supportsHinting() || item == null ||
                !mDesktopModel.acceptItem(item)) {
            return;
        }

        if (mDesktopView.mIsInteracting) {
            // Something is going on, cancel any pending animation and go away
            mPostman.mHasCallbacks = false;
            mPostman.mHandler.removeCallbacks(mPageSwitcher);
            mDropHintHelper.hideHint(mLocation);
            return;
        }

        // If we're on the expand bounds pages we will expand the desktop if needed
        int page = mDesktopView.getCurrentPagePosition();
        if (mDesktopView.mEnableExpandLeftBoundPage
                && mDesktopPresenter.isLeftExpandBoundsPage(
                        mDesktopView.getCurrentPagePosition())) {
            mDesktopPresenter.mDesktopModel.prependPage();
            mDesktopPresenter.removeExpandBoundsPagesIfNeeded();
        } else if (mDesktopView.mEnableExpandRightBoundPage
                && mDesktopPresenter.isRightExpandBoundsPage(
                        mDesktopView.getCurrentPagePosition())) {
            mDesktopPresenter.mDesktopModel.appendPage();
            mDesktopPresenter.removeExpandBoundsPagesIfNeeded();
        }

        PageView view = mDesktopView.findPage(page);
        if (view == null) {
            // Dubious state, anyhow stop the current pursuit
            return;
        }

        ComponentTransform.projectScreenPointOnComponent(view,
                event.xScreenItemPosition, event.yScreenItemPosition, mCoordsOver);
        int colSpan = transferable.getColSpan();
        int rowSpan = transferable.getRowSpan();
        // Converts the item's screen position to a top-left cell. Half of the extra span is
        // subtracted so a multi-cell item is centred on the touch: with colSpan 2 and 100-pixel
        // cells, local x 275 gives (275 - 50) / 100 = 2.25, which is clamped and truncated to
        // column 2.
        float halfItemWidth = 0.5f * (colSpan - 1) * mGrid.mCellWidth;
        float halfItemHeight = 0.5f * (rowSpan - 1) * mGrid.mCellHeight;
        float xPos = (mCoordsOver[0] - halfItemWidth) / mGrid.mCellWidth;
        float yPos = (mCoordsOver[1] - halfItemHeight) / mGrid.mCellHeight;
        float clampedXPos = MathUtil.clamp(xPos, 0.0f, mGrid.mCols);
        float clampedYPos = MathUtil.clamp(yPos, 0.0f, mGrid.mRows);
        mTouchLocation.set(page, -1, (int) clampedXPos, (int) clampedYPos, colSpan, rowSpan);

        Item dropItem = mDesktopModel.getItemAtLocation(mTouchLocation);

        // Latched once the touched cell differs from the item's own location, and stays true until
        // the next enter.
        if (!mIsItemDraggedOutsideOriginalLocation &&
                !mTouchLocation.equals(transferable.getItem().mLocation)) {
            mIsItemDraggedOutsideOriginalLocation = true;
        }

        final boolean containerReplacementAllowed;
        final boolean mayJoinContainer;
        PageItemView hitView = view.getItemView(dropItem);
        // Which of the nine areas of the overlapped item is touched, 1 to 9, or 0 for none
        int overlappedIntersectionType = 0;
        if (dropItem != null) {
            GridRect dropGrid = dropItem.mLocation.grid;
            // The touch is made relative to the overlapped item's origin and divided by its span
            // before ItemOverlap.getIndex turns it into an index; -1 on either axis leaves the
            // type at 0.
            int colIndex = ItemOverlap.getIndex((clampedXPos - dropGrid.col) / dropGrid.colSpan);
            int rowIndex = ItemOverlap.getIndex((clampedYPos - dropGrid.row) / dropGrid.rowSpan);
            if (colIndex != -1 && rowIndex != -1) {
                // Packs the two indexes as colIndex * 16 + rowIndex and maps each 0..2 pair to
                // colIndex * 3 + rowIndex + 1; for example column 1, row 2 packs to 18 and gives
                // type 6. Any other pair leaves type 0.
                switch (colIndex * 16 + rowIndex) {
                    case 0:
                        overlappedIntersectionType = 1;
                        break;
                    case 1:
                        overlappedIntersectionType = 2;
                        break;
                    case 2:
                        overlappedIntersectionType = 3;
                        break;
                    case 16:
                        overlappedIntersectionType = 4;
                        break;
                    case 17:
                        overlappedIntersectionType = 5;
                        break;
                    case 18:
                        overlappedIntersectionType = 6;
                        break;
                    case 32:
                        overlappedIntersectionType = 7;
                        break;
                    case 33:
                        overlappedIntersectionType = 8;
                        break;
                    case 34:
                        overlappedIntersectionType = 9;
                        break;
                    default:
                        break;
                }
            }
        }
        // Starts from the auto-pack setting; among overlapped items only areas 4 and 6 keep that
        // value, while every other area is decided by the switch below.
        boolean overlapAll = UserSettings.isAutoPackItemsEnabled();

        if (dropItem != null) {
            // The center always overlaps, the rest of the middle column only with auto pack
            switch (overlappedIntersectionType) {
                case 4:
                case 6:
                    break;
                case 5:
                    overlapAll = true;
                    break;
                default:
                    overlapAll = false;
            }

            // canCreateContainer decides whether the pair may form a new folder, and acceptItem
            // decides whether the overlapped item may take the dragged one; without overlap
            // neither applies.
            if (overlapAll) {
                containerReplacementAllowed = DesktopModel.canCreateContainer(item, dropItem);
                mayJoinContainer = DesktopModel.acceptItem(dropItem, item);
            } else {
                containerReplacementAllowed = false;
                mayJoinContainer = false;
            }
        } else {
            containerReplacementAllowed = false;
            mayJoinContainer = false;
        }

        // Folder path: auto-moving stops, the vacant-cell hint is hidden if it pointed elsewhere,
        // and mLocation is set to the touched cell so drop finds the target item there.
        if (containerReplacementAllowed || mayJoinContainer) {
            mAutoMoveManager.cancelAutoMove();

            if (!mLocation.equals(mTouchLocation)) {
                mDropHintHelper.hideHint(mLocation);
            }
            mLocation.set(mTouchLocation);

            mAutoMoveManager.onItemFolderOverlapped();

            // Creation shows the combined-folder hint; joining an existing folder instead
            // announces and animates that folder, but only on the first move onto a given folder
            // id.
            if (containerReplacementAllowed) {
                mFolderHintManager.createHint(hitView, transferView);
            } else {
                long dropItemId = dropItem.mUniqueId;
                if (mOverlappedFolderId != dropItemId) {
                    resetFolderHint(true);

                    Accessibility accessibility = mScene.getAccessibility();
                    if (accessibility.isEnabled()) {
                        PageItemView itemView = mDesktopView.getPageItem(dropItemId);
                        if (itemView != null) {
                            accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                                    itemView.getButton().getDescription());
                        }
                    }

                    mOverlappedFolderId = dropItemId;
                    if (hitView != null) {
                        mFolderHintManager.animateFolder(hitView, transferView);
                    }
                }
            }

        } else {
            // Not over a folder target: the folder hint is undone, the overlap id is cleared, and
            // the move manager gets the touch cell and intersection type.
            resetFolderHint(true);
            mOverlappedFolderId = Long.MIN_VALUE;
            mAutoMoveManager.onItemDragged((int) event.xLocalItemPosition,
                    (int) event.yLocalItemPosition, mTouchLocation, overlappedIntersectionType);
        }

        if (!containerReplacementAllowed && !mayJoinContainer) {
            // Reuses the searcher while its iterator still covers this page and its item snapshot
            // matches the model count; otherwise a new searcher is built for the current page from
            // the model's current items and this item's spans.
            if (mSearcher == null
                    || !mSearcher.mPageIterator.searchPage(page)
                    || mSearcher.mItems.size() != mDesktopModel.getCount()) {
                DistanceBasedPageIterator iterator = new DistanceBasedPageIterator(0,
                        new int[] {page});
                mSearcher = new ClosestVacantAreaSearcher(mGrid, mDesktopModel.getItems(),
                        colSpan, rowSpan, iterator);
            }
            final boolean nearestVacantAreaFound;
            // Single-cell items under auto pack that touch an occupied item search linearly from
            // the intersection area; every other case takes the vacant cell closest to the local
            // touch point.
            if (UserSettings.isAutoPackItemsEnabled()
                    && mTouchLocation.grid.colSpan == 1
                    && mTouchLocation.grid.rowSpan == 1
                    && overlappedIntersectionType != 0) {
                nearestVacantAreaFound = mSearcher.getVacantLocationLinearSearch(
                        mTouchLocation, mSearchLocation, overlappedIntersectionType);
            } else {
                nearestVacantAreaFound = mSearcher.getClosestVacantLocation((int)
                        mCoordsOver[0], (int) mCoordsOver[1], mSearchLocation);
            }
            if (nearestVacantAreaFound) {
                if (!mSearchLocation.equals(mLocation)) {
                    // The hint offset is measured in pixels from the grid centre: column 3 on a
                    // 4-column grid of 100-pixel cells gives 100 * (3 - 2) = 100. The hint is
                    // redrawn only when the found cell changes.
                    float cellMidX = mGrid.mCellWidth * (mSearchLocation.grid.col - 0.5f * mGrid.mCols);
                    float cellMidY = mGrid.mCellHeight * (mSearchLocation.grid.row - 0.5f * mGrid.mRows);
                    mDropHintHelper.hint(mSearchLocation, cellMidX, cellMidY, 0.0f, 0.0f);
                    mLocation.set(mSearchLocation);
                }
            } else {
                // No room on this page: the hint is hidden and mLocation gets page
                // Integer.MAX_VALUE, which drop treats as out of bounds.
                mDropHintHelper.hideHint(mLocation);
                mLocation.set(Integer.MAX_VALUE, -1, -1, -1, -1, -1);
            }
        }


        // Scroll to another page if close enough to the edges
        boolean scrollToPage;
        // Each edge has two zones: within margin plus nudge offset the neighbouring page is
        // nudged, and only within the bare margin is a switch scheduled. With a left margin of 40
        // and an offset of 20, x 50 only nudges and cancels any pending switch, while x 30 also
        // posts one. A different right margin applies at the HIGH zoom level.
        int screenX = (int) event.xScreenTouchPosition;
        final boolean pageSwitchLeft = screenX < mPageSwitchMarginLeft + mPageSwitchNudgeOffset;
        final boolean pageSwitchRight;
        if (mDesktopView.mCurrentZoomLevel == DesktopView.DesktopZoomLevel.HIGH) {
            pageSwitchRight = screenX > (int) mDesktopView.getWidth()
                    - (mPageSwitchMarginRightCui + mPageSwitchNudgeOffset);
        } else {
            pageSwitchRight = screenX > (int) mDesktopView.getWidth()
                    - (mPageSwitchMarginRight + mPageSwitchNudgeOffset);
        }

        if (pageSwitchLeft) {
            // Scrolling is refused from a page that an earlier edge switch added, and from the
            // outermost page when the model cannot add another.
            scrollToPage = (page != mLeftMostPageAddedOnPageSwitch &&
                    (page != mDesktopView.getLeftmostPagePosition() ||
                    mDesktopModel.canPrependNewPage()));
        } else if (pageSwitchRight) {
            scrollToPage = (page != mRightMostPageAddedOnPageSwitch &&
                    (page != mDesktopView.getRightmostPagePosition() ||
                    mDesktopModel.canAppendNewPage()));
        } else {
            scrollToPage = false;
        }

        if (scrollToPage) {
            if (pageSwitchLeft) {
                int pagePosition = mDesktopView.getCurrentPagePosition();
                if (pagePosition > mDesktopView.getLeftmostPagePosition()) {
                    showNudge(pagePosition - 1);
                }
            } else {
                int pagePosition = mDesktopView.getCurrentPagePosition();
                if (pagePosition < mDesktopView.getRightmostPagePosition()) {
                    showNudge(pagePosition + 1);
                }
            }

            final boolean pageSwitch;
            int leftmostPos = mPageSwitchMarginLeft;
            int rightmostPos;
            if (mDesktopView.mCurrentZoomLevel == DesktopView.DesktopZoomLevel.HIGH) {
                rightmostPos = (int) mDesktopView.getWidth() - mPageSwitchMarginRightCui;
            } else {
                rightmostPos = (int) mDesktopView.getWidth() - mPageSwitchMarginRight;
            }
            if (screenX < leftmostPos) {
                mLatestPageSwitchForward = false;
                pageSwitch = true;
            } else if (screenX > rightmostPos) {
                mLatestPageSwitchForward = true;
                pageSwitch = true;
            } else {
                pageSwitch = false;
            }

            boolean pageSwitcherPosted = false;
            if (pageSwitch) {
                if (!mPostman.mHasCallbacks) {
                    mPostman.mHasCallbacks = true;
                    mPostman.mHandler.postDelayed(mPageSwitcher,
                            mCurrentPageSwitchDuration);
                    pageSwitcherPosted = true;
                }
            } else {
                mPostman.mHasCallbacks = false;
                mPostman.mHandler.removeCallbacks(mPageSwitcher);
            }

            // Only one switch is pending at a time. Right after a post the next wait becomes the
            // minimum; if a switch was already pending, it drops back to the short first wait, and
            // the switch animation's finish sets the minimum again.
            mCurrentPageSwitchDuration = pageSwitcherPosted ?
                    mMinPageSwitchDuration : mFirstPageSwitchShortWaitDuration;
        } else {
            mCurrentPageSwitchDuration = mFirstPageSwitchShortWaitDuration;
            hideNudge();
        }

        // The page indicator is shown anywhere in the nudge zone, even where scrolling is refused.
        if (pageSwitchLeft || pageSwitchRight) {
            mPageIndicatorView.showPageIndicatorIfAutoHidingIsEnabled();
        }
    }

    /**
     * Leaving the desktop restores auto-moved items and hidden views through cleanup.
     */
    @Override
    public final void exit(Image transferView) {
        cleanup(true, true);
    }

    /**
     * Replaces dropItem with a new folder that holds dropItem and newItem and takes dropItem's
     * location; it does nothing when draggedItem is null. When exclusive, the dragged item is
     * removed too. cleanup restores auto-moved items only when auto pack is enabled and keeps
     * hidden views, and then the removed items go to updateModel with item animations turned back
     * on.
     */
    final void createNewFolderItem(Item draggedItem, Item dropItem, Item newItem, boolean exclusive,
            final DropCallback callback) {
        if (draggedItem == null) {
            return;
        }
        ArrayList<Item> itemsToSync = new ArrayList<Item>(2);
        itemsToSync.add(dropItem);
        itemsToSync.add(newItem);
        FolderItem newFolder = mItemCreator.createFolder(itemsToSync);
        newFolder.setPageViewName(mDesktopModel.getPageViewName());
        newFolder.setLocation(dropItem.mLocation);

        final ArrayList<Item> itemsToRemove = new ArrayList<Item>(2);
        if (exclusive) {
            itemsToRemove.add(draggedItem);
            mDesktopModel.removeItem(draggedItem);
        }
        itemsToRemove.add(dropItem);
        mDesktopModel.removeItem(dropItem);
        mDesktopModel.addItem(newFolder);
        mDesktopModel.syncFolder(newFolder);

        cleanup(UserSettings.isAutoPackItemsEnabled(), false);
        // Make sure the items are properly removed too
        mDesktopView.mIsItemAnimationsEnabled = true;
        mDesktopModel.updateModel(itemsToRemove);

        callback.dropFinished(1, new DropEvent(false, 16, exclusive));
        GaTracking.sendEvent(getTrackingCategory(), "FolderCreated",
                "", newFolder.mLocation.page);
    }

    /**
     * Base listener for ItemCreator results: subclasses override onResult, while failure handling
     * is shared, showing a toast for a nonzero message resource, cleaning up fully and reporting 0
     * with no event.
     */
    private abstract class ResultBase implements ItemCreator.ResultListener {
        private final DropCallback mDropCallback;

        ResultBase(DropCallback dropCallback) {
            mDropCallback = dropCallback;
        }

        @Override
        public void onResult(Item newItem) {
        }

        @Override
        public final void onFailure(int errorResource) {
            if (errorResource != 0) {
                Toast.makeText(mContext, errorResource, Toast.LENGTH_SHORT).show();
            }
            cleanup(true, true);
            mDropCallback.dropFinished(0, null);
        }
    }

    /**
     * Completes the drop from the mLocation left by over. One outcome runs: nothing to drop,
     * create a folder, join a folder, place on a vacant cell, or reject. Results come back either
     * at once or from an asynchronous item-creator listener. Item animations are turned off at the
     * start, and only the folder-creation path turns them back on.
     */
    @Override
    public final void drop(final Transferable transferable, final int dragFlags,
            Image transferView, final DropCallback dropCallback) {
        mDesktopView.mIsItemAnimationsEnabled = false;
        final Item droppedItem = transferable.getItem();
        // mLocation is null when enter skipped setup, and its page is Integer.MAX_VALUE when over
        // found no room; in both cases there is no target item.
        Item dropItem = mLocation != null && mLocation.page != Integer.MAX_VALUE ?
                mDesktopModel.getItemAtLocation(mLocation) : null;
        // A folder is only created when the item under the drop location is the hidden,
        // hinted item
        final boolean folderCreationAllowed = (dropItem != null
                && dropItem.mUniqueId == mHiddenItemId)
                && DesktopModel.canCreateContainer(droppedItem, dropItem);
        final boolean joinFolderAllowed = dropItem != null
                && DesktopModel.acceptItem(dropItem, droppedItem);
        final boolean dropOutOfBounds = mLocation == null || mLocation.page == Integer.MAX_VALUE;
        // A vacant drop is considered only when no folder action applies, so a folder target is
        // never treated as an empty cell.
        final boolean locationVacant = !(folderCreationAllowed || joinFolderAllowed) && mLocation
                != null && mLocation.page != Integer.MAX_VALUE && mDesktopModel.isVacant(mLocation);
        // localDrag depends on mDragItem being set; it chooses between moving the existing item
        // and creating or copying a new one, and it decides whether a folder path removes the
        // original.
        final boolean localDrag = mDragItem != null;
        mAdapter.mPickedUpItem = null;

        if (null == droppedItem && dropOutOfBounds) {
            // Nothing to drop
            dropCallback.dropFinished(1, new DropEvent(1));
        } else if (folderCreationAllowed) {
            // With flag 16 a new item is created from the dropped one
            if (dragFlags == 16) {
                // The drop target item is captured before the asynchronous create, and the folder
                // is then built from the newly created item.
                final Item item = dropItem;
                mItemCreator.create(droppedItem, new ResultBase(dropCallback) {
                    @Override
                    public void onResult(Item dupDroppedItem) {
                        DesktopDropTarget.this.createNewFolderItem(droppedItem, item,
                                dupDroppedItem, localDrag, dropCallback);
                    }
                }, mMainThreadHandler);
            } else {
                createNewFolderItem(droppedItem, dropItem, droppedItem, localDrag,
                        dropCallback);
            }

            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility.isEnabled()) {
                accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                        mContext.getString(R.string.home_accessibility_folder_created));
            }
        } else if (joinFolderAllowed) {
            DropEvent event = new DropEvent(false, 8, localDrag);
            final boolean isLocal = localDrag;
            Item item = droppedItem;
            // Shared result for both join variants: it syncs the folder, then for a local drag
            // removes the original item before cleanup and updateModel, and otherwise notifies the
            // adapter's observers. Both branches report success with the same DropEvent and track
            // the folder's item count.
            ResultBase folderListener = new ResultBase(dropCallback) {
                @Override
                public void onResult(Item addItem) {
                    FolderItem folder = (FolderItem) addItem;
                    mDesktopModel.syncFolder(folder);
                    if (isLocal && droppedItem != null) {
                        ArrayList<Item> itemToRemove = new ArrayList<Item>();
                        mDesktopModel.removeItem(droppedItem);
                        cleanup(UserSettings.isAutoPackItemsEnabled(), true);
                        itemToRemove.add(droppedItem);
                        mDesktopModel.updateModel(itemToRemove);
                        dropCallback.dropFinished(1, event);
                    } else {
                        cleanup(UserSettings.isAutoPackItemsEnabled(), true);
                        mAdapter.mObservable.notifyContentChanged();
                        dropCallback.dropFinished(1, event);
                    }

                    int numItems = mDesktopModel.getNumberOfItemsInFolder(folder);
                    GaTracking.sendEvent(getTrackingCategory(),
                            "AppAddedToFolder",
                            "", numItems);
                }
            };
            // With flag 16 the item is created first and the result is added to the folder;
            // otherwise the dropped item itself is added.
            if (dragFlags == 16) {
                final Item item2 = dropItem;
                mItemCreator.create(item, new ResultBase(dropCallback) {
                    @Override
                    public void onResult(Item duplicateItem) {
                        mItemCreator.addItemToFolder(item2, duplicateItem, folderListener,
                                mMainThreadHandler);
                    }
                }, mMainThreadHandler);
            } else {
                mItemCreator.addItemToFolder(dropItem, droppedItem, folderListener,
                        mMainThreadHandler);
            }
        } else if (locationVacant && droppedItem != null) {
            // Copied because over mutates mLocation through set, cleanup nulls it, and the
            // asynchronous listener uses newLoc later.
            final ItemLocation newLoc = ItemLocation.copy(mLocation);
            if (localDrag) {
                mDragItem.setVisible(true);
                // moved is computed before setLocation overwrites the old location, so only a real
                // change of cell is tracked.
                boolean moved = !droppedItem.mLocation.equals(newLoc);
                droppedItem.setLocation(newLoc);
                boolean added = mDesktopPresenter.addItemToDesktop(droppedItem, false);
                // A drop location for the landing animation is fetched only when the item was
                // added and the transfer handler is ready for a drop animation; the adapter is
                // then told which item animates.
                final DropLocation dropLoc =
                        added && mTransferHandler.isPreparedForDropAnimation() ?
                        mDesktopView.getDropLocation(droppedItem.mUniqueId) : null;

                if (dropLoc != null) {
                    mAdapter.mDropAnimatedItem = droppedItem;
                    mAdapter.onModelItemChanged(droppedItem);
                }
                // When the move manager reports handled overflow, the desktop view content is
                // refreshed before cleanup.
                if (mAutoMoveManager.handleItemOverflow()) {
                    mDesktopView.onContentChanged();
                }
                cleanup(false, true);
                dropCallback.dropFinished(1,
                        new DropEvent(false, 4, localDrag, dropLoc));
                if (moved) {
                    GaTracking.sendEvent(getTrackingCategory(),
                            "ItemMoved",
                            GaTracking.getTrackingName(droppedItem), newLoc.page);
                }
            } else {
                // Items that are not local are created or copied first; the listener places the
                // result at newLoc, adds it, refreshes for overflow, reports the drop, and loads
                // the item resource only afterwards and only when it was added.
                ResultBase addListener = new ResultBase(dropCallback) {
                    @Override
                    public void onResult(Item addItem) {
                        addItem.setPageViewName(mDesktopModel.getPageViewName());
                        addItem.setLocation(newLoc);
                        boolean added = mDesktopPresenter.addItemToDesktop(addItem, true);

                        if (mAutoMoveManager.handleItemOverflow()) {
                            mDesktopView.onContentChanged();
                        }

                        final DropLocation dropLoc =
                                added && mTransferHandler.isPreparedForDropAnimation() ?
                                        mDesktopView.getDropLocation(addItem.mUniqueId) : null;

                        if (dropLoc != null) {
                            mAdapter.mDropAnimatedItem = addItem;
                            mAdapter.onModelItemChanged(addItem);
                        }
                        if (addItem instanceof ActivityItem ||
                                addItem instanceof ShortcutItem ||
                                addItem instanceof FolderItem) {
                            GaTracking.sendEvent(getTrackingCategory(),
                                    "ItemAdded",
                                    GaTracking.getTrackingName(droppedItem), newLoc.page);
                        }
                        cleanup(false, true);
                        DropEvent dropEvent = new DropEvent(false,
                                4, localDrag, dropLoc);
                        dropCallback.dropFinished(1, dropEvent);
                        if (added) {
                            mDesktopModel.loadItemResource(addItem);
                        }
                    }
                };
                if (dragFlags == 16) {
                    mItemCreator.create(droppedItem, addListener, mMainThreadHandler);
                } else {
                    mItemCreator.copy(droppedItem, addListener, mMainThreadHandler);
                }
            }
        } else {
            // Nowhere to place the item: everything is restored, and the drop is reported as 0
            // with no event, as ResultBase.onFailure does.
            cleanup(true, true);
            dropCallback.dropFinished(0, null);
        }

        // Stop hinting once the drop has been handled
        mDropHintHelper.stopHinting(true);
    }

    /**
     * Returns the page view at position only when position is set and the model reports that page
     * empty, otherwise null; EmptyPageRemovalListener uses it to decide whether to delete a page.
     */
    final PageView getEmptyPageViewAddedOnPageSwitch(final int position) {
        if (position != Integer.MAX_VALUE && mDesktopModel.isPageEmpty(position)) {
            return mDesktopView.findPage(position);
        }
        return null;
    }

    /**
     * Adapts FolderHintManager to this target, with 1.3f passed to its constructor: each callback
     * reads or writes the outer hint fields, and timed callbacks go through the shared Postman.
     */
    private final class DesktopFolderHintManager extends FolderHintManager {
        public DesktopFolderHintManager(Scene scene) {
            super(scene, 1.3f);
        }

        @Override
        protected void reset() {
            resetFolderHint(true);
        }

        @Override
        protected void setOverlappedFolderId() {
            mOverlappedFolderId = Long.MIN_VALUE;
        }

        @Override
        protected long getHiddenItemId() {
            return mHiddenItemId;
        }

        @Override
        protected void setHiddenItemId(long id) {
            mHiddenItemId = id;
        }

        @Override
        protected void setHiddenView(PageItemView view) {
            mHiddenView = view;
        }

        @Override
        protected void setFolderHintView(Image view) {
            mFolderHintView = view;
        }

        /**
         * Throws when there is no current page. When the hint view's parent differs from the
         * hidden view's parent, the hint is detached from its parent, if it has one, and added to
         * the current page view.
         */
        @Override
        protected void moveToCurrentPage() {
            PageView currentPageView = mDesktopView.getCurrentPageView();
            if (currentPageView == null) {
                throw new IllegalStateException();
            }
            Component folderPageView = mFolderHintView.getParent();
            if (folderPageView != mHiddenView.getParent()) {
                if (folderPageView != null) {
                    folderPageView.removeChild(mFolderHintView);
                }
                currentPageView.addChild(mFolderHintView);
            }
        }

        /**
         * Posts with a 50 ms delay and sets the same mHasCallbacks flag that the page switcher
         * uses.
         */
        @Override
        protected boolean postDelayed(Runnable runnable) {
            mPostman.mHasCallbacks = true;
            return mPostman.mHandler.postDelayed(runnable, 50);
        }

        @Override
        protected void removeCallbacks(Runnable runnable) {
            mPostman.mHasCallbacks = false;
            mPostman.mHandler.removeCallbacks(runnable);
        }
    }

    /**
     * Hands the current hint state and the current page to the manager, then clears the hidden id
     * and the hint view so the next overlap starts fresh.
     */
    void resetFolderHint(boolean restoreViewState) {
        PageView pageView = mDesktopView.getCurrentPageView();
        mFolderHintManager.performReset(
                mFolderHintView, pageView, mHiddenView, mHiddenItemId, restoreViewState);
        mHiddenItemId = -9223372036854775807L;
        mFolderHintView = null;
    }

    final String getTrackingCategory() {
        return GaTracking.getTrackingCategory(mDesktopModel.getPageViewName());
    }

    /**
     * Clears the nudge colour on each page found from the leftmost to the rightmost position
     * inclusive, casting each to BackplatePageView, then hides the page indicator if auto-hiding
     * is on.
     */
    final void hideNudge() {
        for (int i = mDesktopView.getLeftmostPagePosition();
                i <= mDesktopView.getRightmostPagePosition();
                i++) {
            PageView currentPageView = mDesktopView.findPage(i);
            if (currentPageView != null) {
                ((BackplatePageView) currentPageView).resetNudgeColor();
            }
        }
        mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
    }
}
