/*
 * Shows the app tray as a horizontally paged group whose scroll range runs from a search page at
 * position -1 through the app pages. Touch events reach a gesture detector that feeds a
 * ListTouchHelper scroll controller, and its ScrollListener keeps the search view's X offset, open
 * state, loading and accessibility announcements in step with the scroll position. A separate
 * detector tracks vertical down swipes only while no horizontal scroll is under way. Zoom updates
 * blend the grid between its normal and drag-and-drop positions and push the scrollable content
 * along Z. On every update, pages are laid out from their offset position minus the scroll
 * position.
 */
package com.velnenor.home.apptray;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.R;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.presenter.view.PageIndicatorView;
import com.velnenor.home.search.AppTraySearchView;
import com.velnenor.home.search.SearchRecyclerView;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;

/**
 * View that contains an App Tray.
 */
public final class AppTrayView extends PageViewGroup
    implements Scene.Touchable.Dispatcher, KeyboardFocusManager.FocusDelegate,
        GestureDetector.GestureEventListener {

    /**
     * The listener interface for receiving appTrayView touch events.
     */
    public interface AppTrayViewTouchListener {

        /**
         * Invoked when a click occurs.
         */
        void onClick();

        /**
         * Invoked when a double click was performed.
         *
         * @return true if consumed.
         */
        boolean onDoubleClick();

    }

    /**
     * Reacts to scroll-controller callbacks; positions below 0 mean the view is at or moving
     * toward the search page.
     */
    private final class ScrollListener extends ListTouchHelper.Listener.Adapter {
        /**
         * Page recorded when a move starts, compared in onStop to decide whether a page-switch
         * announcement is due; it holds MIN_VALUE until the first onMoveStarted.
         */
        int mCurrentPage = Integer.MIN_VALUE;

        ScrollListener() {
        }

        @Override
        public void onMove(float position) {
            // Skipping unchanged positions avoids re-toggling the search view and relaying out
            // pages on every callback.
            if (position != mScrollPosition) {
                if (position < 0) {
                    // Only a 0 state is promoted to 1, and only while this view is visible; onStop
                    // later requires state 1 before reporting the search page as fully displayed.
                    if (mAppTraySearchView.mStartedFromState == 0 && isSetToVisible()) {
                        mAppTraySearchView.mStartedFromState = 1;
                    }
                    mAppTraySearchView.setOpen(true);
                    mAppTraySearchView.hideKeyboard();
                } else {
                    mAppTraySearchView.setOpen(false);
                }
                setScrollPosition(position);
                updateFromTouch(false);
            }
        }

        @Override
        public void onMoveStarted() {
            notifyInteractionStart();

            // Disable clicking of the search page content during scroll
            if (mAppTraySearchView.mSearchGridView != null) {
                SearchRecyclerView searchGridView = mAppTraySearchView.mSearchGridView;
                // Removing before adding keeps the disabling listener registered exactly once even
                // if a move starts repeatedly.
                searchGridView.removeOnItemTouchListener(searchGridView.mDisablingListener);
                searchGridView.addOnItemTouchListener(searchGridView.mDisablingListener);
            }

            // A horizontal scroll takes over the gesture, so vertical swipe tracking and touches
            // on the scrollable content are cancelled to stop them from also firing.
            mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
            mScene.cancelTouch(mScrollableContent);
            mCurrentPage = getCurrentPagePosition();
            mAppTraySearchView.dismissSearchEditTextSelectionMenu();
        }

        @Override
        public void onStop() {
            mAppTraySearchView.enableScrolling();
            notifyInteractionEnd();
            Accessibility accessibility = mScene.getAccessibility();
            int newPage = getCurrentPagePosition();
            // The announcement uses 1-based numbering: settling on index 1 of four pages yields
            // the arguments 2 and 4.
            if (newPage != mCurrentPage && accessibility.isEnabled()) {
                accessibility.sendEvent(
                        16384,
                        String.format(
                                mScene.getContext().getString(
                                        R.string.home_accessibility_apptray_pane_switched),
                                newPage + 1, getPageCount()));
            }
            // Settling on the search page (-1) loads it once; settling on any app page unloads a
            // loaded search view, passing whether a jump is in progress as the negated flag. This
            // reads mViewWrapper, which onAddedTo creates, so onAddedTo must have run first.
            if (newPage == -1 && !mAppTraySearchView.mCurrentlyLoaded
                    && mAppTraySearchView.mViewWrapper.isSetToVisible()
                    && mAppTraySearchView.mStartedFromState == 1) {
                mAppTraySearchView.onFullyDisplayed(true);
            } else if (newPage != -1 && mAppTraySearchView.mCurrentlyLoaded) {
                mAppTraySearchView.onFullyHidden(!mIsJumping);
            }
            mCurrentPage = newPage;
        }
    }

    /**
     * Every registered listener is notified of clicks and double clicks from the background touch
     * area.
     */
    final ArrayList<AppTrayViewTouchListener> mTouchListeners = new ArrayList<>(2);

    /**
     * The search view of the App Tray.
     */
    public final AppTraySearchView mAppTraySearchView;

    final PageIndicatorView mPageIndicatorView;

    /**
     * Starts false, so onDispatchTouchEvent rejects all touches until setTouchEnabled(true).
     */
    private boolean mTouchEnabled;

    /**
     * When false, touches still reach children, but no scroll or swipe gesture is detected.
     */
    private boolean mDragEnabled;

    private final UserSettings mUserSettings;

    /**
     * Multiplier on the view width giving the distance between pages while zoomed out; see
     * updateFromTouch.
     */
    private float mZoomedScreenFractionPerPageModifier;

    /**
     * Multiplier on the view width giving the distance between pages at normal zoom.
     */
    private float mScreenFractionPerPageModifier;

    /**
     * Detection class for up and down swipe gestures.
     */
    public final DownUpSwipeGestureDetector mDownUpSwipeGestureDetector;

    /**
     * Read from resources in updateResourceValues.
     */
    float mZoomedOutMaxPosition;

    /**
     * When true, focusing the action bar's search field counts as focusing the search page.
     */
    private boolean mIsSearchInputOnlyOnSearchPage;

    /**
     * Grid offsets for normal zoom and for drag-and-drop zoom; onSceneSizeChanged computes them
     * and onZoomUpdated blends between them.
     */
    private float mNormalGridHorizontalPosition;
    private float mNormalGridVerticalPosition;
    private float mDragNDropZoomVerticalPosition;
    private float mDragNDropZoomHorizontalPosition;
    private float mDragNDropZoomPosition;
    private final FragmentHandler mFragmentHandler;

    /**
     * Create an App Tray view.
     *
     * @param scene The scene this App Tray view should reside in.
     * @param userSettings The user settings controlling the behavior of this view.
     * @param appTraySearchView The view containing the search text box
     * @param pageIndicatorView The page indicator shown when scrolling
     * @param fragmentHandler The fragment handler.
     */
    public AppTrayView(Scene scene, UserSettings userSettings, AppTraySearchView appTraySearchView,
            PageIndicatorView pageIndicatorView, FragmentHandler fragmentHandler) {
        // The superclass's scene is read through getScene() below to get the scheduler, so it must
        // be constructed first.
        super(scene, null);

        setId(R.id.apptray);
        setName("AppTrayView");

        prepareForDrawing();
        set3dRenderingEnabled();

        mAppTraySearchView = appTraySearchView;
        mPageIndicatorView = pageIndicatorView;
        mTouchEnabled = false;
        mDragEnabled = true;
        mUserSettings = userSettings;

        final Resources res = scene.getContext().getResources();

        mScrollGestureDetector = new GestureDetector(scene.getContext());
        // Only horizontal drags drive paging; vertical motion is left to the down/up swipe
        // detector.
        mScrollGestureDetector.setVerticalDraggingEnabled(false);

        mScrollController = new ListTouchHelper(scene.getContext(), getScene().getScheduler());
        // Periodic snapping makes flings settle on whole page positions such as -1, 0 or 1.
        mScrollController.setSnappingStrategy(new ListTouchHelper.PeriodicSnappingStrategy());
        mScrollListener = new ScrollListener();
        mScrollController.addListener(mScrollListener);
        mScrollGestureDetector.addGestureListener(mScrollController);
        mScrollGestureDetector.setGestureEventListener(this);

        mDownUpSwipeGestureDetector = new DownUpSwipeGestureDetector(scene.getContext());
        // Down swipes follow the user setting, and up swipes are always off here.
        mDownUpSwipeGestureDetector.setDownSwipeEnabled(UserSettings.shouldHideApptrayIcon());
        mDownUpSwipeGestureDetector.setUpSwipeEnabled(false);
        // Vertical swipes are measured below the status bar inset plus a configured margin.
        mDownUpSwipeGestureDetector.mTopMargin = DisplayData.getTopInset()
                + res.getDimensionPixelSize(R.dimen.search_gesture_top_margin);
        mFragmentHandler = fragmentHandler;

        final PageViewTouchArea touchArea = new PageViewTouchArea(scene);
        touchArea.setTouchListener(new PageViewTouchAreaListener() {
            @Override
            public void onClick(float x, float y) {
                for (AppTrayViewTouchListener listener : mTouchListeners) {
                    listener.onClick();
                }
            }

            @Override
            public void onSecondaryClick(float x, float y) {
            }

            // Every listener is called even after one consumes the event, because |= does not
            // short-circuit; the result is true if any listener returned true.
            @Override
            public boolean onDoubleClick() {
                boolean consumed = false;
                for (AppTrayViewTouchListener listener : mTouchListeners) {
                    consumed |= listener.onDoubleClick();
                }
                return consumed;
            }

            // Always reports the long press as handled.
            @Override
            public boolean onLongPress() {
                for (AppTrayViewTouchListener listener : mTouchListeners) {
                    // We don't do anything on long press.
                }
                return true;
            }
        });
        touchArea.setName("AppTrayView touch area");
        // Placed at child index 0 of this group.
        touchArea.setTrackTouchFromOutside(true);

        addChildAt(0, touchArea);
        // Loads the page-step modifiers and flags before any layout uses them.
        updateResourceValues();
    }

    @Override
    protected void adjustScrollBounds() {
        // Keeps the lower bound, which may include the search page, and moves the upper bound to
        // the rightmost page.
        float boundsMin = mScrollController.getBoundsMin();
        float boundsMax = getRightmostPagePosition();

        // If pages were removed and the current position now lies past the new end, the scroll
        // snaps back: with bounds [-1, 2] and position 3, it moves to 2.
        if (getScrollPosition() > boundsMax) {
            mScrollController.setBounds(boundsMin, boundsMax);
            mScrollController.moveTo(boundsMax);
        } else {
            mScrollController.setBounds(boundsMin, boundsMax);
        }
    }

    /**
     * Cancels touch for all items this AppTrayView has.
     */
    public void cancelTouchOnTouchedItems() {
        mScene.cancelTouch(mScrollableContent);
    }

    @Override
    protected PageView createPage(Scene scene, int type, float x, float y,
            float width, float height) {
        AppTrayPageView pageView = new AppTrayPageView(scene, type, x, y);
        pageView.setSize(width, height);
        return pageView;
    }

    /**
     * Gets the adapter's default page position.
     *
     * @return the index for the default app page
     */
    public int getDefaultPagePosition() {
        // Falls back to page 0 when no adapter is attached yet.
        if (mAdapter != null) {
            return mAdapter.getDefaultPagePosition();
        }
        return 0;
    }

    /**
     * Gets the total number of pages.
     *
     * @return The number of pages.
     */
    @Override
    public int getPageCount() {
        // Counts positions 0 through the rightmost page, so a rightmost position of 2 gives 3; the
        // search page at -1 is not counted.
        return getRightmostPagePosition() + 1;
    }

    /**
     * Hides the page indicator.
     */
    public void hidePageIndicatorConditionally() {
        // On the search page the indicator always hides after a 1000 ms delay; elsewhere it hides
        // only if auto-hiding is enabled.
        if (isSearchPageActive()) {
            mPageIndicatorView.hidePageIndicator(1000L);
        } else {
            mPageIndicatorView.hidePageIndicatorIfAutoHidingIsEnabled();
        }
    }

    /**
     * Called to initially set the position of the AppTraySearchView.
     */
    public void initAppTraySearchPosition() {
        // Same formula as setScrollPosition: position -1 gives offset 0 (search view fully shown),
        // position 0 gives -width (just off-screen to the left).
        float offset = -(mScrollController.getPosition() + 1) * getWidth();
        mAppTraySearchView.setX(offset);
    }

    /**
     * Checks if the user currently is on the search page.
     *
     * @return true if we're on the search page.
     */
    public boolean isSearchPageActive() {
        // Exact comparison, so it is false while a scroll is between -1 and 0.
        return mScrollController.getPosition() == -1;
    }

    /**
     * Performs the layout pass.
     */
    public void layout() {
        // Reuses the size-change path with this view's current size.
        onSceneSizeChanged(mScene, 0, 0, (int) getWidth(), (int) getHeight());
    }

    /**
     * Called when the scene is created.
     */
    @Override
    public void onSceneCreated() {
    }

    @Override
    public void onAddedTo() {
        // Sizing to the parent comes first because the search view's size is derived from this
        // view's width and height.
        setSizeToParent();

        addChild(mAppTraySearchView);

        float actionBarHeight = mScene.getContext().getResources()
                .getDimension(R.dimen.actionbar_height);
        // The search view fills the height left after the action bar and the bottom inset, e.g.
        // 2000 - 150 - 50 = 1800.
        float viewHeight = getHeight() - actionBarHeight - DisplayData.getBottomInset();
        float viewWidth = getWidth();
        mAppTraySearchView.setSize(viewWidth, viewHeight);

        // Wrap the inflated search layout and attach it to the search view
        View searchLayout = ViewWrapper.inflate(
                new ContextThemeWrapper(mAppTraySearchView.getScene().getContext(),
                        R.style.AppCompatTheme), R.layout.search_apps);
        // The search view's wrapper is created only here, so code using mViewWrapper depends on
        // this method having run.
        mAppTraySearchView.mViewWrapper = new ViewWrapper(mAppTraySearchView.getScene(),
                searchLayout, viewWidth, viewHeight);
        mAppTraySearchView.mViewWrapper.setClippingEnabled(false);
        mAppTraySearchView.mViewWrapper.setAutoUpdateViewBounds(true);
        // Hidden initially; the search page's layout starts out invisible until shown.
        mAppTraySearchView.mViewWrapper.setVisible(false);
        mAppTraySearchView.addChild(mAppTraySearchView.mViewWrapper);
        mAppTraySearchView.mViewWrapper.setName(
                "ViewWrapper_" + mAppTraySearchView.getClass().getSimpleName());
        mAppTraySearchView.setupView("");

        // Runs a full layout now that the search view is attached; it returns early if no grid has
        // been set.
        onSceneSizeChanged(mScene, 0, 0, (int) getWidth(), (int) getHeight());
    }

    /**
     * Scrolls to the page holding the focused {@link Component}, or to the search page
     * when a search component is focused.
     *
     * @param component The component that is being focused.
     */
    @Override
    public void onComponentFocused(Component component) {
        // The action bar's search wrapper counts as a search component only when the search input
        // lives on the search page alone.
        boolean isSearchComponent =
                component instanceof AppTraySearchView
                        || (component instanceof AppTrayActionBar.SearchBarViewWrapper
                        && mIsSearchInputOnlyOnSearchPage);
        if (isSearchComponent && !isSearchPageActive()) {
            mScrollController.snapTo(-1);
        } else {
            // Otherwise scrolls to the page stored in the component's "ContainingPageView"
            // property; components without it cause no scroll, and this includes a search
            // component focused while already on the search page.
            PageView pageView = (PageView) component.getProperty("ContainingPageView");
            if (pageView != null) {
                mScrollController.snapTo(pageView.mPosition);
            }
        }
    }

    /**
     * Called when keyboard focus needs to move from/to/inside self.
     *
     * @param focusManager the {@link KeyboardFocusManager} to use to change focus.
     * @param direction the direction of the focus change.
     * @return true if the keyboard focus was changed.
     */
    @Override
    public boolean onDelegateKeyboardFocus(KeyboardFocusManager focusManager, int direction) {
        // On the search page, focus goes into the search view; otherwise it goes to the first
        // focusable descendant of this view.
        if (isSearchPageActive()) {
            return focusManager.focus(mAppTraySearchView, direction);
        }
        return focusManager.focus(focusManager.findFirstFocusable(this), direction);
    }

    @Override
    public void onDestroy() {
        // Detaches gesture and scroll listeners before the superclass tears down the view, so no
        // callbacks reach a destroyed view.
        mScrollGestureDetector.removeGestureListener(mScrollController);
        mScrollGestureDetector.setGestureEventListener(null);
        mScrollController.clearListeners();
        mTouchListeners.clear();
        mAppTraySearchView.onDestroy();
        super.onDestroy();
    }

    /**
     * Dispatches hover events to the children of this view.
     *
     * @param event the event.
     * @return the result of the dispatch to the children.
     */
    @Override
    public boolean onDispatchHoverEvent(TouchEvent event) {
        return getScene().dispatchHoverEventToChildren(this, event);
    }

    @Override
    public boolean onDispatchTouchEvent(TouchEvent event) {
        // With touch disabled, the event is neither handled nor passed to children.
        if (!mTouchEnabled) {
            return false;
        }

        if (mDragEnabled) {
            // While the search view's dismiss swipe runs, scroll gestures are not fed; any ongoing
            // interaction is ended, snapping to the nearest page unless at the search page or
            // already snapping.
            if (mAppTraySearchView.mDismissSwipeOngoing) {
                if (mIsInteracting) {
                    if (getScrollPosition() != -1
                            && !mScrollController.isSnapping()) {
                        snapToClosestPage();
                    }
                    notifyInteractionEnd();
                    mAppTraySearchView.enableScrolling();
                }
            } else {
                mScrollGestureDetector.onTouchEvent(event);
                // The vertical swipe detector gets events only while no horizontal interaction is
                // under way; once scrolling starts, its tracking is cancelled so a single gesture
                // cannot trigger both.
                if (!mIsInteracting) {
                    mDownUpSwipeGestureDetector.onTouchEvent(event);
                } else {
                    mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
                }
            }
        }

        // Children receive the event whenever touch is enabled, whatever the gestures did.
        return getScene().dispatchTouchEventToChildren(this, event);
    }

    @Override
    public void onGestureEvent(int event) {
        // Matches the value one above CANCELED's ordinal; a cancelled gesture snaps back to the
        // nearest page so the view never rests between pages.
        if (event == GestureDetector.GestureEvent.CANCELED.ordinal() + 1) {
            snapToClosestPage();
        }
    }

    /**
     * Called when the view is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Ensures the indicator is visible, shows it if allowed, then schedules its hiding under
        // the same rules as hidePageIndicatorConditionally.
        if (!mPageIndicatorView.isVisible()) {
            mPageIndicatorView.setVisible(true);
        }
        mPageIndicatorView.showPageIndicatorIfAllowed();
        hidePageIndicatorConditionally();
    }

    @Override
    public void onSceneSizeChanged(Scene scene, int x, int y, int width, int height) {
        // Layout needs grid cell metrics, so size changes before a grid is set are ignored.
        if (mGrid == null) {
            return;
        }
        Resources res = getScene().getContext().getResources();

        setSizeToParent();

        // Content size is cells times count, e.g. 200 px cells in 4 columns give 800 px.
        float contentWidth = mGrid.mCellWidth * mGrid.mCols;
        float contentHeight = mGrid.mCellHeight * mGrid.mRows;

        setScrollableContentSize(contentWidth, contentHeight);
        setupHorizontalScrollController(mScrollController);

        if (mFragmentHandler.isHomeInMultiWindowMode()) {
            if (LayoutUtils.isLandscapeOrientation(mScene.getContext())) {
                float pageWidth = getPageWidth();
                float width1 = getWidth();
                // In landscape multi-window mode the grid shifts right by a quarter of the spare
                // width: 1000 wide with 600 px pages gives 100.
                mNormalGridHorizontalPosition = (width1 - pageWidth) / 4.0f;
                mNormalGridVerticalPosition = 0;
            } else {
                mNormalGridHorizontalPosition = 0f;
                // Negative half of the spare height moves the grid up to the top: height 2000 with
                // 1600 px pages gives -200.
                mNormalGridVerticalPosition = - (getHeight() - getPageHeight()) / 2f;
            }
        } else {
            // Top-aligned as above, then moved down by the configured top margin; horizontally it
            // is left-aligned plus inset and margin only in landscape layout, otherwise centered
            // at 0.
            mNormalGridVerticalPosition =
                    -(getHeight() - getPageHeight()) / 2f
                            + res.getDimension(R.dimen.apptray_grid_top_margin);
            mNormalGridHorizontalPosition = LayoutUtils.useLandscapeLayout(getScene())
                    ? -(getWidth() - getPageWidth()) / 2f + DisplayData.getLeftInset()
                    + res.getDimension(R.dimen.apptray_grid_left_margin) : 0;
        }

        setGridHorizontalPosition(mNormalGridHorizontalPosition);
        setGridVerticalPosition(mNormalGridVerticalPosition);
        mDragNDropZoomVerticalPosition = DisplayData.getYoffset()
                + res.getDimension(R.dimen.apptray_grid_zoom_offset);
        // Drag-and-drop zoom keeps the normal horizontal position and changes only the vertical
        // one.
        mDragNDropZoomHorizontalPosition = mNormalGridHorizontalPosition;

        TypedValue value = new TypedValue();
        // The zoom target is stored as a float dimension resource, so it is read raw via
        // TypedValue instead of as a pixel size.
        res.getValue(R.dimen.apptray_dragndrop_zoom_position, value, true);

        mDragNDropZoomPosition = value.getFloat();

        updateScrollBounds();
        // Aborting any running animation and moving to the current position re-applies it under
        // the new bounds and sizes.
        mScrollController.abort();
        mScrollController.moveTo(mScrollController.getCurrent());

        super.onSceneSizeChanged(mScene, x, y, width, height);
    }

    @Override
    public void onZoomUpdated(float zoom) {
        // Zoom 0 gives position 0; zoom 1 gives the full drag-and-drop zoom position.
        mZoomPosition = mDragNDropZoomPosition * zoom;

        // Zoom is passed to Utils.linear as the fraction between the normal and the drag-and-drop
        // grid positions.
        setGridHorizontalPosition(Utils.linear(mNormalGridHorizontalPosition,
                mDragNDropZoomHorizontalPosition, zoom));
        setGridVerticalPosition(Utils.linear(mNormalGridVerticalPosition,
                mDragNDropZoomVerticalPosition, zoom));
        updateFromTouch(false);
    }

    /**
     * Enables or disables dragging.
     *
     * @param enabled True if AppTrayView should enable dragging.
     */
    public void setDragEnabled(boolean enabled) {
        // On a change, any half-tracked swipe or scroll is cancelled so it cannot continue under
        // the new mode.
        if (enabled != mDragEnabled) {
            mDragEnabled = enabled;
            mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
            mScrollGestureDetector.cancelTouch();
        }
    }

    @Override
    public void setScrollPosition(float position) {
        super.setScrollPosition(position);
        // Keeps the search view one page to the left of page 0: position -0.5 gives an offset of
        // -0.5 × width, so half of the search view is visible.
        float searchOffsetParam = -(position + 1);
        float searchOffset = searchOffsetParam * getWidth();
        mAppTraySearchView.setX(searchOffset);
    }

    /**
     * Enable or disable gestures related to the App Tray.
     *
     * @param enabled If the gestures should be enabled or not.
     */
    public void setSwipeGesturesEnabled(boolean enabled) {
        mDownUpSwipeGestureDetector.setEnabled(enabled);
    }

    /**
     * Enables or disables touch.
     *
     * @param enabled True if AppTrayView should enable touch.
     */
    public void setTouchEnabled(boolean enabled) {
        // Touch is cancelled before the flag clears, so children see the end of an ongoing touch
        // before events stop arriving.
        if (enabled != mTouchEnabled) {
            if (!enabled) {
                mScene.cancelTouch(this);
            }
            mTouchEnabled = enabled;
        }
    }

    /**
     * Display the search page with a text box and the keyboard shown.
     */
    public void startOnSearchPage() {
        // Bounds are widened to include -1 before jumping, because the scroll controller limits
        // moves to its bounds.
        mScrollController.setBounds(-1, getRightmostPagePosition());
        jumpTo(-1);
        mAppTraySearchView.setOpen(true);
    }

    @Override
    public void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);
        updateResourceValues();

        // Update only the app-pages here.
        for (Component child : mPages) {
            // Only app pages get the per-page update; other children of mPages are skipped.
            if (child instanceof AppTrayPageView) {
                ((AppTrayPageView) child).updateConfiguration();
            }
        }
    }

    @Override
    protected void updateFromTouch(boolean forceUpdate) {
        // Z per unit of zoom position scales with screen density; newZ is the zoom position times
        // this step.
        float zStep = mDensity * 163.2f;
        float newZ = mZoomPosition * zStep;

        mContainer3d.setPosition(mGridHorizontalPosition, mGridVerticalPosition);

        // Depth and culling are recomputed only when forced or when Z moved by more than 0.0001,
        // avoiding work on plain scrolls.
        if (forceUpdate || Math.abs(newZ - mScrollableContent.getZ()) > 0.0001f) {
            // Ensure the scrollable content is pushed inside so that
            // it cannot be interacted upon.
            setLocationZ(newZ);

            // Scale the culling area around the scene center by the depth of the content.
            Scene scene = getScene();
            float zz = mScrollableContent.getWorldZ() / zStep;
            float MAX_Z_TRANSLATE_SCALE = 1.88f;
            // The culling rectangle is scaled about the scene center by s: with depth -0.94 steps,
            // s is 1.5, so a 1000 px wide scene culls from -250 to 1250.
            float s = (MAX_Z_TRANSLATE_SCALE - zz) / MAX_Z_TRANSLATE_SCALE;
            float sceneWidth = scene.getWidth();
            float sceneHeight = scene.getHeight();
            float cx = sceneWidth * 0.5f;
            float cy = sceneHeight * 0.5f;
            mContainer3d.setCullingArea(cx + (0 - cx) * s,
                    cy + (0 - cy) * s,
                    cx + (sceneWidth - cx) * s,
                    cy + (sceneHeight - cy) * s);
        }

        int numPages = mPages.getNbrChildren();
        if (numPages != 0) {

            // Zoom positions below -0.05 count as zoomed out and switch to the zoomed page-step
            // modifier.
            boolean zoomedOut = mZoomPosition < -0.05f;
            float pageStep = getWidth();

            if (zoomedOut) {
                pageStep *= mZoomedScreenFractionPerPageModifier;
            } else {
                pageStep *= mScreenFractionPerPageModifier;
            }

            for (int i = 0; i < numPages; i++) {
                PageView pageView = (PageView) mPages.getChild(i);
                // A page's X is its distance from the scroll position times the page step: with a
                // 1000 px width, modifier 1, page 2 and scroll 1.5, it lands at 500.
                float pp = pageView.getOffsetPagePosition() - getScrollPosition();

                pageView.setY(0);
                pageView.setX(pp * pageStep);
            }
        }
        getScene().invalidate();
    }

    @Override
    protected PageView updatePage(PageView pageView, float positionX, float positionY, float width,
            float height) {
        // The cast relies on every page having been created by createPage as an AppTrayPageView.
        AppTrayPageView appTrayPageView = (AppTrayPageView) pageView;
        appTrayPageView.setSize(width, height);
        appTrayPageView.updateBackplateSizesIfNeeded(positionX, positionY);
        return pageView;
    }

    final void updateScrollBounds() {
        // The lower bound sits one below the leftmost page to make room for the search page: pages
        // 0 to 3 give bounds [-1, 3].
        int from = getLeftmostPagePosition() - 1;
        int to = getRightmostPagePosition();

        mScrollController.setBounds(from, to);
    }

    /**
     * Called from the constructor and updateConfiguration, so configuration changes reload these
     * values.
     */
    private void updateResourceValues() {
        Resources res = mScene.getContext().getResources();
        TypedValue value = new TypedValue();

        // These float dimensions are read raw through TypedValue with references resolved, reusing
        // one TypedValue instance for each read.
        res.getValue(R.dimen.apptray_zoom_out_max_position, value, true);
        mZoomedOutMaxPosition = value.getFloat();

        res.getValue(R.dimen.apptray_screen_fraction_per_page_modifier, value, true);
        mScreenFractionPerPageModifier = value.getFloat();

        res.getValue(R.dimen.apptray_zoomed_screen_fraction_per_page_modifier, value, true);
        mZoomedScreenFractionPerPageModifier = value.getFloat();

        mIsSearchInputOnlyOnSearchPage =
                res.getBoolean(R.bool.search_input_box_only_visible_on_search_page);
    }

}
