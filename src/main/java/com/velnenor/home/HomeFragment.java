/*
 * Acts as the Home screen's retained fragment and keeps one fragment at a time as the active
 * instance, which owns the shared static factories and widget managers. onCreate finishes any
 * older Home activity, clears its static state, fills the resource loader and item view factories,
 * builds the resource handler and main view, and registers receivers and the orientation manager.
 * onActivityCreated binds the advanced widget manager to the new activity and waits for
 * application customization before setting the main view as content. The lifecycle callbacks are
 * forwarded to the main view and its residents. onDetach and onDestroy undo this work, and the
 * shared part is undone only while the fragment is still the active instance. It also serves as
 * intent, dialog, window and status bar handler for the rest of Home.
 */
package com.velnenor.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.ComponentDebug;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.viewwrapper.ViewWrappersRoot;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.globalsearch.contacts.TopContactsManager;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.badge.dot.DotBadgeManager;
import com.velnenor.home.bitmap.StaticBitmaps;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.TipItem;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.BlurredWallpaperView;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.model.ItemCreatorImpl;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourceLoaderFactory;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.orientation.OrientationManager;
import com.velnenor.home.presenter.resource.ActivityResourceLoader;
import com.velnenor.home.presenter.resource.AdvWidgetResourceLoader;
import com.velnenor.home.presenter.resource.AppWidgetResourceLoader;
import com.velnenor.home.presenter.resource.FolderResourceLoader;
import com.velnenor.home.presenter.resource.InternalFunctionResourceLoader;
import com.velnenor.home.presenter.resource.PromiseIconProgressHandler;
import com.velnenor.home.presenter.resource.PromiseResourceLoader;
import com.velnenor.home.presenter.resource.ShortcutResourceLoader;
import com.velnenor.home.presenter.resource.TipResourceLoader;
import com.velnenor.home.presenter.view.ActivityItemViewCreator;
import com.velnenor.home.presenter.view.AdvWidgetItemViewCreator;
import com.velnenor.home.presenter.view.FolderItemViewCreator;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.presenter.view.InternalFunctionItemViewCreator;
import com.velnenor.home.presenter.view.PromiseItemViewCreator;
import com.velnenor.home.presenter.view.PromiseWidgetViewCreator;
import com.velnenor.home.presenter.view.ShortcutItemViewCreator;
import com.velnenor.home.presenter.view.TipItemViewCreator;
import com.velnenor.home.presenter.view.WidgetItemViewCreator;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.SystemSettingsRequestedState;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.pageview.PageItemViewFactory;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetHost;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.BroadcastReceiverUtils;
import com.velnenor.home.util.CompatUtils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * HomeFragment creates the widget factories and the scene for the desktop.
 */
public final class HomeFragment extends Fragment implements FragmentHandler, IntentHandler,
        OrientationManager.Listener {

    private static final String TAG = "HomeFragment";

    /**
     * Shared by all fragment instances, so request codes from generateUniqueRequestCode stay
     * unique for the whole process: the first call returns 100, the next 101, and so on. Atomic,
     * so two callers never receive the same code.
     */
    private static final AtomicInteger sIdCounter = new AtomicInteger(100);

    /**
     * Process-wide flag. Nothing in this class clears it once it is set, so every later fragment
     * also sets up proxy view testing in onCreate.
     */
    private static boolean sTestMode;

    /**
     * The fragment that owns the shared static state. onCreate sets it, and onDestroy clears it
     * only when the destroyed fragment still holds it. It is volatile so static readers such as
     * getActiveActivity see the latest value.
     */
    @SuppressLint("StaticFieldLeak")
    // We take care of this, by setting it to null when we don't need it anymore
    private static volatile HomeFragment sActiveInstance;

    /**
     * Fully transparent background (color 0). setWindowOpaque reuses it whenever the window must
     * not be opaque.
     */
    private static final ColorDrawable sTransparentColorDrawable = new ColorDrawable(0);

    /**
     * Broadcast action that switches Home into test mode, in which the main view is set up
     * for proxy view testing.
     */
    private static final String ACTION_TEST_MODE =
             "com.velnenor.home.action.TEST_MODE";

    /**
     * Broadcast action that prints the scene tree.
     */
    private static final String ACTION_PRINT_SCENE =
            "com.velnenor.home.action.PRINT_SCENE";

    /**
     * Kept so onDetach can remove this same listener object from the application's customization
     * listeners.
     */
    private HomeApplication.CustomizationListener mCustomizationListener;

    /**
     * A window opacity request made while paused. onResume runs and clears it, so only the latest
     * request applies.
     */
    private Runnable mDelayedWindowOpacityAction;

    /**
     * Mobile country and network codes last seen. A change in either one triggers the cache clear
     * and resource update in onConfigurationChanged.
     */
    private int mCurrentMcc;
    private int mCurrentMnc;

    /**
     * Starts at -1, so the first customization callback finds a mismatch with any real orientation
     * and requests a layout.
     */
    int mCurrentOrientation = -1;

    /**
     * Maps request codes to listeners added through addActivityResultListener. onDestroy empties
     * its map.
     */
    final ActivityResultHandler mActivityResultHandler = new ActivityResultHandler();

    /**
     * Created in onCreate and passed to the main view. It is null again after onDestroy.
     */
    public DialogActionHandler mDialogActionHandler;
    private ResourceHandler mResourceHandler;
    private PromiseIconProgressHandler mPromiseIconProgressHandler;

    boolean mShouldRecreateFragment = false;

    // Number of outstanding requests for results
    int mRequestCounter = 0;

    /**
     * Window focus as last reported through setFocused. It is kept even while there is no main
     * view.
     */
    boolean mFocused;

    /**
     * The scene view that hosts all Home residents. It is null before onCreate and after
     * onDestroy, which is why nearly every method checks it first.
     */
    public MainView mMainView;
    /**
     * Handler shared with the application, taken from it in onCreate.
     */
    Handler mHandler;

    /**
     * True once the main view has been set as the activity's content view. onCreate and onDetach
     * reset it, so the next customization callback sets the content again.
     */
    boolean mIsShowing;
    boolean mIsRemoved = false;
    /**
     * Starts true, so a window opacity request made before the first onResume is deferred rather
     * than applied.
     */
    private boolean mPaused = true;

    Context mContext;

    private TestModeReceiver mTestModeReceiver;
    private ScreenOffReceiver mScreenOffReceiver;

    /**
     * True from onStart or onResume until onSaveInstanceState or onStop. Fragment transactions
     * such as showing a dialog fragment are only allowed without state loss in this window.
     */
    boolean mCanShowDialogs = false;

    /**
     * Wall-clock time of the last real status bar visibility change. Calling showStatusBar with
     * the current value leaves it untouched.
     */
    private long mStatusBarVisibilityChangeTimeStampMs;
    /**
     * Starts true. onActivityCreated applies it to each new activity's window, so a retained
     * fragment keeps the state across activities.
     */
    private boolean mShowStatusBar = true;
    /**
     * Read from a boolean resource in onCreate. When it is false, setWindowOpaque returns at once.
     */
    private boolean mBlurredBackgroundEnabled;

    private HomeWallpaperManager mHomeWallpaperManager;
    private UserSettings mUserSettings;
    /**
     * Created with this fragment as its listener. The fragment feeds it the ui mode, the portrait
     * lock, the receivers and the user settings.
     */
    private final OrientationManager mOrientationManager = new OrientationManager(this);

    /* Requested Dialogs */
    HomeDialogFragment mCurrentDialogFragment;

    /**
     * Empty public constructor, which the framework needs to re-create fragments.
     */
    public HomeFragment() {
    }

    /**
     * Runs after onCreate, and again each time the retained fragment is attached to a new
     * activity. It reapplies the status bar state and makes sure an advanced widget manager exists
     * and points at the current activity. It restores the advanced widget loader and view creator
     * that onDetach removes, and registers for application customization, which finally shows the
     * main view.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        Context context = activity.getApplicationContext();
        HomeApplication app = (HomeApplication) context;

        // A retained fragment can outlive the previous activity, so the stored status bar state is
        // applied to this activity's window.
        showStatusBar(activity, mShowStatusBar);

        // Reuses the manager left in the factory by onCreate or an earlier attach. onDetach of the
        // active instance destroys it and nulls the factory field, and in that case a new manager
        // is created here.
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (homeAdvWidgetManager == null) {
            homeAdvWidgetManager = app.createHomeAdvWidgetManager();
        }

        DesktopModel desktopModel = app.mDesktopModel;
        // Cell dimensions come from the grid data, which exists only once the desktop model has
        // loaded.
        if (desktopModel != null && desktopModel.isLoaded()) {
            homeAdvWidgetManager.updateCellDimensions(desktopModel.getGridData());
        }
        HomeWidgetManagerFactory.sHomeAdvWidgetManager = homeAdvWidgetManager;
        // The manager must point at the current activity, because the previous one may already be
        // gone.
        homeAdvWidgetManager.setActivity(activity);

        ResourceLoaderFactory resourceLoaderFactory = ResourceLoaderFactory.getFactory();
        // Registered here as well as in onCreate, because onDetach removes the advanced widget
        // loader and view creator and a later attach must restore them.
        resourceLoaderFactory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());

        PageItemViewFactory viewFactory = PageItemViewFactory.getFactory();
        PackageHandler packageHandler = app.mPackageHandler;
        viewFactory.registerItemViewCreator(AdvWidgetItem.class,
                new AdvWidgetItemViewCreator(homeAdvWidgetManager, packageHandler));

        // Called when the application finishes customizing. It returns early unless this fragment
        // is still the active, added and not removed instance. It then shows the main view once,
        // and either requests a layout on an orientation change or refreshes every resident's
        // content.
        mCustomizationListener = new HomeApplication.CustomizationListener() {

            @Override
            public void onCustomizationDone() {
                // A stale fragment whose activity was replaced must not take over the content
                // view.
                if (!isActiveInstance() || mIsRemoved || !isAdded()) {
                    return;
                }
                // mIsShowing keeps the same main view from being set as content twice.
                if (isAdded() && !mIsShowing && mMainView != null) {
                    getActivity().setContentView(mMainView);
                    mIsShowing = true;
                }
                int newOrientation = getResources().getConfiguration().orientation;
                // Only landscape and portrait count; any other orientation falls through to a
                // content refresh. Example: going from -1 to portrait stores portrait and requests
                // a layout, and a second callback in portrait refreshes the residents instead.
                if (mCurrentOrientation != newOrientation
                        && (newOrientation == Configuration.ORIENTATION_LANDSCAPE
                                || newOrientation == Configuration.ORIENTATION_PORTRAIT)) {
                    /* Reset dimensions */
                    mCurrentOrientation = newOrientation;
                    if (mMainView != null) {
                        mMainView.requestLayout();
                    }
                } else {
                    if (mMainView != null) {
                        /* Refresh view content */
                        for (MainViewResident resident : mMainView.mMainViewResidents) {
                            resident.refreshViewContent();
                        }
                    }
                }
            }

        };
        // The application calls the listener back; onDetach removes it again.
        app.customize(mCustomizationListener);
        PackageManager packageManager = context.getPackageManager();
        // In safe mode the user gets a long toast with the safe mode widget notice from resources.
        if (packageManager.isSafeMode()) {
            Toast.makeText(mContext,
                    R.string.home_safe_mode_remove_widget_toast_txt, Toast.LENGTH_LONG).show();
        }

        // Top contacts are refreshed only when the contact permission is already held.
        if (TopContactsManager.Companion.hasContactPermission(mContext)) {
            TopContactsManager.Companion.getInstance(mContext).refresh();
        }

        // Every resident is told that the activity exists, then the main view records lifecycle
        // state 2.
        if (mMainView != null) {
            for (MainViewResident resident : mMainView.mMainViewResidents) {
                resident.onActivityCreated();
            }
            mMainView.mLifeCycleState = 2;
        }
    }

    /**
     * Handles two independent changes. A new mobile network is detected by comparing mcc and mnc
     * with the stored values. A new ui mode is handed to the orientation manager, which picks the
     * requested orientation again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both codes are compared, so a change in either one alone clears the cache and reloads
        // resident resources. Example: mnc going from 1 to 2 with the same mcc.
        if (newConfig.mcc != mCurrentMcc || newConfig.mnc != mCurrentMnc) {
            mCurrentMcc = newConfig.mcc;
            mCurrentMnc = newConfig.mnc;
            // Clear the online suggestions cache when the mobile network changes
            OnlineSuggestionsModel.clearCacheAsynchronously(mContext);
            if (mMainView != null) {
                for (MainViewResident resident : mMainView.mMainViewResidents) {
                    resident.updateResources();
                }
            }
        }
        int uiMode = newConfig.uiMode;
        // The requested orientation is recomputed only on a real ui mode change.
        if (uiMode != mOrientationManager.mUiMode) {
            mOrientationManager.mUiMode = uiMode;
            mOrientationManager.updateRequestedOrientation();
        }
    }

    /**
     * Makes this fragment the active instance and builds everything the main view uses: receivers,
     * widget managers, resource loaders and item view creators in the shared factories, the
     * resource handler, the main view, its view wrappers root and the orientation manager. The
     * factories are filled before the main view is built and handed the resource handler.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        mContext = activity.getApplicationContext();
        HomeApplication app = (HomeApplication) mContext;
        PackageHandler packageHandler = app.mPackageHandler;

        // Another fragment still holds the active slot. Its static state is cleared and its
        // activity finished, leaving only one Home running.
        if (sActiveInstance != null && !isActiveInstance()) {
            clearStaticData();
            HomeFragment oldInstance = sActiveInstance;
            if (oldInstance != null && !oldInstance.mIsRemoved) {
                Activity oldActivity = oldInstance.getActivity();
                if (oldActivity != null &&
                        !oldActivity.isDestroyed() && !oldActivity.isFinishing()) {
                    Log.w(TAG, "Multiple Home activities and fragments detected. " +
                            "Finishing old Home activity: " + oldActivity);
                    // An older activity in a different task is finished together with its task; in
                    // the same task only the activity is finished.
                    if (activity.getTaskId() != oldActivity.getTaskId()) {
                        oldActivity.finishAndRemoveTask();
                    } else {
                        oldActivity.finish();
                    }
                }
            }
        }

        // From here on the static getters return this instance, and the static factories are
        // filled for it.
        sActiveInstance = this;

        // Retained across configuration changes, so onCreate and onDestroy are skipped on rotation
        // while onDetach and onActivityCreated still run.
        setRetainInstance(true);
        Resources resources = getResources();
        mBlurredBackgroundEnabled = resources.getBoolean(R.bool.enable_blurred_background);

        mHandler = app.mHandler;

        mTestModeReceiver = new TestModeReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_TEST_MODE);
        intentFilter.addAction(ACTION_PRINT_SCENE);
        // Only senders that hold the test mode permission can deliver these two broadcasts.
        mContext.registerReceiver(mTestModeReceiver, intentFilter,
                "com.velnenor.home.permission.TEST_MODE", null);

        mScreenOffReceiver = new ScreenOffReceiver();
        mContext.registerReceiver(mScreenOffReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF));

        // The app widget manager is then read from the factory and takes this fragment as its
        // intent handler. onDestroy sets that handler back to null.
        app.initAppWidgetManager();
        HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        homeAppWidgetManager.mIntentHandler = this;

        // Same reuse-or-create step as in onActivityCreated, so the manager exists before the main
        // view is given its exception handler.
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (homeAdvWidgetManager == null) {
            homeAdvWidgetManager = app.createHomeAdvWidgetManager();
        }
        HomeWidgetManagerFactory.sHomeAdvWidgetManager = homeAdvWidgetManager;

        DesktopModel desktopModel = app.mDesktopModel;
        // The grid size is recomputed only once the desktop model has loaded.
        if (desktopModel != null && desktopModel.isLoaded()) {
            desktopModel.updateGridSize(true, false, false);
        }

        mUserSettings = app.mUserSettings;
        // Folder and badge managers come from the storage manager. They are fetched again further
        // down for the main view.
        FolderManager folderManager = StorageManager.getFolderManager(mContext, packageHandler);
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);

        ActivityResourceLoader activityResourceLoader = new ActivityResourceLoader(
                mContext, packageHandler, badgeManager, mUserSettings);
        ShortcutResourceLoader shortcutResourceLoader = new ShortcutResourceLoader(
                mContext, packageHandler, badgeManager, mUserSettings);
        InternalFunctionResourceLoader internalFunctionResourceLoader =
                new InternalFunctionResourceLoader(mContext);
        FolderResourceLoader folderResourceLoader = new FolderResourceLoader(mContext,
                folderManager);
        PromiseResourceLoader promiseResourceLoader = new PromiseResourceLoader(mContext,
                packageHandler, mUserSettings);
        // Each item class maps to the loader that loads its resources. Promise items and promise
        // widgets share one loader instance.
        ResourceLoaderFactory resourceLoaderFactory = ResourceLoaderFactory.getFactory();
        resourceLoaderFactory.registerLoader(ActivityItem.class, activityResourceLoader);
        resourceLoaderFactory.registerLoader(ShortcutItem.class, shortcutResourceLoader);
        resourceLoaderFactory.registerLoader(InternalFunctionItem.class,
                internalFunctionResourceLoader);
        resourceLoaderFactory.registerLoader(FolderItem.class, folderResourceLoader);
        resourceLoaderFactory.registerLoader(WidgetItem.class, new AppWidgetResourceLoader());
        resourceLoaderFactory.registerLoader(AdvWidgetItem.class, new AdvWidgetResourceLoader());
        resourceLoaderFactory.registerLoader(TipItem.class, new TipResourceLoader());
        resourceLoaderFactory.registerLoader(PromiseItem.class, promiseResourceLoader);
        resourceLoaderFactory.registerLoader(PromiseWidgetItem.class, promiseResourceLoader);

        // The handler loads item resources through the factory just filled. Icon size and icon
        // pack are set up before any item is shown.
        mResourceHandler = new ResourceHandler(mContext, packageHandler,
                resourceLoaderFactory, mUserSettings, folderManager);
        mResourceHandler.updateIconSize(false);
        mResourceHandler.updateIconPack(false);
        // Follows the progress of promise items. onDestroy detaches it from the package installer
        // handler.
        mPromiseIconProgressHandler = new PromiseIconProgressHandler(mResourceHandler,
                packageHandler);

        mHomeWallpaperManager = app.getHomeWallpaperManager();

        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext,
                packageHandler);
        // Shortcut requests are routed back to this fragment until onDestroy clears the handler.
        shortcutManager.mIntentHandler = this;

        FolderManager folderItemManager = StorageManager.getFolderManager(mContext, packageHandler);
        BadgeManager badgeManagerForItemView = StorageManager.getBadgeManager(mContext);

        // One view creator per item class is registered in the shared page item view factory. The
        // widget creator uses the app widget manager obtained above.
        PageItemViewFactory pageItemViewFactory = PageItemViewFactory.getFactory();
        pageItemViewFactory.registerItemViewCreator(ActivityItem.class,
                new ActivityItemViewCreator(packageHandler, mUserSettings));
        pageItemViewFactory.registerItemViewCreator(FolderItem.class,
                new FolderItemViewCreator(mUserSettings));
        pageItemViewFactory.registerItemViewCreator(ShortcutItem.class,
                new ShortcutItemViewCreator(packageHandler, mUserSettings));
        pageItemViewFactory.registerItemViewCreator(InternalFunctionItem.class,
                new InternalFunctionItemViewCreator(mUserSettings));
        pageItemViewFactory.registerItemViewCreator(WidgetItem.class, new WidgetItemViewCreator(
                homeAppWidgetManager, packageHandler));
        pageItemViewFactory.registerItemViewCreator(TipItem.class,
                new TipItemViewCreator(mUserSettings));
        pageItemViewFactory.registerItemViewCreator(PromiseItem.class,
                new PromiseItemViewCreator(mUserSettings));
        pageItemViewFactory.registerItemViewCreator(PromiseWidgetItem.class,
                new PromiseWidgetViewCreator(mUserSettings));

        // Static label view data is cleared and refreshed from this context before any item view
        // is created.
        IconLabelView.clearAndUpdateStaticData(mContext);

        ItemCreatorImpl itemCreator = new ItemCreatorImpl(mContext, mHandler, shortcutManager,
                folderItemManager);

        mDialogActionHandler = new DialogActionHandler();

        // The state requested by the launching intent is handed to the main view as its last
        // constructor argument.
        int requestedState = SystemSettingsRequestedState.getRequestedStateFromIntent(
                getActivity().getIntent());
        // The main view takes this fragment as both fragment handler and intent handler, along
        // with the exception handler of the advanced widget manager.
        mMainView = new MainView(mContext, this, this, packageHandler, mResourceHandler,
                folderItemManager, badgeManagerForItemView, this.mDialogActionHandler, itemCreator,
                homeAdvWidgetManager.mAdvWidgetExceptionHandler, requestedState);
        mMainView.onCreate();
        // The singleton page keeps a reference to the main view; onDestroy of the active instance
        // sets it to null.
        GoogleNowPage googleNowPage = GoogleNowPage.getInstance(mContext);
        googleNowPage.mMainView = mMainView;
        // Records the starting network codes, so onConfigurationChanged reacts only to later
        // changes.
        Configuration config = getResources().getConfiguration();
        mCurrentMcc = config.mcc;
        mCurrentMnc = config.mnc;

        // Replace any existing view wrappers root with a new one attached to the main view
        SceneView sceneView = mMainView;
        // Any root already on the scene is destroyed first, so only one root is ever attached.
        if (sceneView.mScene.getViewWrappersRoot() != null) {
            sceneView.destroyViewWrappers();
        }
        ViewWrappersRoot viewWrappersRoot = new ViewWrappersRoot(sceneView.getContext());
        viewWrappersRoot.attachTo(sceneView);
        sceneView.mScene.setViewWrappersRoot(viewWrappersRoot);
        // Focus changes in wrapped views are reported to the main view.
        viewWrappersRoot.setFocusListener(mMainView);

        // The starting ui mode is read from the system service, so onConfigurationChanged compares
        // against the real current value.
        mOrientationManager.mUiMode = ((UiModeManager) mContext.getSystemService(
                Context.UI_MODE_SERVICE)).getCurrentModeType();
        // Each receiver registered here is unregistered in onDestroy through the same utility.
        BroadcastReceiverUtils.register(mContext, mOrientationManager.mDeskStandReceiver,
                new IntentFilter("com.sonyericsson.extras.liveware.ACCESSORY_CONFIGURATION_CHANGE"));
        BroadcastReceiverUtils.register(mContext, mOrientationManager.mSonyWirelessChargerReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        BroadcastReceiverUtils.register(mContext, mOrientationManager.mWifiDisplayReceiver,
                new IntentFilter(
                        "com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED"));
        // The orientation manager listens to user settings. onDestroy removes this listener and
        // sets the reference to null.
        mOrientationManager.mUserSettings =
                ((HomeApplication) mContext.getApplicationContext()).mUserSettings;
        mOrientationManager.mUserSettings.addUserSettingsListener(
                mOrientationManager.mUserSettingsListener);
        // With the ui mode and settings in place, the first requested orientation is computed.
        mOrientationManager.updateRequestedOrientation();

        // Test mode set earlier, by broadcast or by setTestMode, also applies to a newly created
        // main view. The flag prevents setting it up twice.
        if (sTestMode && !mMainView.mProxyViewTestingSetup) {
            mMainView.setupProxyViewTesting();
        }
        // The main view becomes the content view only in the customization callback.
        mIsShowing = false;
    }

    /**
     * Empties the shared factories, destroys both widget managers and clears static bitmaps, so
     * nothing built for one fragment carries over to the next. Each manager is removed from the
     * factory before its onDestroy runs, so code reading the factory during teardown never gets a
     * manager that is being destroyed.
     */
    private static void clearStaticData() {
        PageItemViewFactory.getFactory().mCreators.clear();
        ResourceLoaderFactory.getFactory().mLoaders.clear();
        HomeAppWidgetManager homeAppWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        if (homeAppWidgetManager != null) {
            HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(null, null);
            homeAppWidgetManager.onDestroy();
        }
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (homeAdvWidgetManager != null) {
            HomeWidgetManagerFactory.sHomeAdvWidgetManager = null;
            homeAdvWidgetManager.onDestroy();
        }
        StaticBitmaps.clearAll();
    }

    /**
     * Undoes onCreate in order: receivers, open dialogs, the main view, then the shared state if
     * this is still the active instance, then the handler and listener teardown that every
     * instance does. A fragment replaced by a newer one skips the shared part, because the newer
     * one has already cleared and rebuilt it.
     */
    @Override
    public void onDestroy() {
        mContext.unregisterReceiver(mTestModeReceiver);
        mContext.unregisterReceiver(mScreenOffReceiver);

        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // Every action's dialog tag is looked up, so a dialog shown under any action is
            // dismissed.
            for (DialogFactory.Action action : DialogFactory.Action.values()) {
                Fragment fragment = fragmentManager.findFragmentByTag(action.mDialogTag);
                if (fragment instanceof DialogFragment) {
                    boolean activityIsFinishing = fragment.getActivity() != null
                            && fragment.getActivity().isFinishing();
                    // Dialogs already being removed, or whose activity is finishing, are skipped.
                    // Dismissal allows state loss because state may already be saved, and an
                    // IllegalStateException is logged instead of stopping the teardown.
                    if (!fragment.isRemoving() && !activityIsFinishing) {
                        try {
                            ((DialogFragment) fragment).dismissAllowingStateLoss();
                        } catch (IllegalStateException e) {
                            Log.w(TAG, "Unexpected failure when dismissing dialog", e);
                        }
                    }
                }
            }
            mCurrentDialogFragment = null;
        }

        // The main view is destroyed, removed from its parent and dropped, so later null checks
        // treat the fragment as having no view.
        if (mMainView != null) {
            mMainView.onDestroy();
            ViewGroup parent = (ViewGroup) mMainView.getParent();
            if (parent != null) {
                parent.removeView(mMainView);
            }
            mMainView = null;
        }

        if (isActiveInstance()) {
            HomeApplication app = (HomeApplication) mContext;
            // Models keep a reference to the resource handler that is torn down below, so it is
            // cleared in them first.
            for (Model model : app.peekModels()) {
                model.setResourceHandler(null);
            }
            ShortcutManager shortcutManager = StorageManager.getShortcutManager(mContext,
                    app.mPackageHandler);
            shortcutManager.mIntentHandler = null;
            HomeAppWidgetManager homeAppWidgetManager =
                    HomeWidgetManagerFactory.sHomeAppWidgetManager;
            homeAppWidgetManager.mIntentHandler = null;
            GoogleNowPage googleNowPage = GoogleNowPage.getInstance(mContext);
            googleNowPage.mMainView = null;
            // Static factories and widget managers go away with the active fragment.
            // sActiveInstance is nulled afterwards, so getActiveInstance returns null from then
            // on.
            clearStaticData();
            sActiveInstance = null;
        }

        // The progress handler stops listening to package installs before it is dropped.
        mPromiseIconProgressHandler.mPackageInstallerHandler
                .removePackageInstallerListener(mPromiseIconProgressHandler);
        mPromiseIconProgressHandler = null;

        // Every listener and observer the resource handler registered is removed, pending and
        // cached resources are dropped, its callbacks are unregistered and its executor is shut
        // down.
        mResourceHandler.mUserSettings.removeUserSettingsListener(
                mResourceHandler.mUserSettingsListener);
        mResourceHandler.mPackageHandler.removeOnPackageChangeListener(mResourceHandler);
        mResourceHandler.mPackageHandler.removeOnPrepareForPackageChangeListener(mResourceHandler);
        mResourceHandler.mPackageHandler.mShortcutsChangeObservers
                .unregisterObserver(mResourceHandler);
        mResourceHandler.clearPendingItems();
        mResourceHandler.mResourceCache.mResources.clear();
        mResourceHandler.mResourceLoadedCallbacks.unregisterAll();
        mResourceHandler.mExecutor.shutdownNow();
        mResourceHandler = null;

        // Outstanding result and dialog listeners are dropped, so no callback reaches this
        // destroyed fragment.
        mActivityResultHandler.mListeners.clear();
        mDialogActionHandler.mListeners.clear();
        mDialogActionHandler = null;

        // Orientation listeners and receivers registered in onCreate are removed.
        mOrientationManager.mUserSettings.removeUserSettingsListener(
                mOrientationManager.mUserSettingsListener);
        mOrientationManager.mUserSettings = null;
        BroadcastReceiverUtils.unregister(mContext, mOrientationManager.mDeskStandReceiver);
        BroadcastReceiverUtils.unregister(mContext,
                mOrientationManager.mSonyWirelessChargerReceiver);
        BroadcastReceiverUtils.unregister(mContext, mOrientationManager.mWifiDisplayReceiver);

        super.onDestroy();
        // After the framework's onDestroy, this fragment is passed to the application's watch
        // method.
        HomeApplication.watch(mContext, this);
    }

    /**
     * Runs on every detach, including a rotation of this retained fragment. The active instance
     * releases the advanced widget resources and view creator and destroys the advanced widget
     * manager; onActivityCreated rebuilds these on the next attach. It also empties the app widget
     * manager's widgets and views and stops it listening.
     */
    @Override
    public void onDetach() {
        if (isActiveInstance()) {
            PageItemViewFactory viewFactory = PageItemViewFactory.getFactory();
            viewFactory.mCreators.remove(AdvWidgetItem.class);
            ResourceLoaderFactory resourceLoaderFactory = ResourceLoaderFactory.getFactory();
            // The loader is removed from the factory only when its resources could be released
            // through a live resource handler; otherwise it stays registered.
            ResourceLoader resourceLoader = resourceLoaderFactory.getResourceLoader(AdvWidgetItem.class);
            if (resourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(resourceLoader.getLoaderId());
                resourceLoaderFactory.mLoaders.remove(AdvWidgetItem.class);
            }
            HomeAdvWidgetManager homeAdvWidgetManager =
                    HomeWidgetManagerFactory.sHomeAdvWidgetManager;
            if (homeAdvWidgetManager != null) {
                HomeWidgetManagerFactory.sHomeAdvWidgetManager = null;
                homeAdvWidgetManager.onDestroy();
            }
            // App widget resources are released, but the loader stays registered, because
            // onActivityCreated does not register it again.
            ResourceLoader appWidgetResourceLoader = resourceLoaderFactory.getResourceLoader(WidgetItem.class);
            if (appWidgetResourceLoader != null && mResourceHandler != null) {
                mResourceHandler.releaseAllResourcesForLoader(appWidgetResourceLoader.getLoaderId());
            }
            HomeAppWidgetManager homeAppWidgetManager =
                    HomeWidgetManagerFactory.sHomeAppWidgetManager;
            // The manager itself survives. Only its registered widgets, host views and
            // auto-advance list are emptied, and listening stops.
            if (homeAppWidgetManager != null) {
                homeAppWidgetManager.mRegisteredWidgets.clear();
                homeAppWidgetManager.mHomeAppWidgetHost.removeAllViews();
                homeAppWidgetManager.mWidgetAutoAdvanceManager.removeAllWidgets();
                homeAppWidgetManager.stopListening();
            }
        }

        // The listener added in onActivityCreated is removed, so a detached fragment is not called
        // back.
        if (mCustomizationListener != null) {
            HomeApplication app = (HomeApplication) mContext;
            if (app.mCustomizationListeners != null) {
                app.mCustomizationListeners.remove(mCustomizationListener);
            }
        }

        // Residents get onDetach and the main view records state 7. The view is removed from its
        // parent because a view that still has a parent cannot be set as another activity's
        // content.
        if (mMainView != null) {
            for (MainViewResident resident : mMainView.mMainViewResidents) {
                resident.onDetach();
            }
            mMainView.mLifeCycleState = 7;
            ViewGroup parent = (ViewGroup) mMainView.getParent();
            if (parent != null) {
                parent.removeView(mMainView);
            }
        }
        // Makes the next customization callback set the content view again.
        mIsShowing = false;
        super.onDetach();
    }

    /**
     * Calls the activity only when the orientation actually differs. Nothing happens while the
     * fragment is detached.
     */
    @Override
    public void setRequestedOrientation(int orientation) {
        Activity activity = getActivity();
        if (activity != null && orientation != activity.getRequestedOrientation()) {
            activity.setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Makes setWindowOpaque store its request until onResume.
        mPaused = true;
        if (mMainView != null) {
            mMainView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        if (mMainView != null) {
            mMainView.onResume();
        }
        // On API level 24 and up, the requested orientation is recomputed on every resume.
        if (Build.VERSION.SDK_INT >= 24) {
            mOrientationManager.updateRequestedOrientation();
        }
        mCanShowDialogs = true;

        // Live wallpaper info is refreshed before the deferred opacity action runs, because that
        // action checks whether a live wallpaper is set.
        mHomeWallpaperManager.updateLiveWallpaperInfo();

        // Applies the opacity request saved while paused. mPaused is already false, so the
        // replayed call takes effect instead of being deferred again.
        if (mDelayedWindowOpacityAction != null) {
            mDelayedWindowOpacityAction.run();
            mDelayedWindowOpacityAction = null;
        }

        // Notify the STK application that the idle screen is shown
        Intent intent = new Intent("org.codeaurora.action.stk.idle_screen");
        intent.putExtra("SCREEN_IDLE", true);
        // The broadcast is explicit: it names one package and receiver class.
        intent.setClassName("com.android.stk", "com.android.stk.StkCmdReceiver");
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Once state is saved, dialogs must wait until onStart or onResume sets the flag again.
        mCanShowDialogs = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mMainView != null) {
            mMainView.onStart();
        }
        // On API level 26 and up, the active instance subscribes the dot badge manager to
        // notification changes and asks for a full refresh. onStop unsubscribes it, so changes
        // made while stopped are picked up here.
        if (isActiveInstance()) {
            DotBadgeManager dotBadgeManager =
                    StorageManager.getBadgeManager(mContext).mDotBadgeManager;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationListener.addNotificationsChangedListener(dotBadgeManager);
                NotificationListener.doNotificationFullRefresh();
            }
        }
        mCanShowDialogs = true;
    }

    /**
     * Mirrors onStart. It stops the current resident, closes any context menu, clears
     * accessibility focus when accessibility is on, records state 6 and unsubscribes the badges.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mMainView != null) {
            if (mMainView.mCurrentMainViewResident != null) {
                mMainView.mCurrentMainViewResident.onStop();
            }
            if (mMainView.mAppContextMenuManager != null) {
                mMainView.mAppContextMenuManager.closeMenuIfNeeded(false);
            }
            if (mMainView.mScene != null) {
                Accessibility accessibility = mMainView.mScene.getAccessibility();
                if (accessibility != null && accessibility.isEnabled()) {
                    MainView.clearSceneAccessibilityFocus(mMainView.mScene);
                }
            }
            mMainView.mLifeCycleState = 6;
        }
        if (isActiveInstance()) {
            DotBadgeManager dotBadgeManager =
                    StorageManager.getBadgeManager(mContext).mDotBadgeManager;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationListener.removeNotificationsChangedListener(dotBadgeManager);
            }
        }
        mCanShowDialogs = false;
    }

    /**
     * Tells whether this fragment is the active instance.
     *
     * @return True if the current home fragment is active, false otherwise.
     */
    final boolean isActiveInstance() {
        // A reference comparison with the static slot. It is false for a replaced fragment, and
        // for every fragment once the active one is destroyed.
        return sActiveInstance == this;
    }

    /**
     * @return The active activity instance or null if there is none.
     */
    public static Activity getActiveActivity() {
        // Null when no fragment is active, or when the active fragment is not attached to an
        // activity.
        return sActiveInstance != null ? sActiveInstance.getActivity() : null;
    }

    /**
     * @return The active fragment instance or null if there is none.
     */
    public static HomeFragment getActiveInstance() {
        return sActiveInstance;
    }

    /**
     * @return True if the scene is the current active scene, false otherwise.
     */
    public static boolean holdsActiveScene(Scene scene) {
        // The volatile field is read once into a local, so a concurrent change cannot fall between
        // the null check and the use.
        HomeFragment fragment = sActiveInstance;
        // True only when the scene's view is the active fragment's main view; a null scene gives
        // false.
        return fragment != null && scene != null
                && fragment.mMainView == scene.getView();
    }

    /**
     * Sets test mode, in which the main view is set up for proxy view testing.
     */
    public static void setTestMode() {
        // Only sets the flag. An existing main view is set up by the receiver or by the next
        // onCreate.
        sTestMode = true;
    }

    /**
     * @return Tells whether the home fragment is in test mode.
     */
    public static boolean isTestMode() {
        return sTestMode;
    }

    @Override
    public int generateUniqueRequestCode() {
        // Returns the current value, then adds one.
        return sIdCounter.getAndIncrement();
    }

    @Override
    public Activity getActivityContext() {
        return getActivity();
    }

    @Override
    public void addActivityResultListener(
            int requestCode, ActivityResultHandler.ActivityResultListener listener) {
        // A second listener under the same request code replaces the first.
        mActivityResultHandler.mListeners.put(requestCode, listener);
    }


    @Override
    public boolean isRequestPending() {
        // True while at least one successful launch from the for-result methods has been counted;
        // failed launches are never counted.
        return mRequestCounter != 0;
    }

    @Override
    public void launchAppWidgetConfigureActivityForResult(
            int appWidgetId, int requestCode, String errorMessage) {
        // Does nothing while detached or when no app widget manager exists. The counter grows only
        // after a successful start. When the activity is missing or the call is refused, a short
        // toast shows errorMessage, but only if it is not empty.
        if (isAdded()) {
            HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (appWidgetManager != null) {
                HomeAppWidgetHost appWidgetHost = appWidgetManager.mHomeAppWidgetHost;
                try {
                    // Zero intent flags and no options are passed.
                    appWidgetHost.startAppWidgetConfigureActivityForResult(
                            getActivity(), appWidgetId, 0, requestCode, null);
                    mRequestCounter++;
                } catch (ActivityNotFoundException | SecurityException e) {
                    if (!errorMessage.isEmpty()) {
                        Toast.makeText(getActivity().getApplicationContext(),
                                errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void launchActivityForResult(
            Intent intent, int requestCode, String errorMessage) {
        // Same pattern as the widget variant: counted on success, with an optional toast on
        // failure.
        if (isAdded()) {
            try {
                getActivity().startActivityForResult(intent, requestCode, null);
                mRequestCounter++;
            } catch (ActivityNotFoundException | SecurityException e) {
                if (!errorMessage.isEmpty()) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void launchActivity(Intent intent) {
        if (isAdded()) {
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                // Any failure shows the fixed activity-not-found toast, unlike the for-result
                // variants, which take their own message.
                Toast.makeText(mContext,
                        R.string.home_error_activity_not_found_txt, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode) {
        if (isAdded()) {
            try {
                getActivity().startIntentSenderForResult(intent, requestCode, null, 0, 0, 0);
                // Counted on success. A failed send is only logged, with no toast and no counter
                // change.
                mRequestCounter++;
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void lockOrientationToPortrait(boolean lock) {
        // The lock is stored on the orientation manager and applied at once.
        mOrientationManager.mIsOrientationLockedToPortrait = lock;
        mOrientationManager.updateRequestedOrientation();
    }

    @Override
    public void finish() {
        // Does nothing when the fragment is not attached to an activity.
        Activity activity = getActivity();
        if (activity != null) {
            getActivity().finish();
        }
    }

    @Override
    public void cancelOpenDialogIfNeeded() {
        // Cancels the tracked fragment's dialog if it has one, and forgets the fragment either
        // way, so hasOpenDialog returns false afterwards.
        if (mCurrentDialogFragment != null) {
            Dialog dialog = mCurrentDialogFragment.getDialog();
            if (dialog != null) {
                dialog.cancel();
            }
            mCurrentDialogFragment = null;
        }
    }

    @Override
    public boolean hasOpenDialog() {
        return mCurrentDialogFragment != null;
    }

    public void startSearch(String initialQuery, boolean selectInitialQuery,
            Bundle appSearchData) {
        // Dropped when there is no main view, that is, before onCreate or after onDestroy.
        if (mMainView != null) {
            mMainView.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    @Override
    public void setWindowOpaque(boolean opaque) {
        // Acts only on Marshmallow or later with the blurred background enabled, and only while
        // attached to an activity.
        if (!CompatUtils.hasMarshmallowOrHigher() || !mBlurredBackgroundEnabled) {
            return;
        }

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // While paused the request is stored as a lambda that onResume replays, and a later
        // request replaces an earlier one.
        if (mPaused) {
            mDelayedWindowOpacityAction = () -> setWindowOpaque(opaque);
            return;
        }
        // A direct call cancels any older deferred request, so a stale value is not replayed on
        // resume.
        mDelayedWindowOpacityAction = null;

        Window window = activity.getWindow();
        // Opaque with no live wallpaper removes the window background. Every other case uses the
        // transparent drawable. Example: opaque with a live wallpaper stays transparent so the
        // wallpaper shows through.
        if (opaque && !mHomeWallpaperManager.isLiveWallpaperCurrentlySet()) {
            // No window background when opaque and no live wallpaper is set
            window.setBackgroundDrawable(null);
        } else {
            window.setBackgroundDrawable(sTransparentColorDrawable);
        }
    }

    @Override
    public void setBlurredWallpaperVisibility(boolean visible) {
        if (mMainView == null) {
            return;
        }

        // The view is found by id in the scene. If it is not there, the visibility request is
        // ignored.
        BlurredWallpaperView blurredWallpaper = (BlurredWallpaperView)
                mMainView.getScene().findById(R.id.blurred_wallpaper_view);
        if (blurredWallpaper != null) {
            if (visible) {
                blurredWallpaper.show(false);
            } else {
                blurredWallpaper.hide(false);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Passes the trim level to each registered advanced widget whose state is not 6, whose
        // framework version is at least 769 and whose state is at least 2. An exception from one
        // widget goes to that widget's own handler, so the loop still reaches the rest.
        HomeAdvWidgetManager homeAdvWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (homeAdvWidgetManager != null) {
            for (HomeAdvWidget widget : homeAdvWidgetManager.mRegisteredWidgets.values()) {
                if (widget.mLifeCycleState != 6) {
                    try {
                        if (widget.mFwkVersion >= 769 && widget.mLifeCycleState >= 2) {
                            widget.mProxy.onTrimMemory(level);
                        }
                    } catch (Exception e) {
                        widget.handleException(e);
                    }
                }
            }
        }
        super.onTrimMemory(level);
    }

    /**
     * Tells whether the Desktop is shown
     *
     * @return true if the Desktop is shown
     */
    @Override
    public boolean isDesktopShown() {
        // The desktop counts as shown only when the current resident is a Desktop. Without a main
        // view the answer is false.
        if (mMainView != null) {
            return mMainView.mCurrentMainViewResident instanceof Desktop;
        }
        return false;
    }

    @Override
    public void showDesktop() {
        if (mMainView != null) {
            mMainView.showDesktop(false);
        }
    }

    @Override
    public void showAppTray() {
        if (mMainView != null) {
            mMainView.showAppTray();
        }
    }

    @Override
    public void openCuiWidgetsMenuForPackage(UserPackage userPackage) {
        if (mMainView != null) {
            mMainView.openCuiWidgetsMenuForPackage(userPackage);
        }
    }

    /**
     * Sets focus state of the home fragment
     *
     * @param focused boolean, true to indicate window has focus, false to indicate window has
     *                lost focus
     */
    public final void setFocused(boolean focused) {
        // Focus is stored even without a main view and passed on when one exists.
        mFocused = focused;
        if (mMainView != null) {
            mMainView.setWindowFocused(focused);
        }
    }

    @Override
    public void showStatusBar(boolean visible) {
        // Passing the current value does nothing, so the timestamp changes only on a real change.
        // While detached, the flag and time still update, and onActivityCreated applies them to
        // the next window.
        if (visible != mShowStatusBar) {
            mShowStatusBar = visible;
            mStatusBarVisibilityChangeTimeStampMs = System.currentTimeMillis();
            Activity activity = getActivity();
            if (activity != null) {
                showStatusBar(activity, visible);
            }
        }
    }

    private static void showStatusBar(Activity activity, boolean visible) {
        Window window = activity.getWindow();
        // Hiding the status bar means adding the fullscreen window flag; showing it clears the
        // flag.
        if (visible) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public long getStatusBarVisibilityChangeTimeMs() {
        return mStatusBarVisibilityChangeTimeStampMs;
    }

    @Override
    public boolean isStatusBarShown() {
        return mShowStatusBar;
    }

    @Override
    public boolean isHomeInMultiWindowMode() {
        // Passes the current activity to the compat helper; that activity may be null while
        // detached.
        return CompatUtils.isInMultiWindowMode(getActivity());
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
                                         Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // Every resident is told when multi-window mode changes.
        if (mMainView != null) {
            for (MainViewResident resident : mMainView.mMainViewResidents) {
                resident.onMultiWindowModeChanged();
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It notifies the main view when the
     * screen turns off, if a main view exists.
     */
    private final class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (mMainView != null) {
                    mMainView.onScreenOff();
                }
            }
        }
    }

    /**
     * Handles the two debug actions. Senders need the permission given when the receiver is
     * registered in onCreate.
     */
    public final class TestModeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these two actions, so no default case is handled.
            switch (intent.getAction()) {
                case ACTION_TEST_MODE:
                    setTestMode();
                    if (mMainView != null
                            && !mMainView.mProxyViewTestingSetup) {
                        mMainView.setupProxyViewTesting();
                    }
                    break;
                case ACTION_PRINT_SCENE:
                    if (mMainView != null) {
                        Scene scene = mMainView.getScene();
                        if (scene == null) {
                            break;
                        }
                        // Debug output is forced on only while the tree is printed, then the
                        // earlier setting is restored.
                        boolean debug = FlixConfiguration.isDebugEnabled();
                        FlixConfiguration.setDebugEnabled(true);
                        ComponentDebug.printTree(scene);
                        FlixConfiguration.setDebugEnabled(debug);
                    }
                    break;
            }
        }
    }

    /**
     * Keeps dialog action listeners by id in the inherited map. A new listener under an existing
     * id replaces the old one, and onDestroy clears the map.
     */
    public static final class DialogActionHandler extends DialogActionResultHandler
            implements DialogHandler {

        /**
         * Package-private, so only this package can create it; the fragment makes one in onCreate.
         */
        DialogActionHandler() {

        }

        @Override
        public void addDialogActionListener(int id, DialogActionListener listener) {
            mListeners.put(id, listener);
        }

        @Override
        public void removeDialogActionListener(int id) {
            mListeners.remove(id);
        }
    }
}
