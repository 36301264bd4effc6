package com.velnenor.home.ui.pageview;

import android.util.LongSparseArray;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.Dynamics;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.flix.util.SpringDynamics;
import com.velnenor.grid.Grid;
import com.velnenor.home.ComponentFocusListener;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.DropLocation;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displays a group of attached {@link PageView} instances. This class
 * represents a scrollable container of pages. The content in the
 * {@link PageView}s is taken from the {@link PageViewAdapter} that is attached
 * to this instance. Animations for adding, deleting and updating items in the
 * pages are chosen by setting an ItemAnimationType.
 */
public abstract class PageViewGroup extends Component implements Scene.LifeCycleListener, ComponentFocusListener,
        PageViewObserver {

    /**
     * Class for types of animations that can be used when adding, updating and
     * deleting items.
     */
    public static final class ItemAnimationType {

        /** No animation. */
        public static final int ITEM_NO_ANIMATION = 6;

        /** Translation animation. */
        public static final int ITEM_TRANSLATE_ANIMATION = 1;

        /** Translate and scale animation. */
        public static final int ITEM_TRANSLATE_AND_SCALE_ANIMATION = 2;

        /** Random popup animation. */
        public static final int ITEM_RANDOM_POPUP_ANIMATION = 3;

        /** Popup animation. */
        public static final int ITEM_POPUP_ANIMATION = 4;

        /** Fadeout animation. */
        public static final int ITEM_FADEOUT_ANIMATION = 5;

        /**
         * values() returns a copy, so callers cannot change this shared array. The array's order
         * is not the numeric order of the constants.
         */
        private static final int[] VALUES = new int[] {ITEM_TRANSLATE_ANIMATION,
                ITEM_TRANSLATE_AND_SCALE_ANIMATION, ITEM_RANDOM_POPUP_ANIMATION,
                ITEM_POPUP_ANIMATION, ITEM_FADEOUT_ANIMATION, ITEM_NO_ANIMATION};

        protected ItemAnimationType() {
        }

        /**
         * Returns all animation types.
         *
         * @return A copy of the array of all animation types.
         */
        public static int[] values() {
            return VALUES.clone();
        }
    }

    public static final Interpolator SCROLL_ANIM_INTERPOLATOR = new DecelerateInterpolator(3.0f);

    public static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1.0f);

    public static final Interpolator SCALE_ITEM_ANIM_INTERPOLATOR = new DecelerateInterpolator(1.0f);

    public static final Interpolator ADD_SMALL_ITEM_INTERPOLATOR = new OvershootInterpolator(3.0f);

    public static final Interpolator ADD_LARGE_ITEM_INTERPOLATOR = new OvershootInterpolator();

    public static final Interpolator DELETE_ITEM_INTERPOLATOR = new DecelerateInterpolator(1.5f);

    /**
     * Horizontal position of the grid, expressed in pixels. The value is
     * rounded to closest integer to avoid being subpixel positioned.
     */
    protected float mGridHorizontalPosition;

    /**
     * Vertical position of the grid, expressed in pixels. The value is rounded
     * to closest integer to avoid being subpixel positioned.
     */
    protected float mGridVerticalPosition;

    /**
     * The current scroll position, expressed in pages.
     */
    protected float mScrollPosition;

    /**
     * The current zoom position.
     */
    protected float mZoomPosition;

    /**
     * The screen density.
     */
    protected final float mDensity;

    /**
     * The current {@link Grid} where this view is divided into rows and
     * columns.
     */
    protected Grid mGrid;

    /**
     * The container of the pages, placed inside the scrollable content.
     */
    protected final Component mPageContainer;

    /**
     * The top-level container holding the scrollable content.
     */
    protected final Component mContainer3d;

    /**
     * A component inside the page container that holds the pages.
     */
    private final Component mPageContainer3d;

    /**
     * The parent containing all of the {@link PageView}s. Note: It is
     * important that this component is embedded in the {@link #mPageContainer}.
     */
    public final Typed.Group<PageView> mPages;

    /**
     * The {@link ListTouchHelper} used for moving the pages when scroll
     * events are being triggered.
     */
    protected ListTouchHelper mScrollController;

    /**
     * The component that holds the content that can be scrolled across the
     * screen.
     */
    protected final Component mScrollableContent;

    /**
     * A {@link DynamicsTask} used for zooming the view towards or away from the
     * user inside the scene.
     */
    protected final DynamicsTask mZoomTask;

    /**
     * The {@link GestureDetector} used for moving pages in the
     * {@link PageViewGroup}.
     */
    protected GestureDetector mScrollGestureDetector;

    /**
     * The {@link PageViewAdapter} used to get data for this view.
     */
    protected PageViewAdapter mAdapter;

    /**
     * The {@link ListTouchHelper.Listener} used to trigger events from the
     * scroll controller.
     */
    protected ListTouchHelper.Listener mScrollListener;

    /**
     * If true, this view group is in the midst of a jump operation triggered by
     * jumpTo.
     */
    protected boolean mIsJumping;

    private final List<PageViewInteractionListener> mInteractionListeners = new ArrayList<PageViewInteractionListener>();

    /**
     * If true a scroll interaction is currently going on.
     */
    public boolean mIsInteracting = false;

    private final List<PageViewGroupListener> mPageViewGroupListeners = new ArrayList<PageViewGroupListener>();

    /**
     * Leftmost page position provided by the adapter.
     */
    protected int mLeftmostAdapterPage = 0;

    /**
     * Rightmost page position provided by the adapter.
     */
    protected int mRightmostAdapterPage = 0;

    /**
     * If true, animations will be allowed to be shown when adding/removing or
     * manipulating elements inside the scrolling container.
     */
    public boolean mIsItemAnimationsEnabled = true;

    /**
     * The type of animation shown when adding items.
     */
    public int mAddItemAnimationType = ItemAnimationType.ITEM_POPUP_ANIMATION;

    /**
     * The type of animation shown when removing items.
     */
    public int mDeleteItemAnimationType = ItemAnimationType.ITEM_FADEOUT_ANIMATION;

    /**
     * Map of ongoing PageItemView updates (i.e. animations) taking place.
     */
    public final Map<PageItemView, Animation> mOngoingUpdateAnimations = new HashMap<PageItemView, Animation>();

    final List<ComponentAnimation> mOngoingDeleteAnimations = new ArrayList<ComponentAnimation>();

    /**
     * When updating Items which yield a changed location, a specific type
     * of animation is used. To choose which type of animation to use one of the
     * ItemAnimationType constants should be used.
     */
    public int mUpdateItemAnimationType = ItemAnimationType.ITEM_TRANSLATE_ANIMATION;

    protected boolean mHasValidPage = false;

    private boolean mContentChangeEnabled = true;

    private boolean mPendingContentChange;

    private boolean mIsPaused = false;

    /**
     * Interface definition for a callback to be invoked when view group update
     * animations have played out.
     */
    public interface UpdateItemAnimationListener {
        /**
         * Called when a set of queued animations has finished.
         */
        void onAllQueuedAnimationsFinished();
    }

    /**
     * Listener notified when all ongoing update animations are finished.
     */
    public UpdateItemAnimationListener mUpdateItemAnimationListener;

    /**
     * Generates an animation which animates the scale and alpha of a page item
     * view from 0 to 1.
     *
     * @param item The view to animate.
     * @param location The view location to animate.
     * @return A component animation that can be run on the page item view.
     */
    private static ComponentAnimation createPopupItemAnimation(final PageItemView item,
            PageLocation location) {
        // onRemovedFrom restores visibility whenever the task leaves the scheduler. A popup
        // removed before it shows the item therefore never leaves the item hidden.
        ComponentAnimation animation = new ComponentAnimation(item) {
            @Override
            public void onRemovedFrom(Scheduler scheduler) {
                super.onRemovedFrom(scheduler);
                if (!item.isVisible()) {
                    item.setVisible(true);
                }
            }
        };
        // Single-cell items use a stronger overshoot and a shorter duration of 200 ms. Larger
        // items use 300 ms.
        if (location.rowSpan == 1 && location.colSpan == 1) {
            animation.setInterpolator(ADD_SMALL_ITEM_INTERPOLATOR);
            animation.setDuration(200);
        } else {
            animation.setInterpolator(ADD_LARGE_ITEM_INTERPOLATOR);
            animation.setDuration(300);
        }
        animation.setDescendantAlpha(0.0f, 1.0f);
        animation.setScaling(0.25f, 1.0f);
        animation.setVisibleOnStart();
        return animation;
    }

    /**
     * Generates an animation which animates the scale and alpha of a page item
     * view from 0 to 1 using a random timing offset.
     *
     * @param item The view to animate.
     * @param location The view location to animate.
     * @return A component animation that can be run on the page item view.
     */
    private static ComponentAnimation createRandomPopupItemAnimation(PageItemView item,
            PageLocation location) {
        ComponentAnimation anim = createPopupItemAnimation(item, location);
        // Math.random() is in [0, 1), so after the long cast the delay is between 100 and 399 ms.
        // This staggers the items.
        anim.setDelay(100 + (long) (Math.random() * 300));
        return anim;
    }

    /**
     * Generates an animation which animates the x and y position of a page item view from a source
     * to a destination.
     *
     * @param view The view to animate.
     * @param sx Source x position in pixels.
     * @param dx Destination x position in pixels.
     * @param sy Source y position in pixels.
     * @param dy Destination y position in pixels.
     * @return A component animation that can be run on the page item view.
     */
    private static ComponentAnimation createTranslateAnimation(PageItemView view, float sx,
            float dx, float sy, float dy) {
        ComponentAnimation animation = new ComponentAnimation(view);
        animation.setDuration(300);
        animation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
        animation.setX(sx, dx);
        animation.setY(sy, dy);
        return animation;
    }

    /** Constructor for creating this page view group. */
    public PageViewGroup(Scene scene, Grid grid) {
        super(scene);
        mGrid = grid;
        mZoomPosition = 0f;

        mDensity = LayoutUtils.getScreenDensity(mScene.getContext());

        // Every focusable component added below this group is tagged with the PageView that
        // contains it. onComponentFocused uses that tag to scroll to the page of whatever gains
        // focus.
        getListeners().addListener(new ComponentListeners.HierarchyChangeListener.Recursive() {

            private void setContainingPageView(Component component) {
                if (component instanceof KeyboardFocusManager.Focusable) {
                    // find the containing page view
                    Component temp = component.getParent();
                    // The walk goes up through the ancestors. Components outside any PageView get
                    // no tag.
                    while (temp != null && !(temp instanceof PageView)) {
                        temp = temp.getParent();
                    }
                    if (temp != null) {
                        component.setProperty("ContainingPageView", temp);
                    }
                }

                // recursively do this for all children
                int count = component.getNbrChildren();
                // Added components can carry whole subtrees, so every descendant is tagged as
                // well.
                for (int i = 0; i < count; i++) {
                    setContainingPageView(component.getChild(i));
                }
            }

            @Override
            public void onComponentAdded(Component component) {
                setContainingPageView(component);
            }

            @Override
            public void onComponentRemoved(Component component) {
                // The tag is removed from the removed component itself when it is focusable.
                if (component instanceof KeyboardFocusManager.Focusable) {
                    component.removeProperty("ContainingPageView");
                }
            }

        });

        mContainer3d = new Component(scene);
        mContainer3d.setName("Container 3D");

        mPageContainer = new Component(scene);
        mPageContainer.setCameraProjection(2);

        mPageContainer3d = new Component(scene);
        mPageContainer.addChild(mPageContainer3d);

        mPages = new Typed.Group<PageView>(scene, PageView.class);
        mPages.setName("Pages");
        mPageContainer3d.addChild(mPages);

        mScrollableContent = new Component(scene);
        mScrollableContent.setName("ScrollableContent");
        mContainer3d.addChild(mScrollableContent);

        mScrollableContent.addChild(mPageContainer);

        addChild(mContainer3d);

        SpringDynamics dynamics = new SpringDynamics(400, 1.1f);
        mZoomTask = new DynamicsTask(dynamics) {
            @Override
            protected void notifyFinish() {
                super.notifyFinish();
                // Listeners are cleared once the zoom finishes, so each zoom run starts without
                // leftover listeners.
                clearListeners();
            }

            @Override
            public void onFinish(Dynamics dynamics) {
                SpringDynamics springDynamics = (SpringDynamics) dynamics;
                onZoomFinished(springDynamics.getValue());
            }

            @Override
            public void onRemovedFrom(Scheduler scheduler) {
                super.onRemovedFrom(scheduler);
                onZoomTaskRemoved();
            }

            @Override
            public void onStart(Dynamics dynamics) {
                SpringDynamics springDynamics = (SpringDynamics) dynamics;
                onZoomStarted(springDynamics.getValue());
            }

            @Override
            public void onUpdate(float value) {
                onZoomUpdated(value);
            }
        };

        // This abstract method is called from the constructor, before any subclass field
        // initializers have run. Implementations must not depend on their own fields here.
        updateFromTouch(false);
    }

    /**
     * Attaches a {@link PageView} to this instance of the {@link PageViewGroup}
     * .
     *
     * @param page The page that should be attached to this instance.
     */
    private void addPage(PageView page) {
        mPages.addChild(page);
    }

    private static boolean isVisible(PageLocation location, float scrollPosition) {
        return isVisible(location.page, scrollPosition);
    }

    private static boolean isVisible(int page, float scrollPosition) {
        // A page counts as visible when it is within one page of the scroll position. At 2.4,
        // pages 2 and 3 qualify (distances 0.4 and 0.6) and page 1 does not (distance 1.4).
        return Math.abs(page - scrollPosition) <= 1.0f;
    }

    /**
     * Performs a layout of a given page item view in this group at a particular
     * page grid location.
     *
     * @param view The view which is laid out.
     * @param location The location to lay out the view.
     */
    private void layoutPageItem(PageItemView view, PageLocation location) {
        int cellWidth = mGrid.mCellWidth;
        int cellHeight = mGrid.mCellHeight;
        // Spans below 1 are treated as one cell, so the view is never laid out with zero width or
        // height.
        int colSpan = Math.max(1, location.colSpan);
        int rowSpan = Math.max(1, location.rowSpan);
        view.layout(cellWidth * colSpan, cellHeight * rowSpan, location);
    }

    /**
     * Notifies the listeners of this view group that the number of pages has
     * changed.
     *
     * @param nbrPages The new number of pages.
     * @param pagePosition The new location of the currently selected page.
     */
    private void notifyNbrOfPagesChanged(int nbrPages, float pagePosition) {
        int listenerCount = mPageViewGroupListeners.size();
        for (int i = 0; i < listenerCount; i++){
            PageViewGroupListener listener = mPageViewGroupListeners.get(i);
            listener.onNbrPagesChanged(nbrPages, pagePosition);
        }
    }

    final void notifyUpdateItemListenerIfNeeded() {
        // The listener fires only once all update animations are gone. It is then cleared, so each
        // registration is notified at most once.
        if (mUpdateItemAnimationListener != null && mOngoingUpdateAnimations.isEmpty()) {
            mUpdateItemAnimationListener.onAllQueuedAnimationsFinished();
            mUpdateItemAnimationListener = null;
        }
    }

    /**
     * Updates a page item given an adapter index and the new view bounds.
     *
     * @param pageItem The old page item view.
     * @param index The index of the page item in the adapter.
     * @param location The new page location of the page item.
     * @param locationZOffset A horizontal offset in pixels added to the old x position of the
     *            page item.
     */
    private void updatePageItem(final PageItemView pageItem, int index, PageLocation location,
                                float locationZOffset) {

        // The old bounds are captured before the adapter and the location update change the view.
        // They become the start values of the translate and scale animations.
        float oldStartX = pageItem.getX() + locationZOffset;
        float oldStartY = pageItem.getY();
        float oldStartWidth = pageItem.getWidth();
        float oldStartHeight = pageItem.getHeight();

        boolean ongoingAnimationCanceled = false;
        // Only one update animation may run per item view. The previous one is cancelled, and
        // scale and alpha are reset because a cancelled animation can leave them partway.
        Animation previousAnimation = mOngoingUpdateAnimations.remove(pageItem);

        if (previousAnimation != null) {
            getScene().removeTask(previousAnimation);
            pageItem.setScaling(1.0f);
            pageItem.setDescendantAlpha(1.0f);
            ongoingAnimationCanceled = true;
        }
        mAdapter.updateItemView(pageItem, index);

        boolean locationChanged = updatePageItemLocation(pageItem, location);
        if (locationChanged
                || mUpdateItemAnimationType ==
                        ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION) {
            // Even when nothing is animated, a cancelled animation still counts as finished. The
            // waiting listener is checked so it is not left pending.
            if (!isVisible() || !mIsItemAnimationsEnabled) {
                // The item shouldn't be animated.
                if (ongoingAnimationCanceled) {
                    notifyUpdateItemListenerIfNeeded();
                }
                return;
            }

            float pagePosition = mScrollPosition;
            float width = mScrollableContent.getWidth();
            // This is the item's current x expressed in pages. For example, x = 2160 with a width
            // of 1080 gives 2.0. Together with the destination page, it decides whether either end
            // of the move is within one page of the scroll position.
            float sourceDesPos = pageItem.getX() / width;

            if (isVisible(location, pagePosition) || Math.abs(sourceDesPos - pagePosition) <= 1.0f) {
                float translatedBoundsX = pageItem.getX();
                float translatedBoundsY = pageItem.getY();
                AnimationSet animationSet = null;
                switch (mUpdateItemAnimationType) {

                    case ItemAnimationType.ITEM_NO_ANIMATION:
                        break;

                    case ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION:
                        pageItem.setVisible(false);
                        animationSet = createRandomPopupItemAnimation(pageItem, location);
                        break;

                    // Items that do not support scaling, or have zero size, fall through to the
                    // default translate animation.
                    case ItemAnimationType.ITEM_TRANSLATE_AND_SCALE_ANIMATION:
                        float currentWidth = pageItem.getWidth();
                        float currentHeight = pageItem.getHeight();
                        if (pageItem.supportsScaleAnimation() && currentWidth > 0
                                && currentHeight > 0) {
                            animationSet = new AnimationSet(300);

                            ComponentAnimation locAnimation = new ComponentAnimation(pageItem);
                            locAnimation.setDuration(300);
                            locAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
                            locAnimation.setX(oldStartX, translatedBoundsX);
                            locAnimation.setY(oldStartY, translatedBoundsY);
                            animationSet.addAnimation(locAnimation);

                            ComponentAnimation scaleAnimation = new ComponentAnimation(pageItem);
                            scaleAnimation.setDuration(300);
                            scaleAnimation.setInterpolator(SCALE_ITEM_ANIM_INTERPOLATOR);
                            // The scale starts at old size over new size. An item shrinking from
                            // 200 to 100 pixels wide starts at sx = 2, so it appears at its old
                            // size and scales to 1. The width and height > 0 checks above keep
                            // this division defined.
                            float sx = oldStartWidth / currentWidth;
                            float sy = oldStartHeight / currentHeight;
                            scaleAnimation.setScaling(sx, sy, 1, 1);
                            animationSet.addAnimation(scaleAnimation);
                            break;
                        }
                        // NOTE: Fall to the next case if the item doesn't support scaling!

                    default:
                        animationSet = createTranslateAnimation(pageItem, oldStartX,
                                translatedBoundsX, oldStartY, translatedBoundsY);
                        break;
                }

                // The item stays in mOngoingUpdateAnimations until its animation finishes. The
                // listener waiting for all queued animations fires only when the map becomes
                // empty.
                if (animationSet != null) {
                    animationSet.addListener(new Animation.Listener.Adapter() {
                        @Override
                        public void onFinish(Animation animation) {
                            mOngoingUpdateAnimations.remove(pageItem);
                            notifyUpdateItemListenerIfNeeded();
                        }
                    });
                    mOngoingUpdateAnimations.put(pageItem, animationSet);
                    getScene().addTask(animationSet);
                }
            }
        }

        if (ongoingAnimationCanceled) {
            notifyUpdateItemListenerIfNeeded();
        }
    }

    /**
     * Updates a page item view with a new location.
     * @param pageItem The item that should be updated.
     * @param location The location where the item is currently siting.
     * @return true if the bounds where changed, otherwise false.
     */
    private boolean updatePageItemLocation(PageItemView pageItem, PageLocation location) {
        int xPos = calculatePageItemPositionX(mGrid, location);
        int yPos = calculatePageItemPositionY(mGrid, location);
        int width = location.colSpan * mGrid.mCellWidth;
        int height = location.rowSpan * mGrid.mCellHeight;
        boolean changed = false;

        if (width != pageItem.getWidth() || height != pageItem.getHeight()) {
            pageItem.setSize(width, height);
            changed = true;
        }

        // Positions are stored as floats and the target as an int, so the comparison uses the
        // rounded current position. A sub-pixel difference alone does not count as a move.
        if (xPos != Math.round(pageItem.getX()) || yPos != Math.round(pageItem.getY())) {
            pageItem.setPosition(xPos, yPos);
            // Pixel snapping is applied only while not zoomed. During a zoom the item keeps its
            // exact position.
            if (mZoomPosition == 0.0f) {
                Layouter.snapToPixel(pageItem);
                Layouter.snapDescendantsToPixel(pageItem);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Adds an {@link PageViewInteractionListener} listener to this instance of the view.
     *
     * @param listener The listener that should be added.
     */
    public final void addInteractionListener(PageViewInteractionListener listener) {
        mInteractionListeners.add(listener);
    }

    /**
     * Adds an {@link PageViewGroupListener} listener to this instance of the view.
     *
     * @param observer The listener that should be added.
     */
    public final void addPageViewGroupListener(PageViewGroupListener observer) {
        mPageViewGroupListeners.add(observer);
    }

    /**
     * Adjusts the speeds based on the width of this view.
     *
     * @param controller The controller that should be adapted.
     */
    protected final void adjustHorizontalScrollSpeed(ListTouchHelper controller) {
        // The speed is in pages per pixel. With a width of 1080, dragging across the full width
        // moves exactly one page.
        float speed = 1.0f / getWidth();
        controller.setDraggingSpeed(speed);
        controller.setFlingSpeed(speed);
        controller.setSnappedDistanceTolerance(speed);
    }

    /**
     * Adjusts the scroller bounds. Called when the content has changed.
     */
    protected void adjustScrollBounds() {
        // override and implement if a view should set custom scroll bounds
    }

    /**
     * Calculates the x position for a pageItemView, according to the provided
     * location.
     *
     * @param grid - a Grid
     * @param location - a PageItemLocation
     * @return the calculated x-coordinate
     */
    protected int calculatePageItemPositionX(Grid grid, PageLocation location) {
        int cellWidth = grid.mCellWidth;
        // This gives the item's centre relative to the centre of the grid. With cellWidth 100, 4
        // columns, col 1 and colSpan 2, the result is round(100 * (1 - 2)) + 2 * 100 / 2 = 0:
        // centred. The span term uses integer division, so an odd product rounds down.
        return Math.round(cellWidth * ((float) location.col - (float) grid.mCols * 0.5f))
                + location.colSpan * cellWidth / 2;
    }

    /**
     * Calculates the y position for a pageItemView, according to the provided
     * location.
     *
     * @param grid - a Grid
     * @param pageItemLocation - a PageItemLocation
     * @return the calculated y-coordinate
     */
    protected int calculatePageItemPositionY(Grid grid, PageLocation pageItemLocation) {
        int cellHeight = grid.mCellHeight;
        // This follows the same rule as the x position, applied to rows and cell height.
        return Math.round(cellHeight * ((float) pageItemLocation.row - (float) grid.mRows * 0.5f))
                + pageItemLocation.rowSpan * cellHeight / 2;
    }

    /**
     * Creates a new {@link PageView} and returns it for the given page position
     * and scroll position. This method is called by the
     * {@link #onContentChanged()} method.
     *
     * @param scene The current scene that this component is attached to.
     * @param pagePosition The position of the page in the adapter.
     * @param scrollableContentWidth The current width of the scrollable area.
     * @param scrollableContentHeight The current height of the scrollable area.
     * @param pageWidth The width of the page in pixels created the configured
     *            grid divisions.
     * @param pageHeight The height of the page in pixels created the configured
     *            grid divisions.
     * @return The {@link PageView} created for the provided data.
     */
    protected abstract PageView createPage(Scene scene, int pagePosition, float scrollableContentWidth,
            float scrollableContentHeight, float pageWidth, float pageHeight);

    /**
     * Creates an animation for setting current page.
     *
     * @param targetPage The position of the page in the adapter.
     * @param duration The duration of the animation.
     *
     * @return The animation, or null if there is no adapter or the target page is out of range.
     */
    public final ScrollAnimation createSetCurrentPageAnimation(int targetPage, long duration) {
        // No animation is created without an adapter or for a page outside the leftmost to
        // rightmost range.
        if (mAdapter == null || !(getLeftmostPagePosition() <= targetPage
                && targetPage <= getRightmostPagePosition())) {
            return null;
        } else {
            ScrollAnimation animation = new ScrollAnimation(mScrollPosition, targetPage);
            animation.setDuration(duration);
            animation.setInterpolator(SCROLL_ANIM_INTERPOLATOR);
            return animation;
        }
    }

    /**
     * Searches for a {@link PageView} instance, provided the adapter position
     * of that page.
     *
     * @param pagePosition The position of the page in the adapter.
     * @return A {@link PageView} instance, or null if no page exists at that
     *         position.
     */
    public final PageView findPage(int pagePosition) {
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            PageView candidate = mPages.getChild(i);
            if (candidate.mPosition == pagePosition) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Focuses the currently visible elements on this page view
     */
    public final void focus() {
        // Items are not focused while a scroll interaction runs or while paused.
        if (!mIsInteracting && !mIsPaused) {
            onFocus();
        }
    }

    /**
     * Returns the scroll position adjusted with the left offset of pages
     * available in the adapter.
     *
     * @return The adjusted scroll position of this instance.
     */
    public final float getAdjustedScrollPosition() {
        // For example, with the leftmost page at -1 and a scroll position of 0.5, this returns
        // 1.5.
        return mScrollPosition - mLeftmostAdapterPage;
    }

    /**
     * Gets the current page position that is scrolled into view.
     *
     * @return The position in the adapter of the current page view.
     */
    public int getCurrentPagePosition() {
        // Math.round rounds halves up, so 1.5 is page 2 and 2.49 is page 2.
        return Math.round(mScrollPosition);
    }

    /**
     * Gets the current {@link PageView} that is scrolled into view.
     *
     * @return The {@link PageView} instance that is scrolled into view.
     */
    public PageView getCurrentPageView() {
        return findPage(getCurrentPagePosition());
    }

    /**
     * Gets the location on pointer down.
     *
     * @param lastDownItemId The id of the last item that was pressed down.
     * @return A drop location which contains an image position and reference
     *         scale.
     */
    public final DropLocation getDropLocation(long lastDownItemId) {

        PageView currentPageView = getCurrentPageView();
        if (currentPageView == null) {
            return null;
        }

        PageItemView pageItemView = currentPageView.getItemView(lastDownItemId);
        if (pageItemView == null) {
            return null;
        }

        float imageX;
        float imageY;
        float imageZ;
        float referenceScale;
        // When the icon is used as the transfer image, the location is that of the icon inside the
        // view, at the icon's scaling. Otherwise the whole view is used at scale 1.
        if (pageItemView instanceof IconLabelView
            && ((IconLabelView) pageItemView).isAllowedToUseIconAsTransferImage()) {
            IconLabelView iconLabelView = (IconLabelView) pageItemView;
            imageX = iconLabelView.getWorldX();
            imageY = iconLabelView.getWorldY() + iconLabelView.getImage().getY();
            imageZ = iconLabelView.getWorldZ();
            referenceScale = iconLabelView.getIconScaling();
        } else {
            imageX = pageItemView.getWorldX();
            imageY = pageItemView.getWorldY();
            imageZ = pageItemView.getWorldZ();
            referenceScale = 1;
        }
        return new DropLocation(imageX, imageY, imageZ, referenceScale);
    }

    /**
     * Gets the current {@link Grid}.
     *
     * @return The {@link Grid} that is used by this instance.
     */
    public final Grid getGrid() {
        return mGrid;
    }

    /**
     * Get the leftmost position the framework should render pages at.
     *
     * @return The leftmost position.
     */
    public int getLeftmostPagePosition() {
        return mLeftmostAdapterPage;
    }

    /**
     * Returns the number of pages determined by the attached
     * {@link PageViewAdapter}.
     *
     * @return The number of pages in the available data provided by the
     *         {@link PageViewAdapter} instance attached to this view, or 1 if
     *         there is no adapter.
     */
    public int getPageCount() {
        // Without an adapter, one page is reported.
        return mAdapter != null ? mAdapter.getPageCount() : 1;
    }

    /**
     * Returns the height of each page view.
     *
     * @return the height of each page view.
     */
    public final int getPageHeight() {
        return mGrid.mCellHeight * mGrid.mRows;
    }

    /**
     * Retrieves a {@link PageItemView} instance from the pages of this group.
     *
     * @param id The id of the PageItemView to search for.
     * @return The page item view, or null if none was found.
     */
    public final PageItemView getPageItem(long id) {
        int childCount = mPages.getNbrChildren();
        for (int pageIndex = 0; pageIndex < childCount; pageIndex++) {
            PageView page = mPages.getChild(pageIndex);
            PageItemView item = page.getItemView(id);
            if (item != null) {
                return item;
            }
        }

        return null;
    }

    /**
     * Gets an iterator for iterating over all {@link PageView} instances
     * currently used by this {@link PageViewGroup}.
     *
     * @return The {@link Component.ComponentIterator} created for PageView
     *         instances.
     */
    public final Component.ComponentIterator<PageView> getPageIterator() {
        return mPages.getTypedIterator();
    }

    /**
     * Returns the width of each page view.
     *
     * @return the width of each page view.
     */
    public final int getPageWidth() {
        return mGrid.mCellWidth * mGrid.mCols;
    }

    /**
     * Get the rightmost position the framework should render pages at.
     *
     * @return The rightmost position.
     */
    public int getRightmostPagePosition() {
        return mRightmostAdapterPage;
    }

    /**
     * Returns the current scroll position.
     *
     * @return The scroll position expressed in pages. E.g., an offset of 0.5
     *         represents a state between two pages.
     */
    public final float getScrollPosition() {
        return mScrollPosition;
    }

    /**
     * Gets the current snap target of the {@link ListTouchHelper}
     * instance attached to this {@link PageViewGroup}.
     *
     * @return The current snap target of the {@link ListTouchHelper} instance
     *         attached to this {@link PageViewGroup}.
     */
    public final float getScrollTarget() {
        return mScrollController.getSnapTarget();
    }

    /**
     * Returns the component containing all page views.
     *
     * @return the content containing all page views.
     */
    public final Component getScrollableContent() {
        return mScrollableContent;
    }

    /**
     * Jumps immediately to a given scroll position.
     *
     * @param scrollPosition The horizontal scroll position to jump to.
     */
    public final void jumpTo(float scrollPosition) {
        // mIsJumping is true only during these three controller calls. Listeners reacting to them
        // can tell a jump apart from a drag.
        mIsJumping = true;
        mScrollController.moveBegin();
        mScrollController.moveTo(scrollPosition);
        mScrollController.moveEnd();
        mIsJumping = false;
    }

    /**
     * Notifies all interaction listeners that an interaction ended.
     */
    protected final void notifyInteractionEnd() {
        mIsInteracting = false;
        int listenerCount = mInteractionListeners.size();
        for (int i = 0; i < listenerCount; i++) {
            PageViewInteractionListener listener = mInteractionListeners.get(i);
            listener.onInteractionEnd();
        }
    }

    /**
     * Notifies all interaction listeners that an interaction has started.
     */
    protected final void notifyInteractionStart() {
        mIsInteracting = true;
        int listenerCount = mInteractionListeners.size();
        for (int i = 0; i < listenerCount; i++) {
            PageViewInteractionListener listener = mInteractionListeners.get(i);
            listener.onInteractionStart();
        }
    }

    @Override
    public void onComponentFocused(Component component) {
        PageView pageView =
                (PageView) component.getProperty("ContainingPageView");
        if (pageView != null) {
            setCurrentPage(pageView.mPosition, null);
        }
    }

    @Override
    public void onContentChanged() {
        // While content changes are disabled, only a flag is set. Several changes collapse into
        // one call made by setContentChangeEnabled.
        if (!mContentChangeEnabled) {
            mPendingContentChange = true;
            return;
        }
        // Nothing can be laid out without a grid. The pending flag is left untouched.
        if (mGrid == null) {
            return;
        }
        mPendingContentChange = false;

        if (mAdapter != null) {
            int[] updatedPageArray = mAdapter.getPagePositions();

            // When the adapter reports no pages, every page releases its views and all pages are
            // removed. This returns before the scroll bounds, focus and finish callbacks at the
            // end of the method.
            if (updatedPageArray == null || updatedPageArray.length == 0) {
                int numberOfPages = mPages.getNbrChildren();
                for (int i = 0; i < numberOfPages; i++) {
                    PageView page = mPages.getChild(i);
                    page.release(mAdapter);
                }
                mPages.clearAllDescendants();
                return;
            }

            int nbrItems = mAdapter.getItemCount();
            int oldLeftmostPosition = mLeftmostAdapterPage;
            int oldRightMostPosition = mRightmostAdapterPage;
            int pageWidth = mGrid.mCellWidth * mGrid.mCols;
            int pageHeight = mGrid.mCellHeight * mGrid.mRows;
            float scrollableContentWidth = mScrollableContent.getWidth();
            float scrollableContentHeight = mScrollableContent.getHeight();
            float sceneWidth = mScene.getWidth();

            ArrayList<PageView> newPages = new ArrayList<PageView>();

            // The adapter bounds are replaced here, while oldLeftmostPosition and
            // oldRightMostPosition keep the previous ones. The loop below uses the old bounds to
            // tell new pages from surviving ones.
            mLeftmostAdapterPage = updatedPageArray[0];
            mRightmostAdapterPage = updatedPageArray[updatedPageArray.length - 1];

            // By default these return the adapter bounds. The extra pages created before and after
            // the adapter range are therefore only made when an override returns a wider range.
            int leftmostPosition = getLeftmostPagePosition();
            int rightmostPosition = getRightmostPagePosition();

            LongSparseArray<PageItemView> itemViews = new LongSparseArray<PageItemView>();
            LongSparseArray<Integer> pageItemPositions = new LongSparseArray<Integer>();
            Component.ComponentIterator<PageView> removedPageIterator = mPages.getTypedIterator();

            // remove old item views and store them
            for (PageView page : removedPageIterator) {
                Component.ComponentIterator<PageItemView> itemIterator =
                        page.mPageItems.getTypedIterator();
                for (PageItemView pageItemView : itemIterator) {
                    long uniqueId = pageItemView.mItem.mUniqueId;
                    itemViews.put(uniqueId, pageItemView);
                    pageItemPositions.put(uniqueId, page.mPosition);
                }
                page.removeAllItems();
            }

            // If no item views existed before, everything added now is the first fill. Animations
            // are switched off and turned back on at the end of onContentChanged.
            int numItemViews = itemViews.size();
            if (numItemViews == 0) {
                // no item views were previously on the pages, so items added now are not animated
                mIsItemAnimationsEnabled = false;
            }

            boolean hadVisiblePages = mPages.getNbrChildren() > 0;
            // A single page with no item views is treated the same as having no pages at all. That
            // lone page is cleared and the full range is built from scratch, so it is never kept
            // as a stale placeholder.
            boolean hadPreviouslyScopedPageIteratorUponEmptyPage = mPages.getNbrChildren() == 1
                    && numItemViews == 0;
            if (!hadVisiblePages || hadPreviouslyScopedPageIteratorUponEmptyPage) {
                // add required pages
                if (hadPreviouslyScopedPageIteratorUponEmptyPage) {
                    mPages.clearAllDescendants();
                }
                // no pages before. add all pages in range
                for (int position = leftmostPosition; position <= rightmostPosition; position++) {
                    PageView page = createPage(getScene(), position, scrollableContentWidth,
                            scrollableContentHeight, pageWidth, pageHeight);
                    page.setPosition((float) position * sceneWidth, 0);
                    addPage(page);
                }
            } else {
                // existing pages.
                // create PageView and items as necessary
                if (leftmostPosition < mLeftmostAdapterPage) {
                    newPages.add(createPage(getScene(), leftmostPosition, scrollableContentWidth,
                            scrollableContentHeight, pageWidth, pageHeight));
                }

                for (int pagePosition = mLeftmostAdapterPage; pagePosition <= mRightmostAdapterPage;
                     pagePosition++) {
                    PageView page;
                    // Pages outside the old range are always created anew. Pages inside it are
                    // updated in place when they still exist.
                    if (pagePosition < oldLeftmostPosition || pagePosition > oldRightMostPosition) {
                        // make a new page
                        page = createPage(mScene, pagePosition, scrollableContentWidth,
                                scrollableContentHeight, pageWidth, pageHeight);
                    } else {
                        // were present before. update page
                        PageView existingPage = findPage(pagePosition);
                        if (existingPage == null){
                            // no page left, make one
                            page = createPage(mScene, pagePosition, scrollableContentWidth,
                                    scrollableContentHeight, pageWidth, pageHeight);
                        } else {
                            page = updatePage(existingPage, scrollableContentWidth,
                                    scrollableContentHeight, pageWidth, pageHeight);
                        }
                    }

                    if (page != null) {
                        newPages.add(page);
                    }
                }

                if (rightmostPosition > mRightmostAdapterPage) {
                    newPages.add(createPage(mScene, rightmostPosition, scrollableContentWidth,
                            scrollableContentHeight, pageWidth, pageHeight));
                }

                // The pages are removed and added again in range order. Every page's x is then
                // reset to its position times the scene width, so page 2 at a width of 1080 sits
                // at 2160.
                mPages.clear();

                for (PageView page : newPages) {
                    addPage(page);
                    page.setPosition((float) page.mPosition * sceneWidth, 0);
                }

            }
            // Listeners receive the adapter page count and the scroll position measured from the
            // leftmost page.
            notifyNbrOfPagesChanged(getPageCount(), getAdjustedScrollPosition());

            float scrollPosition = mScrollPosition;
            for (int i = 0; i < nbrItems; i++) {
                // PageLocation instances are pooled. Each one is recycled at the end of the
                // iteration, including when no page exists for it.
                PageLocation location = PageLocation.obtain();
                mAdapter.getLocation(i, location);
                PageView page = findPage(location.page);

                if (page != null) {
                    long itemId = mAdapter.getItemId(i);
                    PageItemView pageItemView = itemViews.get(itemId);
                    if (pageItemView == null) {
                        // no view was there before. create new for page item
                        pageItemView = mAdapter.getItemView(i);
                        if (pageItemView != null) {
                            page.add(pageItemView);
                            layoutPageItem(pageItemView, location);
                            updatePageItemLocation(pageItemView, location);
                            onPageItemViewAdded(pageItemView);
                            // New items are only animated in when their page is within one page of
                            // the scroll position and animations are on. Otherwise they appear
                            // directly.
                            if (isVisible(location, scrollPosition) && mIsItemAnimationsEnabled) {
                                ComponentAnimation animation = null;
                                switch (mAddItemAnimationType) {
                                    case ItemAnimationType.ITEM_NO_ANIMATION:
                                        break;

                                    case ItemAnimationType.ITEM_RANDOM_POPUP_ANIMATION:
                                        // The view is hidden until the popup starts, so it does
                                        // not flash at full size during the delay.
                                        pageItemView.setVisible(false);
                                        animation = createRandomPopupItemAnimation(pageItemView,
                                                location);
                                        break;

                                    default:
                                        pageItemView.setVisible(false);
                                        animation = createPopupItemAnimation(pageItemView, location);
                                        break;
                                }
                                if (animation != null) {
                                    getScene().addTask(animation);
                                }
                            }
                        }
                    } else {
                        // reuse the existing item view and place it back in its page
                        itemViews.remove(itemId);
                        page.add(pageItemView);

                        Integer pagePositionBeforeUpdate = pageItemPositions.get(itemId);
                        float shiftPosition;
                        if (pagePositionBeforeUpdate != null) {
                            // This is the number of pages the item moved across, as the old page
                            // minus the new page. Multiplied by the scene width, it is added to
                            // the old x so the translate starts where the item was drawn on its
                            // old page. For example, moving from page 1 to page 0 with a width of
                            // 1080 gives an offset of +1080.
                            int pagePosition = pagePositionBeforeUpdate - location.page;
                            shiftPosition = pagePosition;
                        } else {
                            // No previous page position.
                            shiftPosition = 0;
                        }

                        // The update must run before layoutPageItem. updatePageItem reads the
                        // item's old x, y, width and height to build the start of the animation,
                        // and laying out first would lose them.
                        updatePageItem(pageItemView, i, location, shiftPosition * sceneWidth);
                        layoutPageItem(pageItemView, location);
                    }

                    // Items placed on the page that currently has focus receive focus too, whether
                    // they are new or reused.
                    if (pageItemView != null && page.mFocused) {
                        pageItemView.focus();
                    }

                }

                location.recycle();
            }

            numItemViews = itemViews.size();

            // animate and release views that no longer have corresponding
            // entries in the adapter
            for (int i = 0; i < numItemViews; i++) {
                final PageItemView itemView = itemViews.valueAt(i);
                Item item = itemView.mItem;

                // These views are released without an animation: when animations are off, when
                // this group is not set to visible, when the item is picked up, or when its page
                // is more than one page away from the scroll position.
                if (!mIsItemAnimationsEnabled || !isSetToVisible()
                        || mAdapter.isItemPickedUp(item)
                        || !isVisible(item.mLocation.page, scrollPosition)) {
                    // reuse item view later
                    mAdapter.releaseView(itemView);
                    continue;
                }

                switch (mDeleteItemAnimationType) {

                    case ItemAnimationType.ITEM_NO_ANIMATION:
                        mAdapter.releaseView(itemView);
                        onPageItemViewRemoved();
                        break;

                    default:
                        // create a container holding the removed item at its last position
                        // so the removed item can be animated out
                        itemView.setTouchEnabled(false); // do not allow interaction of removed
                                                         // items

                        final Component deleteAnimationClip = new Component(mScene);
                        deleteAnimationClip.setName("Removed item Container 2D");
                        deleteAnimationClip.setCameraProjection(2);
                        deleteAnimationClip.setPosition(itemView.getX(), itemView.getY(),
                                itemView.getZ());
                        itemView.setPosition(0, 0, 0);
                        deleteAnimationClip.addChild(itemView);
                        mScrollableContent.addChild(deleteAnimationClip);

                        ComponentAnimation deleteAnimation = new ComponentAnimation(itemView) {
                            @Override
                            public void onFinish() {
                                super.onFinish();
                                // Cleanup runs on finish. The animation is dropped from the
                                // ongoing list, the clip is detached, and the view is returned to
                                // the adapter. The adapter may have been replaced or removed
                                // meanwhile, hence the null check.
                                mOngoingDeleteAnimations.remove(this);
                                deleteAnimationClip.removeChild(itemView);
                                mScrollableContent.removeChild(deleteAnimationClip);
                                if (mAdapter != null) {
                                    mAdapter.releaseView(itemView);
                                }
                                onPageItemViewRemoved();
                            }
                        };
                        deleteAnimation.setDuration(300);
                        deleteAnimation.setInterpolator(DELETE_ITEM_INTERPOLATOR);
                        deleteAnimation.setDescendantAlpha(1, 0);
                        deleteAnimation.setScaling(1, 0.25f);

                        mOngoingDeleteAnimations.add(deleteAnimation);

                        getScene().addTask(deleteAnimation);
                        break;
                }
            }

            mScene.invalidate();
        }

        // These steps run also when no adapter is set. Animations are turned back on here after
        // any temporary disable.
        adjustScrollBounds();
        updateFromTouch(false);
        mIsItemAnimationsEnabled = true;
        focus();
        onContentChangedUpdateFinished();
    }

    /**
     * This callback is called when all the page and item recreation and layouting has finished
     * from an {@link #onContentChanged()} call.
     * If there are animations started due to layout changes then they have started at moment that
     * this callback method is being called.
     *
     */
    protected void onContentChangedUpdateFinished() {
        // no default implementation
    }

    /**
     * Removes focus from the pages and their items.
     */
    public void onDefocus() {
        int pageViewCount = mPages.getNbrChildren();
        for (int i = 0; i < pageViewCount; i++) {
            PageView page = mPages.getChild(i);
            if (page.mFocused) {
                page.mFocused = false;
                Component.ComponentIterator<PageItemView> iterator =
                        page.mPageItems.getTypedIterator();
                for (PageItemView item : iterator) {
                    item.defocus();
                }
            }
        }
    }

    public void onDestroy() {
        // The list is copied because each onFinish removes its animation from
        // mOngoingDeleteAnimations during the loop.
        ArrayList<ComponentAnimation> deleteAnimClone =
                new ArrayList<ComponentAnimation>(mOngoingDeleteAnimations);
        for (ComponentAnimation animation : deleteAnimClone) {
            // onFinish is called directly so the clip is removed and the view released before the
            // task is dropped.
            animation.onFinish(); // Trigger cleanup listeners
            mScene.removeTask(animation);
        }

        mUpdateItemAnimationListener = null;

        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onDestroy();
        }
    }

    /**
     * Releases all page item views of all pages.
     */
    public final void onDetach() {
        // Item views are released but remain children of their pages.
        int pageViewCount = mPages.getNbrChildren();
        for (int i = 0; i < pageViewCount; i++) {
            PageView page = mPages.getChild(i);
            Component.ComponentIterator<PageItemView> iterator =
                    page.mPageItems.getTypedIterator();
            for (PageItemView item : iterator) {
                item.release();
            }
        }
    }

    /**
     * Focuses the current page and all of its items, if the page is not
     * already focused.
     */
    public void onFocus() {
        PageView currentPage = findPage(getCurrentPagePosition());
        if (currentPage != null) {
            if (!currentPage.mFocused) {
                currentPage.mFocused = true;
                Component.ComponentIterator<PageItemView> iterator =
                        currentPage.mPageItems.getTypedIterator();
                for (PageItemView item : iterator) {
                    item.focus();
                }
            }
        }
    }

    @Override
    public final void onPageItemChanged(long id) {
        if (mAdapter != null) {
            PageItemView pageItemView = getPageItem(id);
            int index = mAdapter.getIndex(id);
            // The item must be both shown and known to the adapter, where -1 means not found. A
            // zero offset is passed because the item is not moving between pages here.
            if (pageItemView != null && index != -1) {
                PageLocation location = PageLocation.obtain();
                mAdapter.getLocation(index, location);
                updatePageItem(pageItemView, index, location, 0.0f);
                layoutPageItem(pageItemView, location);
                mScene.invalidate();
                location.recycle();
            }
        }
    }

    @Override
    public final void onPageItemOrderChanged() {
    }

    /**
     * This callback is called when a new page item view has been added.
     * @param pageItemView The page item view that was added.
     */
    protected void onPageItemViewAdded(PageItemView pageItemView) {
        // No implementation by default
    }

    /**
     * Called each time a PageItemView is removed.
     */
    protected void onPageItemViewRemoved() {
        // No implementation by default
    }

    /**
     * When paused, the view will stop receiving focus.
     * Will call onPause() for all PageViews
     */
    public void onPause() {
        mIsPaused = true;
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onPause();
        }
    }

    /**
     * When resumed, attached elements will be able to be
     * focused when scrolled into view.
     * Will call onResume() for all PageViews
     */
    public void onResume() {
        mIsPaused = false;
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onResume();
        }
    }

    @Override
    public void onSceneCreated() {
        updateFromTouch(true);
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int previousWidth, int previousHeight, int width,
                                   int height) {
        // After a size change, the bounds are forced and the content is rebuilt without item
        // animations. onContentChanged turns animations back on at its end.
        updateFromTouch(true);
        mIsItemAnimationsEnabled = false;
        onContentChanged();
    }

    /**
     * When stopped, the scroll area will snap to the closest page and alert all
     * PageViews that it stopped.
     */
    public final void onStop() {
        snapToClosestPage();
        int nbrPages = mPages.getNbrChildren();
        for (int i = 0; i < nbrPages; i++) {
            mPages.getChild(i).onStop();
        }
    }

    /**
     * When zoom is finished at zero, the descendants will be left pixel-aligned
     * with the display.
     *
     * @param zoomPosition The position the zoom has zoomed out
     */
    protected void onZoomFinished(float zoomPosition) {
        if (zoomPosition == 0.0f) {
            Layouter.snapDescendantsToPixel(this);
        }
    }

    /**
     * Callback for when zooming has started.
     *
     * @param zoomPosition - the zoom position that it started from
     */
    protected void onZoomStarted(float zoomPosition) {
        // no implementation by default
    }

    /**
     * This callback is called when the zoom task has been removed from the scheduler.
     */
    protected void onZoomTaskRemoved() {
        // no implementation by default
    }

    /**
     * Updates the view when the zoom position is updated.
     *
     * @param zoomPosition New zoom position
     */
    protected void onZoomUpdated(float zoomPosition) {
        mZoomPosition = zoomPosition;
    }

    /**
     * Removes an {@link PageViewInteractionListener} from this instance of the view.
     *
     * @param listener The listener that should be removed.
     */
    public final void removeInteractionListener(PageViewInteractionListener listener) {
        mInteractionListeners.remove(listener);
    }

    /**
     * Removes an {@link PageViewGroupListener} from this instance of the view.
     *
     * @param observer The listener that should be removed.
     */
    public final void removePageViewGroupListener(PageViewGroupListener observer) {
        mPageViewGroupListeners.remove(observer);
    }

    /**
     * Scrolls to a given scroll position.
     *
     * @param scrollPosition The horizontal scroll position to scroll to.
     */
    public final void scrollTo(float scrollPosition) {
        mScrollController.moveBegin();
        mScrollController.snapTo(scrollPosition);
    }

    /**
     * Sets the grid horizontal position. The position is rounded to the
     * closest integer to avoid sub-pixel positioning.
     *
     * @param gridHorizontalPosition The new horizontal grid position.
     */
    protected final void setGridHorizontalPosition(float gridHorizontalPosition) {
        // Math.round rounds halves up, so 12.5 becomes 13 and -12.5 becomes -12.
        mGridHorizontalPosition = Math.round(gridHorizontalPosition);
    }

    /**
     * Sets the grid vertical position. The position is rounded to the
     * closest integer to avoid sub-pixel positioning.
     *
     * @param gridVerticalPosition The new vertical grid position.
     */
    protected final void setGridVerticalPosition(float gridVerticalPosition) {
        mGridVerticalPosition = Math.round(gridVerticalPosition);
    }

    /**
     * Sets the Z location of the scroll content.
     *
     * @param z The new Z location.
     */
    protected final void setLocationZ(float z) {
        mScrollableContent.setZ(z);
    }

    /**
     * Enables 3D drawing for the 3D containers of this view.
     */
    public final void set3dRenderingEnabled() {
        LayoutUtils.enable3dDrawing(mContainer3d);
        LayoutUtils.enable3dDrawing(mPageContainer3d);
    }

    /**
     * Sets the scroll position and notifies the listeners.
     * Note, this position should not be floored or rounded before being passed as
     * argument.
     *
     * @param scrollPosition The float value representing the scroll position,
     *            expressed in pages.
     */
    public void setScrollPosition(float scrollPosition) {
        mScrollPosition = scrollPosition;

        float totalPosition = mScrollPosition;
        float leftmostPosition = getLeftmostPagePosition();
        int listenerCount = mPageViewGroupListeners.size();
        for (int i = 0; i < listenerCount; i++) {
            PageViewGroupListener listener = mPageViewGroupListeners.get(i);
            listener.onScroll(totalPosition, leftmostPosition);
        }
    }

    /**
     * Sets the scrollable content size.
     *
     * @param width The width of the scrollable content.
     * @param height The height of the scrollable content.
     */
    public final void setScrollableContentSize(float width, float height) {
        mContainer3d.setSize(width, height);
        mScrollableContent.setSize(width, height);
        mPageContainer.setSize(width, height);
        mPageContainer3d.setSize(width, height);
    }

    /**
     * Configures a {@link ListTouchHelper} instance for horizontal scrolling and applies default
     * scroll touch tuning parameters.
     *
     * @param controller The controller to set the parameters to.
     */
    protected final void setupHorizontalScrollController(ListTouchHelper controller) {
        controller.setDirection(1, true);
        controller.setDefaultParams();
        controller.setRubberbandLength(0.3f);
        controller.adjustRubberband();
        // Bounds start at 0..0. updateFromTouch and adjustScrollBounds set the real range.
        controller.setBounds(0, 0);
        controller.setAutoSnapping();
        controller.setFlingVelocityThreshold(Float.NaN);
        controller.adjustSnapping();
        controller.setDpiScaling();
        adjustHorizontalScrollSpeed(controller);
        controller.adjustScrolling(1.2f, 1.0f, 1.3f, 12.0f);
    }

    /**
     * Snaps the pages so that the closest page is aligned to be completely visible inside the grid.
     */
    public final void snapToClosestPage() {
        mScrollController.snapToClosest();
    }

    /**
     * Updates the Grid that was used to configure this view.
     *
     * @param grid The new grid used configure this implementation.
     */
    public void updateConfiguration(Grid grid) {
        mGrid = grid;
    }

    /**
     * Sets the scroll bounds and snap for touch interaction for the current
     * scroll mode.
     *
     * @param forceUpdate Should update the scroll helper even if the current
     *                    bounds are correctly set.
     */
    protected abstract void updateFromTouch(boolean forceUpdate);

    /**
     * Updates the passed {@link PageView} instance and tells it how to update
     * its relations with the current scrollable content and grid layout.
     *
     * @param page The page that should be updated.
     * @param scrollableContentWidth The current width of the scrollable area.
     * @param scrollableContentHeight The current height of the scrollable area.
     * @param pageWidth The width of the page in pixels created the configured
     *            grid divisions.
     * @param pageHeight The height of the page in pixels created the configured
     *            grid divisions.
     * @return The same specified page instance, or a new {@link PageView}
     *         instance.
     */
    protected abstract PageView updatePage(PageView page, float scrollableContentWidth,
            float scrollableContentHeight, float pageWidth,
            float pageHeight);

    /**
     * Zooms to a given zoom factor.
     *
     * @param zoomFactor The zoom factor to apply.
     * @param animate Whether to animate the zoom, or if it should be applied
     *            immediately.
     */
    public final void zoomTo(float zoomFactor, boolean animate) {
        // The zoom task is removed and added again so a running zoom restarts towards the new
        // target.
        getScene().removeTask(mZoomTask);
        if (!animate) {
            // Without animation the value is set to the target first, so the spring starts already
            // settled at the destination.
            mZoomTask.getDynamics().setValue(zoomFactor);
        }
        mZoomTask.getDynamics().setTarget(zoomFactor);
        mZoomTask.getDynamics().reset();
        getScene().addTask(mZoomTask);
    }

    /**
     * Allows setting the content changed event on and off. While turned off,
     * content changes are deferred until it is turned on again.
     *
     * @param isEnabled True if changes to the adapter should trigger callback events
     */
    public final void setContentChangeEnabled(boolean isEnabled) {
        // Only real transitions act on this. Enabling replays at most one deferred content change.
        if (isEnabled != mContentChangeEnabled) {
            mContentChangeEnabled = isEnabled;
            if (mContentChangeEnabled && mPendingContentChange) {
                onContentChanged();
            }
        }
    }

    /**
     * Sets the {@link PageViewAdapter} that is used to generate this view.
     * Existing pages and items will be reused if possible, new pages and items
     * will be added if necessary.
     *
     * @param adapter The adapter which will be used as data source for this view.
     */
    public final void setAdapter(PageViewAdapter adapter) {
        // The old adapter stops notifying this view before the new one is attached. Setting null
        // leaves the current pages as they are.
        if (mAdapter != null) {
            mAdapter.unregisterObserver(this);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerObserver(this);
            onContentChanged();
        }
    }

    /**
     * Sets another page as the current page.
     *
     * @param pageIndex The index to the page to set as the current one. The index is
     *            0-based, i.e. with the same indexes as used by the adapter.
     * @param listener The {@link Animation.Listener} to tell when the animation finishes.
     */
    public final void setCurrentPage(int pageIndex, Animation.Listener listener) {
        setCurrentPage(pageIndex, listener, 500);
    }

    /**
     * Sets another page as the current page.
     *
     * @param pageIndex The index to the page to set as the current one. The index is
     *            0-based, i.e. with the same indexes as used by the adapter.
     * @param listener The {@link Animation.Listener} to tell when the animation finishes.
     * @param duration The duration of the scroll.
     * @return The started animation, or null if no animation could be created.
     */
    public final Animation setCurrentPage(int pageIndex, Animation.Listener listener, long duration) {
        // the animation is null if the page is not valid
        ScrollAnimation animation = createSetCurrentPageAnimation(pageIndex, duration);

        if (animation != null) {
            if (listener != null) {
                animation.addListener(listener);
            }
            getScene().addTask(animation);
        } else {
            // When no animation can be made, the listener is finished at once with null. Callers
            // always get exactly one onFinish.
            if (listener != null) {
                listener.onFinish(null);
            }
        }

        return animation;
    }

    /**
     * {@link Animation} that will scroll between two positions using the animation progress
     * when running.
     */
    private final class ScrollAnimation extends Animation {

        private final float mStartPosition;
        private final float mEndPosition;

        /**
         * Constructor for ScrollAnimation.
         *
         * @param startPos The scrolling start position.
         * @param endPos The scrolling end position.
         */
        public ScrollAnimation(float startPos, float endPos) {
            mStartPosition = startPos;
            mEndPosition = endPos;
        }

        @Override
        public void onAddedTo(Scheduler scheduler) {
            // Starting the animation counts as an interaction, so focus() does nothing until
            // onFinish ends it.
            notifyInteractionStart();
        }

        @Override
        public void onFinish() {
            if (mScrollController != null) {
                // The controller ends on the page nearest the current scroll position, dropping
                // any fractional remainder.
                mScrollController.moveTo(getCurrentPagePosition());
            }
            notifyInteractionEnd();
        }

        @Override
        public void onUpdate(float progress, float dt) {
            if (mScrollController != null) {
                // This interpolates linearly between start and end. Starting at 0.6 and ending at
                // 2, progress 0.5 gives 1.3.
                mScrollController.moveTo(
                        mStartPosition + progress * (mEndPosition - mStartPosition));
            }
        }
    }

}
