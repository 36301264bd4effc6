package com.velnenor.home.folder;

import android.content.res.Resources;
import android.util.LongSparseArray;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.grid.CellSize;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.R;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageLocation;
import com.velnenor.home.ui.pageview.PageViewObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scrollable grid of an open folder. It shows the item views of an {@link OpenFolderAdapter}
 * in rows, as many columns as the cells fit, and leaves a hole where the adapter says a dragged
 * item would go. The grid is also the component that drops into the open folder are measured
 * against.
 */
public final class GridView extends Component implements PageViewObserver,
        ComponentFocusListener {

    /**
     * Listener for the grid's scrolling.
     */
    public interface GridViewListener {
        /**
         * Called whenever the grid has scrolled.
         */
        void onScrollPositionChanged();
    }

    /**
     * A direction to scroll the content in.
     */
    public enum ScrollDirection {
        /** Towards the first rows. */
        SCROLL_DIRECTION_UP,
        /** Towards the last rows. */
        SCROLL_DIRECTION_DOWN
    }

    /** Duration of the animation that moves an item to its new cell. */
    private static final long MOVE_ANIMATION_DURATION = 200L;

    public GridViewListener mListener;

    /** The scroll direction handed to the touch controller: 0 vertical, 1 horizontal. */
    public int mScrollDirection = 0;

    /** Whether items that change cell are animated there. */
    public boolean mIsItemAnimationsEnabled = true;

    public int mNumberOfColumns = 1;

    public int mNumberOfItems = 0;

    public OpenFolderAdapter mAdapter;

    /** Holds the item views; it is moved to scroll them. */
    public final Component mItemContainer;

    /** Turns drags and flings on the grid into a scroll position. */
    public final ListTouchHelper mTouchScrollController;

    private final GestureDetector mGestureDetector;

    private final KeyboardFocusManager mKeyboardFocusManager;

    /** The folder body, when the theme has one. */
    private final NinePatchImage mBackground;

    /** Shown at the top edge while there is content above. */
    private final Image mTopFade;

    /** Shown at the bottom edge while there is content below. */
    private final Image mBottomFade;

    private final TouchArea mTouchArea;

    /** The item views in adapter order; null where the adapter gave no view. */
    private final ArrayList<PageItemView> mViews = new ArrayList<PageItemView>();

    /** The running animation of each item view that is moving to a new cell. */
    private final Map<PageItemView, ComponentAnimation> mMoveAnimations =
            new HashMap<PageItemView, ComponentAnimation>();

    private int mCellWidth;

    private int mCellHeight;

    private int mNumberOfRows = 0;

    public GridView(Scene scene, KeyboardFocusManager keyboardFocusManager) {
        super(scene);
        setName("FolderGridView");
        // Drops into an open folder are measured against this view.
        setId(R.id.open_folder);
        mKeyboardFocusManager = keyboardFocusManager;
        setCameraProjection(2);

        Resources res = scene.getContext().getResources();
        if (FolderUtil.hasAllFolderResourcesVersion1(res)) {
            mBackground = new NinePatchImage(scene, R.drawable.home_folder_popup_body);
            // The fades are the same for every folder, so all grids share one bitmap of each.
            mTopFade = new Image(scene,
                    StaticBitmaps.getBitmap(res, R.drawable.home_folder_popup_body_top_fade));
            mBottomFade = new Image(scene,
                    StaticBitmaps.getBitmap(res, R.drawable.home_folder_popup_body_bottom_fade));
            addChild(mBackground);
        } else {
            mBackground = null;
            mTopFade = null;
            mBottomFade = null;
        }

        mItemContainer = new Component(scene);
        mItemContainer.setName("FolderGridItems");
        // Item positions are measured from the top left corner of the content.
        mItemContainer.setPivotPoint(0.0f, 0.0f);
        addChild(mItemContainer);

        if (mTopFade != null) {
            mTopFade.setVisible(false);
            mBottomFade.setVisible(false);
            addChild(mTopFade);
            addChild(mBottomFade);
        }

        mTouchScrollController = new ListTouchHelper(scene.getContext(), scene.getScheduler());
        mTouchScrollController.setPixelPreciseParams();
        mTouchScrollController.setFlingFriction();
        mTouchScrollController.setBounds(0.0f, 0.0f);
        mTouchScrollController.addListener(new ListTouchHelper.Listener.Adapter() {
            @Override
            public void onMove(float position) {
                updateScrollPosition();
            }

            @Override
            public void onMoveStarted() {
                // A drag that scrolls is no tap on an item.
                mScene.cancelTouch(mItemContainer);
            }
        });

        mGestureDetector = new GestureDetector(scene.getContext());
        mGestureDetector.addGestureListener(mTouchScrollController);

        mTouchArea = new TouchArea(scene) {
            @Override
            public boolean onTouch(int action, boolean inside, float x, float y,
                    TouchEvent event) {
                mGestureDetector.onTouchEvent(event);
                // Not consumed, so the item views below get the same touch.
                return false;
            }

            @Override
            public boolean onHover(int action, boolean inside, float x, float y,
                    TouchEvent event) {
                return false;
            }
        };
        addChild(mTouchArea);
    }

    /**
     * Gets the column at a position.
     *
     * @param x Horizontal position in this view, 0 at its left edge.
     * @return The column, or -1 outside the grid.
     */
    public int getCol(float x) {
        float columnWidth = getColumnWidth();
        if (x < 0 || x >= getWidth() || columnWidth <= 0) {
            return -1;
        }
        return Math.min(mNumberOfColumns - 1, (int) (x / columnWidth));
    }

    /**
     * Gets the row at a position, taking the scrolling into account.
     *
     * @param y Vertical position in this view, 0 at its top edge.
     * @return The row, or -1 outside the grid.
     */
    public int getRow(float y) {
        if (y < 0 || y >= getHeight() || mCellHeight <= 0) {
            return -1;
        }
        return (int) ((y + mTouchScrollController.getPosition()) / mCellHeight);
    }

    /**
     * Gets where in its column a position is.
     *
     * @param x Horizontal position in this view, 0 at its left edge.
     * @return 0 at the column's left edge up to 1 at its right edge, or -1 outside the grid.
     */
    public float getColumnFraction(float x) {
        int col = getCol(x);
        if (col < 0) {
            return -1f;
        }
        return x / getColumnWidth() - col;
    }

    /**
     * Scrolls the content one row in a direction, unless a scroll is already running.
     */
    public void scrollContent(ScrollDirection direction) {
        if (mTouchScrollController.isSnapping() || mCellHeight <= 0) {
            return;
        }
        float position = mTouchScrollController.getPosition();
        float target = direction == ScrollDirection.SCROLL_DIRECTION_UP
                ? position - mCellHeight : position + mCellHeight;
        target = Math.max(mTouchScrollController.getBoundsMin(),
                Math.min(mTouchScrollController.getBoundsMax(), target));
        if (target != position) {
            mTouchScrollController.snapTo(target);
        }
    }

    /**
     * Sets the size of the cells and lays the items out again.
     */
    public void updateConfiguration(CellSize cellSize) {
        mCellWidth = cellSize.mWidth;
        mCellHeight = cellSize.mHeight;
        layoutItems(false);
    }

    /**
     * Limits drawing of the items to the grid's area on screen. Called when the grid or a parent
     * has moved.
     */
    public void updateCullingArea() {
        float left = getWorldX() + getPointX(0.0f);
        float top = getWorldY() + getPointY(0.0f);
        mItemContainer.setCullingArea(left, top, left + getWidth(), top + getHeight());
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mTouchArea.setSize(width, height);
        if (mBackground != null) {
            mBackground.setContentSize(width, height);
            mTopFade.setSize(width, mTopFade.getHeight());
            mBottomFade.setSize(width, mBottomFade.getHeight());
            mTopFade.setPosition(0.0f, (mTopFade.getHeight() - height) / 2.0f);
            mBottomFade.setPosition(0.0f, (height - mBottomFade.getHeight()) / 2.0f);
        }
        layoutItems(false);
        updateCullingArea();
    }

    /**
     * Rebuilds the item views from the adapter: views of items that are still there are kept
     * and moved to their cells, new items get new views, and views of items that are gone are
     * given back to the adapter.
     */
    public void handleContentChanged() {
        // mViews still holds the shown views when the container was emptied from outside.
        LongSparseArray<PageItemView> oldViews = new LongSparseArray<PageItemView>();
        List<PageItemView> viewsToCheck = new ArrayList<PageItemView>();
        for (PageItemView view : mViews) {
            if (view != null && !viewsToCheck.contains(view)) {
                viewsToCheck.add(view);
                // A view without an item, such as the adapter's hint view, is asked for again.
                if (view.mItem != null) {
                    oldViews.put(view.mItem.mUniqueId, view);
                }
            }
        }
        Component focused = mKeyboardFocusManager != null
                ? mKeyboardFocusManager.getFocused() : null;
        mItemContainer.clear();
        mViews.clear();

        int itemCount = mAdapter != null ? mAdapter.getItemCount() : 0;
        List<PageItemView> newViews = new ArrayList<PageItemView>();
        for (int i = 0; i < itemCount; i++) {
            long itemId = mAdapter.getItemId(i);
            PageItemView view = oldViews.get(itemId);
            if (view != null) {
                oldViews.remove(itemId);
                mAdapter.updateItemView(view, i);
            } else {
                view = mAdapter.getItemView(i);
                if (view != null && !viewsToCheck.contains(view)) {
                    view.setCullingEnabled(true);
                    newViews.add(view);
                }
            }
            mViews.add(view);
            if (view != null) {
                mItemContainer.addChild(view);
            }
        }

        // Views of items that are no longer in the folder.
        PageItemView focusReplacement = null;
        for (PageItemView view : viewsToCheck) {
            if (view.getParent() != null) {
                continue;
            }
            cancelMoveAnimation(view);
            if (view == focused && view.mItem != null) {
                focusReplacement = findItemView(view.mItem.mUniqueId);
            }
            view.destroy();
            if (mAdapter != null) {
                mAdapter.releaseView(view);
            }
        }

        mNumberOfItems = itemCount;
        layoutItems(mIsItemAnimationsEnabled);
        if (isSetToVisible()) {
            for (PageItemView view : newViews) {
                view.resume();
            }
        }
        if (focusReplacement != null) {
            mKeyboardFocusManager.focus(focusReplacement);
        }
        mScene.invalidate();
    }

    @Override
    public void onContentChanged() {
        handleContentChanged();
    }

    @Override
    public void onPageItemChanged(long id) {
        if (mAdapter == null) {
            return;
        }
        int index = mAdapter.getIndex(id);
        PageItemView view = index >= 0 && index < mViews.size() ? mViews.get(index) : null;
        if (view != null) {
            mAdapter.updateItemView(view, index);
            layoutItem(view, index, false);
            mScene.invalidate();
        }
    }

    @Override
    public void onPageItemOrderChanged() {
        // The adapter moved the hole or reordered its items: every item goes to its new cell.
        handleContentChanged();
    }

    @Override
    public void onComponentFocused(Component component) {
        // Scroll just enough to show the focused item.
        if (mCellHeight <= 0 || component.getParent() != mItemContainer) {
            return;
        }
        float itemTop = component.getY() - mCellHeight / 2.0f;
        float itemBottom = itemTop + mCellHeight;
        float position = mTouchScrollController.getPosition();
        if (itemTop < position) {
            mTouchScrollController.snapTo(Math.max(mTouchScrollController.getBoundsMin(), itemTop));
        } else if (itemBottom > position + getHeight()) {
            mTouchScrollController.snapTo(Math.min(mTouchScrollController.getBoundsMax(),
                    itemBottom - getHeight()));
        }
    }

    private float getColumnWidth() {
        return mNumberOfColumns > 0 ? getWidth() / mNumberOfColumns : 0;
    }

    private PageItemView findItemView(long itemId) {
        for (PageItemView view : mViews) {
            if (view != null && view.mItem != null && view.mItem.mUniqueId == itemId) {
                return view;
            }
        }
        return null;
    }

    /**
     * Gets the cell an item is shown in. While an item is picked up, it is left out of the order
     * and the others make room for the hole; the picked up item's own view is placed in the hole.
     */
    private int getCellIndex(int index) {
        if (mAdapter == null) {
            return index;
        }
        int original = mAdapter.mOriginalPosition;
        int hole = mAdapter.mHolePosition;
        if (original < 0 || hole < 0) {
            return index;
        }
        if (index == original) {
            return hole;
        }
        int withoutPickedUp = index < original ? index : index - 1;
        return withoutPickedUp < hole ? withoutPickedUp : withoutPickedUp + 1;
    }

    /**
     * Works out the columns and rows for the current size and places every item view.
     */
    private void layoutItems(boolean animate) {
        float width = getWidth();
        if (mCellWidth > 0) {
            mNumberOfColumns = Math.max(1, (int) (width / mCellWidth));
        }
        mNumberOfRows = (mViews.size() + mNumberOfColumns - 1) / mNumberOfColumns;

        mItemContainer.setSize(width, mNumberOfRows * mCellHeight);
        for (int i = 0; i < mViews.size(); i++) {
            PageItemView view = mViews.get(i);
            if (view != null) {
                layoutItem(view, i, animate);
            }
        }
        updateScrollBounds();
    }

    private void layoutItem(PageItemView view, int index, boolean animate) {
        if (mCellWidth <= 0 || mCellHeight <= 0) {
            return;
        }
        int cell = getCellIndex(index);
        int col = cell % mNumberOfColumns;
        int row = cell / mNumberOfColumns;
        PageLocation location = PageLocation.obtain();
        location.page = 0;
        location.col = col;
        location.row = row;
        location.colSpan = 1;
        location.rowSpan = 1;
        view.layout(mCellWidth, mCellHeight, location);
        location.recycle();

        float columnWidth = getColumnWidth();
        float x = columnWidth * col + columnWidth / 2.0f;
        float y = mCellHeight * row + mCellHeight / 2.0f;
        cancelMoveAnimation(view);
        boolean moved = view.getX() != x || view.getY() != y;
        if (animate && moved && view.hasBeenDrawn()) {
            ComponentAnimation animation = new ComponentAnimation(view, MOVE_ANIMATION_DURATION);
            animation.setPosition(view.getX(), view.getY(), x, y);
            animation.setInterpolator(HomeAnimationUtils.getDecelerateInterpolator());
            final PageItemView movingView = view;
            animation.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation finished) {
                    mMoveAnimations.remove(movingView);
                }
            });
            mMoveAnimations.put(view, animation);
            mScene.addTask(animation);
        } else {
            view.setPosition(x, y);
        }
    }

    private void cancelMoveAnimation(PageItemView view) {
        ComponentAnimation animation = mMoveAnimations.remove(view);
        if (animation != null) {
            mScene.removeTask(animation);
        }
    }

    /**
     * Lets the content scroll as far as it is taller than the grid.
     */
    private void updateScrollBounds() {
        mTouchScrollController.setDirection(mScrollDirection, true);
        float maxScroll = Math.max(0.0f, mItemContainer.getHeight() - getHeight());
        mTouchScrollController.setBounds(0.0f, maxScroll);
        float position = mTouchScrollController.getPosition();
        if (position > maxScroll || position < 0.0f) {
            mTouchScrollController.moveTo(Math.max(0.0f, Math.min(maxScroll, position)));
        }
        updateScrollPosition();
    }

    /**
     * Moves the content to the scroll position.
     */
    final void updateScrollPosition() {
        float position = mTouchScrollController.getPosition();
        mItemContainer.setPosition(getPointX(0.0f), getPointY(0.0f) - position);
        if (mTopFade != null) {
            mTopFade.setVisible(position > mTouchScrollController.getBoundsMin());
            mBottomFade.setVisible(position < mTouchScrollController.getBoundsMax());
        }
        if (mListener != null) {
            mListener.onScrollPositionChanged();
        }
        mScene.invalidate();
    }
}
