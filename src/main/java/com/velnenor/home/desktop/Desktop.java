/*
 * Assembles and drives the home screen's desktop. The constructor builds a Stage, a
 * DesktopPresenter, a DesktopAdapter and a DesktopView around the shared DesktopModel and links
 * them through listener registrations, which onDestroy undoes. Lifecycle, focus, touch and
 * transfer callbacks are forwarded to the presenter, the view and the stage, while show, hide and
 * the swipe methods run alpha animations held in mDesktopAnim and mStageAnim. Presenter state
 * changes drive stage visibility, stage edit mode, the blurred wallpaper and the floating CUI
 * button, and ItemLocationManager broadcasts where an assist widget sits.
 */
package com.velnenor.home.desktop;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.KeyboardFocusManager;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.grid.Grid;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.DisplayData;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeKeyboardFocusManager;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.LifeCycleBase;
import com.velnenor.home.R;
import com.velnenor.home.RemoveDuplicatesManager;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.data.ItemInsideFolder;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.deletearea.screenwrapper.DeleteDropZoneScreenWrapper;
import com.velnenor.home.deletearea.screenwrapper.DeleteDropZoneWrapper;
import com.velnenor.home.desktop.cui.CuiMenu;
import com.velnenor.home.desktop.cui.CuiPresenter;
import com.velnenor.home.desktop.preview.WallpaperPreviewView;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.folder.FolderOpener;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.FunctionIconHandler;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.search.HomeSearchManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.AppContextMenuManager;
import com.velnenor.home.stage.Stage;
import com.velnenor.home.stage.StageAdapter;
import com.velnenor.home.stage.StageGridHandler;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.stage.StagePresenter;
import com.velnenor.home.stage.StageView;
import com.velnenor.home.stage.dynamic.DynamicStageView;
import com.velnenor.home.statistics.StatisticsManager;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageView;
import com.velnenor.home.ui.pageview.PageViewGroup;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.LayoutUtils;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Acts as a main view resident, observes both the desktop model and the stage model, listens to
 * user settings and receives items transferred from the app tray. Most fields are assigned once in
 * the constructor; mCuiFabView is the exception, since it is cleared in onDetach and onDestroy and
 * rebuilt by onActivityCreated.
 */
public final class Desktop extends LifeCycleBase implements ModelObserver, UserSettings.UserSettingsListener, MainViewResident, ItemTransferredFromAppTrayListener {

    /**
     * Component whose presence in either the desktop model or the stage model makes onModelChanged
     * keep an invisible accessibility proxy view in the scene's view hierarchy.
     */
    private static final ActivityItem PLAY_STORE_ACTIVITY =
            new ActivityItem("com.android.vending", "com.android.vending.AssetBrowserActivity");

    /**
     * Shared by both CUI FAB animations, the one that shows the button and the one that hides it.
     */
    private static final Interpolator MOVE_ITEM_ANIM_INTERPOLATOR =
            HomeAnimationUtils.getDecelerateInterpolator();

    /**
     * Eases the desktop fade-out in hide and swipeHide, and maps raw gesture progress to alpha in
     * swipeHideProgress.
     */
    private static final Interpolator ALPHA_HIDE_INTERPOLATOR =
            new DecelerateInterpolator(1.5f);

    /**
     * Eases the desktop fade-in in show and swipeShow.
     */
    public static final Interpolator ALPHA_SHOW_INTERPOLATOR = new AccelerateInterpolator(1.0f);

    public final DesktopModel mDesktopModel;
    public DesktopPresenter mDesktopPresenter;
    public DesktopAdapter mDesktopAdapter;
    public DesktopView mDesktopView;
    /**
     * Current show or hide animation of the desktop view; the finish runnables null it and
     * abortAnimations removes it from the scene. showWithFadeInAnimation reads it to avoid
     * restarting a fade-in that is already running.
     */
    protected HomeAnimationUtils.ShowHideAnimation mDesktopAnim;
    /**
     * Fade of the top CUI grid view, created only while isCuiMenuState accepts the presenter
     * state.
     */
    protected ComponentAnimation mCuiGridViewAnim;
    protected ComponentAnimation mStageAnim;
    /**
     * Wrapper of the floating button that opens the CUI menu. It is null after onDetach or
     * onDestroy until onActivityCreated rebuilds it, and stays null when createCuiFab finds no
     * activity context.
     */
    ViewWrapper mCuiFabView;

    public final Stage mStage;

    /**
     * Reference passed to the last layout call, reused by the model-loaded runnable to relayout
     * once data is available; it stays null until layout runs.
     */
    MainViewResident mLayoutReference;

    private final HomeWallpaperManager mHomeWallpaperManager;

    /**
     * Deferred configuration step, registered with the model only when the model was not yet
     * loaded at construction; onDestroy unregisters it if it is still pending.
     */
    private Runnable mOnModelLoadedRunnable;

    private final AppContextMenuManager mAppContextMenuManager;

    /**
     * Intended visibility of the CUI FAB, kept apart from the view itself so showCuiFab and
     * hideCuiFab can skip redundant work and onActivityCreated can restore the state after the
     * button is rebuilt.
     */
    private boolean mCuiFabIsVisible = true;

    private ComponentAnimation mCuiFabAnimation;

    final DeleteDropZoneScreenWrapper mDeleteDropZoneScreenWrapper;

    /**
     * Receives every event passed to onTouchEvent, with the presenter as its listener.
     */
    private ScaleGestureDetector mScaleGestureDetector;

    /**
     * Invisible focus target placed in the desktop view; a keyboard focus event of type 2 on it
     * opens the CUI menu.
     */
    CuiFocusComponent mCuiFocusComponent;

    ItemLocationManager mItemLocationManager;

    private final Component mContainerView;
    /**
     * Bound to the main looper, so assist notifications posted from
     * onTransferDropAnimationFinished run on the UI thread after the current call returns.
     */
    final Handler mNotifyAssistHandler;
    private final FolderOpener mFolderOpener;
    private final FolderManager mFolderManager;
    private final RemoveDuplicatesManager mRemoveDuplicatesManager;
    private final HomeKeyboardFocusManager mKeyboardFocusManager;
    private final UserSettings mUserSettings;
    private final BlurredWallpaperView mBlurredWallpaperView;
    private StagePresenter.StagePresenterListener mStagePresenterListener;
    public final TransferView mTransferView;
    /**
     * Starts the widget host listening once the model has loaded; registered in onActivityCreated
     * and removed in onDetach and onDestroy.
     */
    private Runnable mOnModelLoadedRunnableStartAppWidgetListener;
    final FragmentHandler mFragmentHandler;
    final Context mApplicationContext;
    public final Scene mScene;
    private Animation.Listener mCuiFabAnimationListener;

    /**
     * Order matters here: the stage is built first because its grid, view and presenter are
     * referenced later, the desktop grid exists only when the model is already loaded, and the
     * presenter must exist before the adapter, the view and the listeners that point to it. While
     * the model is still loading, grid stays null and scene touch stays off until the loaded
     * runnable turns it back on.
     */
    public Desktop(final Scene scene, final Context applicationContext,
            PackageHandler packageHandler, ResourceHandler resourceHandler, TipManager tipManager,
            StatisticsManager statisticsManager, TransferView transferView,
            final Component containerView, DialogHandler dialogHandler,
            ItemCreator itemCreator, HomeKeyboardFocusManager keyboardFocusManager,
            FolderOpener folderOpener, Component cuiFabContainerView,
            AdvWidgetExceptionHandler advWidgetExceptionHandler, IntentHandler intentHandler,
            FragmentHandler fragmentHandler, FolderManager folderManager,
            AppContextMenuManager appContextMenuManager) {

        mContainerView = cuiFabContainerView;

        mScene = scene;

        mApplicationContext = applicationContext;
        mTransferView = transferView;
        mFolderOpener = folderOpener;
        mFolderManager = folderManager;
        mAppContextMenuManager = appContextMenuManager;
        mKeyboardFocusManager = keyboardFocusManager;
        mFragmentHandler = fragmentHandler;

        mNotifyAssistHandler = new Handler(Looper.getMainLooper());

        mRemoveDuplicatesManager = new RemoveDuplicatesManager();

        // The application context must be the HomeApplication instance; any other context makes
        // this cast throw a ClassCastException.
        HomeApplication application = (HomeApplication) mApplicationContext;

        // One instance is shared by the adapter and the view created further down.
        DesktopTouchConsumedHandler desktopTouchConsumedHandler =
                new DesktopTouchConsumedHandler();

        mUserSettings = application.mUserSettings;
        mHomeWallpaperManager = HomeApplication.getHomeWallpaperManager(mApplicationContext);
        mBlurredWallpaperView = (BlurredWallpaperView)
                scene.findById(R.id.blurred_wallpaper_view);

        // Gesture detector for the search swipe gesture.
        Resources applicationResources = mScene.getContext().getResources();

        DownUpSwipeGestureDetector downUpSwipeGestureDetector =
                new DownUpSwipeGestureDetector(scene.getContext());

        // The detector's top margin is the dimension resource plus the current top inset; for
        // example a 48 px resource with a 24 px inset gives 72 px.
        downUpSwipeGestureDetector.mTopMargin =
                applicationResources.getDimensionPixelSize(R.dimen.search_gesture_top_margin)
                        + DisplayData.getTopInset();

        // The stage grid comes from the user settings' grid data, so it is available whether or
        // not the desktop model has loaded.
        Grid stageGrid = StageGridHandler.getDefaultStageGrid(scene, mUserSettings.mDesktopGridData);
        Stage stage = new Stage(scene, mApplicationContext, packageHandler, resourceHandler,
                statisticsManager, stageGrid, mTransferView, itemCreator,
                mFolderOpener, mUserSettings, intentHandler, dialogHandler, fragmentHandler,
                downUpSwipeGestureDetector, appContextMenuManager);
        // Lets onModelChanged react to stage model changes too, so the proxy view follows items on
        // the stage as well as on the desktop.
        stage.mStageModel.addModelObserver(this);

        // Maps stage events onto the desktop presenter: entering and leaving stage edit mode
        // switch the presenter between states 2 and 1, a dragged removable item shows the delete
        // drop zone, and transfer mode is mirrored.
        mStagePresenterListener = new StagePresenter.StagePresenterListener() {
            @Override
            public void onEditModeEnter() {
                // Only a presenter in normal state moves to state 2, so a repeated enter event
                // does not override a state already set.
                if (mDesktopPresenter.isInNormalState()) {
                    mDesktopPresenter.setState(2);
                    mDesktopPresenter.updateTopComponentsVisibility(
                            mTransferView.isInTransfer(), false);
                }
            }

            @Override
            public void onEditModeExit() {
                // Any state other than normal is returned to state 1.
                if (!mDesktopPresenter.isInNormalState()) {
                    mDesktopPresenter.setState(1);
                }
            }

            @Override
            public void onItemDragged(Item item) {
                // The drop zone appears only for items that report themselves removable, and its
                // cancellable flag follows the transfer view.
                if (item.isRemovable()) {
                    mDeleteDropZoneScreenWrapper.show(mTransferView.isCancellable());
                }
            }

            @Override
            public void onTransferModeEnter() {
                mDesktopPresenter.enterTransferMode();
            }

            @Override
            public void onTransferModeExit() {
                mDesktopPresenter.exitTransferMode();
            }
        };
        stage.mStagePresenter.mListeners.add(mStagePresenterListener);
        // The stage view joins the same container that later receives the CUI FAB, which
        // layoutCuiFab places relative to this stage view.
        cuiFabContainerView.addChild(stage.mStageView);
        mStage = stage;

        mDesktopModel = application.getDesktopModel();
        mDesktopModel.setResourceHandler(resourceHandler);

        Grid grid = null;

        // A loaded model yields the grid at once and configures the stage with it; otherwise the
        // presenter and view receive a null grid and get the real one through updateConfiguration
        // when loading ends.
        if (mDesktopModel.isLoaded()) {
            GridData data = mDesktopModel.getGridData();
            grid = DesktopPresenter.createDesktopGrid(mApplicationContext, data);
            mStage.updateConfiguration(grid, data);
        } else {
            // Touch stays disabled until the runnable below, or onResume once the model is loaded,
            // enables it again, so no input reaches views built without a grid.
            scene.disableTouch();
            mOnModelLoadedRunnable = () -> {
                updateConfiguration();
                // mLayoutReference is set only by layout. If no layout has run before
                // loading finishes, the runnable skips the relayout.
                if (mLayoutReference != null) {
                    layout(mLayoutReference);
                }
                scene.enableTouch();
            };
            mDesktopModel.addOnLoadedRunnable(mOnModelLoadedRunnable);
        }

        // Registered after the stage observer, so changes in either model reach onModelChanged.
        mDesktopModel.addModelObserver(this);
        mItemLocationManager = new ItemLocationManager(mApplicationContext);

        mDesktopPresenter = new DesktopPresenter(scene, mDesktopModel, statisticsManager,
                mTransferView, packageHandler, grid, containerView, dialogHandler, itemCreator,
                keyboardFocusManager, tipManager, advWidgetExceptionHandler, mUserSettings,
                intentHandler, mFragmentHandler, appContextMenuManager, mItemLocationManager,
                HomeApplication.getHomeWallpaperManager(mScene.getContext()));

        mDesktopAdapter = new DesktopAdapter(scene, mDesktopModel, mDesktopPresenter,
                desktopTouchConsumedHandler, mUserSettings);
        // The adapter observes the model directly; onDestroy removes this registration before the
        // presenter is destroyed.
        mDesktopModel.addModelObserver(mDesktopAdapter);
        DesktopModel model = mDesktopModel;
        DesktopPresenter presenter = mDesktopPresenter;
        // The presenter receives widget id updates from the model through this list, which
        // onDestroy removes it from.
        model.mUpdateWidgetIdsListeners.add(presenter);

        // Setup the folder opener change listener
        folderOpener.addOpenFolderListener(new FolderOpener.OpenFolderListener() {

            @Override
            public void onFolderOpen() {
                mItemLocationManager.setUserInteracting(true);
            }

            @Override
            public void onFolderItemLongPressed(Item item) {}

            @Override
            public void onUninstall(Item item) {}

            @Override
            public void onFolderClosed(boolean modelChanged) {
                mItemLocationManager.setUserInteracting(false);
            }
        });

        mDesktopPresenter.setFolderOpener(folderOpener);
        mDesktopPresenter.addAppTrayButtonClickListener(mAppTrayButtonClickListener);
        // Items added through the stage presenter are handed to the desktop presenter.
        stage.mStagePresenter.setAddItemListener(mDesktopPresenter);

        // ItemLocationManager ignores setUserInteracting until both presenters are assigned here.
        mItemLocationManager.mDesktopPresenter = mDesktopPresenter;
        mItemLocationManager.mStagePresenter = stage.mStagePresenter;

        // The grid passed here is null when the model had not loaded at construction.
        mDesktopView = new DesktopView(mScene, grid, mUserSettings, desktopTouchConsumedHandler,
                mDesktopPresenter.mCuiPresenter, downUpSwipeGestureDetector);

        mDesktopView.addInteractionListener(mDesktopPresenter);
        mDesktopView.addPageViewGroupListener(mDesktopPresenter);
        mDesktopView.mTouchListeners.add(mDesktopPresenter);
        mDesktopView.mSelectionListeners.add(mDesktopPresenter);
        mDesktopView.mSelectHomePageListener = mDesktopPresenter;
        mDesktopView.mDeletePageListener = mDesktopPresenter;
        mDesktopView.setResizableFrameListener(mDesktopPresenter);
        // DesktopViewFocusListener is an inner class of DesktopPresenter, so it is created through
        // the presenter instance.
        mDesktopView.mDesktopFocusListener =
                presenter.new DesktopViewFocusListener();

        // Applies the current system bar insets before the first layout; layout repeats the same
        // call each time it runs.
        updateStatusAndNavBarMargins();

        // Added to the desktop view so keyboard focus can land on it and open the CUI menu; layout
        // places it against the desktop view.
        mCuiFocusComponent = new CuiFocusComponent(mScene);
        mCuiFocusComponent.setName("CuiFocusComponent");
        mDesktopView.addChild(mCuiFocusComponent);

        mScaleGestureDetector = new ScaleGestureDetector(mApplicationContext,
                mDesktopPresenter);

        // Whenever the CUI presenter notifies its listeners, the stage is shown with animation.
        mDesktopPresenter.mCuiPresenter.addListener(() -> showStage(true));

        // Keeps the stage, the FAB, the focus component and the wallpaper blur in step with
        // presenter state changes.
        DesktopPresenter.DesktopPresenterListener presenterListener =
                new DesktopPresenter.DesktopPresenterListener() {
            @Override
            public void onGridSizeChanged() {
                // In the CUI preview submenu state the grid is updated without the assist
                // broadcast and content refresh that updateHomeGrid triggers.
                updateConfiguration(false, !mDesktopPresenter.isInCuiPreviewSubMenuState());
            }

            @Override
            public void onItemDragged() {
                // A drag that starts while isCuiMenuState accepts the current state closes the CUI
                // menu and shows the stage again.
                if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
                    mDesktopPresenter.mCuiPresenter.hide();
                    showStage(true);
                }
            }

            @Override
            public void onStateChanged(int oldState, int newState, boolean animated) {

                // Handle the Stage visibility based on state change.
                switch (oldState) {
                    case 2:
                        setCuiFabVisible(false, true, false);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        if (!DesktopPresenter.isCuiMenuState(newState)) {
                            showStage(animated);
                            mCuiFocusComponent.setVisible(true);
                        }
                        if (newState == 2) {
                            // The FAB appears only when the presenter allows the CUI menu to open,
                            // animated and without force.
                            setCuiFabVisible(mDesktopPresenter.canOpenCuiMenu(),
                                    true, false);
                        }
                        break;
                    default:
                        break;
                }

                // Handle the Stage edit mode based on state change.
                StagePresenter stagePresenter = mStage.mStagePresenter;
                switch (newState) {
                    case 1:
                        if (stagePresenter.mIsInEditMode) {
                            stagePresenter.exitEditMode();
                        }
                        mFragmentHandler.setBlurredWallpaperVisibility(false);
                        break;
                    case 2:
                        // During a transfer the FAB is left as it is; onTransferEnd sets it once
                        // the drag has finished.
                        if (!mTransferView.isInTransfer()) {
                            setCuiFabVisible(mDesktopPresenter.canOpenCuiMenu(),
                                    true, false);
                        }
                        if (!stagePresenter.mIsInEditMode) {
                            stagePresenter.enterEditMode();
                        }
                        mFragmentHandler.setBlurredWallpaperVisibility(true);
                        break;
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // A move between two states that isCuiMenuState accepts skips this block,
                        // so the stage is not hidden a second time.
                        if (!DesktopPresenter.isCuiMenuState(oldState)) {
                            mCuiFocusComponent.setVisible(false);
                            mDeleteDropZoneScreenWrapper.hide();
                            hideStage(true);
                            if (!stagePresenter.mIsInEditMode) {
                                stagePresenter.enterEditMode();
                                mFragmentHandler.setBlurredWallpaperVisibility(true);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onTransferModeEnter() {
                mStage.mStagePresenter.enterTransferMode();
            }

            // Clears the stage's transfer flag directly and notifies the stage listeners only
            // outside stage edit mode. Those listeners include mStagePresenterListener, whose
            // onTransferModeExit calls back into mDesktopPresenter.exitTransferMode.
            @Override
            public void onTransferModeExit() {
                StagePresenter stagePresenter = mStage.mStagePresenter;
                if (stagePresenter.mInTransferMode) {
                    stagePresenter.mInTransferMode = false;
                    if (!stagePresenter.mIsInEditMode) {
                        for (StagePresenter.StagePresenterListener listener
                                : stagePresenter.mListeners) {
                            listener.onTransferModeExit();
                        }
                    }
                }
            }
        };
        mDesktopPresenter.mListeners.add(presenterListener);

        // Gives the presenter the desktop view as its page group, drop target view and desktop
        // view reference before any drag can reach it.
        mDesktopPresenter.setPageViewGroup(mDesktopView);

        mDesktopPresenter.mDropTarget.mDesktopView = mDesktopView;
        mDesktopPresenter.mDesktopView = mDesktopView;
        // Tags the desktop view with the presenter's drop target under this key, and with the
        // background drop target property on the next line.
        mDesktopPresenter.mDesktopView.setProperty("DropTarget.DropTarget",
                mDesktopPresenter.mDropTarget);
        mDesktopPresenter.mDesktopView.setProperty("DropTarget.IsBackgroundDropTarget");
        mDesktopPresenter.mDesktopView.setPageIndicatorView(
                mDesktopPresenter.mPageIndicatorView);

        mDesktopPresenter.mDesktopView.mItemViewChangeListener = mDesktopPresenter;

        // If the presenter already wants a loading indicator, the view shows its progress bar
        // right away.
        if (mDesktopPresenter.mShowLoadingProgress) {
            mDesktopPresenter.mDesktopView.showProgressBar();
        }

        DynamicStageView stageView = mStage.mStageView;

        mDesktopPresenter.mDesktopView.mStageView = stageView;

        mStage.mStagePresenter.addAppTrayButtonClickListener(mAppTrayButtonClickListener);

        // Built after the desktop view because it takes it as an argument; the presenter then gets
        // the same wrapper.
        mDeleteDropZoneScreenWrapper = new DeleteDropZoneWrapper(
                scene,
                mDesktopView,
                dialogHandler,
                fragmentHandler
        );

        mDesktopPresenter.mDeleteDropZoneScreenWrapper = mDeleteDropZoneScreenWrapper;

        // The FAB starts hidden; if no activity context exists yet, it stays null until
        // onActivityCreated builds it.
        createCuiFab(cuiFabContainerView, false);

        // Guarded by mListening, so repeated runs start the widget host only once.
        mOnModelLoadedRunnableStartAppWidgetListener = () -> {
            HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (!appWidgetManager.mListening) {
                appWidgetManager.mListening = true;
                appWidgetManager.mHomeAppWidgetHost.startListening();
            }
        };

        // Registered last, after every object that the settings callbacks use has been created.
        mUserSettings.addUserSettingsListener(this);
    }

    /**
     * Inflates the FAB layout, tints it with the theme accent color and wraps it for the scene,
     * returning early without an activity context. Visibility is set with force so the flag and
     * the view agree before the wrapper joins the container. The listener resets alpha and scale
     * to 1 after each animation, so a later show without animation starts at full size and
     * opacity.
     */
    @SuppressLint("NewApi")
    private void createCuiFab(final Component containerView, boolean isVisible) {
        if (mFragmentHandler.getActivityContext() == null) {
            return;
        }
        View inflatedView = ViewWrapper.inflate(mApplicationContext,
                R.layout.desktop_cui_add_fab);
        FloatingActionButton view = (FloatingActionButton) inflatedView
                .findViewById(R.id.cui_fab_view);

        view.setBackgroundTintList(ColorStateList.valueOf(
                ThemeUtils.getAccentColor(mApplicationContext)));

        // A click opens the CUI menu if the presenter allows it, passing zero coordinates.
        view.setOnClickListener(v -> mDesktopPresenter.openCuiMenuIfIsAllowed(0, 0));
        mCuiFabView = new ViewWrapper(mScene, inflatedView);
        mCuiFabView.setAutoUpdateViewBounds(true);
        mCuiFabView.setId(R.id.cui_fab);
        mCuiFabView.setName("CuiFabView");
        setCuiFabVisible(isVisible, false, true);
        containerView.addChild(mCuiFabView);
        mCuiFabAnimation = new ComponentAnimation(mCuiFabView);

        mCuiFabAnimationListener = new Animation.Listener() {
            @Override
            public void onFinish(Animation animation) {
                mCuiFabView.setDescendantAlpha(1.0f);
                mCuiFabView.setScaling(1.0f);
            }

            @Override
            public void onStart() {
                // Intentionally left empty.
            }
        };

        mCuiFabAnimation.addListener(mCuiFabAnimationListener);
    }

    /**
     * The same listener is registered on both the desktop presenter and the stage presenter, and
     * onDestroy removes it from both.
     */
    private final PageViewPresenter.AppTrayButtonClickListener mAppTrayButtonClickListener =
        new PageViewPresenter.AppTrayButtonClickListener() {

        @Override
        public void onAppTrayButtonClicked() {
            mFragmentHandler.showAppTray();
        }
    };

    /**
     * Without force nothing happens when the FAB is already hidden. The view loses touch and
     * visibility at once; with animation a 300 ms task scales it from 1 to 1.3 while fading alpha
     * from 1 to 0, showing the view at start and hiding it at the end.
     */
    private void hideCuiFab(boolean animated, boolean force) {
        if (!force && !mCuiFabIsVisible) {
            return;
        }
        mCuiFabIsVisible = false;
        mCuiFabView.setTouchEnabled(false);
        mCuiFabView.setVisible(false);
        if (animated) {
            // Removing and resetting first stops a show animation that may still be running on the
            // same object.
            mScene.removeTask(mCuiFabAnimation);
            mCuiFabAnimation.reset();
            mCuiFabAnimation.setDuration(300L);
            mCuiFabAnimation.setScaling(1.0f, 1.3f);
            mCuiFabAnimation.setDescendantAlpha(1.0f, 0.0f);
            mCuiFabAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
            mCuiFabAnimation.setVisibleOnStart();
            mCuiFabAnimation.setInvisibleOnEnd(true);
            mScene.addTask(mCuiFabAnimation);
        }
    }

    /**
     * Places the FAB against the stage view with anchors chosen for landscape, right-to-left
     * portrait and left-to-right portrait, then shifts it by the dimension offsets. In
     * right-to-left layouts the horizontal offset is negated, so a 16 px offset becomes -16 px. It
     * dereferences mCuiFabView, so callers check it or have just created it.
     */
    private void layoutCuiFab() {
        DynamicStageView stageView = mStage.mStageView;

        Resources resources = mScene.getContext().getResources();
        float offsetY = resources.getDimension(
                R.dimen.desktop_cui_fab_vertical_offset);
        float offsetX = resources.getDimension(
                R.dimen.desktop_cui_fab_horizontal_offset);
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            Layouter.place(mCuiFabView, 1f, 1f, stageView, 0f, 1f);
        } else if (resources.getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL) {
            Layouter.place(mCuiFabView, 0f, 1f, stageView, 0f, 0f);
            offsetX *= -1;
        } else {
            Layouter.place(mCuiFabView, 1f, 1f, stageView, 1f, 0f);
        }
        mCuiFabView.move(offsetX, offsetY);
    }

    /**
     * Stops running stage animations before measuring, so size and place come from a settled view.
     * Landscape uses anchors 1 and 0.5 with order 0, portrait uses 0.5 and 1 with order -1;
     * showStage and hideStage call this first, so both start from the current orientation.
     */
    private void layoutStage() {
        mStage.mStagePresenter.stopAnimationsIfNeeded();
        StageView stageView = mStage.mStageView;
        stageView.updateContentSize();
        if (LayoutUtils.useLandscapeLayout(mScene)) {
            // Landscape
            stageView.setOrder(0f);
            Layouter.place(stageView, 1f, 0.5f, mScene,
                    1f, 0.5f, 2);
        } else {
            // Portrait
            stageView.setOrder(-1f);
            Layouter.place(stageView, 0.5f, 1f, mScene,
                    0.5f, 1f, 2);
        }
    }

    /**
     * Toggles touch on the desktop and stage views together; the FAB keeps its own touch state.
     */
    private void setTouchEnabled(boolean enabled) {
        mDesktopView.setTouchEnabled(enabled);
        mStage.mStageView.setTouchEnabled(enabled);
    }

    /**
     * Without force nothing happens when the FAB is already visible. The 300 ms animation scales
     * from 1.3 to 1 and fades alpha from 0 to 1, and leaves the view visible at the end.
     */
    private void showCuiFab(boolean animated, boolean force) {
        if (!force && mCuiFabIsVisible) {
            return;
        }
        mCuiFabIsVisible = true;
        mCuiFabView.setTouchEnabled(true);
        mCuiFabView.setVisible(true);
        if (animated) {
            mScene.removeTask(mCuiFabAnimation);
            mCuiFabAnimation.reset();
            mCuiFabAnimation.setDuration(300L);
            mCuiFabAnimation.setScaling(1.3f, 1.0f);
            mCuiFabAnimation.setDescendantAlpha(0.0f, 1.0f);
            mCuiFabAnimation.setInterpolator(MOVE_ITEM_ANIM_INTERPOLATOR);
            mCuiFabAnimation.setVisibleOnStart();
            mCuiFabAnimation.setInvisibleOnEnd(false);
            mScene.addTask(mCuiFabAnimation);
        }
    }

    private void updateStatusAndNavBarMargins() {
        mDesktopView.setInnerMargin(
                DisplayData.getLeftInset(),
                DisplayData.getTopInset(),
                DisplayData.getRightInset(),
                DisplayData.getBottomInset());
    }

    /**
     * Removes the desktop, stage and CUI grid animations from the scene and clears their fields,
     * so later checks such as in showWithFadeInAnimation see no running animation. The CUI FAB
     * animation is not touched here.
     */
    public void abortAnimations() {
        if (mDesktopAnim != null) {
            mScene.removeTask(mDesktopAnim);
            mDesktopAnim = null;
        }
        if (mStageAnim != null) {
            mScene.removeTask(mStageAnim);
            mStageAnim = null;
        }

        mStage.mStagePresenter.stopAnimationsIfNeeded();

        if (mCuiGridViewAnim != null) {
            mScene.removeTask(mCuiGridViewAnim);
            mCuiGridViewAnim = null;
        }
    }

    @Override
    public void cancelOngoingDownSwipeTrackingIfNeeded() {
        mDesktopView.mDownUpSwipeGestureDetector.cancelOngoingTrackingIfNeeded();
    }

    @Override
    public void cancelTouchOnTouchedItems() {
        mDesktopView.cancelTouchOnTouchedItems();
        mStage.mStageView.cancelTouchOnTouchedItems();
    }

    /**
     * Returns false while scene touch is disabled. An open folder takes focus; otherwise the
     * component closest to the scene center gets it, so for a 1080 by 1920 scene the search starts
     * at (540, 960). Returns false when no component is found.
     */
    @Override
    public boolean focusView() {
        if (!mScene.isTouchEnabled()) return false;

        if (mFolderOpener.mIsOpen) {
            // If a folder is open, then we focus on the folder (not the home page behind).
            mKeyboardFocusManager.focus(mFolderOpener.mView);
            return true;
        }

        float centerX = 0.5f * mScene.getWidth();
        float centerY = 0.5f * mScene.getHeight();
        Component closest = mKeyboardFocusManager.findClosest(centerX, centerY);
        if (closest != null) {
            mKeyboardFocusManager.focus(closest);
            return true;
        }
        return false;
    }

    @Override
    public Grid getOpenFolderGrid() {
        return mDesktopPresenter.mGrid;
    }

    @Override
    public String getPageViewName() {
        return mDesktopModel.getPageViewName();
    }

    /**
     * Only upward focus has a special target, the app tray button inside the stage view; every
     * other direction or a missing stage view gives null.
     */
    @Override
    public Component getSpecialCaseFocusComponent(int direction) {
        if (direction == View.FOCUS_UP) {
            StageView stageView = mStage.mStageView;
            if (stageView != null) {
                return stageView.findById(R.id.app_tray_button);
            }
        }
        return null;
    }

    @Override
    public Component getView() {
        return mDesktopView;
    }

    /**
     * @see #show(boolean)
     */
    public void hide(boolean enableAnimation) {
        // Pauses the presenter, drops running animations and disables touch first, so no input
        // reaches a fading view. Animated, the desktop fades over 200 ms and the finish runnable
        // stops the presenter, restores alpha to 1 for the next show and sets state 1; without
        // animation the same steps run at once.
        onPause();
        mDesktopPresenter.cancelDelayedStatusBarChanges();
        abortAnimations();

        setTouchEnabled(false);

        if (enableAnimation) {
            mDesktopAnim = new HomeAnimationUtils.ShowHideAnimation(
                    mDesktopView,
                    200L,
                    false,
                    mKeyboardFocusManager);
            mDesktopAnim.setDescendantAlpha(1.0f, 0.0f)
                    .setInterpolator(ALPHA_HIDE_INTERPOLATOR)
                    .setInvisibleOnEnd(true)
                    .setRunnableOnFinish(() -> {
                        mDesktopPresenter.onStop();
                        mDesktopView.setDescendantAlpha(1.0f);
                        mDesktopPresenter.setState(1);
                        mDesktopAnim = null;
                    });
            mScene.addTask(mDesktopAnim);
        } else {
            mDesktopPresenter.onStop();
            mDesktopView.setVisible(false);
            mDesktopView.setDescendantAlpha(1.0f);
            mDesktopPresenter.setState(1);
        }
        // The stage hides with the same animation flag, and a FAB set to visible is hidden with
        // force and without animation.
        hideStage(enableAnimation);
        if (mCuiFabView.isSetToVisible()) {
            setCuiFabVisible(false, false, true);
        }
        mScene.invalidate();
    }

    /**
     * Lays out the stage first, so the presenter hides it from its current place.
     */
    public void hideStage(boolean animated) {
        layoutStage();
        mStage.mStagePresenter.hide(animated);
    }

    @Override
    public void hideWithFadeOutAnimation() {
        abortAnimations();

        mDesktopAnim = HomeAnimationUtils.createFadeOutAnimation(
                mDesktopView,
                mKeyboardFocusManager);

        StageView stageView = mStage.mStageView;
        if (stageView != null) {
            mStageAnim = HomeAnimationUtils.createFadeOutAnimation(stageView,
                    mKeyboardFocusManager);
            mScene.addTask(mStageAnim);
        }

        mScene.addTask(mDesktopAnim);
        if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
            CuiGridView cuiGridView = mDesktopPresenter.mCuiPresenter
                    .getGridViewAtTopOfMenuStack();
            if (cuiGridView != null) {
                mCuiGridViewAnim = HomeAnimationUtils.createFadeOutAnimation(
                        cuiGridView,
                        mKeyboardFocusManager);
                mScene.addTask(mCuiGridViewAnim);

            }
        }
        if (mDesktopPresenter.isInEditMode()) {
            if (mCuiFabIsVisible) {
                hideCuiFab(true, true);
            }
        }
    }

    @Override
    public boolean isOnPageNextToGoogleNowPage() {
        DesktopView desktopView = mDesktopView;
        return desktopView.getCurrentPagePosition() == desktopView.getLeftmostPagePosition()
                && mDesktopPresenter.isInNormalState()
                && mDesktopView.isDragEnabled();
    }

    @Override
    public boolean isPreparedToShowGoogleNowPage() {
        if (!mDesktopPresenter.isInNormalState() || !mDesktopView.isDragEnabled()) {
            return false;
        }
        DownUpSwipeGestureDetector desktopGestureDetector =
                mDesktopView.mDownUpSwipeGestureDetector;
        boolean isOngoingGesture = desktopGestureDetector.mIsTrackingDownSwipe
                        || desktopGestureDetector.mIsTrackingUpSwipe;

        return !isOngoingGesture
                && !mTransferView.isInTransfer()
                && !mFolderOpener.mIsOpen
                && !mDesktopView.isResizableFrameShown()
                && !mAppContextMenuManager.isMenuOpen();
    }

    @Override
    public void layout(MainViewResident referenceView) {
        mLayoutReference = referenceView;
        mDesktopView.setSizeToParent();
        mDesktopView.setPosition(0f, 0f);
        updateStatusAndNavBarMargins();
        layoutStage();
        mDesktopView.layoutDesktop(true);
        Layouter.place(mCuiFocusComponent, mDesktopView, 101f, 101f);
        mDeleteDropZoneScreenWrapper.layout();
        if (mCuiFabView != null) {
            layoutCuiFab();
        }
        WallpaperPreviewView previewView =
                mDesktopPresenter.mDesktopView.mLockScreenWallpaperPreviewView;
        // The wallpaper preview exists only in some states; when present it is moved without
        // animation to match the current presenter state.
        if (previewView != null) {
            // Update the wallpaper preview position without animating it.
            mDesktopPresenter.updateLockScreenWallpaperPreviewPositions(
                    mDesktopPresenter.mState, false);
            previewView.updateLayout();
        }
    }

    @Override
    public void onActivityCreated() {
        // Removing before adding keeps the widget listener runnable registered once even when the
        // activity is created repeatedly.
        mDesktopModel.removeOnLoadedRunnable(mOnModelLoadedRunnableStartAppWidgetListener);
        mDesktopModel.addOnLoadedRunnable(mOnModelLoadedRunnableStartAppWidgetListener);
        // The FAB is rebuilt only after onDetach or onDestroy cleared it.
        if (mCuiFabView == null) {
            // The CUI FAB is recreated, so its visibility has to be restored.
            boolean shouldBeVisible;
            // With the CUI locked to portrait, the FAB is visible only in edit mode and portrait
            // orientation; otherwise the earlier intended visibility is restored.
            if (mDesktopPresenter.mCuiLockedToPortrait) {
                Context activityContext = mScene.getContext();
                shouldBeVisible = mDesktopPresenter.isInEditMode()
                        && !LayoutUtils.isLandscapeOrientation(activityContext);
            } else {
                shouldBeVisible = mCuiFabIsVisible;
            }
            createCuiFab(mContainerView, shouldBeVisible);
            layoutCuiFab();
        }
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onAllowRotateChanged() {
    }

    @Override
    public void onAttachedToWindow() {
        // Refreshes wallpaper offsets through the presenter once the view is attached to a window.
        mDesktopPresenter.updateWallpaperOffsets();
    }

    @Override
    public void onAutoArrangeItemsChanged() {
    }

    @Override
    public boolean onBackButtonPressed() {
        return mDesktopPresenter.backButtonPressed();
    }

    @Override
    public void onDefocus() {
        mDesktopPresenter.mDesktopView.onDefocus();
    }

    @Override
    public void onDestroy() {
        abortAnimations();

        if (mOnModelLoadedRunnableStartAppWidgetListener != null) {
            mDesktopModel
                .removeOnLoadedRunnable(mOnModelLoadedRunnableStartAppWidgetListener);
            mOnModelLoadedRunnableStartAppWidgetListener = null;
        }

        if (mOnModelLoadedRunnable != null) {
            mDesktopModel.removeOnLoadedRunnable(mOnModelLoadedRunnable);
            mOnModelLoadedRunnable = null;
        }

        mDesktopModel.removeModelObserver(mDesktopAdapter);
        mDesktopModel.mUpdateWidgetIdsListeners.remove(mDesktopPresenter);
        mDesktopModel.removeModelObserver(this);

        mDesktopPresenter.removeAppTrayButtonClickListener(mAppTrayButtonClickListener);
        mDesktopPresenter.onDestroy();

        mDesktopView.setResizableFrameListener(null);
        mDesktopView.mSelectHomePageListener = null;
        mDesktopView.mDeletePageListener = null;
        mDesktopView.setAdapter(null);
        mDesktopView.removeInteractionListener(mDesktopPresenter);
        mDesktopView.removePageViewGroupListener(mDesktopPresenter);
        mDesktopView.mTouchListeners.remove(mDesktopPresenter);
        mDesktopView.mSelectionListeners.remove(mDesktopPresenter);

        StagePresenter stagePresenter = mStage.mStagePresenter;
        if (stagePresenter != null && mStagePresenterListener != null) {
            stagePresenter.mListeners.remove(mStagePresenterListener);
            stagePresenter.removeAppTrayButtonClickListener(mAppTrayButtonClickListener);
        }

        mStage.mStageModel.removeModelObserver(this);
        mStage.onDestroy();

        mRemoveDuplicatesManager.reset();

        if (mCuiFabAnimationListener != null && mCuiFabAnimation != null) {
            mCuiFabAnimation.removeListener(mCuiFabAnimationListener);
            mCuiFabAnimationListener = null;
        }

        mCuiFabView = null;

        mUserSettings.removeUserSettingsListener(this);

        HomeApplication.watch(mApplicationContext, this);
    }

    @Override
    public void onDetach() {
        if (mCuiFabView != null) {
            mScene.removeTask(mCuiFabAnimation);
            mContainerView.removeChild(mCuiFabView);
            mCuiFabView = null;
        }

        if (mDesktopView != null) {
            mDesktopView.onDetach();
        }

        mStage.onDetach();

        if (mOnModelLoadedRunnableStartAppWidgetListener != null) {
            mDesktopModel
                .removeOnLoadedRunnable(mOnModelLoadedRunnableStartAppWidgetListener);
        }
    }

    @Override
    public void onFocus() {
        mDesktopPresenter.mDesktopView.onFocus();
    }

    @Override
    public void onGoogleNowPageOnDesktopChanged(boolean enabled, boolean show) {
    }

    @Override
    public void onGridSizeChanged() {
    }

    @Override
    public void onHideAppTrayIconChanged(boolean hide) {
        HomeApplication application = (HomeApplication) mApplicationContext;
        FunctionIconHandler.applyFunctionItemUserSettingOnModels(
                mDesktopModel,
                "apptray",
                application,
                false,
                hide);

        DownUpSwipeGestureDetector desktopGestureDetector =
                mDesktopView.mDownUpSwipeGestureDetector;

        if (desktopGestureDetector != null) {
            desktopGestureDetector.setUpSwipeEnabled(hide);
        }
    }

    @Override
    public void onHomeButtonPressed(boolean isUiActivated) {
        mDesktopPresenter.homeButtonPressed(isUiActivated);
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
    public void onItemTransferredFromAppTray(Transferable transferable) {
        Item item = transferable.getItem();
        if (item instanceof ActivityItem
                && UserSettings.shouldRemoveAppDuplicatesFromDesktop()) {
            ActivityItem activityItem = (ActivityItem) item;
            StageModel stageModel = mStage.mStageModel;

            // Collect and remove all other occurrences of the transferred app.
            mRemoveDuplicatesManager.reset();
            mRemoveDuplicatesManager.mItem = activityItem;
            // Folder occurrences from both models go into one map keyed by folder, which
            // onTransferEnd walks.
            mDesktopModel.getAllOccurrences(activityItem,
                    mRemoveDuplicatesManager.mDesktopDuplicateItems,
                    mRemoveDuplicatesManager.mFolderDuplicateItems);
            stageModel.getAllOccurrences(activityItem,
                    mRemoveDuplicatesManager.mStageDuplicateItems,
                    mRemoveDuplicatesManager.mFolderDuplicateItems);

            if (!mRemoveDuplicatesManager.mDesktopDuplicateItems.isEmpty()) {
                // A copy is passed, so the manager's own list stays intact for onTransferEnd to
                // pack or restore.
                ArrayList<Item> desktopDuplicates =
                        new ArrayList<>(mRemoveDuplicatesManager.mDesktopDuplicateItems);
                mDesktopModel.removeAll(desktopDuplicates);
                mDesktopModel.updateModel(desktopDuplicates);
            }

            if (!mRemoveDuplicatesManager.mStageDuplicateItems.isEmpty()) {
                ArrayList<Item> stageDuplicates =
                        new ArrayList<>(mRemoveDuplicatesManager.mStageDuplicateItems);
                stageModel.removeAll(stageDuplicates);
                // The stage is packed after the removal and before the model update is published.
                stageModel.packItems(-1, true);
                stageModel.updateModel(stageDuplicates);
            }

            if (!mRemoveDuplicatesManager.mFolderDuplicateItems.isEmpty()) {
                // The flag is set before any folder item is removed and is cleared again in
                // onTransferEnd.
                Model.setIsRemovalOfFoldersTemporarilyDisabled(true);
                for (ArrayList<ItemInsideFolder> folderDuplicates
                        : mRemoveDuplicatesManager.mFolderDuplicateItems.values()) {
                    for (ItemInsideFolder itemInsideFolder : folderDuplicates) {
                        // Each duplicate is removed from its own folder by the item's unique id.
                        mFolderManager.removeFolderItem(itemInsideFolder.folder,
                                itemInsideFolder.item.mUniqueId);
                    }
                }
            }
        }
    }

    @Override
    public boolean onMenuButtonPressed() {
        return false;
    }

    @Override
    public void onModelChanged() {
        // Keep a hidden Play Store proxy view while Play Store is on the desktop or the stage.
        View proxy = mScene.getView().findViewById(R.id.play_store_proxy);
        if (mDesktopModel.contains(PLAY_STORE_ACTIVITY)
                || mStage.mStageModel.contains(PLAY_STORE_ACTIVITY)) {
            if (proxy == null) {
                // Proxy does not exist. Add it.
                final Context context = mApplicationContext;
                // Reports itself to accessibility as an image whose description uses the installed
                // app label; when the package lookup throws NameNotFoundException, the fixed
                // fallback label is used.
                TextView proxyView = new TextView(context) {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
                        super.onInitializeAccessibilityNodeInfo(info);

                        AccessibilityNodeInfoCompat infoCompat =
                                new AccessibilityNodeInfoCompat(info);
                        infoCompat.setClassName(ImageView.class.getName());

                        PackageManager packageManager = context.getPackageManager();
                        ApplicationInfo applicationInfo;
                        String appName;
                        try {
                            applicationInfo =
                                    packageManager.getApplicationInfo(
                                            PLAY_STORE_ACTIVITY.getPackageName(), 0);
                            appName = (String) packageManager.getApplicationLabel(applicationInfo);
                        } catch (PackageManager.NameNotFoundException exception) {
                            // Fall back to a default label.
                            appName = "Play Store";
                        }

                        String description = getResources().getString(
                                R.string.description_proxy_play_store,
                                appName);
                        infoCompat.setContentDescription(description);
                        // The node is marked unimportant while a click action is still offered.
                        infoCompat.setImportantForAccessibility(false);
                        infoCompat.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
                    }
                };
                // Kept out of the accessibility tree by default, never drawn and moved 1000 px
                // above the top, so it adds no visible content.
                proxyView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                proxyView.setId(R.id.play_store_proxy);
                proxyView.setText("Play Store");
                proxyView.setWillNotDraw(true);
                proxyView.setY(-1000f);

                ((ViewGroup) mScene.getView()).addView(proxyView);
                return;
            }
        } else {
            if (proxy != null) {
                ((ViewGroup) mScene.getView()).removeView(proxy);
            }
        }
    }

    @Override
    public void onModelItemChanged(final Item item) {
    }

    @Override
    public void onModelOrderChanged() {
    }

    @Override
    public void onMultiWindowModeChanged() {
    }

    @Override
    public void onOnlineSuggestionsStatusChanged(boolean status) {
    }

    @Override
    public void onPageTransitionChanged(UserSettings.PageTransition newTransition) {
    }

    @Override
    public void onPause() {
        DesktopPresenter presenter = mDesktopPresenter;
        presenter.mIsOpen = false;
        presenter.mDesktopView.onDefocus();
        presenter.mDesktopView.onPause();
        presenter.mDesktopView.removePageTransitionPreview(false);
        DesktopPresenter.enableWidgetAutoAdvance(false);
    }

    @Override
    public void onPointerNavigationModeChanged(boolean enabled) {
        mDesktopView.onPointerNavigationModeChanged(enabled);
    }

    @Override
    public void onResourcesChanged() {
    }

    @Override
    public void onResume() {
        // If the model was not loaded at construction, scene touch stays off until this runs after
        // loading; before that, only view touch is enabled.
        if (mDesktopModel.isLoaded()) {
            mScene.enableTouch();
        }
        setTouchEnabled(true);
        mDesktopPresenter.onResume();
        // Top components follow the transfer view, so a resume during a drag keeps the drag state
        // of the top bar.
        mDesktopPresenter.updateTopComponentsVisibility(
                mTransferView.isInTransfer(), mTransferView.isCancellable());
        mStage.mStagePresenter.onResume();
    }

    @Override
    public void onScreenOff() {
        mDesktopPresenter.onScreenOff();
    }

    @Override
    public void onShowLabelsInStageChanged() {
    }

    @Override
    public void onStart() {
        // Widgets are warmed up before start refreshes the wallpaper dim and the current page.
        mDesktopPresenter.mDesktopModel.warmUpWidgets();
        start();
    }

    @Override
    public void onStop() {
        mDesktopPresenter.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the scale detector sees the event, and its result is returned as is.
        return mScaleGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onTransferDragStarted(Transferable observer) {
    }

    @Override
    public void onTransferDropAnimationFinished() {
        Item desktopDropAnimatedItem = mDesktopAdapter.mDropAnimatedItem;
        if (desktopDropAnimatedItem != null) {
            mDesktopAdapter.mDropAnimatedItem = null;
            mDesktopAdapter.onModelItemChanged(desktopDropAnimatedItem);
        }

        StageAdapter stageAdapter = mStage.mStageAdapter;
        Item stageDropAnimatedItem = stageAdapter.mDropAnimatedItem;
        if (stageDropAnimatedItem != null) {
            stageAdapter.mDropAnimatedItem = null;
            stageAdapter.onModelItemChanged(stageDropAnimatedItem);
        }

        mFolderOpener.onTransferDropAnimationFinished();

        mNotifyAssistHandler.post(() -> {
            mItemLocationManager.mHasShownAssist = false;
            mItemLocationManager.sendVisibleIntentToAssist();
        });
    }

    @Override
    public void onTransferEnd() {
        mDesktopPresenter.exitTransferMode();

        if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
            hideStage(true);

            if (!mFolderOpener.mIsOpen) {
                // Show the last cui menu again after the drag interaction
                CuiPresenter cuiPresenter = mDesktopPresenter.mCuiPresenter;
                // An empty menu stack gives no menu and so no animation.
                CuiMenu menu = cuiPresenter.mMenuStack.empty()
                        ? null : cuiPresenter.mMenuStack.lastElement();
                if (menu != null) {
                    cuiPresenter.cancelAnimations();
                    cuiPresenter.mShowAnimation = new ComponentAnimation(menu.view,
                            cuiPresenter.mCuiOpenGridViewTransitionDuration, 0L);
                    cuiPresenter.mShowAnimation.setInterpolator(
                            HomeAnimationUtils.getDecelerateInterpolator());
                    cuiPresenter.mShowAnimation.setVisibleOnStart();
                    // Horizontal menus slide up from the bottom edge to the vertical center,
                    // others in from the right edge to the horizontal center; for a 1920 px high
                    // scene and a 400 px menu, y runs from 1920 to 960 - 200 = 760.
                    if (cuiPresenter.isMenuHorizontal()) {
                        cuiPresenter.mShowAnimation.setY(cuiPresenter.mScene.getHeight(),
                                cuiPresenter.mScene.getHeight() / 2.0f
                                        - menu.view.getHeight() / 2.0f);
                    } else {
                        cuiPresenter.mShowAnimation.setX(cuiPresenter.mScene.getWidth(),
                                cuiPresenter.mScene.getWidth() / 2.0f
                                        - menu.view.getWidth() / 2.0f);
                    }
                    cuiPresenter.mShowAnimation.addListener(new Animation.Listener.Adapter() {
                        @Override
                        public void onFinish(Animation source) {
                            // Clearing the field on finish shows later code that no show animation
                            // is running.
                            cuiPresenter.mShowAnimation = null;
                        }
                    });
                    cuiPresenter.mScene.addTask(cuiPresenter.mShowAnimation);
                }
            }

        } else if (!mFolderOpener.mIsOpen) {
            showStage(false);
        }

        if (mDesktopPresenter.isInEditMode() && !mFolderOpener.mIsOpen) {
            // After the drag, the FAB follows canOpenCuiMenu, set without animation and with
            // force.
            setCuiFabVisible(mDesktopPresenter.canOpenCuiMenu(), false, true);
        }

        mDesktopPresenter.updateTopComponentsVisibility(false, false);

        mDesktopPresenter.deleteEmptyPagesAddedOnPageSwitchIfNeeded();

        if (UserSettings.shouldRemoveAppDuplicatesFromDesktop()) {
            StageModel stageModel = mStage.mStageModel;
            // mItem is only set by onItemTransferredFromAppTray, so other transfers skip this
            // part.
            if (mRemoveDuplicatesManager.mItem != null) {
                Model.setIsRemovalOfFoldersTemporarilyDisabled(false);
                // If the item now exists in either model or inside a folder, it counts as dropped.
                if (mDesktopModel.existsInItemListOrInFolder(mRemoveDuplicatesManager.mItem)
                        || stageModel.existsInItemListOrInFolder(mRemoveDuplicatesManager.mItem)) {
                    // The item was dropped, so the removed duplicates stay removed.
                    for (FolderItem folderItem
                            : mRemoveDuplicatesManager.mFolderDuplicateItems.keySet()) {
                        // A folder left with fewer than two items, for example one item after
                        // losing a duplicate, is reported to the folder manager.
                        if (mFolderManager.getNumberOfItemsInFolder(folderItem) < 2) {
                            mFolderManager.notifyFolderChanged(folderItem.mUniqueId);
                        }
                    }
                    // With auto-pack, only desktop duplicates whose old location is still vacant
                    // are packed; spots filled during the drag are skipped.
                    if (UserSettings.isAutoPackItemsEnabled()
                            && !mRemoveDuplicatesManager.mDesktopDuplicateItems.isEmpty()) {
                        ArrayList<Item> vacatedItems = new ArrayList<>();
                        for (Item duplicate : mRemoveDuplicatesManager.mDesktopDuplicateItems) {
                            if (mDesktopModel.isVacant(duplicate.mLocation)) {
                                vacatedItems.add(duplicate);
                            }
                        }
                        if (!vacatedItems.isEmpty()) {
                            mDesktopModel.packItems(vacatedItems);
                            mDesktopModel.updateModel(Collections.emptyList());
                        }
                    }
                } else {
                    // The item was not dropped, so the duplicates are restored.
                    mRemoveDuplicatesManager.restoreFolderItems(mFolderManager);
                    mRemoveDuplicatesManager.restoreDesktopItems(mDesktopModel);
                    if (!mRemoveDuplicatesManager.mStageDuplicateItems.isEmpty()) {
                        stageModel.addItemsToStage(
                                new ArrayList<>(mRemoveDuplicatesManager.mStageDuplicateItems));
                    }
                }
                // Reset after either branch so the next transfer starts with empty lists and a
                // null item.
                mRemoveDuplicatesManager.reset();
            }
        }

        mItemLocationManager.setUserInteracting(false);
    }

    @Override
    public void onTransferStart(Transferable observer) {
        // Transfer mode is entered only without an open folder, while top components and the FAB
        // react to every transfer.
        if (!mFolderOpener.mIsOpen) {
            mDesktopPresenter.enterTransferMode();

            // Give items without a location one that only holds the span.
            if (observer.getItem().mLocation == null) {
                // Only the span comes from the transferable; for a 2 column by 1 row span this
                // gives ItemLocation(-1, -1, -1, 2, 1).
                observer.getItem().setLocation(new ItemLocation(-1, -1, -1,
                        observer.getColSpan(), observer.getRowSpan()));
            }
        }

        // The item's removable flag and the transferable's cancellable flag decide which top
        // components are shown.
        mDesktopPresenter.updateTopComponentsVisibility(observer.getItem().isRemovable(),
                observer.isCancellable());
        if (mDesktopPresenter.isInEditMode()) {
            setCuiFabVisible(false, false, true);
        }

        mItemLocationManager.setUserInteracting(true);
    }

    @Override
    public void onUserSettingsLoaded() {
    }

    @Override
    public void refreshViewContent() {
        // Makes the presenter's adapter rebuild as if the model had changed.
        mDesktopPresenter.mAdapter.onModelChanged();
    }

    /**
     * Shows or hides the desktop, the stage, the top cui grid view and, in edit mode,
     * the CUI FAB.
     */
    @Override
    public void setAllSubComponentsVisible(final boolean isVisible) {
        setVisible(isVisible);
        mStage.mStageView.setVisible(isVisible);

        // The CUI grid view is only touched when isCuiMenuState accepts the state and a menu is on
        // the stack.
        if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
            CuiGridView cuiGridView = mDesktopPresenter.mCuiPresenter
                    .getGridViewAtTopOfMenuStack();
            if (cuiGridView != null) {
                cuiGridView.setVisible(isVisible);
            }
        }

        // The FAB is only changed in edit mode and when it exists.
        if (mDesktopPresenter.isInEditMode() && mCuiFabView != null) {
            mCuiFabView.setVisible(isVisible);
        }
    }

    /**
     * Passing force bypasses the early return in showCuiFab and hideCuiFab when mCuiFabIsVisible
     * already matches isVisible.
     */
    public void setCuiFabVisible(boolean isVisible, boolean animated, boolean force) {
        if (isVisible) {
            showCuiFab(animated, force);
        } else {
            hideCuiFab(animated, force);
        }
    }

    @Override
    public void setPosition() {
        mDesktopView.setPosition(0f, 0f);
    }

    public void setVisible(boolean isVisible) {
        mDesktopView.setVisible(isVisible);
    }

    @Override
    public void setWindowFocused(boolean windowFocused) {
        // Losing window focus counts as user interaction; regaining it resets mHasShownAssist so
        // the visible broadcast can be sent again.
        if (mItemLocationManager != null) {
            mItemLocationManager.setUserInteracting(!windowFocused);

            if (windowFocused) {
                mItemLocationManager.mHasShownAssist = false;
                mItemLocationManager.sendVisibleIntentToAssist();
            }
        }
    }

    /**
     * Shows the desktop and the stage. If enableAnimation is false the change is done
     * synchronously, otherwise a fade-in animation is started.
     */
    public void show(boolean enableAnimation) {
        // start refreshes the wallpaper dim and the current page before anything fades, and the
        // status bar stays hidden during a transfer.
        start();
        mFragmentHandler.showStatusBar(!mTransferView.isInTransfer());

        abortAnimations();
        if (enableAnimation) {
            // Touch stays off until the finish runnable calls onResume, which enables it again.
            setTouchEnabled(false);
            // A running transfer keeps its top components; otherwise transfer mode is left
            // explicitly.
            if (mTransferView.isInTransfer()) {
                mDesktopPresenter.updateTopComponentsVisibility(
                        true, mTransferView.isCancellable());
            } else {
                mDesktopPresenter.exitTransferMode();
                mDesktopPresenter.updateTopComponentsVisibility(false, false);
            }

            mDesktopAnim = new HomeAnimationUtils.ShowHideAnimation(
                    mDesktopView,
                    200L,
                    true,
                    mKeyboardFocusManager);
            mDesktopAnim.setDescendantAlpha(0.0f, 1.0f)
                    .setInterpolator(ALPHA_SHOW_INTERPOLATOR)
                    .setVisibleOnStart()
                    .setRunnableOnFinish(() -> {
                        onResume();
                        focusView();
                        mDesktopAnim = null;
                    });
            mScene.addTask(mDesktopAnim);
        } else {
            // Without animation, resume and focus happen at once, and the drop zone is laid out
            // and then hidden.
            onResume();
            mDesktopView.setVisible(true);
            mDesktopView.setDescendantAlpha(1.0f);
            mDeleteDropZoneScreenWrapper.layout();
            mScene.findById(R.id.dropzone).setVisible(false);
            focusView();
        }
        // The stage follows with the same animation flag as the desktop.
        showStage(enableAnimation);
        mScene.invalidate();
    }

    public void showStage(boolean animated) {
        layoutStage();
        mStage.mStagePresenter.show(animated);
    }

    @Override
    public void showWithFadeInAnimation() {
        // No need to abort and mess up the current animations,
        // if we are already showing the desktop with a fade-in animation.
        if (mDesktopAnim != null && mDesktopAnim.isRunning()
                && mDesktopAnim.mIsShowAnimation) {
            return;
        }

        abortAnimations();

        // Alpha is set to 0 so the fade-in always starts from a fully transparent desktop.
        mDesktopView.setDescendantAlpha(0.0f);

        mDesktopAnim = HomeAnimationUtils.createFadeInAnimation(
                mDesktopView,
                mKeyboardFocusManager);

        StageView stageView = mStage.mStageView;
        if (stageView != null) {
            mStageAnim = HomeAnimationUtils.createFadeInAnimation(stageView,
                    mKeyboardFocusManager);
            mScene.addTask(mStageAnim);
        }

        mScene.addTask(mDesktopAnim);

        if (DesktopPresenter.isCuiMenuState(mDesktopPresenter.mState)) {
            CuiGridView cuiGridView = mDesktopPresenter.mCuiPresenter
                    .getGridViewAtTopOfMenuStack();
            if (cuiGridView != null) {
                mCuiGridViewAnim = HomeAnimationUtils.createFadeInAnimation(cuiGridView,
                        mKeyboardFocusManager);
                mScene.addTask(mCuiGridViewAnim);
            }
        }
        // In edit mode a FAB hidden by hideWithFadeOutAnimation comes back without animation,
        // except in landscape while the CUI is locked to portrait.
        if (mDesktopPresenter.isInEditMode() && !mCuiFabIsVisible) {
            if (mDesktopPresenter.mCuiLockedToPortrait) {
                Context activityContext = mScene.getContext();
                if (!LayoutUtils.isLandscapeOrientation(activityContext)) {
                    showCuiFab(false, true);
                }
            } else {
                showCuiFab(false, true);
            }
        }
    }

    /**
     * Dims the blurred wallpaper when a live wallpaper is set, and starts the current page when
     * one exists at the current position.
     */
    public void start() {
        mBlurredWallpaperView.setDimVisibility(
                mHomeWallpaperManager.isLiveWallpaperCurrentlySet());
        PageViewGroup desktopView = mDesktopPresenter.mDesktopView;
        PageView page = desktopView.findPage(desktopView.getCurrentPagePosition());
        if (page != null) {
            page.onStart();
        }
    }

    @Override
    public void startSearch(String query, boolean selectQuery, Bundle bundle) {
        HomeSearchManager searchManager = mDesktopPresenter.mHomeSearchManager;
        ComponentName globalActivity = searchManager.mSearchManager.getGlobalSearchActivity();
        if (globalActivity == null) {
            Log.w("HomeSearchManager", "No global search activity found.");
            return;
        }
        Intent intent = new Intent("android.search.action.GLOBAL_SEARCH");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(globalActivity);
        // The caller's bundle is copied before the source key is added, so the caller's own bundle
        // is left unchanged.
        Bundle appSearchData = bundle == null ? new Bundle() : new Bundle(bundle);
        appSearchData.putString("source", "launcher-search");
        intent.putExtra("app_data", appSearchData);
        // The query is attached only when non-empty, and select_query only together with a query.
        if (!TextUtils.isEmpty(query)) {
            intent.putExtra("query", query);
            if (selectQuery) {
                intent.putExtra("select_query", true);
            }
        }
        try {
            searchManager.mContext.startActivity(intent);
        } catch (SecurityException | ActivityNotFoundException e) {
            Log.w("HomeSearchManager", "Failed to start activity  - " + e.getMessage());
        }
    }

    /**
     * @see #swipeShow(float)
     */
    public void swipeHide(float progress) {
        // The duration scales with progress over 200 ms, so progress 0.4 gives an 80 ms animation.
        // The stage fades in the same animation, and on finish both alphas return to 1, the
        // presenter stops and state 1 is set.
        abortAnimations();
        setTouchEnabled(false);
        // The animation duration is scaled according to how much of the animation is done.
        mDesktopAnim = new HomeAnimationUtils.ShowHideAnimation(
                mDesktopView,
                (long) (progress * 200f),
                false,
                mKeyboardFocusManager);
        mDesktopAnim.setDescendantAlpha(Float.POSITIVE_INFINITY, 0.0f)
                .setInterpolator(ALPHA_HIDE_INTERPOLATOR)
                .setInvisibleOnEnd(true);

        // Add also the stage view to the animation.
        ComponentAnimation stageAnim = new ComponentAnimation(mStage.mStageView)
                .setDescendantAlpha(Float.POSITIVE_INFINITY, 0.0f)
                .setInvisibleOnEnd(true);
        mDesktopAnim.addAnimation(stageAnim);

        mDesktopAnim.setRunnableOnFinish(() -> {
            mDesktopPresenter.onStop();
            mDesktopView.setDescendantAlpha(1.0f);
            mStage.mStageView.setDescendantAlpha(1.0f);
            mDesktopPresenter.setState(1);
            mDesktopAnim = null;
        });
        mScene.addTask(mDesktopAnim);
        mScene.invalidate();
    }

    public void swipeHideCancelled(float progress) {
        // A cancelled hide runs the show animation with the same progress value.
        swipeShow(progress);
    }

    public void swipeHideFling(float progress) {
        // The remaining part of the animation is used.
        swipeHide(1.0f - progress);
    }

    public void swipeHideProgress(float progress) {
        // Maps gesture progress through the hide interpolator to the alpha applied to both desktop
        // and stage, without any animation.
        float alpha = HomeAnimationUtils.interpolate(ALPHA_HIDE_INTERPOLATOR, progress);
        mDesktopView.setDescendantAlpha(alpha);
        mStage.mStageView.setDescendantAlpha(alpha);
        mScene.invalidate();
    }

    public void swipeHideStart() {
        // Prepares a swipe hide the way hide does, but leaves touch and visibility to the later
        // swipe calls.
        onPause();
        mDesktopPresenter.cancelDelayedStatusBarChanges();
        abortAnimations();
        mDesktopView.cancelTouchOnTouchedItems();
    }

    /**
     * @see Desktop#swipeHide(float)
     */
    public void swipeShow(float progress) {
        // Mirrors swipeHide with show flags: progress 0.5 gives 100 ms, the stage is made visible
        // at start, and the finish runnable resumes, which enables touch, and then focuses.
        abortAnimations();
        setTouchEnabled(false);
        mDesktopAnim = new HomeAnimationUtils.ShowHideAnimation(
                mDesktopView,
                (long) (progress * 200f),
                true,
                mKeyboardFocusManager);
        mDesktopAnim.setDescendantAlpha(Float.POSITIVE_INFINITY, 1.0f);
        mDesktopAnim.setInterpolator(ALPHA_SHOW_INTERPOLATOR);

        ComponentAnimation stageAnim = new ComponentAnimation(mStage.mStageView)
                .setDescendantAlpha(Float.POSITIVE_INFINITY, 1.0f)
                .setVisibleOnStart();
        mDesktopAnim.addAnimation(stageAnim);

        mDesktopAnim.setRunnableOnFinish(() -> {
            onResume();
            focusView();
            mDesktopAnim = null;
        });
        mScene.addTask(mDesktopAnim);
        mScene.invalidate();
    }

    @Override
    public void updateConfiguration() {
        // The public entry point animates and also refreshes the home grid.
        updateConfiguration(true, true);
    }

    void updateConfiguration(boolean animate, boolean updateHomeGrid) {
        // Does nothing until the model loads. One grid built from the adapter model's data goes to
        // the presenter, the view and the stage, so all three share it; updateHomeGrid
        // additionally resends the assist visibility and reports a content change.
        if (!mDesktopModel.isLoaded()) {
            return;
        }
        GridData data = mDesktopAdapter.mModel.getGridData();
        Grid desktopGrid =
                DesktopPresenter.createDesktopGrid(mApplicationContext, data);

        Log.i("Desktop", "updateConfiguration(): " + desktopGrid);

        mDesktopPresenter.updateConfiguration(desktopGrid, animate);

        // Update "icon label visibilty".
        mDesktopAdapter.updateIconLabelViewValues();

        mDesktopView.updateConfiguration(desktopGrid);

        if (updateHomeGrid) {
            mItemLocationManager.mHasShownAssist = false;
            mItemLocationManager.sendVisibleIntentToAssist();
            mDesktopView.onContentChanged();
        }

        mDeleteDropZoneScreenWrapper.updateConfiguration();

        mStage.updateConfiguration(desktopGrid, data);
    }

    @Override
    public void updateResources() {
        // The DesktopModel is responsible for updating the resource values.
        mDesktopModel.updateResources();
    }

    /**
     * Tracks whether the assist package was told that its introduction widget is visible on the
     * current desktop page, and broadcasts when that changes. setUserInteracting does nothing
     * until both presenters are assigned.
     */
    public static final class ItemLocationManager {
        /**
         * True after a visible broadcast; cleared when the hidden broadcast goes out or a caller
         * wants the visible one resent.
         */
        boolean mHasShownAssist = false;
        /**
         * Visible broadcasts are sent only while this is true.
         */
        boolean mDesktopViewHasFocus = false;
        DesktopPresenter mDesktopPresenter;
        StagePresenter mStagePresenter;
        private final Context mContext;

        public ItemLocationManager(final Context context) {
            mContext = context;
        }

        /**
         * Targets the assist package, adds the new-task flag and sends with a receiver permission,
         * so only receivers holding that permission get it.
         */
        private void sendIntentToAssist(Intent intent) {
            intent.setPackage("com.velnenor.assist");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.sendBroadcast(intent,
                    "com.velnenor.home.permission.XPERIA_ASSIST_INTEGRATION");
        }

        /**
         * The start of interaction sends one hidden broadcast if a visible one was sent before;
         * the end of interaction tries to send the visible one.
         */
        public final void setUserInteracting(boolean userInteracting) {
            if (mDesktopPresenter == null || mStagePresenter == null) {
                return;
            }
            if (userInteracting) {
                if (mHasShownAssist) {
                    Intent intent = new Intent(
                            "com.velnenor.home.intent.action.NOTIFY_APP_VISIBILITY");
                    intent.putExtra("com.velnenor.home.intent.extra.VISIBLE_ON_DESKTOP_PAGE",
                            false);
                    sendIntentToAssist(intent);
                    mHasShownAssist = false;
                }
            } else {
                sendVisibleIntentToAssist();
            }
        }

        /**
         * Sends only when no visible broadcast is outstanding, the view has focus and neither
         * presenter reports interaction. It finds the first item of the introduction widget class
         * on the current page and, if that view is visible, sends its screen bounds and grid
         * spans, then marks the broadcast as sent.
         */
        final void sendVisibleIntentToAssist() {
            boolean isUserInteracting = mDesktopPresenter.isUserInteracting()
                    || mStagePresenter.isUserInteracting();
            if (!mHasShownAssist && mDesktopViewHasFocus && !isUserInteracting) {
                PageView pageView = mDesktopPresenter.mDesktopView.getCurrentPageView();
                PageItemView widget = null;
                if (pageView != null) {
                    for (PageItemView view : pageView.mPageItems.getTypedIterator()) {
                        Item item = view.mItem;
                        if ("com.velnenor.assist".equals(item.getPackageName()) &&
                                "com.velnenor.assist.widget.IntroductionWidget"
                                        .equals(item.getClassName())) {
                            widget = view;
                            break;
                        }
                    }
                }
                if (widget != null && widget.isVisible()) {
                    ItemLocation location = widget.mItem.mLocation;
                    if (location == null) {
                        throw new NullPointerException("Location must be set if the item is visible");
                    }

                    Intent intent = new Intent(
                            "com.velnenor.home.intent.action.NOTIFY_APP_VISIBILITY");
                    intent.putExtra("com.velnenor.home.intent.extra.SCREEN_BOUNDS",
                            widget.getScreenBounds());
                    intent.putExtra("com.velnenor.home.intent.extra.COLUMN_SPAN",
                            location.grid.colSpan);
                    intent.putExtra("com.velnenor.home.intent.extra.ROW_SPAN",
                            location.grid.rowSpan);
                    intent.putExtra("com.velnenor.home.intent.extra.VISIBLE_ON_DESKTOP_PAGE",
                            true);
                    sendIntentToAssist(intent);
                    mHasShownAssist = true;
                }
            }
        }
    }

    /**
     * Focus target that opens the CUI menu on keyboard focus event type 2 and reports every event
     * as handled by returning true.
     */
    private final class CuiFocusComponent extends Component
            implements KeyboardFocusManager.Focusable {

        public CuiFocusComponent(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onKeyboardFocusEvent(KeyboardFocusManager focusManager, int eventType,
                Component component, int direction) {

            if (eventType == 2) {
                mDesktopPresenter.openCuiMenuIfIsAllowed(0, 0);
            }

            return true;
        }
    }
}
