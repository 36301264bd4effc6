package com.velnenor.home;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.flix.debug.Logx;
import com.velnenor.home.apptray.AppTrayModel;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.customization.Customization;
import com.velnenor.home.customization.CustomizationFactory;
import com.velnenor.home.customization.CustomizationProcess;
import com.velnenor.home.customization.LateCustomizationHandler;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.ManualDesktopModel;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.hiddenapps.HiddenAppsManager;
import com.velnenor.home.model.AppUpdateChecker;
import com.velnenor.home.model.FunctionIconHandler;
import com.velnenor.home.model.ItemCreatorImpl;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ProfileReceiver;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.SearchSuggestionsModel;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.settings.LoadSettingsTask;
import com.velnenor.home.shortcut.ShortcutManager;
import com.velnenor.home.stage.StageModel;
import com.velnenor.home.stage.dynamic.DynamicStageModel;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.statistics.IddTracking;
import com.velnenor.home.statistics.SomcFabric;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.stk.StkCommandReceiver;
import com.velnenor.home.stk.StkManager;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.AdvWidgetProviderHelper;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeAppWidgetProviderLoader;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.util.ApplicationUtils;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.ThreadUtils;
import com.velnenor.udl.UdlPackageChangeListener;
import com.velnenor.udl.UdlUploadService;
import com.velnenor.udl.UdlUserSettingsListener;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class HomeApplication extends Application {

    private static final String SKIN_CHANGED = "com.velnenor.runtimeskinning.intent.SKIN_CHANGED";

    private static final String APPTRAY = "apptray";

    private static final String DEVICE_CUSTOMIZATION_DONE_ACTION = "com.sonyericsson.home.CUSTOMIZATION_DONE";

    private static final Executor sSingleThreadExecutor = ThreadUtils
            .createTimeOutSingleThreadExecutor("home-single-thread");

    private static boolean sUseTabletLayout;

    /**
     * The field is volatile so that a value set on one thread is seen by readers on other threads.
     */
    private static volatile Resources sSkinnedResources;

    Handler mHandler;

    private AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    private AppUpdateChecker mAppUpdateChecker;

    public PackageHandler mPackageHandler;

    DesktopModel mDesktopModel;

    public StageModel mStageModel;

    private SearchSuggestionsModel mSearchSuggestionsModel;

    private PackageInfo mPackageInfo;

    private HomeWallpaperManager mHomeWallpaperManager;

    private StkManager mStkManager;
    private final Object STK_MANAGER_LOCK = new Object();

    public UserSettings mUserSettings;

    private SkinChangeReceiver mSkinChangeReceiver;

    private LateCustomizationHandler mLateCustomizationHandler;

    public AppTrayModel mAppTrayModel;

    private RefWatcher mRefWatcher;

    private final class SkinChangeReceiver extends BroadcastReceiver {
        SkinChangeReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Broadcasts with any other action are ignored.
            if (!SKIN_CHANGED.equals(intent.getAction()))
                return;

            Log.i("HomeApplication", "onReceive SKIN_CHANGED");
            OnlineSuggestionsModel.clearCacheAsynchronously(context);
            HomeApplication.this.mUserSettings.reloadThemeValues();
        }
    }

    static {
        // This static block runs once, when the class loads, before onCreate.
        Logx.setLogTag("Home");
        Logx.setPrefix("<<>>");
    }

    /**
     * Sets the resources handler for the skinned resources id.
     *
     * @param resources The resources where the skinned resources exists.
     */
    public static void setSkinnedResources(Resources resources) {
        sSkinnedResources = resources;
    }

    /**
     * This returns null in the upload service process, where onCreate returns before creating the
     * handler.
     */
    public static PackageHandler getPackageHandler(Context context) {
        HomeApplication application = from(context);
        return application.mPackageHandler;
    }

    /**
     * This method is idempotent: once mStageModel is set, later calls return without reloading.
     */
    public final void createStageModels() {
        if (isStageModelCreated()) {
            return;
        }

        Context context = getApplicationContext();
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler);
        BadgeManager badgeManager = StorageManager.getBadgeManager(context);
        ShortcutManager shortcutManager =
                StorageManager.getShortcutManager(context, mPackageHandler);
        ItemCreatorImpl itemCreator = new ItemCreatorImpl(
                context, mHandler, shortcutManager, folderManager);
        mStageModel = new DynamicStageModel(storage,
                mPackageHandler,
                badgeManager,
                folderManager,
                itemCreator,
                context);
        mStageModel.load();
    }


    /**
     * Start loading stage- and desktop model.
     * The models aren't loaded before this method is called.
     * The widget managers are initialized just before creating the desktop model.
     */
    private void createDesktopAndStageModel() {
        // The method returns early only when both models exist. The stage model alone may already
        // exist from createStageModels().
        if (mDesktopModel != null && isStageModelCreated()) {
            return;
        }

        // Creating models before customization has finished is logged and reported, but creation
        // still goes ahead.
        if (!isCustomizationDone()) {
            String msg = "Models created before customization done!";
            Log.e("HomeApplication", msg);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), new IllegalStateException(msg));
        }

        Context context = getApplicationContext();
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler);
        BadgeManager badgeManager = StorageManager.getBadgeManager(context);
        ShortcutManager shortcutManager =
                StorageManager.getShortcutManager(context, mPackageHandler);

        // The widget managers are initialized before either model is built, as the method comment
        // requires.
        initAppWidgetManager();
        initAdvWidgetManager();

        TipManager tipmanager = TipManager.getInstance();
        ItemCreatorImpl itemCreator = new ItemCreatorImpl(
                context, mHandler, shortcutManager, folderManager);

        // The stage model is created before the desktop model, so getModels() never sees only the
        // desktop side.
        createStageModels();
        mDesktopModel = new ManualDesktopModel(getApplicationContext(),
                storage,
                mPackageHandler,
                badgeManager,
                folderManager,
                tipmanager,
                itemCreator,
                mUserSettings,
                mAppUpdateChecker,
                mLateCustomizationHandler);

        mDesktopModel.load();
        // This is a one-shot listener. Only onUserSettingsLoaded acts, applying the app tray icon
        // setting to the desktop model, and then it removes itself.
        mUserSettings.addUserSettingsListener(new UserSettings.UserSettingsListener() {
            @Override
            public void onShowLabelsInStageChanged() {
            }

            @Override
            public void onHideAppTrayIconChanged(boolean hidden) {
            }

            @Override
            public void onGridSizeChanged() {
            }

            @Override
            public void onIconScalingChanged() {
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onIconBackPlateChanged() {
            }

            @Override
            public void onAllowRotateChanged() {
            }

            @Override
            public void onAutoArrangeItemsChanged() {
            }

            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
            }

            @Override
            public void onUserSettingsLoaded() {
                HomeApplication app = (HomeApplication) getApplicationContext();
                FunctionIconHandler.applyFunctionItemUserSettingOnModels(mDesktopModel,
                        APPTRAY,
                        app,
                        true,
                        UserSettings.shouldHideApptrayIcon());
                mUserSettings.removeUserSettingsListener(this);
            }

            @Override
            public void onOnlineSuggestionsStatusChanged(boolean enabled) {
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(boolean isInstalled,
                    boolean isEnabledInSettings) {
            }

            @Override
            public void onResourcesChanged() {
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // In the upload service process on Oreo and later, all launcher setup is skipped, so
        // mHandler, mPackageHandler, mUserSettings and mRefWatcher stay null there. Getters that
        // read them must not be used from that process.
        if (CompatUtils.hasOreoOrHigher()
                && ApplicationUtils.isInServiceProcess(this, UdlUploadService.class)) {
            return;
        }

        mRefWatcher = RefWatcher.DISABLED;

        Context appContext = getApplicationContext();
        Resources res = appContext.getResources();
        if (res == null) {
            throw new IllegalStateException("Context hold no resources.");
        }
        mHandler = new Handler(Looper.getMainLooper());

        GaTracking.init(appContext);

        mAdvWidgetExceptionHandler = new AdvWidgetExceptionHandler(mHandler);
        // A fresh handler must have no stored predecessor. The prior default handler is captured
        // before this one is installed, so the previous chain stays reachable.
        if (mAdvWidgetExceptionHandler.mDefaultUncaughtExceptionHandler != null) {
            throw new IllegalStateException("The adv widget exception handler should only be set once");
        }
        mAdvWidgetExceptionHandler.mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mAdvWidgetExceptionHandler);

        mAppUpdateChecker = new AppUpdateChecker(appContext);
        // The update check runs on the storage executor, off the main thread.
        new AppUpdateChecker.CheckTask(mAppUpdateChecker).executeOnExecutor(StorageManager.getStorageExecutor());

        SomcFabric.tryEnableCrashlytics(appContext);

        mUserSettings = new UserSettings(appContext);
        // Settings are loaded in the background only when the constructor has not already loaded
        // them. IddTracking receives the instance right away, possibly before loading finishes.
        if (!mUserSettings.mLoaded) {
            new LoadSettingsTask(mUserSettings).executeOnExecutor(StorageManager.getStorageExecutor());
        }
        IddTracking.init(appContext, mUserSettings);

        // Until onCreate reaches this line, useTabletLayout() returns false.
        sUseTabletLayout = res.getBoolean(R.bool.is_large_screen);
        PrivacyPreferenceManager.getInstance(appContext);
        mPackageHandler = new PackageHandler(
                appContext,
                appContext.getPackageManager(),
                LauncherAppsCompat.getInstance(appContext),
                new AdvWidgetProviderHelper(),
                new HomeAppWidgetProviderLoader(appContext));
        // Package loading starts at most once. getAndSet(true) lets only one caller through, even
        // if another thread passes the first get check at the same moment.
        if (!mPackageHandler.mInitialized.get() && !mPackageHandler.mHasLoadStarted.get()
                && !mPackageHandler.mHasLoadStarted.getAndSet(true)) {
            HiddenAppsManager hiddenAppsManager = mPackageHandler.mHiddenAppsManager;
            mPackageHandler.mThreadExecutor.execute(new HiddenAppsManager.LoadHiddenAppsRunnable(
                    hiddenAppsManager, hiddenAppsManager.mContext));
            PackageHandler.PackageLoaderTask loaderTask = mPackageHandler.new PackageLoaderTask();
            // On API 24 and later, a locked user defers the package scan until
            // ACTION_USER_UNLOCKED. Otherwise the scan is queued on the package handler's executor
            // right away.
            boolean userUnlocked = CompatUtils.isUserUnlocked(mPackageHandler.mUserManager,
                    mPackageHandler.mMainUser);
            if (Build.VERSION.SDK_INT >= 24 && !userUnlocked) {
                // Start loading packages once the user is unlocked
                IntentFilter unlockFilter = new IntentFilter();
                unlockFilter.addAction(Intent.ACTION_USER_UNLOCKED);
                mPackageHandler.mContext.registerReceiver(
                        new PackageHandler.UserUnlockedReceiver(mPackageHandler, loaderTask), unlockFilter);
            } else {
                mPackageHandler.mThreadExecutor.execute(loaderTask);
            }
        }

        ProfileReceiver profileReceiver = new ProfileReceiver(mPackageHandler);
        IntentFilter profileFilter = new IntentFilter();
        profileFilter.addAction(Intent.ACTION_MANAGED_PROFILE_ADDED);
        profileFilter.addAction(Intent.ACTION_MANAGED_PROFILE_REMOVED);
        // The AVAILABLE and UNAVAILABLE profile actions exist only from API 24, so they are added
        // only there.
        if (android.os.Build.VERSION.SDK_INT >= 24) {
            profileFilter.addAction(Intent.ACTION_MANAGED_PROFILE_AVAILABLE);
            profileFilter.addAction(Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE);
        }
        registerReceiver(profileReceiver, profileFilter);

        StkCommandReceiver stkCommandReceiver = new StkCommandReceiver();
        IntentFilter stkFilter = new IntentFilter();
        stkFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        stkFilter.addAction("android.intent.action.stk.command");
        stkFilter.addAction("com.velnenor.stk.SET_UP_MENU");
        Intent stkStickyIntent;
        // On P and later, only senders holding READ_PRIVILEGED_PHONE_STATE can reach this
        // receiver.
        if (CompatUtils.hasAndroidPOrHigher()) {
            stkStickyIntent = registerReceiver(stkCommandReceiver, stkFilter,
                    "android.permission.READ_PRIVILEGED_PHONE_STATE", null);
        } else {
            stkStickyIntent = registerReceiver(stkCommandReceiver, stkFilter);
        }
        // registerReceiver returns the current sticky intent matching the filter, or null if there
        // is none. Feeding it to onReceive applies the current SIM and STK state immediately
        // instead of waiting for the next broadcast.
        stkCommandReceiver.onReceive(getApplicationContext(), stkStickyIntent);

        String userAgent = System.getProperty("http.agent");
        // The token is appended only when a user agent exists and does not already contain it, so
        // repeated runs never duplicate it.
        if (!TextUtils.isEmpty(userAgent) && !userAgent.contains(" XperiaHome/"))
            System.setProperty("http.agent", userAgent + " XperiaHome/13.0.A.0.5");

        if (CompatUtils.hasOreoOrHigher()) {
            mSkinChangeReceiver = new SkinChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(SKIN_CHANGED);
            // A failed skin receiver registration is reported as non-fatal and does not stop
            // startup.
            try {
                getApplicationContext().registerReceiver(mSkinChangeReceiver, intentFilter);
            } catch (IllegalArgumentException e) {
                TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            }
        }

        // This handler is passed to ManualDesktopModel, so the desktop model must not be created
        // before onCreate reaches this point.
        mLateCustomizationHandler = new LateCustomizationHandler(appContext, mPackageHandler, mHandler);

        if (CompatUtils.hasOreoOrHigher()) {
            // These listeners are registered only on Oreo and later, the same versions for which
            // the upload service process is excluded above.
            mUserSettings.addUserSettingsListener(new UdlUserSettingsListener(mUserSettings, appContext));
            Handler handler = new Handler(Looper.getMainLooper());
            mPackageHandler.addOnPackageChangeListener(new UdlPackageChangeListener(appContext), handler);
        }
    }

    public static boolean useTabletLayout() {
        return sUseTabletLayout;
    }

    /**
     * Make sure that the singleton instance of the manager is initialized.
     */
    public final void initAppWidgetManager() {
        // The singleton is checked and set without a lock, so the first caller creates it and
        // later calls keep it.
        if (HomeWidgetManagerFactory.sHomeAppWidgetManager == null) {
            HomeAppWidgetManager manager = new HomeAppWidgetManager(getApplicationContext());
            HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(manager, mPackageHandler);
        }
    }

    private void initAdvWidgetManager() {
        if (HomeWidgetManagerFactory.sHomeAdvWidgetManager == null) {
            HomeWidgetManagerFactory.sHomeAdvWidgetManager = createHomeAdvWidgetManager();
        }
    }

    private boolean isStageModelCreated() {
        return mStageModel != null;
    }

    public static Executor getSingleThreadExecutor() {
        return sSingleThreadExecutor;
    }

    /**
     * Simple interface class to be able to wait for the customization process to finish.
     */
    public interface CustomizationListener {
        void onCustomizationDone();
    }

    /** Customization state, see statics below. */
    private int mCustomizationState = CUSTOMIZATION_UNRESOLVED;

    /** Customization state, initial state. */
    private static final int CUSTOMIZATION_UNRESOLVED = 0;

    /**
     * Customization state, customization is running. While running this state no new customizations are started.
     * If {@link #customize(CustomizationListener)} is called during this state the callback will be added to the listeners list.
     */
    private static final int CUSTOMIZATION_RUNNING = 1;

    /** Customization state, customization is done. */
    private static final int CUSTOMIZATION_DONE = 2;

    /** List of customization listeners to notify when the customization process is done. */
    ArrayList<CustomizationListener> mCustomizationListeners = new ArrayList<CustomizationListener>();

    /**
     * Starts the customization.
     * This must be called before {@link #getDesktopModel()} is called for the first time.
     * If the customization has already finished the {@link CustomizationListener#onCustomizationDone()} is called immediately.
     * If the customization is currently running the listener will be added to a list
     * which will be called when the process is finished.
     * If a new customization process is required it will be started only if no other customization is running,
     * in all other cases the given listener will be added to a list of listeners which will be called when the
     * customization process next time finishes.
     * @param listener The callback listener to trigger after work is done. May be null.
     */
    public final void customize(CustomizationListener listener) {
        // Check if we are done.
        if (mCustomizationState == CUSTOMIZATION_DONE) {
            if (listener != null) {
                listener.onCustomizationDone();
            }
            return;
        }

        // Check if we have a listener to add.
        if (listener != null) {
            // The listener is queued before the RUNNING check. A caller arriving while a pass is
            // running is therefore notified when that pass finishes.
            mCustomizationListeners.add(listener);
        }

        if (mCustomizationState == CUSTOMIZATION_RUNNING) {
            return;
        }

        // The state is set before any work starts, so a repeated call during setup only queues its
        // listener and never starts a second process.
        mCustomizationState = CUSTOMIZATION_RUNNING;

        Context context = getApplicationContext();
        Storage storage = StorageManager.getStorage(context);
        FolderManager folderManager = StorageManager.getFolderManager(context, mPackageHandler);

        initAppWidgetManager();
        initAdvWidgetManager();

        final CustomizationProcess process = new CustomizationProcess();
        CustomizationFactory factory = new ApplicationCustomizationFactory(
                context, mPackageHandler, folderManager, storage);
        CustomizationProcess.CustomizeListener customizeListener = new CustomizationProcess.CustomizeListener() {
            @Override
            public void onCustomizationStarted() {
                Log.i("HomeApplication", "onCustomizationStarted");
            }

            @Override
            public void onCustomizationCompleted(boolean changed, boolean executionDone) {
                Log.i("HomeApplication", "onCustomizationCompleted: success="
                        + changed + ", executed=" + executionDone);
                // Finalization and the broadcast happen only when the pass both changed something
                // and finished executing. Every other outcome goes straight to cleanup.
                if (changed && executionDone) {
                    // Execute customization finalization hooks in the main thread.
                    process.finalizeCustomization();
                    getApplicationContext().sendBroadcast(
                            new Intent(DEVICE_CUSTOMIZATION_DONE_ACTION));
                }
                // Cleanup runs on every completion, successful or not. The background thread and
                // its pending messages are released before listeners are told the pass is done.
                process.mCustomizations.clear();
                process.mCustomizationListeners.unregisterAll();
                process.mBackgroundHandler.removeCallbacksAndMessages(null);
                process.mBackgroundHandler.getLooper().quitSafely();
                process.mBackgroundThread.quitSafely();
                // Notification comes last, so listeners observe a finished process with its thread
                // already quitting.
                notifyCustomizationDone();
            }
        };
        process.mBackgroundThread = new HandlerThread("CustomizationProcess");
        process.mBackgroundThread.start();
        Looper looper = process.mBackgroundThread.getLooper();
        // getLooper() returns null only if the thread is not alive; it was started just above.
        if (looper == null) {
            throw new IllegalStateException();
        }
        process.mBackgroundHandler = new Handler(looper);
        // Completion callbacks are delivered through the main-thread handler, which is why
        // finalizeCustomization runs on the main thread.
        process.mCustomizationListeners.registerObserver(customizeListener, mHandler);
        process.mCustomizations.clear();
        List<Customization> customizations = factory.getCustomizations();
        // The customization check runs on the background thread, keeping the main thread free
        // while customizations are resolved.
        process.mBackgroundHandler.post(process.new CheckCustomizationDone(context, mPackageHandler,
                customizations));
    }

    /** Call all listeners that are added and clean up references. */
    final void notifyCustomizationDone() {
        // The state is set before the callbacks run. A listener that calls customize() then sees
        // DONE and is answered at once, rather than being added to the list that is being
        // iterated.
        mCustomizationState = CUSTOMIZATION_DONE;
        for (CustomizationListener customizationListener : mCustomizationListeners) {
            customizationListener.onCustomizationDone();
        }
        // Dropping the list is safe because customize() returns at the DONE check before it
        // touches mCustomizationListeners.
        mCustomizationListeners = null;
    }

    /**
     * Checks if the customization process is finished.
     * @return true if the customization is finished, otherwise false.
     */
    public final boolean isCustomizationDone() {
        return mCustomizationState == CUSTOMIZATION_DONE;
    }

    /**
     * Get the desktop model.
     * You should call {@link HomeApplication#customize(CustomizationListener)}
     * before using this method (and wait for the call back).
     * @return The currently loaded or loading desktop model.
     */
    public final DesktopModel getDesktopModel() {
        // Make sure desktop model has been created.
        createDesktopAndStageModel();
        return mDesktopModel;
    }

    /**
     * Gets the {@link HomeWallpaperManager}
     * @return The currently used {@link HomeWallpaperManager}
     */
    public final HomeWallpaperManager getHomeWallpaperManager() {
        // The wallpaper manager is created lazily on first use and reused afterwards.
        if (mHomeWallpaperManager == null) {
            mHomeWallpaperManager = new HomeWallpaperManager(getApplicationContext());
        }
        return mHomeWallpaperManager;
    }

    public final StkManager getStkManager() {
        // The lock ensures a single StkManager even when several threads ask for it at once.
        synchronized (STK_MANAGER_LOCK) {
            if (mStkManager == null) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                mStkManager = new StkManager(
                        getApplicationContext(),
                        mPackageHandler,
                        telephonyManager);
            }
            return mStkManager;
        }
    }

    public static SearchSuggestionsModel getSearchSuggestionsModel(Context context) {
        HomeApplication application = from(context);
        // The model is built and its load started only on the first call. Later calls return the
        // same instance.
        if (application.mSearchSuggestionsModel == null) {
            Context appContext = application.getApplicationContext();
            Storage storage = StorageManager.getStorage(appContext);
            FolderManager folderManager =
                    StorageManager.getFolderManager(appContext, application.mPackageHandler);
            BadgeManager badgeManager = StorageManager.getBadgeManager(appContext);
            ShortcutManager shortcutManager = StorageManager.getShortcutManager(
                    appContext, application.mPackageHandler);
            ItemCreatorImpl itemCreator = new ItemCreatorImpl(
                    appContext, application.mHandler, shortcutManager, folderManager);
            application.mSearchSuggestionsModel = new SearchSuggestionsModel(appContext, storage,
                    application.mPackageHandler, badgeManager, folderManager, itemCreator);
            application.mSearchSuggestionsModel.load();
            application.mSearchSuggestionsModel = application.mSearchSuggestionsModel;
        }
        return application.mSearchSuggestionsModel;
    }

    /**
     * Gets a model from all the models (desktop and stage).
     * @param pageName The name of the model to get.
     * @return The model or null if no model with the given
     *         page name could be found.
     */
    public final Model getModel(String pageName) {
        // A null page name returns null without creating any model. Any other name creates both
        // models through getModels().
        if (pageName == null) {
            return null;
        }

        Model result = null;
        List<Model> models = getModels();
        // The search stops at the first match, and the stage model is checked before the desktop
        // model.
        for (int i = 0; result == null && i < models.size(); i++) {
            Model model = models.get(i);
            if (pageName.equals(model.getPageViewName())) {
                result = model;
            }
        }
        return result;
    }

    /**
     * Gets all existing models.
     * @return A list with all models.
     */
    public final List<Model> getModels() {
        // Make sure desktop model has been created.
        createDesktopAndStageModel();
        // The list always holds two entries: the stage model first, then the desktop model.
        ArrayList<Model> result = new ArrayList<Model>(2);
        result.add(mStageModel);
        result.add(mDesktopModel);
        return result;
    }

    /**
     * Creates the advanced widget manager.
     * @return The created advanced widget manager.
     */
    public final HomeAdvWidgetManager createHomeAdvWidgetManager() {
        Context context = getApplicationContext();
        return new HomeAdvWidgetManager(context, new AdvWidgetProviderHelper(), mAdvWidgetExceptionHandler);
    }

    /**
     * Gets a list of the models that already exist.
     * This will NOT initiate the creation of any model.
     * @return A list with all models that already exist.
     */
    public final List<Model> peekModels() {
        // Models that do not exist yet are omitted, so the result may be empty.
        ArrayList<Model> result = new ArrayList<Model>(2);
        if (mStageModel != null) {
            result.add(mStageModel);
        }
        if (mDesktopModel != null) {
            result.add(mDesktopModel);
        }
        return result;
    }

    /**
     * Gets the package info for this application.
     * @return The package info or null if no such package info is found.
     */
    public final PackageInfo getPackageInfo() {
        // Only a successful lookup is cached. After a failure the method returns null and tries
        // again on the next call.
        if (mPackageInfo == null) {
            try {
                mPackageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("HomeApplication", "error getting package Home package info.", e);
            }
        }
        return mPackageInfo;
    }

    /**
     * Convenience method to get the HomeApplication instance.
     * @param context A context belonging to this application.
     * @return The HomeApplication instance.
     */
    public static HomeApplication from(final Context context) {
        // This cast throws ClassCastException if the context's application is not a
        // HomeApplication.
        return (HomeApplication) context.getApplicationContext();
    }

    public static Resources getSkinnedResources() {
        return sSkinnedResources;
    }

    /**
     * Gets home wallpaper manager
     * @param context a context from which to get application
     * @return Return Wallpaper manager.
     */
    public static HomeWallpaperManager getHomeWallpaperManager(Context context) {
        return from(context).getHomeWallpaperManager();
    }

    /**
     * Hooks a observer on an object.
     * @param context The context with necessary info.
     * @param object The object we want to watch for memory leaks.
     */
    public static void watch(Context context, Object object) {
        HomeApplication application = from(context);
        // mRefWatcher is null in the upload service process. Elsewhere it is RefWatcher.DISABLED,
        // whose watch call does nothing.
        if (application.mRefWatcher != null) {
            application.mRefWatcher.watch(object, object.getClass().getSimpleName());
        }
    }
}
