/*
 * Lays out and drives a horizontally scrolling set of desktop pages held in a 3D container, and
 * moves that container between named zoom levels whose positions are computed from resources,
 * insets and the scene size. A ListTouchHelper fed by a GestureDetector turns horizontal drags
 * into scroll positions. Every scroll or zoom step ends in updatePagePosition, which places the
 * container and lets the active DesktopPageTransition lay out each page. setZoomLevel picks
 * animation flags from the old and new level, and onZoomUpdated interpolates between the two
 * stored Point3D values and applies the fades and lock-screen preview moves those flags ask for.
 * Edit mode adds page slots beyond the adapter range and per-page home and delete buttons, with
 * matching add and delete animations. Zoom positions read the view's width and height, so
 * layoutDesktop must run once the view is sized to refresh them.
 */
package com.velnenor.home.desktop;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Size;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ProgressBar;

import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.Typed;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.flix.util.GestureDetector;
import com.velnenor.flix.util.ListTouchHelper;
import com.velnenor.flix.util.Utils;
import com.velnenor.grid.Grid;
import com.velnenor.home.DisplayData;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.desktop.preview.CropInfo;
import com.velnenor.home.desktop.preview.DesktopWallpaperPreviewView;
import com.velnenor.home.desktop.preview.LockScreenWallpaperPreviewView;
import com.velnenor.home.desktop.preview.WallpaperPreviewView;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.view.DesktopCellSizeCalculator;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.settings.UserSettings.PageTransition;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.ui.Point3D;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.pageview.PageViewSelectionListener;
import com.velnenor.home.ui.pageview.PageViewTouchArea;
import com.velnenor.home.ui.pageview.PageViewTouchAreaListener;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * A scrollable, zoomable container of items.
 */
public final class DesktopView extends PageViewGroup implements Scene.Touchable.Dispatcher,
        GestureDetector.GestureEventListener, PageViewSelectionListener {

    /**
     * Z distance from resources: an added page's content animates from this value to 0, and a
     * deleted page's content animates from 0 to this value.
     */
    float mAddPageAnimationZ;

    /**
     * Backplate values read in updateResourceValues; they are passed to every DesktopPageView and
     * ExpandBoundsPageView when it is created or resized.
     */
    private float mBackplateHeightScaleFactor;

    private int mBackplatePadding;

    private int mBackplateTopOffset;

    DeletePageListener mDeletePageListener;

    DesktopFocusListener mDesktopFocusListener;

    DesktopWallpaperPreviewView mDesktopWallpaperPreviewView;

    private ComponentAnimation mFadeLockScreenAnimation;

    private ComponentAnimation mFadeScrollableContentAnimation;

    DesktopItemViewChangeListener mItemViewChangeListener;

    private float mLeftGridMargin;

    LockScreenWallpaperPreviewView mLockScreenWallpaperPreviewView;

    private float mPageIndicatorOffset;

    protected DesktopPageIndicatorView mPageIndicatorView;

    /**
     * Page whose delete animation is running; while it is non-null, runDeletePageAnimation ignores
     * further requests.
     */
    PageView mPageViewToDelete;

    /**
     * Scroll animation that demonstrates a page transition preview, or null; it is removed as soon
     * as the user starts scrolling and nulls itself when it finishes.
     */
    Animation mPreviewTransitionAnimation;

    /**
     * Page position where the transition preview demo started; the demo scrolls back here, and
     * removePageTransitionPreview animates only when the scroll is within 0.1 page of it.
     */
    int mPreviewTransitionStartPosition;

    /**
     * Multiplied by the view width in resetPageTransition to get the horizontal distance between
     * pages; the zoomed variant is used instead while isZoomed is true.
     */
    float mScreenFractionPerPageModifier;

    SelectHomePageListener mSelectHomePageListener;

    StageView mStageView;

    /**
     * Pages closer than this many page positions to the scroll position count as on screen in
     * resetPageTransition; the zoomed variant applies while zoomed.
     */
    float mVisibleDistancePerPageModifier;

    /**
     * Start and end of the running zoom animation, taken from mZoomPositions in setZoomLevel and
     * interpolated in onZoomUpdated.
     */
    private Point3D mZoomAnimEndPos;

    /**
     * Start and end of the lock-screen preview move during a zoom; they are only set when the
     * zoom's flags include bit 16 and a lock-screen preview exists.
     */
    private Point3D mZoomAnimLockScreenPreviewEndPos;

    private Point3D mZoomAnimLockScreenPreviewStartPos;

    private Point3D mZoomAnimStartPos;

    float mZoomedScreenFractionPerPageModifier;

    float mZoomedVisibleDistancePerPageModifier;

    /**
     * Receivers of clicks, double clicks, secondary clicks and long presses on the page touch area
     * behind the pages.
     */
    final ArrayList<DesktopViewTouchListener> mTouchListeners = new ArrayList<DesktopViewTouchListener>();

    final List<PageViewSelectionListener> mSelectionListeners = new ArrayList<PageViewSelectionListener>();

    /**
     * When set, one extra page slot exists just left of the adapter range; it widens
     * getLeftmostPagePosition by one and isExpandBoundsPage reports that slot.
     */
    boolean mEnableExpandLeftBoundPage;

    boolean mEnableExpandRightBoundPage;

    /**
     * Gates the home and delete buttons on each page; onContentChangedUpdateFinished only rebinds
     * them while this is set.
     */
    boolean mEnableEditButtons;

    /**
     * updatePage sets each page's backplate alpha to 1 or 0 from this; onZoomTaskRemoved clears it
     * once the zoom is back at NORMAL.
     */
    boolean mEnableBackplate;

    private boolean mEnableGridDividers;

    /**
     * Target per zoom level: x and y are the grid position, and z is a depth that is multiplied by
     * mDensity * 163.2f before being used as a location Z.
     */
    private final EnumMap<DesktopZoomLevel, Point3D> mZoomPositions;

    /**
     * Bit set chosen in setZoomLevel and read by onZoomUpdated: 2 fades scrollable content and
     * previews in, 4 fades backplates in, 8 fades them out, 16 moves the lock-screen preview. It
     * is reported to mZoomListener and cleared in onZoomFinished.
     */
    private int mAnimationFlags;

    DesktopZoomLevel mCurrentZoomLevel;

    /**
     * Levels reapplied by onSceneSizeChanged for portrait and landscape scenes respectively.
     */
    DesktopZoomLevel mPortraitZoomLevel;

    DesktopZoomLevel mLandscapeZoomLevel;

    /**
     * One transition object per PageTransition value, created in the constructor;
     * updatePagePosition looks up the active one here.
     */
    private final EnumMap<PageTransition, DesktopPageTransition> mTransitions;

    PageTransition mCurrentPageTransition;

    boolean mPreviewTransitionDirectionBack;

    /**
     * True while page backplates are shown during a scroll; it keeps showScrollBackplate and
     * hideScrollBackplate from repeating work.
     */
    boolean mScrollBackplateVisible;

    /**
     * False until setupZoomPositions has run with a grid; isZoomed returns false until then and
     * layoutDesktop uses it to compute positions on first layout.
     */
    private boolean mZoomPositionsSetup;

    private final boolean mAllowDeletionOfPagesContainingItems;

    private boolean mTouchEnabled;

    private boolean mDragEnabled;

    /**
     * Transition shown as a preview; when non-null it takes the place of mCurrentPageTransition in
     * updatePagePosition.
     */
    private PageTransition mPreviewPageTransition;

    private final ZoomListener mZoomListener;

    private final UserSettings mUserSettings;

    final boolean mFadePageButtons;

    private final PageViewTouchArea mPageViewTouchArea;

    private ViewWrapper mProgressBarView;

    final ResizableFrame mResizableFrame;

    private final UserSettings.UserSettingsListener mUserSettingsListener;

    /**
     * Shared flag that children set when they consume a touch on the scrollable content;
     * onDispatchTouchEvent resets it before each dispatch.
     */
    private final DesktopTouchConsumedHandler mTouchConsumedHandler;

    public final DownUpSwipeGestureDetector mDownUpSwipeGestureDetector;

    /**
     * Named zoom targets, each mapped to a Point3D by setupZoomPositions. The values ending in
     * ANIMATION_START are starting points: a caller sets one as the current level and then zooms
     * to the matching final level, and setZoomLevel gives those starts their own flags.
     */
    public static enum DesktopZoomLevel {
        NORMAL,
        LOW,
        HIGH,
        ONE_WALLPAPER_CROP_PREVIEW,
        ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START,
        ONE_WALLPAPER_PREVIEW,
        TWO_WALLPAPERS_PREVIEW,
        TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START,
        ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START,
        TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START
    }

    public interface DesktopFocusListener {

        void onFocusChange(boolean hasFocus);
    }

    public interface DesktopItemViewChangeListener {

        void onPageItemViewAdded(PageItemView view);
    }

    public interface DeletePageAnimationFinishedListener {

        void onAnimationFinished();
    }

    /**
     * Receives zoom progress from 0 to 1 along with the mAnimationFlags setZoomLevel picked for
     * that zoom.
     */
    public interface ZoomListener {

        void onZoomFinished(int flags);

        void onZoomStarted(int flags);

        void onZoomUpdated(float f, int flags);
    }

    /**
     * Runs together the fade of the deleted page's content and either a slide of the pages to its
     * right or, for a page at either end of the adapter range, a scroll to a page that will
     * remain.
     */
    private final class DeletePageAnimation extends AnimationSet {
        public DeletePageAnimation(final PageView pageViewToDelete) {
            // The content drops back along Z and fades out over 300 ms, then is made invisible.
            ComponentAnimation animation = new ComponentAnimation(pageViewToDelete.mContent, 300L);
            animation.setZ(0, mAddPageAnimationZ);
            animation.setDescendantAlpha(1, 0);
            animation.setInvisibleOnEnd(true);
            animation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
            animation.addListener(new Animation.Listener.Adapter() {

                // Resets Z and alpha on the content so the page view is not left pushed back and
                // transparent; its visibility is restored by the listener in
                // runDeletePageAnimation.
                @Override
                public void onFinish(Animation animation) {
                    Component comp = pageViewToDelete.mContent;
                    comp.setZ(0);
                    comp.setDescendantAlpha(1);
                }
            });
            addAnimation(animation);

            final int pagePosition = pageViewToDelete.mPosition;
            // Pages at either end of the adapter range have no pages beyond them to slide in, so
            // they take the scroll branch instead.
            boolean expandBoundsPageAnimation = pagePosition == mRightmostAdapterPage
                    || pagePosition == mLeftmostAdapterPage;
            if (!expandBoundsPageAnimation) {
                // Slides every page to the right of the deleted one left by one position as the
                // value goes from 0 to 1.
                Animation positionOffsetAnimation = new Animation(300L, 100L) {

                    @Override
                    public void onFinish() {
                        // Child indices are page positions minus the leftmost position; with
                        // leftmost 0 and page 2 deleted from 0..4, this covers indices 3 and 4.
                        // The offsets are cleared so the shift only lasts while the animation
                        // runs.
                        for (int i = pagePosition + 1 - getLeftmostPagePosition(); i
                                <= getRightmostPagePosition() - getLeftmostPagePosition(); i++) {
                            PageView view = mPages.getChild(i);
                            view.mPositionOffset = 0.0f;
                        }
                    }

                    @Override
                    public void onUpdate(float value, float delta) {
                        for (int i = pagePosition + 1 - getLeftmostPagePosition(); i
                                <= getRightmostPagePosition() - getLeftmostPagePosition(); i++) {
                            PageView view = mPages.getChild(i);
                            view.mPositionOffset = -value;
                        }
                        // Re-lays out the pages so the new offsets are drawn on each frame.
                        updateFromTouch(false);
                    }
                };
                positionOffsetAnimation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
                addAnimation(positionOffsetAnimation);
            } else {
                // If the scroll sits on the last page, move to the page before it; if the leftmost
                // page is being deleted and the scroll is on it, move to the page after it. For
                // pages 0..3 with page 3 deleted while viewing page 3, the target is 2.
                float scrollPosition = getScrollPosition();
                int currentPagePos = getCurrentPagePosition();
                if (scrollPosition > mRightmostAdapterPage - 1) {
                    currentPagePos = mRightmostAdapterPage - 1;
                } else if (pagePosition == mLeftmostAdapterPage && scrollPosition < mLeftmostAdapterPage + 1) {
                    currentPagePos = mLeftmostAdapterPage + 1;
                }
                Animation setCurrentPageAnimation = createSetCurrentPageAnimation(currentPagePos,
                        500L);
                // createSetCurrentPageAnimation may return null, in which case only the fade runs.
                if (setCurrentPageAnimation != null) {
                    addAnimation(setCurrentPageAnimation);
                }
            }
        }
    }

    /**
     * Bridges ListTouchHelper callbacks to the view: it applies new scroll positions, shows and
     * hides the scroll backplate, and announces page changes for accessibility.
     */
    private final class ScrollListener extends ListTouchHelper.Listener.Adapter {
        /**
         * Page position when the current scroll began; it starts at Integer.MIN_VALUE and is set
         * in onMoveStarted and onStop.
         */
        int mCurrentPage;

        ScrollListener() {
            mCurrentPage = Integer.MIN_VALUE;
        }

        @Override
        public void onMove(float scrollPosition) {
            // Repeated identical positions are skipped so the pages are not re-laid out for
            // nothing.
            if (scrollPosition != mScrollPosition) {
                setScrollPosition(scrollPosition);
                updateFromTouch(false);
                // While zoomed out, the scroll backplate is hidden quickly once the scroll
                // actually moves.
                if (mScrollBackplateVisible && mCurrentZoomLevel != DesktopZoomLevel.NORMAL) {
                    hideScrollBackplate(50L);
                }
            }
        }

        @Override
        public void onMoveStarted() {
            // A starting scroll cancels the transition preview demo, any touches already on page
            // items and any down/up swipe being tracked, so none of them fight the scroll.
            notifyInteractionStart();
            cancelPreviewTransitionAnimation();
            mScene.cancelTouch(mScrollableContent);
            mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
            mCurrentPage = getCurrentPagePosition();
            // The backplate is shown only at NORMAL zoom and when the transition is not FLAT.
            if (mCurrentZoomLevel == DesktopZoomLevel.NORMAL
                    && mCurrentPageTransition != PageTransition.FLAT) {
                showScrollBackplate();
            }
        }

        @Override
        public void onStop() {
            Accessibility accessibility = mScene.getAccessibility();
            int newPosition = getCurrentPagePosition();
            boolean pageChanged = mCurrentPage != newPosition;
            if (accessibility.isEnabled() && pageChanged) {
                if (isExpandBoundsPage(newPosition)) {
                    // Landing on an add-page slot announces the add-page text instead of a page
                    // number.
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, mScene.getContext().getString(
                            R.string.home_accessibility_desktop_new_pane_add_button_txt));
                } else {
                    // The page number counts from the leftmost adapter page; with leftmost -1 and
                    // a new position of 1 it announces page 3 of getPageCount().
                    String text = String.format(mScene.getContext().getString(R.string.home_accessibility_desktop_pane_switched),
                            Integer.valueOf(Math.abs(newPosition - mLeftmostAdapterPage) + 1),
                            Integer.valueOf(getPageCount()));
                    accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT, text);
                }
            }
            if (mScrollBackplateVisible) {
                hideScrollBackplate(400L);
            }
            // Stored so the next stop compares against where this scroll ended.
            mCurrentPage = newPosition;
            notifyInteractionEnd();
        }
    }

    public DesktopView(Scene scene, Grid grid, UserSettings userSettings,
            DesktopTouchConsumedHandler touchConsumedHandler,
            ZoomListener zoomListener,
            DownUpSwipeGestureDetector downUpSwipeGestureDetector) {
        super(scene, grid);
        this.mEnableExpandLeftBoundPage = false;
        this.mEnableExpandRightBoundPage = false;
        this.mEnableEditButtons = false;
        this.mEnableBackplate = false;
        this.mEnableGridDividers = false;
        this.mZoomPositions = new EnumMap<DesktopZoomLevel, Point3D>(DesktopZoomLevel.class);
        this.mAnimationFlags = 0;
        this.mCurrentZoomLevel = DesktopZoomLevel.NORMAL;
        this.mPortraitZoomLevel = DesktopZoomLevel.NORMAL;
        this.mLandscapeZoomLevel = DesktopZoomLevel.NORMAL;
        this.mTransitions = new EnumMap<PageTransition, DesktopPageTransition>(PageTransition.class);
        this.mPreviewTransitionDirectionBack = false;
        this.mScrollBackplateVisible = false;
        this.mZoomPositionsSetup = false;
        this.setId(R.id.desktop);
        this.setName("DesktopView");
        // The view and its pages are drawn in 3D; zoom levels move the container along Z.
        this.set3dRenderingEnabled();
        Resources res = scene.getContext().getResources();
        this.mAllowDeletionOfPagesContainingItems = true;
        this.mTouchEnabled = false;
        this.mDragEnabled = true;
        this.mZoomListener = zoomListener;
        this.mFadePageButtons = res.getBoolean(R.bool.desktop_zoomed_screen_fade_page_buttons);
        // Touch area behind the pages that forwards taps and presses to every registered
        // DesktopViewTouchListener.
        this.mPageViewTouchArea = new PageViewTouchArea(this.getScene());
        this.mPageViewTouchArea.setTouchListener(new PageViewTouchAreaListener() {

            @Override
            public void onClick(float x, float y) {
                for (DesktopViewTouchListener listener : DesktopView.this.mTouchListeners) {
                    listener.onClick(x, y);
                }
            }

            @Override
            public boolean onDoubleClick() {
                // A double click counts as consumed if any listener consumed it; every listener is
                // still called.
                boolean consumed = false;
                for (DesktopViewTouchListener listener : DesktopView.this.mTouchListeners) {
                    consumed |= listener.onDoubleClick();
                }
                return consumed;
            }

            @Override
            public void onSecondaryClick(float x, float y) {
                for (DesktopViewTouchListener listener : DesktopView.this.mTouchListeners) {
                    listener.onSecondaryClick(x, y);
                }
            }

            @Override
            public boolean onLongPress() {
                for (DesktopViewTouchListener listener : DesktopView.this.mTouchListeners) {
                    listener.onLongPress();
                }
                // Long presses are always reported as consumed, whatever the listeners do.
                return true;
            }
        });
        this.mPageViewTouchArea.setName("Page view backplate");
        // Added at index 0 so it sits behind the page content and only receives touches the pages
        // do not take.
        this.mPageViewTouchArea.setTrackTouchFromOutside(true);
        this.addChildAt(0, this.mPageViewTouchArea);
        this.mResizableFrame = new ResizableFrame(scene, grid);
        this.mResizableFrame.setVisible(false);
        // Only horizontal drags reach the scroll controller, and this view receives the gesture
        // events STOPPED and CANCELED through onGestureEvent.
        this.mScrollGestureDetector = new GestureDetector(scene.getContext());
        this.mScrollGestureDetector.setVerticalDraggingEnabled(false);
        this.mScrollGestureDetector.setGestureEventListener(this);
        this.mScrollController = new ListTouchHelper(scene.getContext(), this.getScene().getScheduler());
        this.setupHorizontalScrollController(this.mScrollController);
        this.mScrollListener = new ScrollListener();
        this.mScrollController.addListener(this.mScrollListener);
        this.mScrollGestureDetector.addGestureListener(this.mScrollController);
        // An unbounded culling area keeps the scrollable content from being culled when it is
        // moved or zoomed.
        this.mScrollableContent.setCullingArea(Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
                Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
        this.mDownUpSwipeGestureDetector = downUpSwipeGestureDetector;
        // Up swipes on the desktop are tracked only when the app tray icon is hidden.
        this.mDownUpSwipeGestureDetector.setUpSwipeEnabled(UserSettings.shouldHideApptrayIcon());
        this.mTouchConsumedHandler = touchConsumedHandler;
        // Resource values must be loaded first because setupZoomPositions reads mLeftGridMargin.
        this.updateResourceValues();
        this.setupZoomPositions();
        this.mUserSettings = userSettings;
        this.mUserSettingsListener = new UserSettings.UserSettingsListener() {
            @Override
            public void onAllowRotateChanged() {
            }

            @Override
            public void onAutoArrangeItemsChanged() {
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(boolean enabled, boolean previouslyEnabled) {
            }

            @Override
            public void onGridSizeChanged() {
            }

            @Override
            public void onHideAppTrayIconChanged(boolean hideAppTrayIcon) {
            }

            @Override
            public void onIconBackPlateChanged() {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onIconScalingChanged() {
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean enabled) {
            }

            @Override
            public void onPageTransitionChanged(PageTransition pageTransition) {
                // Pages are reset to the flat layout before the new transition takes over, so no
                // rotation or offset from the old transition lingers.
                DesktopView.this.resetPageTransition();
                DesktopView.this.mCurrentPageTransition = pageTransition;
            }

            @Override
            public void onResourcesChanged() {
            }

            @Override
            public void onShowLabelsInStageChanged() {
            }

            @Override
            public void onUserSettingsLoaded() {
            }
        };
        this.mUserSettings.addUserSettingsListener(this.mUserSettingsListener);
        this.mCurrentPageTransition = UserSettings.getPageTransition();
        this.mPreviewPageTransition = null;
        // Every PageTransition value needs an entry here, since updatePagePosition looks the
        // active one up without a null check.
        this.mTransitions.put(PageTransition.CONCAVE, new PageTransitionConcave(this));
        this.mTransitions.put(PageTransition.CONVEX, new PageTransitionConvex(this));
        this.mTransitions.put(PageTransition.FLAT, new PageTransitionFlat(this));
        this.mTransitions.put(PageTransition.FLOW, new PageTransitionFlow(this));
        this.mTransitions.put(PageTransition.WINDMILL, new PageTransitionWindmill(this));
    }

    /**
     * Removes the preview demo task from the scene; it is not finished, so the scroll stays where
     * it is.
     */
    private void cancelPreviewTransitionAnimation() {
        if (this.mPreviewTransitionAnimation != null) {
            this.getScene().removeTask(this.mPreviewTransitionAnimation);
            this.mPreviewTransitionAnimation = null;
        }
    }

    /**
     * Builds a desktop page sized for the grid items, applies the current backplate values and
     * alpha through updatePage, and adds grid dividers when they are enabled.
     */
    private DesktopPageView createDesktopPageView(Scene scene, int position, float width, float height, float itemsWidth, float itemsHeight) {
        DesktopPageView view = new DesktopPageView(scene, position, itemsWidth, itemsHeight, this.mBackplateHeightScaleFactor, this.mBackplateTopOffset, this.mBackplatePadding);
        view.setSize(itemsWidth, itemsHeight);
        updatePage(view, width, height, itemsWidth, itemsHeight);
        if (this.mEnableGridDividers) {
            view.enableGridDividers(this.mGrid.mCellWidth, this.mGrid.mCellHeight);
        }
        return view;
    }

    private void fadeLockScreen(boolean fadeOut) {
        removeFadeLockScreenAnimation();
        // True only when fading out a visible preview or fading in one that is set invisible; in
        // any other case the animation is skipped because the preview is already in the target
        // state.
        if ((fadeOut || !this.mLockScreenWallpaperPreviewView.isSetToVisible()) && (!fadeOut || this.mLockScreenWallpaperPreviewView.isSetToVisible())) {
            this.mFadeLockScreenAnimation = new ComponentAnimation(this.mLockScreenWallpaperPreviewView);
            this.mFadeLockScreenAnimation.setDuration(250);
            this.mFadeLockScreenAnimation.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
            if (fadeOut) {
                this.mFadeLockScreenAnimation.setDescendantAlpha(1.0f, 0.0f);
                this.mFadeLockScreenAnimation.setInvisibleOnEnd(true);
            } else {
                this.mFadeLockScreenAnimation.setDescendantAlpha(0.0f, 1.0f);
                this.mFadeLockScreenAnimation.setVisibleOnStart();
            }
            this.mScene.addTask(this.mFadeLockScreenAnimation);
        }
    }

    private void fadeScrollableContent(boolean fadeOut) {
        // Full fade over 250 ms: 1 to 0 when fading out, 0 to 1 when fading in.
        float startAlpha = fadeOut ? 1.0f : 0.0f;
        float endAlpha = fadeOut ? 0.0f : 1.0f;
        fadeScrollableContent(startAlpha, endAlpha, 250L);
    }

    /**
     * Snapshots position, rotation and alpha of every page in child order;
     * removePageTransitionPreview uses this as the start of the animation back to the current
     * transition.
     */
    private List<PageProperties> getCurrentPageProperties() {
        List<PageProperties> pagePropertiesList = new ArrayList<PageProperties>();
        int numberOfPages = this.mPages.getNbrChildren();
        for (int i = 0;i < numberOfPages; i++) {
            PageView view = this.mPages.getChild(i);
            PageProperties properties = new PageProperties();
            properties.mX = view.getX();
            properties.mY = view.getY();
            properties.mZ = view.getZ();
            properties.setRotation(view.getRotationX(), view.getRotationY(), view.getRotationZ());
            properties.mAlpha = view.getDescendantAlpha();
            pagePropertiesList.add(properties);
        }
        return pagePropertiesList;
    }

    /**
     * Full-size single preview that leaves room at the bottom for the wallpaper grid.
     */
    private Point3D getOneWallpaperPreviewZoomPositions(float scaling) {
        Resources res = this.mScene.getContext().getResources();
        return getOneWallpaperPreviewZoomPositions(scaling, 0.0f, res.getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper), true);
    }

    private Point3D getOneWallpaperPreviewZoomPositions(float scaling, float yOffset, int bottomYAdjustment, boolean fullSize) {
        Context context = this.mScene.getContext();
        // Available space is the scene less its insets and bottomYAdjustment and the rounded
        // yOffset; the preview size is scaled to fit it less the padding on each side, then
        // multiplied by scaling.
        SizeF size = getWallpaperPreviewLayoutSpace(Math.round(yOffset) + bottomYAdjustment);
        Size wallpaperPreviewSize = WallpaperPreviewView.getSize(context, fullSize);
        float wallpaperPreviewScale = Utils.calculateScalingToFit((float) wallpaperPreviewSize.getWidth(), (float) wallpaperPreviewSize.getHeight(), size.getWidth() - ((float) (context.getResources().getDimensionPixelSize(R.dimen.wallpaper_preview_padding) * 2)), size.getHeight() - ((float) (context.getResources().getDimensionPixelSize(R.dimen.wallpaper_preview_padding) * 2)), false) * scaling;
        // x and y are divided by the scale so they are expressed before scaling; z is converted
        // from the scale and divided by mDensity * 163.2f to match the other zoom depths.
        float xPos = (float) DisplayData.getXoffset();
        float yPos = yOffset + getWallpaperPreviewScreenY(size, wallpaperPreviewSize, wallpaperPreviewScale);
        return new Point3D(xPos / wallpaperPreviewScale, yPos / wallpaperPreviewScale, LayoutUtils.getZFromScaling(context, wallpaperPreviewScale) / (this.mDensity * 163.2f));
    }

    /**
     * Distance from the top of the view to the top of the page grid: the top inset plus the grid
     * top margin.
     */
    private float getPageTopOffset() {
        Resources res = this.mScene.getContext().getResources();
        return ((float) DisplayData.getTopInset()) + res.getDimension(R.dimen.desktop_grid_top_margin);
    }

    /**
     * Each of the two previews gets half the layout width less padding; startXPos shifts the
     * home-screen preview, width/4 putting it in the right half and 0 centring it.
     */
    private Point3D getTwoWallpaperPreviewsZoomPositions(float scaling, float startXPos) {
        Context context = this.mScene.getContext();
        Resources res = context.getResources();
        SizeF size = getWallpaperPreviewLayoutSpace(res.getDimensionPixelSize(R.dimen.cui_grid_height_wallpaper));
        Size wallpaperPreviewSize = WallpaperPreviewView.getSize(context, true);
        float wallpaperPreviewScale = Utils.calculateScalingToFit((float) wallpaperPreviewSize.getWidth(), (float) wallpaperPreviewSize.getHeight(), (size.getWidth() / 2.0f) - ((float) (res.getDimensionPixelSize(R.dimen.wallpaper_preview_padding) * 2)), size.getHeight() - ((float) (res.getDimensionPixelSize(R.dimen.wallpaper_preview_padding) * 2)), false) * scaling;
        float f = startXPos + ((float) DisplayData.getXoffset());
        float yPos = getWallpaperPreviewScreenY(size, wallpaperPreviewSize, wallpaperPreviewScale);
        return new Point3D(f / wallpaperPreviewScale, yPos / wallpaperPreviewScale, LayoutUtils.getZFromScaling(context, wallpaperPreviewScale) / (this.mDensity * 163.2f));
    }

    /**
     * Width is the scene width less the horizontal inset; height is the scene height less the
     * bottom inset and bottomYAdjustment.
     */
    private SizeF getWallpaperPreviewLayoutSpace(int bottomYAdjustment) {
        float width = ((float) this.mScene.getWidth()) - ((float) DisplayData.getHorizontalInset());
        return new SizeF(width, (((float) this.mScene.getHeight()) - ((float) DisplayData.getBottomInset())) - ((float) bottomYAdjustment));
    }

    /**
     * Scales the distance from the preview's centre line to the page's centre, then recentres it
     * in the layout space relative to the view's height.
     */
    private float getWallpaperPreviewScreenY(SizeF size, Size wallpaperPreviewSize, float wallpaperPreviewScale) {
        return (((getPageHeight() / 2.0f) + getPageTopOffset()) - (((float) wallpaperPreviewSize.getHeight()) / 2.0f)) * wallpaperPreviewScale + (size.getHeight() / 2.0f) - (((float) getHeight()) / 2.0f);
    }

    private boolean hasStartablePositionForPreviewTransition() {
        // A tolerance of 0.1 page allows for scroll positions that stop just short of the page.
        return ((double) Math.abs(this.mScrollPosition - ((float) this.mPreviewTransitionStartPosition))) < 0.1d;
    }

    private void removeFadeLockScreenAnimation() {
        if (this.mFadeLockScreenAnimation != null) {
            // onFinish is called directly after stop so the animation's finish handling runs even
            // though it is cut short.
            this.mFadeLockScreenAnimation.stop();
            this.mFadeLockScreenAnimation.onFinish();
            this.mScene.removeTask(this.mFadeLockScreenAnimation);
            this.mFadeLockScreenAnimation = null;
        }
    }

    private void setupZoomPositions() {
        float zoomDepth;
        // Without a grid nothing is computed and mZoomPositionsSetup stays false.
        if (this.mGrid != null) {
            float yPos;
            float xPos;
            EnumMap<DesktopZoomLevel, Point3D> enumMap = this.mZoomPositions;
            DesktopZoomLevel desktopZoomLevel = DesktopZoomLevel.NORMAL;
            Context context = this.getScene().getContext();
            Resources res = context.getResources();
            float zoomDepth2 = 0.0f;
            // Only a landscape scene gets a nonzero NORMAL depth, derived from the smallest screen
            // height less the landscape grid margins and the number of rows.
            if (LayoutUtils.isLandscapeScene(this.getScene())) {
                int pageHeightRows = this.mGrid.mRows;
                Resources res2;
                Display display = ((WindowManager) context.getSystemService("window")).getDefaultDisplay();
                Point screenSizeSmallest = new Point();
                Point screenSizeLargest = new Point();
                res2 = context.getResources();
                display.getCurrentSizeRange(screenSizeSmallest, screenSizeLargest);
                zoomDepth2 = DesktopCellSizeCalculator.calculateZoomDepth(context, ((float) screenSizeSmallest.y) - res2.getDimension(R.dimen.desktop_grid_bottom_margin_land) - res2.getDimension(R.dimen.desktop_grid_top_margin_land), pageHeightRows);
            }
            if (zoomDepth2 == 0.0f) {
                zoomDepth = 0.0f;
            } else {
                zoomDepth = zoomDepth2;
            }
            // At depth 0 the page is placed directly: x is the display offset and y puts the
            // page's top at the top inset plus the grid top margin.
            if (zoomDepth == 0.0f) {
                xPos = (float) DisplayData.getXoffset();
                if (LayoutUtils.useLandscapeLayout(getScene())) {
                    // In landscape layout the page is moved from the centre to the left so its
                    // left edge sits at mLeftGridMargin from the view's left edge.
                    xPos += -((((float) getWidth()) - getPageWidth()) / 2.0f) + this.mLeftGridMargin;
                }
                yPos = (-((((float) getHeight()) - getPageHeight()) / 2.0f)) + ((float) DisplayData.getTopInset()) + res.getDimension(R.dimen.desktop_grid_top_margin);
            } else {
                // With a computed depth, fixed offsets from resources are used instead.
                xPos = res.getDimension(R.dimen.desktop_grid_horizontal_offset) + ((float) DisplayData.getXoffset());
                yPos = res.getDimension(R.dimen.desktop_grid_vertical_offset) + ((float) DisplayData.getYoffset());
            }
            enumMap.put(desktopZoomLevel, new Point3D(xPos, yPos, zoomDepth));
            enumMap = this.mZoomPositions;
            desktopZoomLevel = DesktopZoomLevel.LOW;
            context = this.getScene().getContext();
            res = context.getResources();
            TypedValue typedValue = new TypedValue();
            // LOW reads its depth as a plain float resource and its position from dimensions plus
            // the display offsets.
            res.getValue(R.dimen.desktop_low_zoom_depth, typedValue, true);
            zoomDepth = typedValue.getFloat();
            xPos = res.getDimension(R.dimen.desktop_low_zoom_horizontal_position) + ((float) DisplayData.getXoffset());
            yPos = res.getDimension(R.dimen.desktop_low_zoom_vertical_position) + ((float) DisplayData.getYoffset());
            enumMap.put(desktopZoomLevel, new Point3D(xPos, yPos, zoomDepth));
            enumMap = this.mZoomPositions;
            desktopZoomLevel = DesktopZoomLevel.HIGH;
            context = this.getScene().getContext();
            res = context.getResources();
            typedValue = new TypedValue();
            res.getValue(R.dimen.desktop_cui_zoom_depth, typedValue, true);
            zoomDepth = typedValue.getFloat();
            res.getValue(R.dimen.desktop_cui_zoom_vertical_position_factor, typedValue, true);
            float yPos2 = typedValue.getFloat();
            res.getValue(R.dimen.desktop_cui_zoom_horizontal_position_factor, typedValue, true);
            float xPos2 = typedValue.getFloat();
            // HIGH's position is a resource factor times the large grid preview height, negated,
            // plus the display offsets.
            float previewHeight = res.getDimension(R.dimen.cui_grid_height_large);
            xPos = (-xPos2) * previewHeight + ((float) DisplayData.getXoffset());
            yPos = (-yPos2) * previewHeight + ((float) DisplayData.getYoffset());
            enumMap.put(desktopZoomLevel, new Point3D(xPos, yPos, zoomDepth));
            this.mZoomPositions.put(DesktopZoomLevel.ONE_WALLPAPER_PREVIEW, getOneWallpaperPreviewZoomPositions(1.0f));
            // Both previews start at half size when entering, and the exit start uses full size
            // with the home-screen preview centred.
            this.mZoomPositions.put(DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW, getTwoWallpaperPreviewsZoomPositions(1.0f, ((float) getWidth()) / 4.0f));
            this.mZoomPositions.put(DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START, getTwoWallpaperPreviewsZoomPositions(0.5f, ((float) getWidth()) / 4.0f));
            this.mZoomPositions.put(DesktopZoomLevel.ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START, getOneWallpaperPreviewZoomPositions(0.5f));
            this.mZoomPositions.put(DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START, getTwoWallpaperPreviewsZoomPositions(1.0f, 0.0f));
            int wallpaperButtonsHeight = this.mScene.getContext().getResources().getDimensionPixelSize(R.dimen.cui_wallpaper_button_container_height);
            // The crop preview is moved down by a sixty-fourth of the view height, keeps room for
            // the wallpaper buttons and uses the size WallpaperPreviewView reports for fullSize
            // false; its entry starts at 0.8 scale.
            this.mZoomPositions.put(DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW, getOneWallpaperPreviewZoomPositions(1.0f, ((float) getHeight()) / 64.0f, wallpaperButtonsHeight, false));
            this.mZoomPositions.put(DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START, getOneWallpaperPreviewZoomPositions(0.8f));
            // Applies the current level's new position at once, so a relayout moves the grid to
            // the recomputed spot.
            updateZoomPositions();
            this.mZoomPositionsSetup = true;
        }
    }

    /**
     * The delete button needs an adapter and more than one adapter page; with a single page it is
     * always hidden.
     */
    private void updateDeleteButtonVisibility(DesktopPageView pageView) {
        if (this.mAdapter != null) {
            boolean pageSpecificVisibility = false;
            if (Math.abs(this.mRightmostAdapterPage - this.mLeftmostAdapterPage) > 0) {
                pageSpecificVisibility = true;
            }
            int position = pageView.mPosition;
            boolean buttonVisible = this.mEnableEditButtons;
            if (pageSpecificVisibility) {
                // mAllowDeletionOfPagesContainingItems is always true here, so a page with
                // non-removable items shows the button only while empty, and any other page shows
                // it whenever edit buttons are on.
                if (!this.mAllowDeletionOfPagesContainingItems || this.mAdapter.containsNonRemovableItems(position)) {
                    pageSpecificVisibility = this.mAdapter.isPageEmpty(position);
                } else {
                    pageSpecificVisibility = true;
                }
                buttonVisible &= pageSpecificVisibility;
            } else {
                buttonVisible = false;
            }
            ((DeletePageButton) pageView.findById(R.id.delete_page_button)).setVisible(buttonVisible);
        }
    }

    public static void updateEditButtonsTransparency(PageView view, float alpha) {
        if (view instanceof DesktopPageView) {
            ((DesktopPageView) view).setButtonsAlpha(alpha);
        }
    }

    /**
     * The home button is hidden when there is a single adapter page, when edit buttons are off, or
     * when the user setting queried below is enabled.
     */
    private void updateHomeButtonVisibility(DesktopPageView pageView) {
        boolean pageSpecificVisibility = true;
        if (this.mRightmostAdapterPage - this.mLeftmostAdapterPage == 0) {
            pageSpecificVisibility = false;
        }
        boolean buttonVisible = this.mEnableEditButtons && pageSpecificVisibility;
        if (this.mUserSettings.isGoogleNowPageOnDesktopEnabled()) {
            buttonVisible = false;
        }
        SelectHomePageView selectHomePageView = (SelectHomePageView) pageView.findById(R.id.select_home_page_button);
        selectHomePageView.setVisible(buttonVisible);
    }

    /**
     * Moves the 3D container to the current grid position and depth, then lets the preview
     * transition, or else the current one, place each page for the current scroll position.
     */
    private void updatePagePosition() {
        this.mContainer3d.setPosition(this.mGridHorizontalPosition, this.mGridVerticalPosition);
        setLocationZ(this.mZoomPosition * (this.mDensity * 163.2f));
        PageTransition pageTransition;
        if (this.mPreviewPageTransition != null) {
            pageTransition = this.mPreviewPageTransition;
        } else {
            pageTransition = this.mCurrentPageTransition;
        }
        if (pageTransition != null && this.mPages.getNbrChildren() > 0) {
            // Passing null applies the properties to the pages; removePageTransitionPreview passes
            // a list instead to collect end values.
            this.mTransitions.get(pageTransition).setPageProperties(null);
        }
        this.getScene().invalidate();
    }

    /**
     * Switches dividers on or off on every desktop page to match mEnableGridDividers; it needs
     * both a grid and an adapter.
     */
    private void updatePreviewGridDividers() {
        if (this.mGrid != null && this.mAdapter != null) {
            for (PageView view : this.mPages.getTypedIterator()) {
                if (view instanceof DesktopPageView) {
                    DesktopPageView desktopPageView = (DesktopPageView) view;
                    if (this.mEnableGridDividers) {
                        desktopPageView.enableGridDividers(this.mGrid.mCellWidth, this.mGrid.mCellHeight);
                    } else {
                        desktopPageView.disableGridDividers();
                    }
                }
            }
        }
    }

    private void updateResourceValues() {
        Resources res = this.mScene.getContext().getResources();
        TypedValue tv = new TypedValue();
        // These modifiers are unitless float resources, so they are read through TypedValue rather
        // than as dimensions.
        res.getValue(R.dimen.desktop_screen_fraction_per_page_modifier, tv, true);
        this.mScreenFractionPerPageModifier = tv.getFloat();
        res.getValue(R.dimen.desktop_zoomed_screen_fraction_per_page_modifier, tv, true);
        this.mZoomedScreenFractionPerPageModifier = tv.getFloat();
        res.getValue(R.dimen.desktop_visible_distance_per_page_modifier, tv, true);
        this.mVisibleDistancePerPageModifier = tv.getFloat();
        res.getValue(R.dimen.desktop_zoomed_visible_distance_per_page_modifier, tv, true);
        this.mZoomedVisibleDistancePerPageModifier = tv.getFloat();
        this.mBackplateTopOffset = res.getDimensionPixelSize(R.dimen.desktop_backplate_top_offset);
        this.mBackplatePadding = res.getDimensionPixelSize(R.dimen.desktop_backplate_padding);
        res.getValue(R.dimen.desktop_backplate_height_scale_factor, tv, true);
        this.mBackplateHeightScaleFactor = tv.getFloat();
        res.getValue(R.dimen.desktop_page_indicator_vertical_offset, tv, true);
        this.mPageIndicatorOffset = tv.getFloat();
        this.mAddPageAnimationZ = res.getDimension(R.dimen.desktop_add_page_animation_z);
        this.mLeftGridMargin = this.mScene.getContext().getResources().getDimension(R.dimen.desktop_grid_left_margin);
    }

    /**
     * Applies the stored Point3D of mCurrentZoomLevel directly, with no animation.
     */
    private void updateZoomPositions() {
        Point3D zoomPosition = this.mZoomPositions.get(this.mCurrentZoomLevel);
        this.setGridHorizontalPosition(zoomPosition.x);
        this.setGridVerticalPosition(zoomPosition.y);
        this.mZoomPosition = zoomPosition.z;
    }

    /**
     * Keeps the scroll bounds equal to the page range, including add-page slots, and moves to a
     * page inside them when the current one falls outside.
     */
    @Override
    protected final void adjustScrollBounds() {
        if (this.mScrollController != null) {
            this.mScrollController.setBounds(this.getLeftmostPagePosition(), this.getRightmostPagePosition());
            int newTargetPage;
            if (this.mAdapter != null) {
                int defaultPage = this.mAdapter.getDefaultPagePosition();
                // Once a valid page exists, the current page is kept; before that the adapter's
                // default is used, and Integer.MAX_VALUE from it means no default, so the leftmost
                // page is chosen.
                if (this.mHasValidPage) {
                    defaultPage = this.getCurrentPagePosition();
                } else {
                    this.mHasValidPage = defaultPage != Integer.MAX_VALUE;
                    if (!this.mHasValidPage) {
                        defaultPage = this.getLeftmostPagePosition();
                    }
                }
                // Clamping keeps the target in range; with pages 0..4 and a current position of 6
                // after a deletion, the target becomes 4.
                newTargetPage = MathUtil.clamp(defaultPage, this.getLeftmostPagePosition(), this.getRightmostPagePosition());
            } else {
                newTargetPage = this.getCurrentPagePosition();
            }
            if (newTargetPage != this.getCurrentPagePosition()) {
                // Aborting first stops any fling so the begin/move/end sequence jumps straight to
                // the target page.
                this.mScrollController.abort();
                this.mScrollController.moveBegin();
                this.mScrollController.moveTo(newTargetPage);
                this.mScrollController.moveEnd();
            }
        }
    }

    /**
     * Alpha is 1 within 0.1 page of the scroll position and falls linearly to 0 at one page; at
     * half a page it is about 0.56.
     */
    protected final float calculateDescendantAlphaForPageViewBasedOnPosition(PageView view) {
        return Utils.clamp((1.0f - Utils.clamp(Math.abs(view.getOffsetPagePosition() - this.getScrollPosition()), 0.0f, 1.0f)) / 0.9f, 0.0f, 1.0f);
    }

    public final void cancelTouchOnTouchedItems() {
        this.mScene.cancelTouch(this.mScrollableContent);
    }

    public final void clipPages(boolean clip) {
        this.mPageContainer.setClippingEnabled(clip);
        this.mScene.invalidate();
    }

    @Override
    protected final PageView createPage(Scene scene, int position, float itemsWidth, float itemsHeight, float pageWidth, float pageHeight) {
        // Slots beyond the adapter range become ExpandBoundsPageView, sized like the backplate
        // with padding on every side; other positions get a normal desktop page.
        if (!isExpandBoundsPage(position)) {
            return createDesktopPageView(scene, position, itemsWidth, itemsHeight, pageWidth, pageHeight);
        }
        ExpandBoundsPageView pageView = new ExpandBoundsPageView(scene, position, pageWidth + this.mBackplatePadding * 2, this.mBackplateHeightScaleFactor * pageHeight + this.mBackplatePadding * 2, this.mBackplateTopOffset);
        pageView.setSize(pageWidth, pageHeight);
        // Selecting an add-page slot reaches onPageViewSelected, which forwards to
        // mSelectionListeners.
        pageView.mSelectionListener = this;
        if (pageView.mSelectionListener != null) {
            pageView.mTouchArea.setTouchListener(pageView);
        }
        return pageView;
    }

    public final void disableEditMode() {
        boolean visibilityChanged = false;
        // Each flag is cleared separately so onContentChanged, which rebuilds the page range, runs
        // only when something actually changed.
        if (this.mEnableEditButtons) {
            this.mEnableEditButtons = false;
            visibilityChanged = true;
        }
        if (this.mEnableExpandLeftBoundPage) {
            this.mEnableExpandLeftBoundPage = false;
            visibilityChanged = true;
        }
        if (this.mEnableExpandRightBoundPage) {
            this.mEnableExpandRightBoundPage = false;
            visibilityChanged = true;
        }
        // Buttons are updated even when nothing changed, so they always match the cleared state.
        updateEditButtonsVisibility();
        if (visibilityChanged) {
            onContentChanged();
        }
    }

    /**
     * Dividers are only redrawn when the flag actually flips; enableGridDividersIfNeeded follows
     * the same rule.
     */
    public final void disableGridDividersIfNeeded() {
        boolean wasEnabled = this.mEnableGridDividers;
        this.mEnableGridDividers = false;
        if (wasEnabled) {
            updatePreviewGridDividers();
        }
    }

    public final void enableGridDividersIfNeeded() {
        boolean wasDisabled = !this.mEnableGridDividers;
        this.mEnableGridDividers = true;
        if (wasDisabled) {
            updatePreviewGridDividers();
        }
    }

    public final void enableHomeScreenWallpaperPreviewCropping() {
        if (this.mDesktopWallpaperPreviewView != null) {
            this.mDesktopWallpaperPreviewView.enableCropping(true, false);
            // The saved scaling is the one of the crop preview zoom level, converted back from its
            // stored depth; dragging stops so the scroll does not fight the crop gestures.
            this.mDesktopWallpaperPreviewView.saveViewScaling(LayoutUtils.getScalingFromZ(this.mScene.getContext(), ((Point3D) this.mZoomPositions.get(DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW)).z * (this.mDensity * 163.2f)));
            this.setDragEnabled(false);
        }
    }

    public final void enableLockScreenWallpaperPreviewCropping() {
        if (this.mLockScreenWallpaperPreviewView != null) {
            this.mLockScreenWallpaperPreviewView.enableCropping(true, false);
            this.mLockScreenWallpaperPreviewView.saveViewScaling(LayoutUtils.getScalingFromZ(this.mScene.getContext(), ((Point3D) this.mZoomPositions.get(DesktopZoomLevel.ONE_WALLPAPER_CROP_PREVIEW)).z * (this.mDensity * 163.2f)));
            this.setDragEnabled(false);
        }
    }

    public final void fadeScrollableContent(float startAlpha, float endAlpha, long duration) {
        removeFadeScrollableContentAnimationIfNeeded();
        boolean fadeOut = startAlpha > endAlpha;
        // As with the lock-screen fade, this runs only when fading out visible content or fading
        // in content set invisible.
        if ((fadeOut || !this.mScrollableContent.isSetToVisible()) && (!fadeOut || this.mScrollableContent.isSetToVisible())) {
            this.mFadeScrollableContentAnimation = new ComponentAnimation(this.mScrollableContent);
            this.mFadeScrollableContentAnimation.setDuration(duration);
            this.mFadeScrollableContentAnimation.setInterpolator(HomeAnimationUtils.getFastOutSlowInInterpolator());
            this.mFadeScrollableContentAnimation.setDescendantAlpha(startAlpha, endAlpha);
            // Content is made invisible only when the fade ends near zero; a partial fade from 1
            // to 0.4 leaves it visible.
            if (fadeOut && endAlpha < 0.001f) {
                this.mFadeScrollableContentAnimation.setInvisibleOnEnd(true);
            } else if (!fadeOut) {
                this.mFadeScrollableContentAnimation.setVisibleOnStart();
            }
            this.mScene.addTask(this.mFadeScrollableContentAnimation);
        }
    }

    @Override
    public final PageView getCurrentPageView() {
        return this.findPage(this.getCurrentPagePosition());
    }

    public final CropInfo getHomeScreenWallpaperPreviewCropInfo() {
        if (this.mDesktopWallpaperPreviewView != null) {
            return this.mDesktopWallpaperPreviewView.getCropInfo();
        }
        return null;
    }

    public final int getHomeScreenWallpaperPreviewRotation() {
        if (this.mDesktopWallpaperPreviewView != null) {
            return this.mDesktopWallpaperPreviewView.mWallpaperImage.mDegreesRotation;
        }
        return 0;
    }

    /**
     * With the add-page slot enabled, the range starts one position before the first adapter page.
     */
    @Override
    public final int getLeftmostPagePosition() {
        if (this.mEnableExpandLeftBoundPage) {
            return this.mLeftmostAdapterPage - 1;
        }
        return this.mLeftmostAdapterPage;
    }

    /**
     * Returns an absolute position for the lock-screen preview at a wallpaper preview level; the y
     * adds the home-screen preview's y, so that preview must exist. NORMAL, LOW and HIGH throw.
     */
    final Point3D getLockScreenWallpaperPreviewPosition(DesktopZoomLevel zoomLevel) {
        Point3D pos = this.mZoomPositions.get(zoomLevel);
        switch (zoomLevel) {
            case TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START:
            case TWO_WALLPAPERS_PREVIEW:
                // The lock screen preview sits in the left half of the screen
                float scale = LayoutUtils.getScalingFromZ(this.mScene.getContext(), pos.z * (this.mDensity * 163.2f));
                // The mirror of the home-screen preview's width/4 offset, divided by the scale
                // like the stored zoom positions.
                float xPos = (-((float) getWidth())) / 4.0f;
                float f2 = (float) DisplayData.getXoffset();
                return new Point3D((xPos + f2) / scale, pos.y + this.mDesktopWallpaperPreviewView.getY(), pos.z * (this.mDensity * 163.2f));
            case TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START:
            case ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START:
            case ONE_WALLPAPER_PREVIEW:
            case ONE_WALLPAPER_CROP_PREVIEW:
                // At single-preview levels the lock-screen preview shares the stored x, with the
                // depth multiplied back into location units.
                return new Point3D(pos.x, pos.y + this.mDesktopWallpaperPreviewView.getY(), pos.z * (this.mDensity * 163.2f));
            default:
                throw new IllegalArgumentException("Unsupported zoom level");
        }
    }

    public final int getLockScreenWallpaperPreviewRotation() {
        if (this.mLockScreenWallpaperPreviewView != null) {
            return this.mLockScreenWallpaperPreviewView.mWallpaperImage.mDegreesRotation;
        }
        return 0;
    }

    protected final Typed.Group<PageView> getPages() {
        return this.mPages;
    }

    @Override
    public final int getRightmostPagePosition() {
        // With the add-page slot enabled, the range ends one position after the last adapter page.
        if (this.mEnableExpandRightBoundPage) {
            return this.mRightmostAdapterPage + 1;
        }
        return this.mRightmostAdapterPage;
    }

    protected final float getScrollableWidth() {
        return this.mScrollableContent.getWidth();
    }

    public final void hideProgressBar() {
        if (this.mProgressBarView != null) {
            // The area is invalidated before the wrapper is hidden and removed, so the spinner is
            // erased from the screen.
            this.mScene.invalidateComponent(this.mProgressBarView);
            this.mProgressBarView.setVisible(false);
            this.removeChild(this.mProgressBarView);
            this.mProgressBarView = null;
        }
    }

    public final void hideResizableFrame() {
        this.mResizableFrame.detach();
        this.getScene().invalidate();
    }

    /**
     * Hides the backplate on every desktop page, while showScrollBackplate only shows pages near
     * the current one.
     */
    final void hideScrollBackplate(long duration) {
        if (this.mScrollBackplateVisible) {
            this.mScrollBackplateVisible = false;
            int numberOfPages = this.mPages.getNbrChildren();
            for (int i = 0; i < numberOfPages; i++) {
                PageView view = this.mPages.getChild(i);
                if (view instanceof DesktopPageView) {
                    ((DesktopPageView) view).hideScrollBackplate(duration);
                }
            }
        }
    }

    public final boolean isDragEnabled() {
        // Drag needs both flags; with touch disabled, drag is off whatever mDragEnabled holds.
        return this.mDragEnabled && this.mTouchEnabled;
    }

    final boolean isExpandBoundsPage(int position) {
        // Only positions outside the adapter range on an enabled side are add-page slots.
        return (position < this.mLeftmostAdapterPage && this.mEnableExpandLeftBoundPage) || (position > this.mRightmostAdapterPage && this.mEnableExpandRightBoundPage);
    }

    public final boolean isResizableFrameShown() {
        return this.mResizableFrame.mPageItemView != null;
    }

    protected final boolean isZoomed() {
        if (this.mZoomPositionsSetup) {
            // The 0.05 margin keeps depths at or just below NORMAL's from counting as zoomed.
            return this.mZoomPosition < ((Point3D) this.mZoomPositions.get(DesktopZoomLevel.NORMAL)).z - 0.05f;
        } else {
            return false;
        }
    }

    public final void layoutDesktop(boolean force) {
        if (this.mGrid != null) {
            // Sizing must happen first because zoom positions are computed from the view's width
            // and height.
            this.setSizeToParent();
            this.setScrollableContentSize(this.mGrid.mCellWidth * this.mGrid.mCols, this.mGrid.mCellHeight * this.mGrid.mRows);
            if (!this.mZoomPositionsSetup || force) {
                this.setupZoomPositions();
            }
            this.adjustHorizontalScrollSpeed(this.mScrollController);
            // A running zoom is jumped to its target and removed, so it does not keep moving the
            // grid toward positions computed for the old size.
            if (this.mZoomTask.isAdded()) {
                float target = this.mZoomTask.getDynamics().getTarget();
                onZoomUpdated(target);
                onZoomFinished(target);
                this.mScene.removeTask(this.mZoomTask);
            }
            // Reapplies the current level's recomputed position and then lays out the pages.
            this.updateZoomPositions();
            this.updatePagePosition();
            updateWallpaperStagePreview();
            if (this.mProgressBarView != null) {
                Layouter.place(this.mProgressBarView, 0.5f, 0.5f, this, 0.5f, 0.5f);
            }
            // In landscape the page indicator is placed at the bottom; in portrait it is placed
            // with mode 2 and then moved up by the stage height so it sits above the stage.
            if (LayoutUtils.useLandscapeLayout(this.mScene)) {
                Layouter.place(this.mPageIndicatorView, 0.5f, this.mPageIndicatorOffset + 1.0f, (Component) this, 0.5f, 1.0f);
                return;
            }
            Layouter.place(this.mPageIndicatorView, 0.5f, this.mPageIndicatorOffset + 1.0f, (Component) this, 0.5f, 1.0f, 2);
            this.mPageIndicatorView.move(0.0f, -this.mStageView.getHeight());
        }
    }

    public final void lockWallpaperPreviewCropping(boolean lock) {
        if (this.mDesktopWallpaperPreviewView != null) {
            this.mDesktopWallpaperPreviewView.enableCropping(!lock, false);
        }
        if (this.mLockScreenWallpaperPreviewView != null) {
            this.mLockScreenWallpaperPreviewView.enableCropping(!lock, false);
        }
    }

    final void notifyDeletePageClicked(int position) {
        // Pages holding non-removable items never reach the listener, even if their button is
        // shown.
        if (this.mDeletePageListener != null && !this.mAdapter.containsNonRemovableItems(position)) {
            PageView page = this.findPage(position);
            if (page != null) {
                this.mDeletePageListener.onDeletePageClicked(page);
            }
        }
    }

    @Override
    public final void onAddedTo() {
        this.layoutDesktop(true);
    }

    @Override
    protected final void onContentChangedUpdateFinished() {
        // Rebinds the home and delete buttons of each desktop page inside the adapter range while
        // edit buttons are on; add-page slots and edit-off states are skipped.
        int numberOfPages = this.mPages.getNbrChildren();
        for (int i = 0; i < numberOfPages; i++) {
            PageView view = this.mPages.getChild(i);
            if (view instanceof DesktopPageView) {
                DesktopPageView desktopPageView = (DesktopPageView) view;
                boolean isVisible = false;
                int position = desktopPageView.mPosition;
                if (this.mLeftmostAdapterPage <= position && position <= this.mRightmostAdapterPage) {
                    isVisible = true;
                }
                // From here on isVisible holds whether this page is the home page, which selects
                // the home button's state.
                if (this.mEnableEditButtons && isVisible) {
                    if (position == this.mAdapter.getHomePagePosition()) {
                        isVisible = true;
                    } else {
                        isVisible = false;
                    }
                    SelectHomePageView selectHomePageView = (SelectHomePageView) desktopPageView.findById(R.id.select_home_page_button);
                    selectHomePageView.getButton().setName("SelectHomePage " + position);
                    selectHomePageView.selectAsHomePage(isVisible);
                    selectHomePageView.setTouchPadding(((float) selectHomePageView.getWidth()) * 0.15f);
                    // The position is captured per page so each button reports its own page.
                    final int pagePosition = position;
                    ButtonListener aButtonListener = new ButtonListener.Adapter() {

                        @Override
                        public void onClick() {
                            if (DesktopView.this.mSelectHomePageListener != null) {
                                DesktopView.this.mSelectHomePageListener.onSelectAsHomePageClicked(pagePosition);
                            }
                        }
                    };
                    // The previous listener is removed first so repeated content changes do not
                    // stack listeners that would fire more than once.
                    if (selectHomePageView.mListener != null) {
                        selectHomePageView.removeButtonListener(selectHomePageView.mListener);
                    }
                    selectHomePageView.addButtonListener(aButtonListener);
                    selectHomePageView.mListener = aButtonListener;
                    DeletePageButton deletePageButton = (DeletePageButton) desktopPageView.findById(R.id.delete_page_button);
                    deletePageButton.getButton().setName("DeletePage " + position);
                    deletePageButton.setTouchPadding(((float) deletePageButton.getWidth()) * 0.15f);
                    aButtonListener = new ButtonListener.Adapter() {

                        @Override
                        public void onClick() {
                            DesktopView.this.notifyDeletePageClicked(pagePosition);
                        }
                    };
                    if (deletePageButton.mListener != null) {
                        deletePageButton.removeButtonListener(deletePageButton.mListener);
                        deletePageButton.mListener = null;
                    }
                    deletePageButton.addButtonListener(aButtonListener);
                    deletePageButton.mListener = aButtonListener;
                    updateHomeButtonVisibility(desktopPageView);
                    updateDeleteButtonVisibility(desktopPageView);
                }
            }
        }
    }

    @Override
    public final void onDefocus() {
        super.onDefocus();
        if (this.mDesktopFocusListener != null) {
            this.mDesktopFocusListener.onFocusChange(false);
        }
    }

    @Override
    public final void onDestroy() {
        if (this.mScrollController != null) {
            // Clears the scroll listeners and gesture callback, and unregisters from the user
            // settings, which would otherwise keep calling this view.
            this.mScrollController.clearListeners();
            this.mScrollGestureDetector.setGestureEventListener(null);
        }
        this.mUserSettings.removeUserSettingsListener(this.mUserSettingsListener);
        super.onDestroy();
    }

    @Override
    public final boolean onDispatchHoverEvent(TouchEvent aEvent) {
        return this.getScene().dispatchHoverEventToChildren(this, aEvent);
    }

    @Override
    public final boolean onDispatchTouchEvent(TouchEvent aEvent) {
        // With touch disabled the event is reported as not handled and nothing is tracked.
        if (!this.mTouchEnabled) {
            return false;
        }
        // The scroll detector is skipped for a down event with action 0 left of the page's centre
        // line in the two-preview level, the half where the lock-screen preview sits, so a drag
        // there does not scroll pages.
        if (this.mDragEnabled && !(this.mCurrentZoomLevel == DesktopZoomLevel.TWO_WALLPAPERS_PREVIEW && aEvent.mAction == 0 && aEvent.mX < this.mLeftGridMargin + (getPageWidth() / 2.0f) + ((float) DisplayData.getXoffset()))) {
            this.mScrollGestureDetector.onTouchEvent(aEvent);
        }
        // Reset before dispatch so a child can mark this event as consumed.
        this.mTouchConsumedHandler.mWasTouchOnScrollableConsumed = false;
        boolean handled = this.mScene.dispatchTouchEventToChildren(this, aEvent);
        // Swipe tracking is cancelled while dragging is off, while a scroll interaction runs or
        // when a child consumed the touch; only otherwise does the detector see the event.
        if (!this.mDragEnabled || this.mIsInteracting || this.mTouchConsumedHandler.mWasTouchOnScrollableConsumed) {
            this.mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
        } else {
            this.mDownUpSwipeGestureDetector.onTouchEvent(aEvent);
        }
        return handled;
    }

    @Override
    public final void onFocus() {
        super.onFocus();
        if (this.mDesktopFocusListener != null) {
            this.mDesktopFocusListener.onFocusChange(true);
        }
    }

    @Override
    public final void onGestureEvent(int gestureEvent) {
        // The event arrives as its enum ordinal plus one
        switch (GestureDetector.GestureEvent.values()[gestureEvent - 1]) {
            // A finished drag snaps to the nearest page; a cancelled one only hides the scroll
            // backplate.
            case STOPPED:
                this.snapToClosestPage();
                return;
            case CANCELED:
                hideScrollBackplate(400);
                return;
            default:
                return;
        }
    }

    @Override
    protected final void onPageItemViewAdded(PageItemView newItem) {
        super.onPageItemViewAdded(newItem);
        if (this.mItemViewChangeListener != null) {
            this.mItemViewChangeListener.onPageItemViewAdded(newItem);
        }
    }

    @Override
    protected final void onPageItemViewRemoved() {
    }

    @Override
    public final void onPageViewSelected(int position) {
        for (PageViewSelectionListener listener : this.mSelectionListeners) {
            listener.onPageViewSelected(position);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        hideResizableFrame();
    }

    /**
     * With pointer navigation on, pages that are off screen are hidden; with it off, every page is
     * made visible.
     */
    public final void onPointerNavigationModeChanged(boolean enabled) {
        for (int i = 0; i < this.mPages.getNbrChildren(); i++) {
            PageView page = this.mPages.getChild(i);
            page.mEnableHiddenIfNotOnScreen = enabled;
            page.setVisible(page.mOnScreen || !enabled);
        }
    }

    @Override
    public final void onSceneSizeChanged(Scene scene, int newWidth, int newHeight, int oldWidth, int oldHeight) {
        // Layout is rebuilt before the superclass handles the change, and the stored level for the
        // new orientation is then applied; setZoomLevel does nothing if it is already current.
        this.layoutDesktop(true);
        super.onSceneSizeChanged(scene, newWidth, newHeight, oldWidth, oldHeight);
        DesktopZoomLevel zoomLevel = LayoutUtils.isLandscapeScene(scene) ? this.mLandscapeZoomLevel : this.mPortraitZoomLevel;
        setZoomLevel(zoomLevel, false, null);
    }

    @Override
    protected final void onZoomFinished(float value) {
        super.onZoomFinished(value);
        // The flags are reported and then cleared, so the next zoom starts with none set.
        this.mZoomListener.onZoomFinished(this.mAnimationFlags);
        this.mAnimationFlags = 0;
    }

    @Override
    protected final void onZoomStarted(float a) {
        super.onZoomStarted(a);
        this.mZoomListener.onZoomStarted(this.mAnimationFlags);
    }

    @Override
    protected final void onZoomTaskRemoved() {
        super.onZoomTaskRemoved();
        // Reaching NORMAL turns the backplate and edit mode off.
        if (this.mCurrentZoomLevel == DesktopZoomLevel.NORMAL) {
            this.mEnableBackplate = false;
            disableEditMode();
        }
    }

    @Override
    protected final void onZoomUpdated(float value) {
        // Each coordinate is interpolated linearly: at value 0.5 between depths 0 and -2 the depth
        // is -1.
        this.mZoomPosition = Utils.linear(this.mZoomAnimStartPos.z, this.mZoomAnimEndPos.z, value);
        this.setGridHorizontalPosition(Utils.linear(this.mZoomAnimStartPos.x, this.mZoomAnimEndPos.x, value));
        this.setGridVerticalPosition(Utils.linear(this.mZoomAnimStartPos.y, this.mZoomAnimEndPos.y, value));
        boolean backplateGoingIn = HomeUtils.hasFlag(this.mAnimationFlags, 4);
        boolean backplateGoingOut = HomeUtils.hasFlag(this.mAnimationFlags, 8);
        if (backplateGoingIn || backplateGoingOut) {
            float alpha;
            // Backplates fade in with the value when bit 4 is set and out when bit 8 is set; every
            // page is cast to BackplatePageView, so every page must be one.
            if (backplateGoingIn) {
                alpha = value;
            } else {
                alpha = 1.0f - value;
            }
            int pages = this.mPages.getNbrChildren();
            for (int i = 0; i < pages; i++) {
                ((BackplatePageView) this.mPages.getChild(i)).setBackplateAlpha(alpha);
            }
        }
        // Bit 16 moves the lock-screen preview between the positions computed in setZoomLevel.
        if (HomeUtils.hasFlag(this.mAnimationFlags, 16) && this.mLockScreenWallpaperPreviewView != null) {
            Point3D startPos = this.mZoomAnimLockScreenPreviewStartPos;
            Point3D endPos = this.mZoomAnimLockScreenPreviewEndPos;
            this.mLockScreenWallpaperPreviewView.setPosition(Utils.linear(startPos.x, endPos.x, value), Utils.linear(startPos.y, endPos.y, value), Utils.linear(startPos.z, endPos.z, value));
        }
        // Bit 2 fades the scrollable content and both previews in together with the zoom.
        if (HomeUtils.hasFlag(this.mAnimationFlags, 2)) {
            this.mScrollableContent.setDescendantAlpha(value);
            if (this.mLockScreenWallpaperPreviewView != null) {
                this.mLockScreenWallpaperPreviewView.setDescendantAlpha(value);
            }
            if (this.mDesktopWallpaperPreviewView != null) {
                this.mDesktopWallpaperPreviewView.setDescendantAlpha(value);
            }
        }
        this.mZoomListener.onZoomUpdated(value, this.mAnimationFlags);
        // Re-lays out the container and pages for the new grid position and depth.
        updateFromTouch(false);
    }

    public final void removeExpandBoundsPages() {
        boolean expandBoundPagesRemoved = false;
        // Mirrors disableEditMode without touching the edit buttons; onContentChanged runs only if
        // a slot was actually removed.
        if (this.mEnableExpandLeftBoundPage) {
            this.mEnableExpandLeftBoundPage = false;
            expandBoundPagesRemoved = true;
        }
        if (this.mEnableExpandRightBoundPage) {
            this.mEnableExpandRightBoundPage = false;
            expandBoundPagesRemoved = true;
        }
        if (expandBoundPagesRemoved) {
            onContentChanged();
        }
    }

    /**
     * Stops any running content fade and runs its finish handling, so a new fade starts from a
     * settled state.
     */
    public final void removeFadeScrollableContentAnimationIfNeeded() {
        if (this.mFadeScrollableContentAnimation != null) {
            this.mFadeScrollableContentAnimation.stop();
            this.mFadeScrollableContentAnimation.onFinish();
            this.mScene.removeTask(this.mFadeScrollableContentAnimation);
            this.mFadeScrollableContentAnimation = null;
        }
    }

    public final void removeHomeScreenWallpaperPreview() {
        if (this.mDesktopWallpaperPreviewView != null) {
            this.mDesktopWallpaperPreviewView.removeFromScene();
            this.mDesktopWallpaperPreviewView = null;
        }
    }

    public final void removeLockScreenWallpaperPreview() {
        if (this.mLockScreenWallpaperPreviewView != null) {
            // The fade is ended before removal so it does not run on a detached view.
            removeFadeLockScreenAnimation();
            this.mLockScreenWallpaperPreviewView.removeFromScene();
            LockScreenWallpaperPreviewView lockScreenWallpaperPreviewView = this.mLockScreenWallpaperPreviewView;
            // When cancel reports that the pending clock widget registration could not be
            // cancelled, the widget is removed by id instead.
            if (!lockScreenWallpaperPreviewView.mRegisterClockWidgetTask.cancel(false)) {
                lockScreenWallpaperPreviewView.removeClockWidget(lockScreenWallpaperPreviewView.mClockWidgetId);
            }
            this.mLockScreenWallpaperPreviewView = null;
            setCameraProjection(2);
        }
    }

    public final void removePageTransitionPreview(boolean animate) {
        cancelPreviewTransitionAnimation();
        // Animates back only if a different transition was previewed and the scroll is back at the
        // demo's start; otherwise the preview is just dropped and the next layout uses the current
        // transition.
        if (animate && this.mPreviewPageTransition != null && this.mCurrentPageTransition != this.mPreviewPageTransition && hasStartablePositionForPreviewTransition()) {
            PageTransition afterTransition = this.mCurrentPageTransition;
            ArrayList<PageProperties> endValues = new ArrayList<PageProperties>(this.mPages.getNbrChildren());
            // The current transition fills endValues for every page without applying them; the
            // animation then moves from the pages' present state to those values.
            this.mTransitions.get(afterTransition).setPageProperties(endValues);
            PageTransitionAnimation animation = new PageTransitionAnimation(this, getCurrentPageProperties(), endValues);
            getScene().addTask(animation);
        }
        this.mPreviewPageTransition = null;
    }

    /**
     * Places every page flat in a row with no rotation or depth and full alpha: x is the distance
     * from the scroll position times the page distance. With a width of 1080 and a modifier of 1,
     * a page one position away sits at x 1080.
     */
    final void resetPageTransition() {
        int numberOfPages = this.mPages.getNbrChildren();
        if (numberOfPages > 0) {
            float visibleDistancePerPageModifier;
            float pageFractionPerPageModifier;
            float pageWidth = getWidth();
            if (isZoomed()) {
                visibleDistancePerPageModifier = this.mZoomedVisibleDistancePerPageModifier;
                pageFractionPerPageModifier = this.mZoomedScreenFractionPerPageModifier;
            } else {
                visibleDistancePerPageModifier = this.mVisibleDistancePerPageModifier;
                pageFractionPerPageModifier = this.mScreenFractionPerPageModifier;
            }
            float pageDistance = pageWidth * pageFractionPerPageModifier;
            for (int i = 0; i < numberOfPages; i++) {
                PageView page = this.mPages.getChild(i);
                float distanceFromCurrent = page.getOffsetPagePosition() - this.getScrollPosition();
                page.setOnScreen(Math.abs(distanceFromCurrent) < visibleDistancePerPageModifier);
                page.setX(distanceFromCurrent * pageDistance);
                page.setY(0.0f);
                page.setZ(0.0f);
                page.setDescendantAlpha(1.0f);
                page.setRotation(0.0f, 0.0f, 0.0f);
                updateEditButtonsTransparency(page, 1.0f);
            }
        }
    }

    public final void runAddPageAnimation(int position, Animation.Listener animationListener) {
        if (this.mGrid != null) {
            // Child indices start at the leftmost position, so this finds the add-page slot being
            // replaced.
            int expandPageViewIndex = position - getLeftmostPagePosition();
            final PageView expandPageView = (PageView) this.mPages.getChild(expandPageViewIndex);
            float x = this.mScrollableContent.getWidth();
            float y = this.mScrollableContent.getHeight();
            float itemsWidth = (float) (this.mGrid.mCellWidth * this.mGrid.mCols);
            float itemsHeight = (float) (this.mGrid.mCellHeight * this.mGrid.mRows);
            final PageView addedPageView = createDesktopPageView(this.getScene(), position, x, y, itemsWidth, itemsHeight);
            SelectHomePageView selectHomePageView = (SelectHomePageView) addedPageView.findById(R.id.select_home_page_button);
            selectHomePageView.setVisible(!this.mUserSettings.isGoogleNowPageOnDesktopEnabled());
            // The new page's buttons are left untouchable while it animates in.
            selectHomePageView.getButton().setTouchEnabled(false);
            ((DeletePageButton) addedPageView.findById(R.id.delete_page_button)).getButton().setTouchEnabled(false);
            this.mPages.addChild(addedPageView);
            Animation anim;
            // While more pages can still be added, the slot slides one position outward, left if
            // it is the first child and right otherwise; when this page reaches the limit, the
            // slot fades out instead.
            if (getPageCount() < this.mAdapter.getMaximumNumberOfPages() - 1) {
                final int i = expandPageViewIndex;
                anim = new Animation(300L) {

                    @Override
                    public final void onUpdate(float v, float ratio) {
                        float offset;
                        if (i == 0) {
                            offset = -v;
                        } else {
                            offset = v;
                        }
                        expandPageView.mPositionOffset = offset;
                        DesktopView.this.updateFromTouch(false);
                    }
                };
            } else {
                anim = new Animation(300L) {

                    @Override
                    public final void onUpdate(float v, float ratio) {
                        expandPageView.mContent.setDescendantAlpha(1.0f - v);
                        DesktopView.this.updateFromTouch(false);
                    }
                };
            }
            anim.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
            this.mScene.addTask(anim);
            // The new page's content rises from mAddPageAnimationZ to 0 while fading in, and is
            // removed when done; the caller's listener runs after that.
            ComponentAnimation addPageViewAnimation = new ComponentAnimation(addedPageView.mContent, 300L);
            addPageViewAnimation.setZ(this.mAddPageAnimationZ, 0.0f);
            addPageViewAnimation.setDescendantAlpha(0.0f, 1.0f);
            addPageViewAnimation.setInterpolator(PageViewGroup.MOVE_ITEM_ANIM_INTERPOLATOR);
            addPageViewAnimation.addListener(new Animation.Listener.Adapter() {

                @Override
                public void onFinish(Animation animation) {
                    DesktopView.this.mScene.removeChild(addedPageView);
                }
            });
            addPageViewAnimation.addListener(animationListener);
            this.mScene.addTask(addPageViewAnimation);
        }
    }

    public final void runDeletePageAnimation(int position, final DeletePageAnimationFinishedListener animationFinishListener) {
        PageView viewToDelete = findPage(position);
        // Only one delete runs at a time; touch and item animations are turned off while it plays.
        if (viewToDelete != null && this.mPageViewToDelete == null) {
            this.mScene.disableTouch();
            this.mIsItemAnimationsEnabled = false;
            this.mPageViewToDelete = viewToDelete;
            DeletePageAnimation animation = new DeletePageAnimation(this.mPageViewToDelete);
            animation.addListener(new Animation.Listener.Adapter() {

                @Override
                public void onFinish(Animation animation) {
                    PageView pageView = DesktopView.this.mPageViewToDelete;
                    int nbrItems = pageView.mPageItems.getNbrChildren();
                    // Items are removed before the caller is told, and the content, made invisible
                    // by the fade, is made visible again before touch returns.
                    for (int i = 0; i < nbrItems; i++) {
                        pageView.mPageItems.getChild(i).remove();
                    }
                    if (animationFinishListener != null) {
                        animationFinishListener.onAnimationFinished();
                    }
                    DesktopView.this.mPageViewToDelete.mContent.setVisible(true);
                    DesktopView.this.mPageViewToDelete = null;
                    DesktopView.this.mScene.enableTouch();
                }
            });
            this.mScene.addTask(animation);
        }
    }

    public final void setDesktopWallpaperPreviewVisible(boolean visible) {
        if (this.mDesktopWallpaperPreviewView != null) {
            // Showing the home-screen preview fades the scrollable content in; hiding it fades the
            // content out. Nothing happens without a preview.
            if (visible) {
                fadeScrollableContent(false);
            } else {
                fadeScrollableContent(true);
            }
        }
    }

    public final void setDragEnabled(boolean enable) {
        // Any drag or swipe in progress is cancelled when the setting changes.
        if (enable != this.mDragEnabled) {
            this.mDragEnabled = enable;
            this.mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
            this.mScrollGestureDetector.cancelTouch();
        }
    }

    public final void setHomePagePosition(int position) {
        // Only adapter pages are checked; add-page slots have no home button.
        for (int i = this.mLeftmostAdapterPage; i <= this.mRightmostAdapterPage; i++) {
            PageView pageView = findPage(i);
            if (pageView != null) {
                Component c = pageView.findById(R.id.select_home_page_button);
                if (c instanceof SelectHomePageView) {
                    ((SelectHomePageView) c).selectAsHomePage(i == position);
                }
            }
        }
    }

    public final void setHomeScreenWallpaperPreview(Bitmap bitmap, long checksum, int degreesRotation, int gridScale, boolean animateOut, boolean animateIn) {
        // A null bitmap removes the preview; otherwise the preview is created once, added at index
        // 0 of the scrollable content so it sits behind the pages, and updated.
        if (bitmap != null) {
            if (this.mDesktopWallpaperPreviewView == null) {
                this.mDesktopWallpaperPreviewView = new DesktopWallpaperPreviewView(this.mScene);
                this.mDesktopWallpaperPreviewView.setVisible(false);
                getScrollableContent().addChildAt(0, this.mDesktopWallpaperPreviewView);
            }
            // The checksum is recorded as the original only when animating in.
            if (animateIn) {
                this.mDesktopWallpaperPreviewView.setOriginalWallpaperChecksum(checksum);
            }
            this.mDesktopWallpaperPreviewView.setWallpaper(bitmap, checksum, degreesRotation, gridScale, animateOut);
            // Placed top-centre on the scrollable content, then moved up by the page top offset so
            // it lines up with the screen top rather than the grid top.
            Layouter.place(this.mDesktopWallpaperPreviewView, 0.5f, 0.0f, getScrollableContent(), 0.5f, 0.0f);
            this.mDesktopWallpaperPreviewView.move(0.0f, -getPageTopOffset());
            this.mDesktopWallpaperPreviewView.setVisible(true);
            return;
        }
        removeHomeScreenWallpaperPreview();
    }

    public final void setLockScreenWallpaperPreview(Bitmap bitmap, long checksum, float scale, int degreesRotation, boolean isDesktopOverlay, boolean animateIn) {
        if (bitmap != null) {
            if (this.mLockScreenWallpaperPreviewView == null) {
                this.mLockScreenWallpaperPreviewView = new LockScreenWallpaperPreviewView(this.mScene, HomeApplication.getPackageHandler(this.mScene.getContext()));
                this.mLockScreenWallpaperPreviewView.setVisible(false);
                // The lock-screen preview sits outside the scrollable content, just before the 3D
                // container, so 3D drawing is turned on for this view.
                LayoutUtils.enable3dDrawing(this);
                addChildBefore(this.mContainer3d, this.mLockScreenWallpaperPreviewView);
            }
            if (animateIn) {
                this.mLockScreenWallpaperPreviewView.setOriginalWallpaperChecksum(checksum);
            }
            this.mLockScreenWallpaperPreviewView.setWallpaper(bitmap, checksum, scale, degreesRotation, isDesktopOverlay);
            return;
        }
        removeLockScreenWallpaperPreview();
    }

    public final void setLockScreenWallpaperPreviewPosition(DesktopZoomLevel zoomLevel, float z, boolean lastWallpaperWasStatic) {
        if (this.mLockScreenWallpaperPreviewView != null) {
            // Uses getLockScreenWallpaperPreviewPosition, so the level must be a wallpaper preview
            // level; z sets the draw order.
            this.mLockScreenWallpaperPreviewView.updatePosition(getLockScreenWallpaperPreviewPosition(zoomLevel), lastWallpaperWasStatic);
            this.mLockScreenWallpaperPreviewView.setOrder(z);
        }
    }

    public final void setLockScreenWallpaperPreviewVisible(boolean visible) {
        if (this.mLockScreenWallpaperPreviewView != null) {
            if (visible) {
                fadeLockScreen(false);
            } else {
                fadeLockScreen(true);
            }
        }
    }

    public final void setPageIndicatorView(DesktopPageIndicatorView pageIndicatorView) {
        this.mPageIndicatorView = pageIndicatorView;
        this.addChild(pageIndicatorView);
    }

    public final void setPreviewPageTransition(PageTransition previewPageTransition) {
        // A demo needs at least two pages to scroll between.
        if (this.mPages.getNbrChildren() > 1) {
            this.mPreviewPageTransition = previewPageTransition;
            if (this.mPreviewTransitionAnimation != null) {
                this.mScene.removeTask(this.mPreviewTransitionAnimation);
                // If a demo is running, it is stopped; when it was going forward, or the scroll is
                // not yet at the start, the demo scrolls back to the start over 350 ms and stops
                // there.
                if (!this.mPreviewTransitionDirectionBack || !hasStartablePositionForPreviewTransition()) {
                    this.mPreviewTransitionDirectionBack = true;
                    this.mPreviewTransitionAnimation = setCurrentPage(this.mPreviewTransitionStartPosition, new Animation.Listener.Adapter() {

                        @Override
                        public void onFinish(Animation aAnimation) {
                            DesktopView.this.mPreviewTransitionAnimation = null;
                        }
                    }, 350);
                    return;
                }
            }
            // Otherwise a new demo records the current page and scrolls to its right neighbour, or
            // to its left one when it is the last page, over 750 ms; from page 4 of 0..4 it goes
            // to 3.
            this.mPreviewTransitionDirectionBack = false;
            this.mPreviewTransitionStartPosition = getCurrentPagePosition();
            this.mPreviewTransitionAnimation = setCurrentPage(getRightmostPagePosition() == this.mPreviewTransitionStartPosition ? this.mPreviewTransitionStartPosition - 1 : this.mPreviewTransitionStartPosition + 1, new Animation.Listener.Adapter() {

                @Override
                public void onFinish(Animation aAnimation) {
                    DesktopView.this.mPreviewTransitionAnimation = null;
                }
            }, 750);
        }
    }

    public final void setResizableFrameListener(ResizableFrameListener listener) {
        this.mResizableFrame.mListener = listener;
    }

    public final void setTouchEnabled(boolean touchEnabled) {
        if (this.mTouchEnabled != touchEnabled) {
            // Touches in progress are cancelled when touch is turned off.
            if (!touchEnabled) {
                this.mScene.cancelTouch(this);
            }
            this.mTouchEnabled = touchEnabled;
        }
    }

    public final void setZoomLevel(DesktopZoomLevel zoomLevel, boolean cancelTouch) {
        setZoomLevel(zoomLevel, cancelTouch, null);
    }

    public final void setZoomLevel(DesktopZoomLevel zoomLevel, boolean cancelTouch, DynamicsTask.Listener taskListener) {
        DesktopZoomLevel oldZoomLevel = this.mCurrentZoomLevel;
        int flags;
        // A request for the current level does nothing, so no animation restarts.
        if (oldZoomLevel != zoomLevel) {
            this.mZoomAnimStartPos = (Point3D) this.mZoomPositions.get(oldZoomLevel);
            this.mZoomAnimEndPos = (Point3D) this.mZoomPositions.get(zoomLevel);
            // A content fade left half done by an interrupted zoom is reset to full alpha.
            if (HomeUtils.hasFlag(this.mAnimationFlags, 2)) {
                this.mScrollableContent.setDescendantAlpha(1.0f);
            }
            flags = 0;
            // From NORMAL the flags are 5 (bits 1 and 4); from an enter start 51 (1, 2, 16 and
            // 32); from the two-preview exit start 17; from the crop enter start 3; any other
            // level 1. Going to NORMAL adds 8, so LOW to NORMAL gives 9.
            switch (oldZoomLevel) {
                case NORMAL:
                    flags = 5;
                    break;
                case ONE_WALLPAPER_PREVIEW_ENTER_ANIMATION_START:
                case TWO_WALLPAPERS_PREVIEW_ENTER_ANIMATION_START:
                    flags = 51;
                    break;
                case TWO_WALLPAPERS_PREVIEW_EXIT_ANIMATION_START:
                    flags = 17;
                    break;
                case ONE_WALLPAPER_CROP_PREVIEW_ENTER_ANIMATION_START:
                    flags = 3;
                    break;
                default:
                    flags = 1;
                    break;
            }
            switch (zoomLevel) {
                case NORMAL:
                    flags |= 8;
                    break;

                default:
                    break;
            }
            this.mAnimationFlags = flags;
            // Preview positions are computed before mCurrentZoomLevel changes.
            if (HomeUtils.hasFlag(this.mAnimationFlags, 16) && this.mLockScreenWallpaperPreviewView != null) {
                this.mZoomAnimLockScreenPreviewStartPos = getLockScreenWallpaperPreviewPosition(oldZoomLevel);
                this.mZoomAnimLockScreenPreviewEndPos = getLockScreenWallpaperPreviewPosition(zoomLevel);
            }
            // Listeners of the previous zoom are cleared so they do not fire for this one.
            this.mZoomTask.clearListeners();
            if (taskListener != null) {
                this.mZoomTask.addListener(taskListener);
            }
            this.mCurrentZoomLevel = zoomLevel;
            // The zoom value always runs from 0 to 1, and onZoomUpdated maps it onto the start and
            // end positions.
            this.mZoomTask.getDynamics().setValue(0.0f);
            zoomTo(1.0f, cancelTouch);
        }
    }

    public final void showProgressBar() {
        // Shown at most once; the wrapper is added just above the page touch area and centred.
        if (this.mProgressBarView == null) {
            ProgressBar progressBarView = new ProgressBar(this.mScene.getContext());
            progressBarView.setIndeterminate(true);
            this.mProgressBarView = new ViewWrapper(this.mScene, progressBarView);
            this.addChildAfter(this.mPageViewTouchArea, this.mProgressBarView);
            Layouter.place(this.mProgressBarView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        }
    }

    final void showScrollBackplate() {
        if (!this.mScrollBackplateVisible) {
            this.mScrollBackplateVisible = true;
            int numberOfPages = this.mPages.getNbrChildren();
            int currentPage = getCurrentPagePosition();
            for (int i = 0; i < numberOfPages; i++) {
                PageView view = this.mPages.getChild(i);
                if (view instanceof DesktopPageView) {
                    DesktopPageView page = (DesktopPageView) view;
                    // Only pages within two positions of the current page show the backplate.
                    if (Math.abs(page.mPosition - currentPage) <= 2) {
                        page.showScrollBackplate();
                    }
                }
            }
        }
    }

    @Override
    public final void updateConfiguration(Grid grid) {
        super.updateConfiguration(grid);
        updateResourceValues();
        ResizableFrame resizableFrame = this.mResizableFrame;
        // The frame is detached and given the new grid so it is not left sized for the old one.
        resizableFrame.detach();
        resizableFrame.mGrid = grid;
        if (this.mEnableGridDividers) {
            updatePreviewGridDividers();
        }
    }

    public final void updateEditButtonsVisibility() {
        for (PageView view : this.mPages.getTypedIterator()) {
            if (view instanceof DesktopPageView) {
                DesktopPageView desktopPageView = (DesktopPageView) view;
                updateHomeButtonVisibility(desktopPageView);
                updateDeleteButtonVisibility(desktopPageView);
            }
        }
    }

    @Override
    protected final void updateFromTouch(boolean useDampening) {
        // Dampening is ignored; only the container and pages are re-laid out.
        updatePagePosition();
    }

    @Override
    protected final PageView updatePage(PageView view, float itemsWidth, float itemsHeight, float pageWidth, float pageHeight) {
        if (view instanceof DesktopPageView) {
            DesktopPageView desktopPageView = (DesktopPageView) view;
            view.setSize(pageWidth, pageHeight);
            desktopPageView.updatePageSize(pageWidth, pageHeight, this.mBackplateHeightScaleFactor, this.mBackplateTopOffset, this.mBackplatePadding);
            // Backplate alpha follows mEnableBackplate at once; zoom animations fade it through
            // onZoomUpdated.
            desktopPageView.setBackplateAlpha(this.mEnableBackplate ? 1.0f : 0.0f);
        }
        return view;
    }

    public final void updateWallpaperStagePreview() {
        if (this.mDesktopWallpaperPreviewView != null) {
            // Landscape previews have no stage image; in portrait the stage is made fully visible
            // to capture a bitmap, then its alpha and visibility are restored.
            if (LayoutUtils.useLandscapeLayout(this.mScene)) {
                this.mDesktopWallpaperPreviewView.setStagePreview(null);
            } else {
                float originalStageAlpha = this.mStageView.getDescendantAlpha();
                boolean stageWasVisible = this.mStageView.isSetToVisible();
                this.mStageView.setDescendantAlpha(1.0f);
                this.mStageView.setVisible(true);
                Bitmap stageBackground = this.mStageView.createBitmap();
                this.mDesktopWallpaperPreviewView.setStagePreview(stageBackground);
                this.mStageView.setDescendantAlpha(originalStageAlpha);
                this.mStageView.setVisible(stageWasVisible);
            }
            this.mDesktopWallpaperPreviewView.updateLayout();
        }
    }
}
