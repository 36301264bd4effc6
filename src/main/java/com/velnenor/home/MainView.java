/*
 * Hosts the home screen's scene, a full-screen SceneView whose scene holds one container with the
 * Desktop, the AppTray, a blurred wallpaper layer, a background gradient, an open-folder layer and
 * a transfer view, all built in onSceneCreated once the scene exists. The public lifecycle
 * methods, home presses, window focus and screen-off events are passed on to the current
 * MainViewResident, and updateMainViewResident switches that resident between Desktop and AppTray
 * while moving its transfer-listener registration along. Touch stays disabled and the container
 * hidden until both the home page and the stage resource batches report loaded; then the requested
 * startup menu opens and the container fades in. Size and layout changes refresh DisplayData and
 * are retried when the configured orientation disagrees with the measured size. Touches beside the
 * Google Now page are fed to its gesture detector directly, and swipes on the Desktop and the
 * AppTray drive the animated switch between them.
 */
package com.velnenor.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.FocusFinder;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateInterpolator;

import android.support.v4.math.MathUtils;

import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.BitmapCache;
import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.apptray.AppTrayDropZoneView;
import com.velnenor.home.apptray.AppTrayListener;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.BlurredWallpaperView;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.desktop.DesktopDropTarget;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.desktop.ItemTransferredFromAppTrayListener;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.folder.OpenFolderAdapter;
import com.velnenor.home.folder.OpenFolderPresenter;
import com.velnenor.home.mainview.AccessibleTransferHandlerListener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.view.BackgroundGradient;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.search.SearchAdapterHelper;
import com.velnenor.home.search.SearchableModelsWrapper;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeDebug;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.ui.support.SystemUiVisibilityWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
*
* The top level View that shows the Desktop and the AppTray. It routes
* interactions to the current MainViewResident and handles various external events.
*
***/
public final class MainView extends SceneView implements ViewWrappersRoot.ViewWrapperFocusListener,
        HomeKeyboardFocusManager.ViewInteractionConnector,
        HomeWallpaperManager.WallpaperListener,
        AppTrayListener {
    /**
     * Application context rather than the skinned wrapper given to super; it is cast to
     * HomeApplication for the user settings and the desktop and stage models, so the application
     * object must be a HomeApplication.
     */
    protected final Context mApplicationContext;
    /**
     * Queried in onPause, where a pending request keeps an ongoing transfer alive instead of
     * canceling it.
     */
    protected final IntentHandler mIntentHandler;
    /**
     * Supplies the activity window for system bar flags, the multi-window state, showing the
     * Desktop, window opacity and canceling open dialogs on screen off.
     */
    protected final FragmentHandler mFragmentHandler;
    // The model classes
    protected final PackageHandler mPackageHandler;
    protected final ResourceHandler mResourceHandler;

    /**
     * Like the other injected handlers, handed on to the folder opener, Desktop and AppTray that
     * onSceneCreated builds.
     */
    protected final FolderManager mFolderManager;
    protected final BadgeManager mBadgeManager;
    protected final DialogHandler mDialogHandler;
    /**
     * Read for the Google Now page and grid size settings; updateConfiguration is called on it at
     * every scene size change, before the residents update theirs.
     */
    protected final UserSettings mUserSettings;
    /**
     * Sends blurred wallpaper bitmaps and wallpaper offsets to this view once onSceneCreated
     * registers it; onDestroy unregisters it.
     */
    protected final HomeWallpaperManager mHomeWallpaperManager;
    // The main Scene/Component used in this view. Components will be added to
    // this as the main content in this View instance.
    Scene mScene;
    // Opens and closes folders on the Desktop and in the AppTray
    protected FolderOpener mFolderOpener;
    /**
    * A collection of listeners that need to be notified about certain
    * activity changes as well as resume/pause events.
    */
    final Set<MainViewResident> mMainViewResidents = new HashSet<MainViewResident>();
    // Tracks the life cycle state: 1 created, 3 started, 4 resumed, 5 paused, 8 destroyed
    int mLifeCycleState = 0;
    // State requested on startup, e.g. a menu to open
    final int mRequestedState;
    // Minimum swipe velocity used when deciding whether a canceled swipe completes
    final float mMinSwipeVelocity;
    // Keyboard navigation helping class
    protected HomeKeyboardFocusManager mKeyboardFocusManager;
    // Current Main Component, e.g. either AppTray or Desktop
    MainViewResident mCurrentMainViewResident;
    /**
    * Switcher class helping with switching between different MainViewResidents, that
    * will handle showing/hiding and animations.
    */
    protected MainViewSwitcher mViewSwitcher;
    // Blurred wallpaper shown behind the AppTray, the CUI menus and open folders
    BlurredWallpaperView mBlurredWallpaperView;
    // Background gradient used to simulate the wallpaper under the nav bar
    private BackgroundGradient mBgGradient;
    // Common view used for transfer animations
    protected TransferView mTransferView = null;
    // Shows the blurred background when a folder is opened and hides it when it's closed
    private FolderOpener.OpenFolderListener.Adapter mOpenFolderListener;
    // Notified when an item is transferred from the AppTray to the Desktop
    private ItemTransferredFromAppTrayListener mItemTransferredFromAppTrayListener;

    // The Google Now page next to the Desktop
    private final GoogleNowPage mGoogleNowPage;
    // Helper class to be able to do some system ui updates in a compatible way
    private final SystemUiVisibilityWrapper mSystemUiVis;

    // Creates items for the folder opener, the Desktop and the AppTray
    private ItemCreator mItemCreator = null;
    // Whether the scene is wider than it is high
    protected boolean mLandscape;
    /**
     * Reused buffers for updateDisplayData, so layout passes do not allocate arrays or rectangles.
     */
    private final int[] mSceneLocation = new int[2];
    private final Rect mWindowRect = new Rect();
    private final int[] mLocationOnScreen = new int[2];
    /**
     * Default display, whose real size is checked against the view size for orientation
     * consistency and which is passed to DisplayData.update.
     */
    private final Display mDisplay;
    /**
     * Stage batch callback; it nulls this field after its single run, so a non-null value in
     * onDestroy means it is still registered and must be removed.
     */
    StageModel.OnStageResourcesBatchLoadedCallback mOnStageResourcesBatchLoadedCallback;
    /**
     * Read once from the skin when present; true gives translucent system bars with the background
     * gradient hidden, false keeps the gradient painting under the navigation bar.
     */
    private final boolean mEnableTranslucentSystemBars;
    /**
     * Set only after the home page callback has run; the stage callback reads it to know it is the
     * second of the two and must open the requested state and fade the container in.
     */
    boolean mHomePageResourcesLoaded;
    /**
     * Counterpart of mHomePageResourcesLoaded, set when the stage callback has run and read by the
     * home page callback.
     */
    boolean mStageResourcesLoaded;
    /**
     * Home page batch callback; like the stage one, it removes itself and becomes null after
     * running once.
     */
    DesktopModel.OnHomePageResourcesBatchLoadedCallback mOnHomePageResourcesBatchLoadedCallback;

    // If set to true no touches on this View are processed. It stays true until
    // the main container has been faded in after the Desktop and Stage resources
    // have been loaded.
    private boolean mTouchDisabled = true;

    /**
     * Both residents exist only after onSceneCreated; methods that reach into them, such as
     * onEnterRequestedState, need the scene to have been created.
     */
    Desktop mDesktop;
    AppTray mAppTray;
    // Shortcut menu for apps that are shown in the AppTray and Desktop
    AppContextMenuManager mAppContextMenuManager;
    // Track the touch state, will be set to true when the finger is pressed down and false
    // when it's released.
    boolean mTouching;

    // Insets received by the listener below API 23, where getRootWindowInsets is not available.
    WindowInsets mCompatibilityInsets;
    private boolean mFirstDraw = true;

    // Runnable triggered when the size changes and system orientation is inconsistent with
    // rotated display data calculation
    Runnable mOnSizeChangedRunnable;

    // Whether touched items should be canceled when the Google Now page starts being dragged.
    private boolean mCancelTouchWhenStartDraggingGoogleNowPage = true;

    // Set to true on a hover enter event and to false on a hover exit event.
    boolean mIsHovered = false;

    // Set to true when the child view has requested accessibility focus
    boolean mChildViewHasAccessibilityFocus = false;

    // When this is set to true, touch events are forwarded to the Google Now page.
    private boolean mSendTouchEventsToGoogleNowPage;

    // Stores the bitmask of the last event source.
    // @see MotionEvent#getSource()
    private int mLastEventSource = 0;

    // Temporary variable holding the size of the system display
    private final Point mDisplaySize = new Point();

    // Whether accessibility is enabled
    protected boolean mAccessibilityEnabled;

    /**
     * Set when grid validation could not run right after the models loaded; onStart runs the
     * validation and resets the flag.
     */
    boolean mShouldValidateGridSizeOnStartup;

    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    // Delays the home button handling until an ongoing transfer has ended.
    private final MainViewTransferViewListener mTransferViewListener = new MainViewTransferViewListener();

    /**
    * Constructor of MainView
    */
    public MainView(Context context, IntentHandler intentHandler, FragmentHandler fragmentHandler,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            FolderManager folderManager,
            BadgeManager badgeManager,
            DialogHandler dialogHandler,
            ItemCreator itemCreator,
            AdvWidgetExceptionHandler advWidgetExceptionHandler,
            int requestedState) {
        // The wrapper makes this view's getContext().getResources() return the skin's resources
        // whenever a skin is loaded.
        super(new SkinnedContextResources(context));
        mApplicationContext = context.getApplicationContext();
        mIntentHandler = intentHandler;
        mFragmentHandler = fragmentHandler;
        mPackageHandler = packageHandler;
        mResourceHandler = resourceHandler;
        mFolderManager = folderManager;
        mBadgeManager = badgeManager;
        mDialogHandler = dialogHandler;
        mUserSettings = ((HomeApplication) mApplicationContext).mUserSettings;
        mGoogleNowPage = GoogleNowPage.getInstance(mApplicationContext);
        mSystemUiVis = SystemUiVisibilityWrapper.newInstance(this);
        mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(context);
        mDisplay = ((android.view.WindowManager) mApplicationContext
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Falls back to the context's own resources when no skin is loaded.
        Resources skinnedResources = HomeApplication.getSkinnedResources();
        mEnableTranslucentSystemBars = (skinnedResources == null ? context.getResources() : skinnedResources)
                .getBoolean(R.bool.enable_translucent_system_bars);

        // The three layout flags let content extend behind the status and navigation bars with
        // stable insets; updateSceneMargins later applies DisplayData insets as scene margins so
        // content stays clear of the bars.
        int systemUiVisibility = getSystemUiVisibility();
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        setSystemUiVisibility(systemUiVisibility);

        mItemCreator = itemCreator;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
        // 100 dp converted to pixels, for example 300 px at density 3; the swipe-cancel handlers
        // compare the release velocity against it.
        mMinSwipeVelocity = LayoutUtils.dpToPx(context.getResources(), 100);
        // To get KEYCODE_MENU etc.
        setFocusable(true);

        // A focusable view on API 26 and later would otherwise draw the platform's default focus
        // highlight over itself.
        if (Build.VERSION.SDK_INT >= 26) {
            setDefaultFocusHighlightEnabled(false);
        }

        setContentDescription(context.getResources().getString(R.string.home_application_name_txt));
        setAccessibilityDelegate(new HomeAccessibilityDelegate());

        // Make sure we update the compatible status bar height here if needed as we
        // do not currently update it on configuration change events.
        DisplayData.updateCompatStatusBarHeight(mApplicationContext);

        // getRootWindowInsets needs API 23, so older releases keep the insets dispatched to this
        // view; insets for any other view are ignored and every inset object is returned
        // unchanged.
        if (!CompatUtils.hasMarshmallowOrHigher()) {
            setOnApplyWindowInsetsListener((v, windowInsets) -> {
                if (MainView.this == v) {
                    mCompatibilityInsets = windowInsets;
                }
                return windowInsets;
            });
        }

        mRequestedState = requestedState;
        // Hides this view itself from accessibility; the scene's accessibility view is added as a
        // child in onSceneCreated.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Switches the activity window to translucent status and navigation bars and stops it drawing
     * bar backgrounds; used when translucent bars are enabled and as the fallback on older
     * releases.
     */
    @SuppressLint("InlinedApi")
    private void enableTranslucentSystemBarsCompat() {
        final Window w = mFragmentHandler.getActivityContext().getWindow();
        w.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
    /**
    * Initialize the scene containing the main glue code for this component.
    */
    @Override
    protected Scene newScene() {
        return super.newScene();
    }


    /**
     * Fades the container's descendants from alpha 0 to 1 over 400 ms on an accelerating curve,
     * making the container visible at the start. Touch is only re-enabled in onFinish, so touches
     * during the fade are still dropped by onTouchEvent. The animation runs as a scene task, which
     * is why the scene is invalidated to start producing frames.
     */
    final void fadeInContainerViewAndEnableTouch() {
        ComponentAnimation anim = new ComponentAnimation(mScene.findById(R.id.main_view_container));
        anim.setDuration(400);
        anim.setInterpolator(new AccelerateInterpolator(1.5f));
        anim.setDescendantAlpha(0, 1);
        anim.setVisibleOnStart();
        anim.addListener(new ComponentAnimation.Listener.Adapter() {
            @Override
            public void onFinish(ComponentAnimation tween) {
                mTouchDisabled = false;
            }
        });
        mScene.addTask(anim);
        mScene.invalidate();
    }

    /**
    * Returns the window insets. Below API 23 the insets received by the
    * insets listener are used.
    */
    @TargetApi(Build.VERSION_CODES.M)
    private WindowInsets getWindowInsets() {
        // Below API 23 this is null until the insets listener has fired, and updateDisplayData
        // then reports no change.
        if (CompatUtils.hasMarshmallowOrHigher()) {
            return getRootWindowInsets();
        }
        return mCompatibilityInsets;
    }

    /**
     * Returns early without a resident or transfer view, or while a transfer runs; queued presses
     * reach here from onTransferEnd once the transfer is over.
     */
    private void handleHomeButtonPressed(boolean isHomeScreenInFront) {
        if (mCurrentMainViewResident == null || mTransferView == null || mTransferView.isInTransfer()) {
            return;
        }
        // Every resident in the set is checked; the flag stays true only when all of their views
        // are visible at once, as while a swipe shows Desktop and AppTray together.
        boolean allComponentsExceptOpenFolderAreVisible = true;
        for (MainViewResident resident : mMainViewResidents) {
            if (!resident.getView().isVisible()) {
                allComponentsExceptOpenFolderAreVisible = false;
            }
        }
        // In that case, with the Desktop current, the switcher resets to the Desktop without
        // animation before the resident handles the press itself.
        if (allComponentsExceptOpenFolderAreVisible) {
            if (mViewSwitcher != null && mCurrentMainViewResident instanceof Desktop) {
                updateMainViewResident(mViewSwitcher.setDesktop(false));
            }
        }
        mCurrentMainViewResident.onHomeButtonPressed(isHomeScreenInFront);
    }

    /**
     * True for touchscreen, mouse, stylus and other pointer-class sources; keyboard or D-pad
     * sources fail the mask test.
     */
    private static boolean isPointerClassEvent(int source) {
        return (source & InputDevice.SOURCE_CLASS_POINTER) == InputDevice.SOURCE_CLASS_POINTER;
    }

    /**
    * Checks that width, height and system orientation are consistent.
    *
    * This might be required because onSizeChanged might be called before
    * the system has actually applied the new orientation which in turn wrecks havoc with
    * the rotated display data calculations.
    */
    private boolean isSystemOrientationConsistent(int orientation, int width, int height) {
        // Fills the reused point with the real display size, which may still hold the old
        // orientation right after a rotation.
        mDisplay.getRealSize(mDisplaySize);

        // Landscape needs both the view and the display to be at least as wide as high, portrait
        // the reverse, and any other orientation passes. Example: configuration landscape with a
        // 2160x1080 view but a display still reporting 1080x2160 gives false, so the caller
        // retries later.
        return (orientation != Configuration.ORIENTATION_LANDSCAPE || width >= height &&
                mDisplaySize.x >= mDisplaySize.y)
                && (orientation != Configuration.ORIENTATION_PORTRAIT || width <= height &&
                mDisplaySize.x <= mDisplaySize.y);
    }

    /**
     * Hides the navigation bar gradient when the AppTray is about to cover the screen; with
     * translucent bars there is no visible gradient to hide.
     */
    final void prepareForApptrayLaunch() {
        if (!mEnableTranslucentSystemBars) {
            mBgGradient.hide();
            mScene.invalidate();
        }
    }

    /**
     * Alpha 0 also hides the gradient so it is skipped entirely; any other value shows it at that
     * alpha. Nothing happens with translucent bars.
     */
    final void setNavigationBgAlpha(float alpha) {
        if (!mEnableTranslucentSystemBars) {
            mBgGradient.setVisible(alpha != 0);
            mBgGradient.setAlpha(alpha);
        }
    }

    /**
    * Helper to check if we should try to load the blurred wallpaper
    */
    final boolean shouldShowBlurredWallpaper() {
        // && binds tighter than ||, so this is true for the AppTray, or for the Desktop only while
        // its presenter is in a CUI menu state or in edit mode.
        return mCurrentMainViewResident instanceof AppTray
                || mCurrentMainViewResident instanceof Desktop
                && (DesktopPresenter.isCuiMenuState(mDesktop.mDesktopPresenter.mState)
                || mDesktop.mDesktopPresenter.isInEditMode());
    }

    /**
     * Does nothing unless a folder is open. instant is false from onFolderOpen and true from
     * onStart, where the folder is already showing and nothing should animate.
     */
    final void showBlurredFolderBackground(boolean instant) {
        if (mFolderOpener != null && mFolderOpener.mIsOpen) {
            // Both are hidden before the screenshot so neither the previous blur nor the folder
            // itself ends up in the captured image.
            mBlurredWallpaperView.setVisible(false);
            mFolderOpener.mView.setVisible(false);
            // The instant path makes the resident's content visible first so the screenshot
            // contains it even if a fade had hidden it.
            if (instant) {
                mCurrentMainViewResident.setAllSubComponentsVisible(true);
            }

            // Fetch a blurred screenshot and use it as overlay image
            final Bitmap bitmap = BlurredWallpaperView.getBlurredScreenshot(mHomeWallpaperManager, mScene,
                    mHomeWallpaperManager.mScaling);
            // A null capture keeps whatever overlay image the blurred view already had.
            if (bitmap != null) {
                mBlurredWallpaperView.setOverlayImage(bitmap);
            }

            // Animated: the blur fades in while the resident fades out. Instant: the resident's
            // content is hidden and the blur shown at once.
            if (!instant) {
                mBlurredWallpaperView.show(shouldShowBlurredWallpaper());
                mCurrentMainViewResident.hideWithFadeOutAnimation();
            } else {
                mCurrentMainViewResident.setAllSubComponentsVisible(false);
                mBlurredWallpaperView.setVisible(true);
            }
            // The folder is shown again on top of the blur in both paths.
            mFolderOpener.mView.setVisible(true);
        }
    }

    /**
    * Removes the onSizeChanged runnable from the event queue.
    */
    private void stopOnSizeChangedRunnable() {
        // Clearing the field also makes an already posted runnable do nothing, since it checks the
        // field before retrying.
        if (mOnSizeChangedRunnable != null) {
            removeCallbacks(mOnSizeChangedRunnable);
            mOnSizeChangedRunnable = null;
        }
    }

    /**
    * Update the DisplayData class with new size data.
    *
    * @return {@code true} if display data has changed, otherwise {@code false}.
    */
    private boolean updateDisplayData(int width, int height) {
        // Returns false without touching DisplayData when no insets are available yet.
        boolean hasChanged = false;
        WindowInsets windowInsets = getWindowInsets();
        if (windowInsets != null) {
            getWindowVisibleDisplayFrame(mWindowRect);

            // The top of the scene might not be the top of the screen since there
            // could be other apps or graphics (such as status bar etc.) behind scene.
            // What we need here is the difference between LocationInWindow and LocationOnScreen.
            getLocationInWindow(mSceneLocation);
            getLocationOnScreen(mLocationOnScreen);
            // The root offset is the screen position minus the window position; for example on
            // screen at (0, 63) and in window at (0, 0) gives rootX 0 and rootY 63.
            int rootX = mLocationOnScreen[0] - mSceneLocation[0];
            int rootY = mLocationOnScreen[1] - mSceneLocation[1];
            int sceneY = Math.round(getY());

            mSceneLocation[1] -= sceneY;

            // The result tells onLayout whether a full scene relayout is needed.
            hasChanged = DisplayData.update(mDisplay, windowInsets,
                    rootX, rootY, width, height);
        }
        return hasChanged;
    }

    /**
     * Moves transfer listener registration from the old resident to the new one so only the
     * current resident hears transfer events; a null resident just removes the old registration.
     */
    final void updateMainViewResident(MainViewResident resident) {
        if (mTransferView != null) {
            if (mCurrentMainViewResident != null) {
                mTransferView.removeTransferListener(mCurrentMainViewResident);
            }
            if (resident != null) {
                mTransferView.addTransferListener(resident);
            }
        }
        mCurrentMainViewResident = resident;
    }

    /**
     * Applies the current DisplayData insets as the scene's inner margins so content stays clear
     * of the system bars drawn over it.
     */
    private void updateSceneMargins() {
        getScene().setInnerMargin(DisplayData.getLeftInset(), DisplayData.getTopInset(),
                DisplayData.getRightInset(), DisplayData.getBottomInset());
    }

    final void clearAccessibilityFocusFromExternalViews() {
        if (mScene != null) {
            Accessibility accessibility = mScene.getAccessibility();
            if (accessibility != null && accessibility.isEnabled()) {
                // Taking accessibility focus onto the scene pulls it away from any other view, and
                // clearing it right after leaves no view focused.
                accessibility.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                accessibility.performAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
            }
        }
    }

    @Override
    public void closeAppTray(boolean animate) {
        // Closing the AppTray is the same as showing the Desktop.
        showDesktop(animate);
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        // No hover handling before the scene exists or after destruction.
        if (mScene == null || mLifeCycleState == 8) {
            return false;
        }

        Accessibility accessibility = mScene.getAccessibility();
        if (accessibility != null && accessibility.isEnabled()) {
            if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
                mIsHovered = true;
            } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
                mIsHovered = false;
                // A mouse leaving the view clears the scene's accessibility focus; other tools
                // only reset the hovered flag.
                if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
                    clearSceneAccessibilityFocus(mScene);
                }
            }
        }
        // Super still dispatches the event, but true is returned whatever it consumed.
        super.dispatchHoverEvent(event);
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Super dispatches to child views, but true is always returned so the parent keeps
        // delivering the rest of each gesture to this view.
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    public boolean focusView() {
        // Needs a current resident, which is only set in onSceneCreated.
        return mCurrentMainViewResident.focusView();
    }

    protected Component getContainerView() {
        // The container created in onSceneCreated with this id.
        return getScene().findById(R.id.main_view_container);
    }

    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        return mCurrentMainViewResident.getSpecialCaseFocusComponent(direction);
    }

    @Override
    public boolean isInPointerNavigationMode() {
        // Based on the source of the last down or scroll event recorded in onTouchEvent or through
        // setLastEventSource.
        return isPointerClassEvent(mLastEventSource);
    }

    @Override
    protected void onAttachedToWindow() {
        // System bar window flags are set here because the activity window is reachable once the
        // view is attached.
        super.onAttachedToWindow();

        if (mEnableTranslucentSystemBars) {
            enableTranslucentSystemBarsCompat();
        } else {
            Window window = mFragmentHandler.getActivityContext().getWindow();
            // API 23 and later: the window draws opaque bar backgrounds itself, with the
            // translucent flags cleared.
            if (CompatUtils.hasMarshmallowOrHigher()) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                // Older releases: when the wrapper exists and the platform supports translucent
                // background opacity, the bars become translucent and the wrapper's
                // full-transparency flag is merged into this view's system UI visibility;
                // otherwise plain translucent bars are used.
                if (!CompatUtils.hasMarshmallowOrHigher() && mSystemUiVis != null
                        && SystemUiVisibilityWrapper.supportsTranslucentBackgroundOpacity()) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    int fullTransparency = SystemUiVisibilityWrapper.SYSTEM_UI_FLAG_FULL_TRANSPARENCY;
                    mSystemUiVis.mSystemUiVisibility |= fullTransparency;
                    mSystemUiVis.mChangedMask |= fullTransparency;
                    // Apply the changed flags to the view
                    int visibility = mSystemUiVis.mView.getSystemUiVisibility();
                    // Only bits inside the changed mask come from the wrapper; for example view
                    // flags 0b0110, wrapper flags 0b1001 and mask 0b1000 give 0b1110.
                    visibility = (visibility & ~mSystemUiVis.mChangedMask)
                            | (mSystemUiVis.mSystemUiVisibility & mSystemUiVis.mChangedMask);
                    mSystemUiVis.mView.setSystemUiVisibility(visibility);
                    // Clearing the mask keeps the same change from being applied again.
                    mSystemUiVis.mChangedMask = 0;
                } else {
                    enableTranslucentSystemBarsCompat();
                }
            }
        }

        // The resident gets the attach callback only if one is already current.
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onAttachedToWindow();
        }
    }

    @Override
    public void onBlurredWallpaperBitmapLoaded(Bitmap bitmap, float blurScale) {
        // A loaded bitmap replaces the blurred image, animated only if the blur should be visible
        // for the current state.
        if (bitmap != null) {
            mBlurredWallpaperView.setBlurredImage(bitmap, blurScale, shouldShowBlurredWallpaper());
        } else {
            // Without a bitmap the old wallpaper image is dropped and the dim layer shown instead,
            // so nothing stale stays behind the AppTray or folders.
            mBlurredWallpaperView.cancelAnimations();
            if (mBlurredWallpaperView.mWallpaperImage != null) {
                mBlurredWallpaperView.removeChild(mBlurredWallpaperView.mWallpaperImage);
                mBlurredWallpaperView.mWallpaperImage = null;
            }
            mBlurredWallpaperView.setDimVisibility(true);
        }
    }

    /**
     * Records state 1; onSceneCreated compares the state against 2 to decide whether residents
     * receive onActivityCreated.
     */
    public void onCreate() {
        for (MainViewResident resident : mMainViewResidents) {
        }
        mLifeCycleState = 1;
    }

    /**
     * Tears down in order: residents first, then model listeners, the transfer, the folder opener,
     * menus, the blurred view, pending retries, then accessibility and the scene itself.
     */
    public void onDestroy() {
        for (MainViewResident resident : mMainViewResidents) {
            resident.onDestroy();
        }

        // A non-null callback means its batch never arrived, so it is still registered with the
        // model and must be removed.
        if (mOnHomePageResourcesBatchLoadedCallback != null) {
            DesktopModel desktopModel = ((HomeApplication) mApplicationContext).mDesktopModel;
            if (desktopModel != null) {
                desktopModel.removeOnResourceBatchLoadedListener(mOnHomePageResourcesBatchLoadedCallback);
            }
        }

        if (mOnStageResourcesBatchLoadedCallback != null) {
            StageModel stageModel = ((HomeApplication) mApplicationContext).mStageModel;
            if (stageModel != null) {
                stageModel.removeOnResourceBatchLoadedListener(mOnStageResourcesBatchLoadedCallback);
            }
        }

        // Any running transfer is canceled before its listeners are dropped, so no listener
        // outlives this view.
        if (mTransferView != null) {
            mTransferView.cancelTransfer();
            mTransferView.mTransferListeners.clear();
        }

        // An open folder is closed without animation, then the opener's presenter, view, adapter
        // and model are unhooked from their models, settings and dialogs and set to null.
        if (mFolderOpener != null) {
            mFolderOpener.removeOpenFolderListener(mOpenFolderListener);
            if (mFolderOpener.mIsOpen) {
                mFolderOpener.close(false);
            }
            mFolderOpener.mListeners.clear();

            OpenFolderPresenter presenter = mFolderOpener.mPresenter;
            presenter.mListeners.remove(mFolderOpener.mListener);
            if (presenter.mView != null) {
                presenter.mView.mListener = null;
            }
            presenter.mModel.removeModelObserver(presenter.mDropTarget);
            presenter.mDialogHandler.removeDialogActionListener(DialogFactory.Action.FOLDER_NAME.mDialogActionCode);
            presenter.mListeners.clear();
            mFolderOpener.mPresenter = null;

            mFolderOpener.mView.close(false);
            mFolderOpener.mView = null;
            mFolderOpener.mBgView = null;

            OpenFolderAdapter adapter = mFolderOpener.mAdapter;
            adapter.mModel.removeModelObserver(adapter);
            adapter.mModel.removeFolderChangeListener(adapter);
            adapter.mOpenFolderHintView = null;
            adapter.mUserSettings.removeUserSettingsListener(adapter.mUserSettingsListener);
            mFolderOpener.mAdapter = null;

            mFolderOpener.mModel.onDestroy();
            mFolderOpener.mModel = null;
        }
        mOpenFolderListener = null;

        // The notification listener is only registered on API 26 and later; pending messages on
        // the menu handler are removed on every release.
        if (mAppContextMenuManager != null) {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationListener.removeNotificationsChangedListener(mAppContextMenuManager);
            }
            mAppContextMenuManager.mHandler.removeCallbacksAndMessages(null);
        }

        if (mBlurredWallpaperView != null) {
            mBlurredWallpaperView.clear();
        }

        // Cancels a pending size retry so it cannot run on a destroyed view.
        stopOnSizeChangedRunnable();
        mItemTransferredFromAppTrayListener = null;
        mHomeWallpaperManager.unregisterListener(this);
        // From here on hover, layout, size and scene-creation callbacks see state 8 and return
        // early.
        mLifeCycleState = 8;

        // Debug only: after a garbage collection the counter reports components still alive.
        if (mDebugLiveComponents != null) {
            // Debug: count the components that are still alive
            System.gc();
            getHandler().post(new SceneView.LiveComponentsCounter(mDebugLiveComponents));
        }
        this.mContentComponent = null;
        destroyViewWrappers();

        // This class's own mScene field shadows the base field; these calls act on super.mScene,
        // while the MainView field keeps its reference.
        Accessibility sceneAccessibility = super.mScene.getAccessibility();
        if (sceneAccessibility != null) {
            // The accessibility view is detached from its parent and text to speech is stopped and
            // shut down before the scene is destroyed.
            if (sceneAccessibility.mAccessibilityView.getParent() instanceof ViewGroup) {
                ((ViewGroup) sceneAccessibility.mAccessibilityView.getParent())
                        .removeView(sceneAccessibility.mAccessibilityView);
            }
            if (sceneAccessibility.mTextToSpeech != null) {
                sceneAccessibility.mTextToSpeech.stop();
                sceneAccessibility.mTextToSpeech.shutdown();
                sceneAccessibility.mTextToSpeech = null;
            }
            super.mScene.setAccessibility(null);
        }
        super.mScene.destroy();
        // Replace the destroyed scene with an empty one
        super.mScene = new Scene();
        super.mScene.setName("Flix dummy scene");
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * In multi-window mode nothing is changed. Otherwise the Desktop is reset as after a home
     * press and shown, and the blur is hidden without animation.
     */
    public void onEnterRequestedState(int requestedState) {
        if (mFragmentHandler.isHomeInMultiWindowMode()) {
            return;
        }
        DesktopPresenter desktopPresenter = mDesktop.mDesktopPresenter;
        desktopPresenter.homeButtonPressed(false);
        mFragmentHandler.showDesktop();
        mBlurredWallpaperView.hide(false);
        String menuName = null;
        String launchSource = null;
        int menuType = 0;
        // Maps the requested state to a menu; for example state 4 opens menu type 2, the widget
        // picker, tracked with launch source system_settings. Any other state leaves menuType 0,
        // so nothing is tracked or opened.
        switch (requestedState) {
            case 4:
                menuName = "widget_picker";
                launchSource = "system_settings";
                menuType = 2;
                break;
            case 5:
                menuName = "shortcut_picker";
                launchSource = "system_settings";
                menuType = 3;
                break;
            case 2:
                menuName = "grid_size_picker";
                launchSource = "system_settings";
                menuType = 5;
                break;
            case 3:
                menuName = "transition_picker";
                launchSource = "system_settings";
                menuType = 6;
                break;
            case 1:
                menuName = "wallpaper_picker";
                launchSource = "system_wallpaper_picker";
                menuType = 4;
                break;
        }
        if (menuType != 0) {
            IddTracking.trackLaunch(launchSource, null, new TrackingTarget(menuName));
            // The menu opens only if the presenter allows it.
            desktopPresenter.openCuiMenuIfIsAllowed(menuType, 12, 1, null, true);
        }
    }

    /**
    * Called when the root activity receives focus.
    */
    public void onFocus() {
        // Inform the current main view resident that the root activity receives focus.
        if (mCurrentMainViewResident != null) {
            // Only the current resident is told; the others are not.
            mCurrentMainViewResident.onFocus();
        }
    }

    /**
    * Called when Home was pressed.
    *
    * @param isHomeScreenInFront True if we are currently drawing the home activity on screen.
    */
    public void onHomeButtonPressed(boolean isHomeScreenInFront) {
        // A home press while a finger is down is dropped entirely, including closing the app
        // context menu.
        if (mTouching) {
            return;
        }
        // Keyboard and accessibility focus are cleared before the press is handled or queued.
        if (mKeyboardFocusManager != null) {
            mKeyboardFocusManager.clearFocus();
        }
        clearAccessibilityFocusFromExternalViews();
        // During a transfer the press is stored and replayed by the transfer listener when the
        // transfer ends.
        if (mCurrentMainViewResident != null && mTransferView != null) {
            if (mTransferView.isInTransfer()) {
                // A running transfer has to be completed before the home button press can be
                // handled, so further processing is postponed until the transfer is finished.
                mTransferViewListener.queueHomeButtonPressForTransfer(isHomeScreenInFront);
            } else {
                handleHomeButtonPressed(isHomeScreenInFront);
            }
        }
        // The app shortcut menu is closed independently of the resident handling.
        if (mAppContextMenuManager != null) {
            mAppContextMenuManager.closeMenuIfNeeded(isHomeScreenInFront);
        }
    }

    @Override
    public void onItemTransferredFromAppTrayToDesktop(Transferable transferable) {
        // Forwarded to the Desktop, which onSceneCreated sets as the listener and onDestroy
        // clears.
        if (mItemTransferredFromAppTrayListener != null) {
            mItemTransferredFromAppTrayListener.onItemTransferredFromAppTray(transferable);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout is ignored after destruction or before the scene exists.
        super.onLayout(changed, left, top, right, bottom);
        if (mLifeCycleState == 8 || mScene == null) {
            return;
        }

        int orientation = getResources().getConfiguration().orientation;
        final int width = right - left;
        final int height = bottom - top;
        // onLayout might be called before the system has applied the new orientation of
        // the display, in that case the layout is requested again later.
        if (isSystemOrientationConsistent(orientation, width, height)) {
            // A scene relayout only happens when DisplayData actually changed, so repeated layouts
            // with the same size and insets stay cheap.
            if (updateDisplayData(width, height)) {
                onSceneSizeChanged(getScene(), width, height);
            }
        } else {
            // The view's size does not match the new orientation yet, so another layout is
            // requested on the next message loop pass.
            post(this::requestLayout);
        }
    }

    /**
    * Called when the activity is paused.
    */
    public void onPause() {
        // Touch is disabled on the scene before the resident pauses.
        if (mScene != null) {
            mScene.disableTouch();
        }
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onPause();
        }
        // Applying a pending intent keeps the transfer alive; otherwise the transfer is canceled
        // when the activity pauses.
        if (mTransferView != null && !mIntentHandler.isRequestPending()) {
            // Don't end the transfer if a pending intent is applied
            mTransferView.cancelTransfer();
        }
        mLifeCycleState = 5;
    }

    /**
    * Called when the activity is resumed.
    */
    public void onResume() {
        // Clears accessibility focus left on other views while the activity was away.
        if (mScene != null) {
            clearAccessibilityFocusFromExternalViews();
        }

        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onResume();
            mCurrentMainViewResident.onActivityResume();
        }

        // A folder item left in its pressed look, for example after it launched an app, is
        // released.
        if (mFolderOpener != null) {
            OpenFolderPresenter presenter = mFolderOpener.mPresenter;
            if (presenter.mClickedView != null) {
                presenter.mClickedView.setStayPressed(false);
                presenter.mClickedView = null;
            }
        }

        // Reload the pinned shortcuts if they have not been loaded yet
        synchronized (mPackageHandler.mAllPinnedShortcuts) {
            // Shortcuts are reloaded on the handler's executor only when the handler is
            // initialized and the shortcuts have not been loaded, checked under the shortcuts
            // list's lock.
            if (mPackageHandler.mInitialized.get() && !mPackageHandler.mAllPinnedShortcutsLoaded) {
                mPackageHandler.mThreadExecutor.execute(mPackageHandler.new ShortcutsReloadTask());
            }
        }
        mLifeCycleState = 4;

        // Triggers onLayout so display data is rechecked after resuming.
        requestLayout();
    }

    @Override
    protected void onSceneCreated(Scene scene, int width, int height) {
        // The scene may only be filled once, and not after destruction.
        if (mLifeCycleState == 8) {
            return;
        }

        mScene = scene;
        // Scene-level helpers come first because every component created below uses them.
        mScene.setAutoInvalidation();
        // The shortcut menu manager is shared with the folder opener, the Desktop and the AppTray.
        mAppContextMenuManager = new AppContextMenuManager(mApplicationContext, mPackageHandler, mScene);
        // Clears the record of bitmap resource ids loaded so far, so the repeated-load warning
        // starts fresh for this scene.
        FlixUsageWarnings.PerformanceWarnings.BitmapLoadedMultipleTimes.mLoadedBitmapResIds.clear();

        BitmapCache bitmapCache = new BitmapCache();
        mScene.setBitmapCache(bitmapCache);

        // The scene's accessibility view is added as a real child of this view.
        Accessibility accessibility = new HomeAccessibility(getContext());
        mScene.setAccessibility(accessibility);
        addView(accessibility.mAccessibilityView);
        // Margins must be set before the container sizes itself to the scene.
        updateSceneMargins();

        // Create the root content components and fill them with actual content
        Component mainViewContainer = new Component(mScene);
        // The id lets getContainerView and fadeInContainerViewAndEnableTouch find the container
        // later.
        mainViewContainer.setId(R.id.main_view_container);
        mainViewContainer.setName("MainViewContainer");
        // Sorting is enabled so the order values given to the blur and the gradient below take
        // effect.
        mainViewContainer.setSortingEnabled(true);
        mScene.addChild(mainViewContainer);
        mainViewContainer.setSizeToParent();

        mBlurredWallpaperView = new BlurredWallpaperView(mScene, mFragmentHandler);
        // Order -99 places the blur just above the gradient, which gets -100.
        mBlurredWallpaperView.setOrder(-99);
        mainViewContainer.addChild(mBlurredWallpaperView);
        mBlurredWallpaperView.setSizeToParent();

        // Registration must precede loading so the blurred bitmap callback reaches this view.
        mHomeWallpaperManager.registerListener(this);
        if (mScene.getContext().getResources().getBoolean(R.bool.enable_blurred_background)) {
            mHomeWallpaperManager.loadSystemWallpaperBlurred();
        }

        mBgGradient = new BackgroundGradient(mScene);
        // Force background gradient to be completely opaque. We want to hide the
        // wallpaper that might be showing in our transparent nav bar behind our
        // content so we use the background gradient to simulate a wallpaper.
        mBgGradient.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        mBgGradient.setOrder(-100);
        mainViewContainer.addChild(mBgGradient);
        // With translucent bars the gradient is never shown.
        if (mEnableTranslucentSystemBars) {
            mBgGradient.setVisible(false);
        }

        // The focus manager is created before the components that receive it in their
        // constructors.
        mKeyboardFocusManager = new HomeKeyboardFocusManager(mScene, this);
        mKeyboardFocusManager.setAllowedAngle();
        mKeyboardFocusManager.setAnglePenalty(0.35f);
        mKeyboardFocusManager.enableAutoAddFocusables(mScene);

        Storage storage = StorageManager.getStorage(mApplicationContext);
        // The focus manager also handles this view's own focus and key events.
        setOnFocusChangeListener(mKeyboardFocusManager);
        setOnKeyListener(mKeyboardFocusManager);
        mScene.setConsumeTouchEvents();

        // The shared transfer view drives drag animations for the folder opener, the Desktop and
        // the AppTray; an accessibility listener is registered on it first.
        mTransferView = new TransferView(mScene);
        mTransferView.addTransferListener(new AccessibleTransferHandlerListener(scene));

        // Layer sized to the whole scene, handed to the Desktop for its CUI menus.
        Component cuiLayer = new Component(mScene);
        cuiLayer.setName("CuiLayer");
        mainViewContainer.addChild(cuiLayer);
        cuiLayer.setSizeTo(mScene);

        TipManager tipManager = TipManager.getInstance();
        StatisticsManager statisticsManager = StorageManager
                .getStatistics(mApplicationContext, mPackageHandler);

        mFolderOpener = new FolderOpener(mScene, storage, mPackageHandler, mBadgeManager,
                mFolderManager, mResourceHandler, statisticsManager, mDialogHandler,
                mTransferView, mKeyboardFocusManager, mItemCreator, mUserSettings, mFragmentHandler,
                mAppContextMenuManager);

        // Search wrapper; the AppTray gets it now and the models are added once the AppTray and
        // Desktop exist.
        SearchableModelsWrapper models = new SearchableModelsWrapper(
                new SearchAdapterHelper(mResourceHandler));

        mDesktop = new Desktop(mScene, mApplicationContext, mPackageHandler, mResourceHandler,
                tipManager, statisticsManager, mTransferView, cuiLayer, mDialogHandler, mItemCreator,
                mKeyboardFocusManager, mFolderOpener, mainViewContainer, mAdvWidgetExceptionHandler,
                mIntentHandler, mFragmentHandler, mFolderManager,
                mAppContextMenuManager);
        // Index 0 puts the desktop view first among the container's children.
        mainViewContainer.addChildAt(0, mDesktop.mDesktopView);

        // Connect the Desktop adapter to the presenter, its drop target and the view
        DesktopPresenter desktopPresenter = mDesktop.mDesktopPresenter;
        // The Desktop's presenter, drop target, drop hint helper and view are wired to the same
        // adapter and its view updater here.
        desktopPresenter.mAdapter = mDesktop.mDesktopAdapter;
        DesktopDropTarget dropTarget = desktopPresenter.mDropTarget;
        dropTarget.mAdapter = desktopPresenter.mAdapter;
        dropTarget.mDropHintHelper.mPageItemViewUpdater = dropTarget.mAdapter.mPageItemViewUpdater;
        mDesktop.mDesktopView.setAdapter(mDesktop.mDesktopAdapter);

        // The Desktop starts visible, but the container stays hidden until loading finishes.
        mDesktop.setVisible(true);
        mItemTransferredFromAppTrayListener = mDesktop;
        mainViewContainer.setVisible(false); // Hide main container until everything is loaded

        // Runs once when the home page batch loads: hides the progress bar, reports the activity
        // fully drawn, and if the stage already loaded, opens the requested state and fades in. It
        // then removes itself.
        mOnHomePageResourcesBatchLoadedCallback = () -> {
            DesktopView desktopView = mDesktop.mDesktopView;
            if (desktopView != null) {
                desktopView.hideProgressBar();
            }

            Activity activityContext = mFragmentHandler.getActivityContext();
            if (activityContext != null) {
                activityContext.reportFullyDrawn();
            }
            // Whichever of the two callbacks runs second does the fade-in; the first only records
            // its flag.
            if (mStageResourcesLoaded) {
                onEnterRequestedState(mRequestedState);
                fadeInContainerViewAndEnableTouch();
            }
            DesktopModel desktopModel = mDesktop.mDesktopModel;
            desktopModel.removeOnResourceBatchLoadedListener(mOnHomePageResourcesBatchLoadedCallback);
            mOnHomePageResourcesBatchLoadedCallback = null;
            mHomePageResourcesLoaded = true;
        };
        // The model's listener list may not exist yet, so it is created on demand before adding.
        DesktopModel desktopModel = mDesktop.mDesktopModel;
        if (desktopModel.mOnHomePageResourcesBatchLoadedListeners == null) {
            desktopModel.mOnHomePageResourcesBatchLoadedListeners = new ArrayList<>();
        }
        desktopModel.mOnHomePageResourcesBatchLoadedListeners.add(mOnHomePageResourcesBatchLoadedCallback);

        Stage stage = mDesktop.mStage;
        // Stage counterpart: fades in when the home page already loaded, makes the stage always
        // visible, removes itself and records its flag.
        mOnStageResourcesBatchLoadedCallback = () -> {
            if (mHomePageResourcesLoaded) {
                onEnterRequestedState(mRequestedState);
                fadeInContainerViewAndEnableTouch();
            }
            stage.setAlwaysVisible(true);
            stage.mStageModel.removeOnResourceBatchLoadedListener(mOnStageResourcesBatchLoadedCallback);
            mOnStageResourcesBatchLoadedCallback = null;
            mStageResourcesLoaded = true;
        };
        StageModel stageModel = stage.mStageModel;
        if (stageModel.mOnStageResourcesBatchLoadedListeners == null) {
            stageModel.mOnStageResourcesBatchLoadedListeners = new ArrayList<>();
        }
        stageModel.mOnStageResourcesBatchLoadedListeners.add(mOnStageResourcesBatchLoadedCallback);

        // Tells the AppTray drop zone whether a drop has room: dragged apps and shortcuts always
        // count as having room, anything else needs free Desktop space. Example: dragging another
        // item type while the Desktop is full gives false.
        AppTrayDropZoneView.AppTrayDropZoneSpaceCallback appTrayDropZoneSpaceCallback = () -> {
            boolean transferItemIsAppOrShortcut = false;
            if (mTransferView.mTransferable != null) {
                Item transferItem = mTransferView.mTransferable.getItem();
                transferItemIsAppOrShortcut = transferItem != null
                        && (transferItem instanceof ActivityItem
                        || transferItem instanceof ShortcutItem);
            }
            return transferItemIsAppOrShortcut
                || mDesktop.mDesktopPresenter.mDesktopModel.isSpaceAvailable();
        };

        // getWidth() is read at scene creation time.
        mAppTray = new AppTray(mScene, mApplicationContext, appTrayDropZoneSpaceCallback,
                getWidth(), mResourceHandler, mPackageHandler, mFolderManager, mBadgeManager,
                storage, statisticsManager, mTransferView, mIntentHandler, mFragmentHandler,
                mDialogHandler, mItemCreator, mTransferView, mFolderOpener,
                mKeyboardFocusManager, this, models, mDesktop.mDesktopPresenter,
                mAppContextMenuManager);
        // The AppTray view and its drop zone follow the Desktop in the container; the tray starts
        // hidden.
        mainViewContainer.addChild(mAppTray.mAppTrayView);
        mainViewContainer.addChild(mAppTray.mDropZoneView);
        mAppTray.setVisible(false);

        // Layer which is always above the desktop and apptray but below transfer view.
        // Used for showing open folders.
        Component openFolderLayer = new Component(mScene);
        // Folder layer added after the AppTray views and before the transfer view.
        openFolderLayer.setId(R.id.open_folder_layer);
        mainViewContainer.addChild(openFolderLayer);

        mainViewContainer.addChild(mTransferView);

        // Both residents join the set that lifecycle, focus, configuration and layout calls
        // iterate.
        mMainViewResidents.add(mDesktop);
        mMainViewResidents.add(mAppTray);

        // Residents receive onActivityCreated only when the lifecycle state is at least 2 at this
        // point.
        for (MainViewResident resident : mMainViewResidents) {
            if (mLifeCycleState >= 2) {
                resident.onActivityCreated();
            }
        }

        // The AppTray model is registered with 1, the Desktop and stage models with 2.
        models.addModel(mAppTray.mAppTrayModel, 1);
        models.addModel(mDesktop.mDesktopModel, 2);
        models.addModel(mDesktop.mStage.mStageModel, 2);

        // Starts on the AppTray in multi-window mode and on the Desktop otherwise, without
        // animation in either case.
        mViewSwitcher = new MainViewSwitcher(mDesktop, mAppTray);
        if (mFragmentHandler.isHomeInMultiWindowMode()) {
            // Show the App Tray for free-form windows.
            updateMainViewResident(mViewSwitcher.setAppTray(false));
        } else {
            // Show the Desktop by default.
            updateMainViewResident(mViewSwitcher.setDesktop(false));
        }

        // Swipes on the Desktop reveal the AppTray; during the drag the Desktop's hide progress
        // follows the tray's animation progress, not the raw finger value.
        mDesktop.mDesktopView.mDownUpSwipeGestureDetector.addListener(new DownUpSwipeGestureDetector.DownUpSwipeListener() {
            @Override
            public void onUpSwipeStarted() {
                mDesktop.swipeHideStart();
                mAppTray.swipeShowStart(1);
            }

            @Override
            public void onDownSwipeStarted() {
                mDesktop.swipeHideStart();
                mAppTray.swipeShowStart(2);
            }

            @Override
            public void onUpSwipeProgress(float progress) {
                mAppTray.swipeShowProgress(progress);
                mDesktop.swipeHideProgress(mAppTray.getSwipeAnimationProgress());
            }

            @Override
            public void onDownSwipeProgress(float progress) {
                mAppTray.swipeShowProgress(progress);
                mDesktop.swipeHideProgress(mAppTray.getSwipeAnimationProgress());
            }

            @Override
            public void onUpSwipeCanceled(float velocity) {
                // Completes when the tray is more than 60 percent shown and the velocity is below
                // the minimum. Example with a 300 px/s minimum: progress 0.7 and velocity 50
                // completes; progress 0.5 falls back.
                float progress = mAppTray.getSwipeAnimationProgress();
                // Complete the swipe if it got far enough and was not flung back
                if (progress > 0.6f && velocity < mMinSwipeVelocity) {
                    onUpSwipe(velocity);
                } else {
                    // Falling back hides the tray with the release velocity and tells the Desktop
                    // how far the hide had gone.
                    mAppTray.swipeHide(velocity);
                    mDesktop.swipeHideCancelled(progress);
                }
            }

            @Override
            public void onDownSwipeCanceled(float velocity) {
                float progress = mAppTray.getSwipeAnimationProgress();
                // Complete the swipe if it got far enough and was not flung back
                if (progress > 0.6f && velocity > -mMinSwipeVelocity) {
                    onDownSwipe(velocity);
                } else {
                    mAppTray.swipeHide(velocity);
                    mDesktop.swipeHideCancelled(progress);
                }
            }

            @Override
            public void onUpSwipe(float velocity) {
                // The resident switches first so transfer listeners move to the AppTray before its
                // show animation starts.
                updateMainViewResident(mAppTray);

                mAppTray.swipeShow(velocity);
                mDesktop.swipeHideFling(mAppTray.getSwipeAnimationProgress());
                prepareForApptrayLaunch();

                // Send usage stats
                IddTracking.trackLaunch("desktop", TrackingInput.create("gesture", "swipe_up"),
                        TrackingTarget.APP_TRAY);
            }

            @Override
            public void onDownSwipe(float velocity) {
                updateMainViewResident(mAppTray);

                mAppTray.swipeShow(velocity);
                mDesktop.swipeHideFling(mAppTray.getSwipeAnimationProgress());
                prepareForApptrayLaunch();
            }
        });

        // Swipes down on the AppTray reveal the Desktop behind it; only down swipes are
        // overridden.
        mAppTray.mAppTrayView.mDownUpSwipeGestureDetector.addListener(new DownUpSwipeGestureDetector.DownUpSwipeListener.Adapter() {
            @Override
            public void onDownSwipeStarted() {
                // Make the Desktop visible but fully transparent so it can be faded in
                mDesktop.mDesktopPresenter.cancelDelayedStatusBarChanges();
                mDesktop.mDesktopPresenter.exitTransferMode();
                mDesktop.mDesktopPresenter.updateTopComponentsVisibility(false, false);
                // The Desktop is started and made visible at alpha 0 so the drag can fade it in;
                // the tray stops its animations and pauses, and the window is made non-opaque.
                mDesktop.start();
                mDesktop.abortAnimations();
                mDesktop.mDesktopView.setDescendantAlpha(0);
                mDesktop.mDesktopView.setVisible(true);
                mDesktop.mStage.mStageView.setDescendantAlpha(0);
                mDesktop.mStage.mStageView.setVisible(true);
                mDesktop.mScene.invalidate();

                AppTray appTray = mAppTray;
                appTray.abortAnimations();
                appTray.mBlurredWallpaperView.cancelAnimations();
                appTray.onPause();
                // Sets the tray's drag range from 0 to a fifth of its height, for example 0 to 400
                // for a 2000 px tray.
                appTray.mSwipeAnimStartY = 0;
                appTray.mSwipeAnimEndY = appTray.mAppTrayView.getHeight() * 0.2f;
                appTray.mAppTrayView.cancelTouchOnTouchedItems();
                appTray.mFragmentHandler.setWindowOpaque(false);
                appTray.mScene.invalidate();
            }

            @Override
            public void onDownSwipeProgress(float progress) {
                // Read before the tray moves, so the Desktop alpha and gradient below use the
                // progress from before this step.
                float appTrayProgress = mAppTray.getSwipeAnimationProgress();

                // Follow finger
                AppTray appTray = mAppTray;
                // The tray moves at half the drag progress, clamped to the range; with a 400 end,
                // progress 1000 gives 500, clamped to 400.
                appTray.mAppTrayView.setY(MathUtils.clamp(progress * 0.5f, appTray.mSwipeAnimStartY,
                        appTray.mSwipeAnimEndY));
                float trayProgress = appTray.getSwipeAnimationProgress();
                // The tray and its blur fade out through their own curves as the tray's progress
                // grows.
                appTray.mAppTrayView.setDescendantAlpha(HomeAnimationUtils.interpolate(
                        AppTray.ALPHA_HIDE_INTERPOLATOR, Math.min(1, trayProgress * 1f)));
                appTray.mBlurredWallpaperView.setDescendantAlpha(HomeAnimationUtils.interpolate(
                        AppTray.ALPHA_HIDE_WALLPAPER_INTERPOLATOR, trayProgress));
                appTray.mScene.invalidate();

                // The Desktop and stage fade in together, capped at progress 1.
                float desktopAlpha = Desktop.ALPHA_SHOW_INTERPOLATOR.getInterpolation(
                        Math.min(1, appTrayProgress * 1f));
                mDesktop.mDesktopView.setDescendantAlpha(desktopAlpha);
                mDesktop.mStage.mStageView.setDescendantAlpha(desktopAlpha);
                mDesktop.mScene.invalidate();
                // The gradient alpha follows the tray progress.
                setNavigationBgAlpha(appTrayProgress);
            }


            @Override
            public void onDownSwipe(float velocity) {
                // Switches the resident, hides the tray, and shows the Desktop from the remaining
                // fraction 1 minus progress.
                updateMainViewResident(mDesktop);
                mAppTray.swipeHide(velocity);
                mDesktop.swipeShow(1 - mAppTray.getSwipeAnimationProgress());
                // The gradient ends fully visible.
                setNavigationBgAlpha(1f);
                // Update stats of this
                IddTracking.trackLaunch("apptray", TrackingInput.create("gesture", "swipe_down"),
                        TrackingTarget.DESKTOP);
            }

            @Override
            public void onDownSwipeCanceled(float velocity) {
                // Same 60 percent and velocity rule as the Desktop's down swipe cancel.
                float progress = mAppTray.getSwipeAnimationProgress();
                // Complete the swipe if it got far enough and was not flung back
                if (progress > 0.6f && velocity > -mMinSwipeVelocity) {
                    onDownSwipe(velocity);
                } else {
                    // Restore the AppTray
                    setNavigationBgAlpha(0);
                    // Falling back shows the tray again, hides the gradient and hides the Desktop
                    // from the current progress.
                    mAppTray.swipeShow(velocity);
                    mDesktop.mDesktopPresenter.cancelDelayedStatusBarChanges();
                    mDesktop.swipeHide(progress);
                }
            }
        });

        // When the grid size setting is enabled, the grid size is validated once the
        // AppTray and Desktop models have been loaded. The validation is run on the main
        // thread, or postponed to onStart if the activity has been paused.
        if (mUserSettings.mIsGridSizeSettingEnabled) {
            // Validation waits for both the AppTray and Desktop models.
            ArrayList<Model> models2Wait = new ArrayList<>(2);
            models2Wait.add(mAppTray.mAppTrayModel);
            models2Wait.add(mDesktop.mDesktopModel);
            // The callback's thread is not fixed here, so the validation is posted to the main
            // looper.
            Model.waitForModelsToBeLoaded(models2Wait, () -> {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // States below 6, including paused (5), validate at once; destroyed (8) only
                    // sets the flag for onStart.
                    if (mLifeCycleState < 6) {
                        mDesktop.mDesktopModel.validateGridSizeOnStartup();
                    } else {
                        mShouldValidateGridSizeOnStartup = true;
                    }
                });
            });
        }

        // The first layout runs with the size the scene was created with.
        onSceneSizeChanged(mScene, width, height);

        // Opening a folder posts the animated blur so the folder is laid out before the
        // screenshot; closing fades the resident back in and hides the blur.
        mOpenFolderListener = new FolderOpener.OpenFolderListener.Adapter() {
            @Override
            public void onFolderOpen() {
                post(() -> showBlurredFolderBackground(false));
            }

            @Override
            public void onFolderClosed(boolean aborted) {
                mCurrentMainViewResident.showWithFadeInAnimation();
                mBlurredWallpaperView.hide(shouldShowBlurredWallpaper());
            }
        };
        mFolderOpener.addOpenFolderListener(mOpenFolderListener);
    }

    @Override
    protected void onSceneSizeChanged(Scene scene, int width, int height) {
        // Nothing to lay out for an empty size.
        if (width == 0 || height == 0) {
            return;
        }

        // Margins are refreshed first so the container sizes against the current insets.
        updateSceneMargins();

        // A square size counts as portrait, so 1080x1080 gives false.
        boolean newLandscape = width > height;
        boolean notifyChildrenOfOrientationChange = newLandscape != mLandscape;
        mLandscape = newLandscape;

        final Accessibility accessibility = scene.getAccessibility();
        // Cached for other code that checks whether accessibility is on.
        mAccessibilityEnabled = accessibility != null && accessibility.isEnabled();

        getContainerView().setSizeToParent();
        // Without translucent bars the gradient bitmap is set on each size change.
        if (!mEnableTranslucentSystemBars) {
            mBgGradient.setBitmap(R.drawable.bg_gradient_v2);
        }
        mBgGradient.setSizeToParent();
        mBlurredWallpaperView.layout();

        if (notifyChildrenOfOrientationChange) {
            for (Object viewCreator : PageItemViewFactory.getFactory().mCreators.values()) {
            }
        }

        // Configuration must be updated on all sub-components prior to performing layout.
        mUserSettings.updateConfiguration();
        // Configuration must be current on settings, residents and any open folder before any
        // resident lays out.
        for (MainViewResident resident : mMainViewResidents) {
            resident.updateConfiguration();
        }
        // An open folder takes its grid and page view name from the current resident, then
        // refreshes its grid content and its size and position.
        if (mFolderOpener != null && mFolderOpener.mIsOpen) {
            mFolderOpener.updateConfiguration(mCurrentMainViewResident.getOpenFolderGrid(),
                    mCurrentMainViewResident.getPageViewName());
            if (mFolderOpener.mView != null) {
                mFolderOpener.mView.mGridView.onContentChanged();
            }
            if (mFolderOpener.mView != null) {
                mFolderOpener.mView.updateOpenFolderSizeAndPosition();
            }
        }

        // The current resident positions itself first, and each resident then lays out relative to
        // it.
        mCurrentMainViewResident.setPosition();
        for (MainViewResident resident : mMainViewResidents) {
            resident.layout(mCurrentMainViewResident);
        }
    }

    /**
     * Open dialogs are canceled before the resident hears about the screen turning off.
     */
    public void onScreenOff() {
        mFragmentHandler.cancelOpenDialogIfNeeded();
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onScreenOff();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Any earlier pending retry is dropped first, so only the latest size gets retried.
        stopOnSizeChangedRunnable();

        if (mLifeCycleState == 8) {
            Log.w("MainView", "onSizeChanged failed: " + w + "x" + h + ", lifeCycleState=" + mLifeCycleState);
            return;
        }

        // A zero dimension is logged and ignored.
        if (w == 0 || h == 0) {
            Log.w("MainView", "onSizeChanged failed: " + w + "x" + h);
            return;
        }

        int orientation = getResources().getConfiguration().orientation;
        // Consistent sizes update DisplayData and reach the base class, which lays out the scene;
        // inconsistent ones retry after 5 ms with the same arguments until the orientation
        // settles.
        if (isSystemOrientationConsistent(orientation, w, h)) {
            updateDisplayData(w, h);
            Log.i("MainView", "onSizeChanged: " + w + "x" + h +
                    ", orientation=" + HomeDebug.orientationToString(orientation));
            super.onSizeChanged(w, h, oldw, oldh);
        } else {
            Log.w("MainView", "onSizeChanged failed due to incorrect orientation. Retrying later. "
                    + w + "x" + h + ", orientation=" + HomeDebug.orientationToString(orientation));
            // onSizeChanged is retried after a delay to let the system apply the
            // correct orientation.
            mOnSizeChangedRunnable = () -> {
                // A stop in between nulls the field, so a canceled runnable exits without
                // retrying.
                if (mOnSizeChangedRunnable != null) {
                    Log.w("MainView", "Delayed onSizeChanged: " + w + "x" + h +
                            ", orientation=" + HomeDebug.orientationToString(orientation));
                    onSizeChanged(w, h, oldw, oldh);
                }
            };
            postDelayed(mOnSizeChangedRunnable, 5);
        }
    }

    /**
     * The resident starts before the state becomes 3.
     */
    public void onStart() {
        if (mCurrentMainViewResident != null) {
            mCurrentMainViewResident.onStart();
        }
        mLifeCycleState = 3;
        // A folder left open gets its blurred background back instantly, posted so it runs after
        // the current message.
        if (mFolderOpener != null && mFolderOpener.mIsOpen) {
            post(() -> showBlurredFolderBackground(true));
        }

        // Runs the grid validation deferred from the model load and resets the flag.
        if (mShouldValidateGridSizeOnStartup && mDesktop != null && mDesktop.mDesktopModel != null) {
            mDesktop.mDesktopModel.validateGridSizeOnStartup();
            mShouldValidateGridSizeOnStartup = false;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are dropped before the scene exists and until the fade-in finishes.
        if (mScene == null || mTouchDisabled) {
            return false;
        }

        boolean eventConsumed = false;
        int action = event.getAction();

        // Track last event source to know if the pointer was used or not for navigation mode
        // updates.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_SCROLL) {
            // Only down and scroll events update the source, so the navigation mode switches at
            // the start of an interaction.
            setLastEventSource(event.getSource());
        }

        // Multi touch events go to the current main view resident unless the
        // Google Now page is being dragged.
        if (mScene.isTouchEnabled()
                && event.getPointerCount() > 1 && !mGoogleNowPage.isDragged()) {
            // Multi-touch events are also passed to the current resident here, unless the Google
            // Now page is being dragged.
            mCurrentMainViewResident.onTouchEvent(event);
        }
        // Events for secondary pointers stop here; only pointer index 0 continues.
        if (event.getActionIndex() != 0) {
            return false;
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mTouching = true;
                mKeyboardFocusManager.setLastFocused(null);
                mCancelTouchWhenStartDraggingGoogleNowPage = true;
                // Routing to the Google Now page is decided once per gesture, at the down event,
                // from availability, the user setting, the resident's page and touch being
                // enabled.
                mSendTouchEventsToGoogleNowPage = mGoogleNowPage.isAvailable()
                        && mUserSettings.isGoogleNowPageOnDesktopEnabled()
                        && mCurrentMainViewResident.isOnPageNextToGoogleNowPage()
                        && mScene.isTouchEnabled();
                // Gives the page a reference to this view; the detector feeding below checks it.
                mGoogleNowPage.mMainView = this;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The primary pointer going up ends the touch.
                event.setAction(MotionEvent.ACTION_UP);
                // Past the index check, a pointer-up can only be for pointer 0, so it is rewritten
                // as an up and ends the touch for the code below.
                mTouching = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouching = false;
                break;

            default:
                break;
        }

        // While routed, events go to the page's detector only while it is dragged or the resident
        // is prepared to show it; otherwise routing stops for the rest of the gesture.
        if (mSendTouchEventsToGoogleNowPage) {
            if (mGoogleNowPage.isDragged() || mCurrentMainViewResident.isPreparedToShowGoogleNowPage()) {
                // Feed the event to the gesture detector of the Google Now page
                if (mGoogleNowPage.mAttachHelper != null && mGoogleNowPage.mMainView != null
                        && mGoogleNowPage.mGoogleNowGestureDetector != null) {
                    // The detector is driven directly from raw screen coordinates, so view
                    // translations do not affect the thresholds.
                    GoogleNowGestureDetector detector = mGoogleNowPage.mGoogleNowGestureDetector;
                    // A null wrapper skips feeding the detector but the consumption checks below
                    // still run.
                    TouchEvent touchEvent = TouchEvent.obtain(event);
                    if (touchEvent != null) {
                        switch (touchEvent.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN: {
                                // A press records its start point, sets the pressed state, and
                                // resets the outside-slop flag.
                                float rawX = touchEvent.mMotionEvent.getRawX();
                                float rawY = touchEvent.mMotionEvent.getRawY();
                                detector.mPressX = rawX;
                                detector.mPressY = rawY;
                                detector.mLastX = rawX;
                                detector.mState = GoogleNowGestureDetector.TouchState.PRESSED;
                                detector.gestureEvent(GoogleNowGestureDetector.GestureEvent.PRESSED);
                                detector.mDraggingOutsideDragSlop = false;
                                break;
                            }
                            case MotionEvent.ACTION_UP:
                                // A release is ignored while resting; a release still in the
                                // pressed state reports the press event again before the touch
                                // ends.
                                if (detector.mState != GoogleNowGestureDetector.TouchState.RESTING) {
                                    detector.mLastX = touchEvent.mMotionEvent.getRawX();
                                    if (detector.mState == GoogleNowGestureDetector.TouchState.PRESSED) {
                                        detector.gestureEvent(GoogleNowGestureDetector.GestureEvent.PRESSED);
                                    }
                                    detector.handleTouchEnd();
                                    detector.gestureEvent(GoogleNowGestureDetector.GestureEvent.RELEASED);
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (detector.mState != GoogleNowGestureDetector.TouchState.RESTING) {
                                    float rawX = touchEvent.mMotionEvent.getRawX();
                                    float rawY = touchEvent.mMotionEvent.getRawY();
                                    detector.mLastX = rawX;
                                    if (detector.mState == GoogleNowGestureDetector.TouchState.PRESSED
                                            || detector.mState == GoogleNowGestureDetector.TouchState.DISABLED_DRAG) {
                                        // Drag starts once the squared distance passes the squared
                                        // slop. Example: dx 12 and dy 5 give 144 plus 25 = 169;
                                        // with a squared slop of 64 that passes, and since 144 is
                                        // greater than 25 the state becomes dragging.
                                        int dx = (int) (rawX - detector.mPressX);
                                        int dy = (int) (rawY - detector.mPressY);
                                        int dxSquared = dx * dx;
                                        int dySquared = dy * dy;
                                        if (dxSquared + dySquared > detector.mTouchSlopSq) {
                                            // Horizontal movement starts a drag
                                            if (dxSquared > dySquared) {
                                                // Only mostly horizontal movement switches to
                                                // dragging.
                                                detector.mState = GoogleNowGestureDetector.TouchState.DRAGGING;
                                            }
                                            // Only dragging to the right, rawX greater than the
                                            // press point, reports a started drag and records its
                                            // start.
                                            if (detector.mState == GoogleNowGestureDetector.TouchState.DRAGGING
                                                    && rawX > detector.mPressX) {
                                                detector.gestureEvent(GoogleNowGestureDetector.GestureEvent.STARTED_DRAGGING);
                                                detector.mDragStartX = rawX;
                                                detector.mDraggingOutsideDragSlop = false;
                                            } else if (Math.abs(dy) > detector.mDragSlop) {
                                                // Otherwise a vertical movement beyond the drag slop
                                                // disables the drag for this touch.
                                                detector.mState = GoogleNowGestureDetector.TouchState.DISABLED_DRAG_OUTSIDE_DRAG_SLOP;
                                            } else if (detector.mState == GoogleNowGestureDetector.TouchState.PRESSED) {
                                                // A small non-horizontal move from the pressed state
                                                // becomes a disabled drag, reported once.
                                                detector.mState = GoogleNowGestureDetector.TouchState.DISABLED_DRAG;
                                                detector.gestureEvent(GoogleNowGestureDetector.GestureEvent.STARTED_DISABLED_DRAG);
                                            }
                                        }
                                    }
                                    // Every move while dragging reports a drag, and marks once
                                    // when the horizontal distance has passed the drag slop.
                                    if (detector.mState == GoogleNowGestureDetector.TouchState.DRAGGING) {
                                        if (!detector.mDraggingOutsideDragSlop
                                                && Math.abs((int) (rawX - detector.mPressX)) > detector.mDragSlop) {
                                            detector.mDraggingOutsideDragSlop = true;
                                        }
                                        detector.gestureEvent(GoogleNowGestureDetector.GestureEvent.DRAGGED);
                                    }
                                }
                                break;
                            default:
                                // Any other action, such as cancel, ends the touch as canceled.
                                detector.handleTouchEnd();
                                detector.gestureEvent(GoogleNowGestureDetector.GestureEvent.CANCELED);
                                break;
                        }
                    }
                }

                // Let the Google Now Page consume the event if we're currently dragging it.
                eventConsumed = mGoogleNowPage.isDragged() && mGoogleNowPage.isVisible();

                // Touched items on the resident are canceled once per gesture when the page starts
                // dragging, so they do not also react.
                if (mCancelTouchWhenStartDraggingGoogleNowPage && mGoogleNowPage.isDragged()) {
                    // Cancel the touch on touched items once the Google Now page starts
                    // being dragged, and only once per touch.
                    mCurrentMainViewResident.cancelTouchOnTouchedItems();
                    mCancelTouchWhenStartDraggingGoogleNowPage = false;
                }
            } else {
                // No point trying again until next touch event.
                mSendTouchEventsToGoogleNowPage = false;
            }
        }

        // Events not consumed by the page go through the scene's normal handling.
        if (!eventConsumed) {
            eventConsumed = super.onTouchEvent(event);
        }

        // While the page is dragged, any down-swipe tracking on the resident is canceled so the
        // two gestures do not compete.
        if (mSendTouchEventsToGoogleNowPage && mGoogleNowPage.isDragged()) {
            mCurrentMainViewResident.cancelOngoingDownSwipeTrackingIfNeeded();
        }

        return eventConsumed;
    }

    @Override
    public void onViewWrapperFocusEvent(ViewWrappersRoot root, int event, ViewWrapper wrapper,
            View view, int direction) {
        // Events 0 and 3 act; 1 and 2 are accepted and ignored; any other value throws.
        switch (event) {
            case 0:
                // A wrapper listening for defocus can veto the focus move by returning false.
                if (wrapper instanceof KeyboardViewDefocusedListener) {
                    if (!((KeyboardViewDefocusedListener) wrapper).onDefocused(view)) {
                        return;
                    }
                }
                // Focus moves to the next scene component if the focus manager finds one in that
                // direction.
                Component next = mKeyboardFocusManager.getNext(direction);
                if (next != null) {
                    requestFocus();
                    mKeyboardFocusManager.focus(next, direction);
                } else {
                    // Otherwise the platform focus finder searches the whole window from this
                    // view.
                    View newView = null;

                    View rootView = getRootView();

                    if (rootView instanceof ViewGroup) {
                        newView = FocusFinder.getInstance().findNextFocus((ViewGroup) rootView,
                                this, direction);
                    }

                    boolean focusInside = false;
                    if (newView != null) {
                        // A found view that belongs to a wrapper of this root still counts as
                        // inside.
                        focusInside = root.findViewWrapper(newView) != null;
                    }

                    // Focus leaves to a view outside the scene and the keyboard focus manager lets
                    // go; otherwise focus returns to the root.
                    if (newView != null && !focusInside) {
                        newView.requestFocus();
                        mKeyboardFocusManager.clearFocus();
                    } else {
                        root.returnFocus();
                    }
                }
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                mKeyboardFocusManager.clearFocus();
                break;
            default:
                throw new IllegalArgumentException("Unknown event " + event);
        }
    }

    @Override
    public void onWallpaperOffsetChange(float xOffset, float yOffset) {
        // Keeps the blurred image aligned with the wallpaper scroll position.
        mBlurredWallpaperView.updateOffsets(xOffset, yOffset);
    }

    /**
     * Open the Widget option menu for the specified package.
     */
    public final void openCuiWidgetsMenuForPackage(final UserPackage userPackage) {
        // Uses menu type 2, the same type the widget picker requested state uses, limited to the
        // given package.
        mFragmentHandler.showDesktop();
        mDesktop.mDesktopPresenter.openCuiMenuIfIsAllowed(2, 1, 1, userPackage, false);
    }

    @Override
    public void setLastEventSource(int source) {
        // Reactions happen only when the source class changes; for example touchscreen to mouse
        // stays pointer class and changes nothing, while touchscreen to keyboard does.
        final int lastSource = mLastEventSource;
        mLastEventSource = source;

        // Update if mouse and touch etc. class was used.
        if ((source & InputDevice.SOURCE_CLASS_MASK) != (lastSource & InputDevice.SOURCE_CLASS_MASK)) {
            // Switching to a pointer clears keyboard focus and disallows it; switching away allows
            // it again.
            final boolean isPointer = isPointerClassEvent(source);

            // Update keyboard focus manager getting input
            if (mKeyboardFocusManager != null) {
                if (isPointer) {
                    mKeyboardFocusManager.clearFocus();
                }
                mKeyboardFocusManager.mFocusAllowed = !isPointer;
            }

            // Main view residents need to get updates as well.
            for (MainViewResident resident : mMainViewResidents) {
                // Every resident is told the new mode.
                resident.onPointerNavigationModeChanged(isPointer);
            }
        }
    }

    /**
     * Every resident hears the window focus change, not just the current one.
     */
    public void setWindowFocused(boolean hasFocus) {
        // Forward the window focus change to all main view residents.
        for (MainViewResident resident : mMainViewResidents) {
            resident.setWindowFocused(hasFocus);
        }
    }

    /**
     * Opens the AppTray presenter
     */
    public void showAppTray() {
        // Switches with animation and hides the navigation gradient.
        updateMainViewResident(mViewSwitcher.setAppTray(true));
        prepareForApptrayLaunch();
    }

    /**
     * Shows the gradient again when translucent bars are off, animated as requested.
     */
    public void showDesktop(boolean animate) {
        updateMainViewResident(mViewSwitcher.setDesktop(animate));
        if (!mEnableTranslucentSystemBars) {
            mBgGradient.show(animate);
        }
        mScene.invalidate();
    }


    public final void startSearch(String initialQuery, boolean selectInitialQuery,
            Bundle appSearchData) {
        // Ignored before the scene has been created.
        if (mViewSwitcher == null || mCurrentMainViewResident == null) {
            return;
        }

        mCurrentMainViewResident.startSearch(initialQuery, selectInitialQuery, appSearchData);
    }

    /**
    * Clears the accessibility focus of the scene and of external views on announcements
    * and focus changes.
    */
    private final class HomeAccessibilityDelegate extends AccessibilityDelegate {

        /**
         * Remembers whether the last announcement came from a widget, so the next non-widget
         * announcement clears focus.
         */
        private boolean mPreviousAnnouncementWasFromWidget = false;

        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            // For announcements: while hovered, only other views' accessibility focus is cleared;
            // otherwise, when a child view may hold focus or a widget announcement is followed by
            // a non-widget one, both other views and the scene are cleared.
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                HomeAccessibility homeAccessibility = ((HomeAccessibility) mScene.getAccessibility());
                boolean isCurrentAnnouncementFromWidget = homeAccessibility.mCurrentAnnouncementFromWidget;
                if (mIsHovered) {
                    clearAccessibilityFocusFromExternalViews();
                } else if (mChildViewHasAccessibilityFocus ||
                        (mPreviousAnnouncementWasFromWidget && !isCurrentAnnouncementFromWidget)) {
                    // We should clear the accessibility focus if a view outside of the
                    // scene might have it or if the previous announcement was from a widget (which
                    // uses a separate accessibility delegate) and the current one is not.
                    mChildViewHasAccessibilityFocus = false;
                    clearAccessibilityFocusFromExternalViews();
                    clearSceneAccessibilityFocus(mScene);
                }
                mPreviousAnnouncementWasFromWidget = isCurrentAnnouncementFromWidget;
            }
            // When a wrapped view's root takes accessibility focus without hovering, the scene's
            // own focus is cleared.
            if (!mIsHovered
                    && event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED &&
                    child instanceof ViewWrappersRoot.RootView) {
                clearSceneAccessibilityFocus(mScene);
            }
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }

        @Override
        public void sendAccessibilityEvent(View host, int eventType) {
            // A hover enter marks a child view as possibly holding accessibility focus.
            if (eventType == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
                mChildViewHasAccessibilityFocus = true;
            }
            super.sendAccessibilityEvent(host, eventType);
        }
    }


    /**
     * Replays a home press queued during a transfer once the transfer ends; the other callbacks do
     * nothing.
     */
    private final class MainViewTransferViewListener implements TransferView.TransferViewListener {

        /**
         * Holds the value of the last queued press, so only one press is replayed.
         */
        private boolean isHomeScreenInFront;

        @Override
        public void onTransferStart(Transferable transferable) {

        }

        @Override
        public void onTransferDragStarted(Transferable transferable) {

        }

        @Override
        public void onTransferDropAnimationFinished() {

        }

        @Override
        public void onTransferEnd() {
            // The replay handles the press and then deregisters, so later transfers do not repeat
            // it.
            handleHomeButtonPressed(isHomeScreenInFront);
            mTransferView.removeTransferListener(MainViewTransferViewListener.this);
        }

        void queueHomeButtonPressForTransfer(boolean isHomeScreenInFront) {
            // Removing before adding keeps the listener registered once even when presses are
            // queued repeatedly.
            mTransferView.removeTransferListener(this);
            this.isHomeScreenInFront = isHomeScreenInFront;
            mTransferView.addTransferListener(this);
        }
    }

    /**
     * Returns the skin's resources whenever a skin is loaded and the base context's otherwise,
     * checked on each call.
     */
    private static final class SkinnedContextResources extends ContextWrapper {
        public SkinnedContextResources(Context base) {
            super(base);
        }

        @Override
        public Resources getResources() {
            Resources res = HomeApplication.getSkinnedResources();
            if (res != null) {
                return res;
            } else {
                return super.getResources();
            }
        }
    }
}
