/*
 * Lays out the dynamic stage as one row or column of items centred on the stage, sized to hold
 * exactly the current item count. An incoming drag adds one reserved slot through
 * mNumberOfItemsInTransfer until the transfer ends. Before each layout or content change,
 * updateGrid picks the cell grid. It uses one aligned with the desktop grid when that is allowed
 * and the items fit; otherwise it uses the default stage grid. Touch is forwarded to items only
 * while enabled, and the swipe detector sees only events a child consumed.
 */
package com.velnenor.home.stage.dynamic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.home.R;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.stage.StageGridHandler;
import com.velnenor.home.stage.StageUtils;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.util.LayoutUtils;

/**
 * The {@link StageView} for when dynamic grid layout is used.
 */
public final class DynamicStageView extends StageView implements Scene.Touchable.Dispatcher {

    private static final int STAGE_GRID = 0;
    private static final int STAGE_DESKTOP_GRID = 1;
    private static final int STAGE_CUSTOM_GRID = 2;

    /**
     * Starts as the custom type, so the first setGridType(STAGE_CUSTOM_GRID) changes nothing,
     * while the first desktop or default choice does write into mGrid.
     */
    private int mCurrentGridType = STAGE_CUSTOM_GRID;
    /**
     * This is the stage's thickness across its main axis: a cell width for a vertical stage and a
     * cell height for a horizontal one.
     */
    private float mStageBreadth;
    private int mMaxAllowedNumberOfItems;
    private boolean mIsLargeGridAllowed = true;
    /**
     * Is 1 while an incoming drag has a slot reserved, and 0 otherwise.
     */
    private int mNumberOfItemsInTransfer;
    /**
     * Starts false, so no touch reaches the items until setTouchEnabled(true) is called.
     */
    private boolean mTouchEnabled;
    private final DownUpSwipeGestureDetector mDownUpSwipeGestureDetector;

    /**
     * Is the largest item count that may use the desktop-aligned grid; it is 0 while mDesktopGrid
     * is null.
     */
    private int mMaxAllowedNumberOfItemsForLargeGrid;

    private final PageView.PageItemViewAddedListener mPageItemViewAddedListener =
            new PageView.PageItemViewAddedListener() {
        @Override
        public void onPageItemViewAdded() {
            updateContentSize();
        }
    };

    public GridData mDesktopGrid;

    /**
     * Instantiates a new dynamic stage view.
     *
     * @param scene the Flix Scene.
     * @param grid the Home Grid.
     * @param userSettings The user settings.
     * @param downUpSwipeGestureDetector the gesture detector
     */
    public DynamicStageView(Scene scene, Grid grid, UserSettings userSettings,
            DownUpSwipeGestureDetector downUpSwipeGestureDetector) {
        super(scene, grid, userSettings);

        // The superclass constructor has already set mIsVertical, which updateResourceValues
        // needs. Breadth comes after it because it reads the current grid.
        mDownUpSwipeGestureDetector = downUpSwipeGestureDetector;
        updateResourceValues();
        updateStageBreadth();
    }

    private boolean isHorizontal() {
        return !mIsVertical;
    }

    /**
     * Copies the chosen grid into the shared mGrid only when the type actually changes. The custom
     * type just records itself and keeps mGrid's current values. Because updateSize sets the
     * custom type, the next updateGrid call always writes a grid again.
     */
    @SuppressLint("SwitchIntDef")
    private void setGridType(int type) {
        if (type != mCurrentGridType) {
            if (type != STAGE_CUSTOM_GRID) {
                Grid grid;
                switch (type) {
                    case STAGE_DESKTOP_GRID: {
                        // Grid aligned with the desktop grid
                        Scene scene = getScene();
                        Resources res = scene.getContext().getResources();
                        int cols;
                        int rows;
                        int cellWidth;
                        int cellHeight;
                        // A nonzero stage orientation means the stage runs horizontally. It then
                        // takes the desktop's column count and the desktop cell width for the
                        // current scene orientation, so stage items sit under the desktop columns.
                        // A vertical stage takes the desktop's row count instead.
                        if (StageUtils.getCurrentStageOrientation(scene) != 0) {
                            cols = mDesktopGrid.columns;
                            rows = res.getInteger(R.integer.stage_horizontal_grid_rows);
                            if (LayoutUtils.isLandscapeScene(scene)) {
                                cellWidth = mDesktopGrid.cellWidthLand;
                                cellHeight = mDesktopGrid.stageData
                                        .mHorizontalDefaultLandscapeGrid.mCellHeight;
                            } else {
                                cellWidth = mDesktopGrid.cellWidthPort;
                                cellHeight = mDesktopGrid.stageData
                                        .mHorizontalDefaultPortraitGrid.mCellHeight;
                            }
                        } else {
                            cols = res.getInteger(R.integer.stage_vertical_grid_columns);
                            rows = mDesktopGrid.rows;
                            cellWidth = res.getDimensionPixelSize(R.dimen.stage_vertical_cell_width);
                            cellHeight = res.getDimensionPixelSize(
                                    R.dimen.stage_vertical_cell_height);
                        }
                        grid = new Grid(cols, rows, cellWidth, cellHeight);
                        break;
                    }

                    default:
                        // This is reached for STAGE_GRID, and the default stage grid depends on
                        // mDesktopGrid.
                        grid = StageGridHandler.getDefaultStageGrid(getScene(), mDesktopGrid);
                        break;
                }

                mGrid.set(grid);
            }
        }

        mCurrentGridType = type;
    }

    @Override
    protected int calculatePageItemPositionX(Grid grid, PageLocation pageLocation) {
        // Centres items around zero along the stage axis. Say cellWidth is 100, there are 4 items
        // and none in transfer, and col is 1: round(100 × (1 − 2)) = −100, and adding half a cell
        // gives −50. The 4 items therefore sit at −150, −50, 50 and 150. On the other axis, or
        // with no adapter, the grid's column count is used instead.
        int positionX = Math.round(grid.mCellWidth *
                (pageLocation.col - (isHorizontal() && mAdapter != null
                        ? mAdapter.getItemCount() + mNumberOfItemsInTransfer
                        : grid.mCols) * 0.5f));
        // Integer division truncates here, so an odd span width loses half a pixel; for example,
        // 101 × 1 / 2 gives 50.
        return positionX + grid.mCellWidth * pageLocation.colSpan / 2;
    }

    @Override
    protected int calculatePageItemPositionY(Grid grid, PageLocation pageLocation) {
        // This mirrors the horizontal case for vertical stages, with rows and row spans in place
        // of columns.
        int positionY = Math.round(grid.mCellHeight *
                (pageLocation.row - (!isHorizontal() && mAdapter != null
                        ? mAdapter.getItemCount() + mNumberOfItemsInTransfer
                        : grid.mRows) * 0.5f));
        return positionY + grid.mCellHeight * pageLocation.rowSpan / 2;
    }

    @Override
    public void cleanupAfterTransfer() {
        // Releases the reserved slot and resizes, since by now the data model reflects the
        // finished or aborted transfer.
        mNumberOfItemsInTransfer = 0;
        updateContentSize();
    }

    @Override
    public PageView createPage(Scene scene, int pageIndex, float x, float y, float width,
            float height) {
        PageView pageView = super.createPage(scene, pageIndex, x, y, width, height);
        // Each item added to the page then resizes the content.
        pageView.mPageItemViewAddedListener = mPageItemViewAddedListener;
        return pageView;
    }

    @Override
    public float getHintPivotX() {
        return 0.5f;
    }

    @Override
    public float getHintPivotY() {
        return 0.5f;
    }

    @Override
    public void onContentChanged() {
        // The grid must match the current item count before the superclass relays out the content
        // with it.
        updateGrid();
        super.onContentChanged();
    }

    @Override
    public boolean onDispatchHoverEvent(TouchEvent event) {
        return getScene().dispatchHoverEventToChildren(this, event);
    }

    @Override
    public boolean onDispatchTouchEvent(TouchEvent event) {
        // While disabled, returns false without forwarding, so no item sees the event.
        if (!mTouchEnabled) {
            return false;
        }
        boolean ret = mScene.dispatchTouchEventToChildren(this, event);
        if (ret) {
            mDownUpSwipeGestureDetector.onTouchEvent(event);
        }
        return ret;
    }

    @Override
    protected void onPageItemViewAdded(PageItemView pageItemView) {
        updateContentSize();
    }

    @Override
    public void pageViewResized() {
        updateContentSize();
    }

    @Override
    public void prepareForDrop() {
        // Only clears the slot without resizing, because the dropped item may not be in the
        // adapter yet. Resizing waits for cleanupAfterTransfer.
        mNumberOfItemsInTransfer = 0;
    }

    @Override
    public void prepareForIncomingTransfer() {
        // No slot is reserved when there is no adapter or the stage is already at its maximum. If
        // the maximum is 5 and there are 4 items, the content grows to 5 slots.
        if (mAdapter == null ||
                mAdapter.getItemCount() == mMaxAllowedNumberOfItems) {
            return;
        }
        mNumberOfItemsInTransfer = 1;
        updateContentSize();
    }

    /**
     * When touch is disabled the stage will not dispatch any touch events to its children
     *
     * @param enabled true to enable, false to disable.
     */
    public void setTouchEnabled(boolean enabled) {
        if (mTouchEnabled != enabled) {
            if (!enabled) {
                // Touches already under way are cancelled before disabling, so items are not left
                // in a pressed state.
                mScene.cancelTouch(this);
            }
            mTouchEnabled = enabled;
        }
    }

    @Override
    public void updateContentSize() {
        if (mAdapter == null) {
            return;
        }

        int nbrOfItems = mAdapter.getItemCount() + mNumberOfItemsInTransfer;
        // A count above the maximum leaves the previous size in place rather than growing past the
        // limit.
        if (nbrOfItems > mMaxAllowedNumberOfItems) {
            return;
        }

        updateGrid();

        int nbrChildren = mPageView.mPageItems.getNbrChildren();
        for (int i = 0; i < nbrChildren; i++) {
            mPageView.mPageItems.getChild(i).setVisible(true);
        }

        if (isHorizontal()) {
            // The length is the cell size times the count, including any reserved slot: 4 items
            // plus 1 reserved with 100-pixel cells gives 500.
            mPageView.setSize(mGrid.mCellWidth * nbrOfItems, mStageBreadth);
        } else {
            mPageView.setSize(mStageBreadth, mGrid.mCellHeight * nbrOfItems);
        }
        Layouter.snapToPixel(mPageView);
    }

    /**
     * Choose grid depending on number of items
     */
    public void updateGrid() {
        if (mAdapter == null) {
            return;
        }

        // The desktop-aligned grid needs three things: the resource must allow it, the count must
        // fit the limit, and mDesktopGrid must be set. With 4 desktop columns and a maximum of 5,
        // the limit is 4, so 5 items fall back to STAGE_GRID.
        int nbrOfItems = mAdapter.getItemCount() + mNumberOfItemsInTransfer;
        boolean tooManyItemsForDesktopAlignedGrid =
                nbrOfItems > mMaxAllowedNumberOfItemsForLargeGrid;
        boolean useDesktopAlignedGrid = mIsLargeGridAllowed &&
                !tooManyItemsForDesktopAlignedGrid &&
                mDesktopGrid != null;

        if (useDesktopAlignedGrid) {
            setGridType(STAGE_DESKTOP_GRID);
        } else {
            setGridType(STAGE_GRID);
        }
    }

    /**
     * Rereads the maximum item counts and whether the desktop-aligned grid is allowed. The
     * large-grid limit is the smaller of the maximum and the desktop's count along the stage axis.
     */
    public void updateResourceValues() {
        Context context = getScene().getContext();
        Resources res = context.getResources();
        mMaxAllowedNumberOfItems = res.getInteger(R.integer.max_stage_items_dynamic);
        if (mDesktopGrid != null) {
            if (isHorizontal()) {
                mMaxAllowedNumberOfItemsForLargeGrid = Math.min(mDesktopGrid.columns,
                        mMaxAllowedNumberOfItems);
            } else {
                mMaxAllowedNumberOfItemsForLargeGrid = Math.min(mDesktopGrid.rows,
                        mMaxAllowedNumberOfItems);
            }
        } else {
            mMaxAllowedNumberOfItemsForLargeGrid = 0;
        }
        mIsLargeGridAllowed = res.getBoolean(R.bool.stage_allow_desktop_aligned_grid);
    }

    @Override
    public void updateSize() {
        updateResourceValues();
        updateStageBreadth();
        // Keeps mGrid as it is but forces the next updateGrid call to apply a grid again.
        setGridType(STAGE_CUSTOM_GRID);
        if (isHorizontal()) {
            // A horizontal stage spans the full scene width, while a vertical one is as tall as
            // the grid's rows.
            setSize(getScene().getWidth(), mStageBreadth);
        } else {
            setSize(mStageBreadth, mGrid.mCellHeight * mGrid.mRows);
        }
    }

    public void updateStageBreadth() {
        Context context = getScene().getContext();
        Resources res = context.getResources();

        // Orientation 0 is the vertical stage, whose breadth is a cell width. Without a grid, the
        // breadth falls back to the resource dimensions for the current stage and scene
        // orientation.
        boolean isPortrait = StageUtils.getCurrentStageOrientation(mScene) == 0;

        float spaceBreadth;

        if (mGrid != null) {
            spaceBreadth = isPortrait ? mGrid.mCellWidth : mGrid.mCellHeight;
        } else {
            if (isPortrait) {
                spaceBreadth = res.getDimensionPixelSize(R.dimen.stage_vertical_cell_width);
            } else if (LayoutUtils.isLandscapeScene(mScene)) {
                spaceBreadth = res.getDimensionPixelSize(
                        R.dimen.stage_horizontal_default_landscape_cell_height);
            } else {
                spaceBreadth = res.getDimensionPixelSize(
                        R.dimen.stage_horizontal_default_portrait_cell_height);
            }
        }
        mStageBreadth = spaceBreadth;
    }
}
