/*
 * Hosts the home screen around a single HomeFragment, which is found or added under the tag
 * "HomeFragment", and forwards back, menu, search, dialog, activity-result and focus events to it.
 * Setup is deferred: onCreate registers a user settings listener, and only once settings are
 * loaded does the activity attach the Google Now page (when enabled), start listening for package
 * changes and create or replace the fragment. The Google Now page is a shared instance, so each
 * activity records the attach id it was given. Lifecycle calls reach the page's client only while
 * that id still equals the page's latest id, which keeps an older activity from disturbing a newer
 * one's attachment.
 */
package com.velnenor.home;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.util.Size;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.libraries.gsa.launcherclient.LauncherClient;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.home.desktop.WallpaperWorker;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.permissions.PermissionManager;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeDebug;
import com.velnenor.runtimeskinning.SkinnedResources;

import java.util.ArrayList;

public class HomeActivity extends Activity implements HomeDialogFragment.HomeDialogFragmentEventListener {

    /**
     * Shared page instance, set by activateGoogleNowIfPossible and cleared to null by
     * deactivateGoogleNowIfPossible.
     */
    private GoogleNowPage mGoogleNowPage;
    /*package*/ UserSettings mUserSettings;
    /**
     * Configuration snapshot taken in onCreate and written out in onSaveInstanceState, so the next
     * onCreate can diff against it.
     */
    private Configuration mCurrentConfiguration;
    private OnPackageChangeListener mGooglePackageListener;
    private UserSettings.UserSettingsListener mUserSettingsListener;
    private PackageHandler mPackageHandler;
    private boolean mEnableGoogleNow;
    /**
     * -1 means this activity has no attachment; otherwise it holds the page's mLatestAttachId as
     * it was when this activity attached.
     */
    private long mGoogleNowPageAttachId = -1;
    /**
     * Lets activateGoogleNowIfPossible attach at once when the window already exists; otherwise
     * onAttachedToWindow does it.
     */
    private boolean mAttachedToWindow = false;
    /*package*/ HomeFragment mHomeFragment;
    /*package*/ boolean mFragmentAdded = false;
    /**
     * Set once instance state is saved after the fragment was added; while it is true, onStop
     * leaves fragment retention on.
     */
    private boolean mFragmentManagerStateSaved = false;
    /**
     * True between onStart and onStop; onNewIntent passes it to the overlay client.
     */
    private boolean mStarted = false;
    private PermissionManager mPermissionManager;
    /*package*/ boolean mWindowFocused;

    /**
     * Both are needed: deactivation nulls the page, and the feature flag comes from the most
     * recent activation attempt.
     */
    private boolean isGoogleNowEnabled() {
        return mGoogleNowPage != null && mEnableGoogleNow;
    }

    /*package*/ final void activateGoogleNowIfPossible() {
        // The feature flag is re-read on every call, but attaching happens only while no
        // attachment is recorded (id -1), so repeated calls never attach twice.
        mEnableGoogleNow = GoogleNowPage.isGoogleNowFeatureEnabled(this);
        if (mEnableGoogleNow && mGoogleNowPageAttachId == -1) {
            mGoogleNowPage = GoogleNowPage.getInstance(getApplicationContext());
            // The shared instance is detached first, dropping any earlier activity's wiring before
            // this activity installs its own gesture detector, callbacks and client.
            mGoogleNowPage.doDetach();
            Context appContext = getApplicationContext();
            mGoogleNowPage.mGoogleNowGestureDetector = new GoogleNowGestureDetector(appContext);
            mGoogleNowPage.mGoogleNowGestureDetector.mGestureEventListener = mGoogleNowPage;
            mGoogleNowPage.mIsLayoutDirectionRtl = appContext.getResources().getConfiguration()
                    .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            mGoogleNowPage.mCallbacksAdapter = mGoogleNowPage.new GoogleNowPageCallbacksAdapter();
            // The client is built with this activity, so each activation ties the page to the
            // activity that made it.
            mGoogleNowPage.mAttachHelper = new LauncherClient(this, mGoogleNowPage.mCallbacksAdapter);
            mGoogleNowPage.enableHotwordDetection(false);
            // Bumping the shared counter makes this activity the owner. If the counter was 3, this
            // activity records 4, and an activity still holding 3 will no longer pause, detach or
            // destroy the page.
            mGoogleNowPage.mLatestAttachId++;
            mGoogleNowPageAttachId = mGoogleNowPage.mLatestAttachId;
            // When activation happens after the window was attached (for example from a settings
            // change), onAttachedToWindow will not fire again, so the page is attached here.
            if (mAttachedToWindow) {
                mGoogleNowPage.onAttachedToWindow(mGoogleNowPageAttachId);
            }
        }
    }

    /*package*/ final void deactivateGoogleNowIfPossible() {
        // Never attached, so there is nothing to undo.
        if (mGoogleNowPage == null || mGoogleNowPageAttachId == -1) {
            return;
        }
        // Only the current owner detaches. An activity whose id was superseded just drops its
        // reference and leaves the newer attachment intact.
        if (mGoogleNowPageAttachId == mGoogleNowPage.mLatestAttachId) {
            mGoogleNowPage.doDetach();
        }
        // Resetting both fields returns to the unattached state, so a later activation gets a
        // fresh id.
        mGoogleNowPage = null;
        mGoogleNowPageAttachId = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mHomeFragment != null) {
            // Each result lowers the fragment's pending-request counter, floored at 0, so an
            // unexpected result can never push it negative.
            mHomeFragment.mRequestCounter = Math.max(mHomeFragment.mRequestCounter - 1, 0);
            ActivityResultHandler resultHandler = mHomeFragment.mActivityResultHandler;
            ActivityResultHandler.ActivityResultListener listener =
                    resultHandler.mListeners.get(requestCode);
            if (listener != null) {
                listener.onActivityResult(requestCode, resultCode, data);
                // Listeners registered with dynamic request codes are used only once
                if (requestCode >= resultHandler.mDynamicStartRequestCode) {
                    resultHandler.mListeners.delete(requestCode);
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The page receives the id recorded at activation. The flag is set afterwards, so a later
        // activation attaches immediately.
        if (isGoogleNowEnabled()) {
            mGoogleNowPage.onAttachedToWindow(mGoogleNowPageAttachId);
        }
        mAttachedToWindow = true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never finishes the home activity. It is
        // also ignored while the main view is being touched or when no resident is showing.
        if (mHomeFragment != null && mHomeFragment.mMainView != null) {
            MainView mainView = mHomeFragment.mMainView;
            if (mainView.mCurrentMainViewResident != null && !mainView.mTouching) {
                mainView.mCurrentMainViewResident.onBackButtonPressed();
                mainView.clearAccessibilityFocusFromExternalViews();
                if (mainView.mAppContextMenuManager != null) {
                    mainView.mAppContextMenuManager.closeMenuIfNeeded(true);
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The application's skinned resources receive the new configuration before the framework
        // dispatches it.
        Resources resources = HomeApplication.getSkinnedResources();
        if (resources != null && resources instanceof SkinnedResources) {
            ((SkinnedResources) resources).updateConfiguration(newConfig, null);
        }
        super.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("com.velnenor.homeactivitydetector")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The start time is recorded before anything else, so debug timing covers the whole
        // creation.
        HomeDebug.setDebugStartTime(System.nanoTime());
        super.onCreate(savedInstanceState);
        // super.onCreate may already have finished the activity; returning early leaves the
        // listener fields null, which the null checks in onDestroy tolerate.
        if (isFinishing()) {
            return;
        }
        HomeWallpaperManager homeWallpaperManager =
                HomeApplication.getHomeWallpaperManager(getApplicationContext());
        // Scaling is the display density times 3; a density of 2.0 gives 6.0.
        homeWallpaperManager.mScaling =
                homeWallpaperManager.mContext.getResources().getDisplayMetrics().density * 3.0f;

        FlixConfiguration.setDebugEnabled(false);
        FlixConfiguration.setComponentOriginTraceEnabled();

        mUserSettings = ((HomeApplication) getApplication()).mUserSettings;
        mPackageHandler = ((HomeApplication) getApplication()).mPackageHandler;
        // The initial focus is stored so handleSettingsLoaded can pass it to the fragment even if
        // no focus change arrives first.
        mWindowFocused = hasWindowFocus();

        // diff stays 0 on a fresh start or when no configuration was saved, which makes both
        // needNewResources checks below false.
        int diff = 0;
        mCurrentConfiguration = new Configuration(getResources().getConfiguration());
        if (savedInstanceState != null) {
            Configuration myCurrentConfig = (Configuration) savedInstanceState.getParcelable(
                    "instance_state_configuration");
            if (myCurrentConfig != null) {
                // Compares the configuration saved by the previous instance with the current one.
                diff = myCurrentConfig.diff(mCurrentConfiguration);
            }
        }
        // hasConfigChanged drives fragment replacement and the suggestions cache clear; it adds
        // font scale, smallest screen size, UI mode and locale to the changes that count.
        boolean hasConfigChanged = Configuration.needNewResources(diff, ActivityInfo.CONFIG_FONT_SCALE
                | ActivityInfo.CONFIG_SMALLEST_SCREEN_SIZE | ActivityInfo.CONFIG_UI_MODE
                | ActivityInfo.CONFIG_LOCALE);

        // The skinned resources are brought up to the current configuration before any fragment or
        // settings code uses them.
        Resources resources = HomeApplication.getSkinnedResources();
        if (resources != null && resources instanceof SkinnedResources) {
            ((SkinnedResources) resources).updateConfiguration(mCurrentConfiguration, null);
        }

        View decorView = getWindow().getDecorView();
        // An existing window token means the window is already attached, so a later activation
        // attaches the page directly.
        mAttachedToWindow = decorView != null && decorView.getApplicationWindowToken() != null;
        // Of all the callbacks here, only package changes are acted on.
        mGooglePackageListener = new OnPackageChangeListener() {
            @Override
            public final void onPackagesUnavailable(String[] packageNames, UserHandle user) {
            }

            @Override
            public final void onPackagesSuspended(String[] packageNames, UserHandle user) {
            }

            @Override
            public final void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
            }

            @Override
            public final void onPackagesAvailable(String[] packageNames, UserHandle user) {
            }

            @Override
            public final void onPackageAdded(String packageName, UserHandle user) {
            }

            @Override
            public final void onPackageRemoved(String packageName, UserHandle user) {
            }

            @Override
            public final void onPackageChanged(String packageName, UserHandle user) {
                // Acts only for the search app package on the main user, with the desktop page
                // setting on and this activity holding an attachment.
                if ("com.google.android.googlequicksearchbox".equals(packageName)
                        && user.equals(mPackageHandler.mMainUser)
                        && mUserSettings.isGoogleNowPageOnDesktopEnabled()
                        && mGoogleNowPageAttachId != -1) {
                    GoogleNowPage current = GoogleNowPage.getInstance(getApplicationContext());
                    // The reconnect is attempted only if the shared page's service is detached and
                    // this activity still owns the latest attach id.
                    if (!current.isServiceStateAttached()) {
                        // Reconnect to the Google feed after the package has changed
                        if (mGoogleNowPage.mAttachHelper != null
                                && mGoogleNowPageAttachId == mGoogleNowPage.mLatestAttachId) {
                            mGoogleNowPage.mAttachHelper.reconnect();
                        }
                    }
                }
            }

            @Override
            public final void onWidgetsAdded(String packageName, UserHandle user) {
            }

            @Override
            public final void onShortcutsDeleted(ArrayList<ShortcutKey> ids) {
            }
        };

        // Loading settings triggers the rest of the setup; of the other callbacks, only the Google
        // Now toggle and resource changes do anything.
        mUserSettingsListener = new UserSettings.UserSettingsListener() {
            @Override
            public final void onUserSettingsLoaded() {
                // The page is activated only when the desktop setting is on, checked at load time.
                if (mUserSettings.isGoogleNowPageOnDesktopEnabled()) {
                    activateGoogleNowIfPossible();
                }
                Handler handler = new Handler(Looper.getMainLooper());
                // The package listener is registered only after settings load, and its callbacks
                // run on the main looper.
                mPackageHandler.addOnPackageChangeListener(mGooglePackageListener, handler);
                // hasConfigChanged is the value computed in onCreate, captured by this callback.
                handleSettingsLoaded(hasConfigChanged);
            }

            @Override
            public final void onGoogleNowPageOnDesktopChanged(boolean enabled, boolean fromSettings) {
                // The enabled argument is ignored; the setting is read again and decides between
                // attach and detach.
                if (mUserSettings.isGoogleNowPageOnDesktopEnabled()) {
                    activateGoogleNowIfPossible();
                } else {
                    deactivateGoogleNowIfPossible();
                }
            }

            @Override
            public final void onIconScalingChanged() {
            }

            @Override
            public final void onIconPackChanged() {
            }

            @Override
            public final void onHideAppTrayIconChanged(boolean enabled) {
            }

            @Override
            public final void onOnlineSuggestionsStatusChanged(boolean enabled) {
            }

            @Override
            public final void onPageTransitionChanged(UserSettings.PageTransition pageTransition) {
            }

            @Override
            public final void onShowLabelsInStageChanged() {
            }

            @Override
            public final void onIconSizeChanged() {
            }

            @Override
            public final void onGridSizeChanged() {
            }

            @Override
            public final void onIconBackPlateChanged() {
            }

            @Override
            public final void onAutoArrangeItemsChanged() {
            }

            @Override
            public final void onAllowRotateChanged() {
            }

            @Override
            public final void onResourcesChanged() {
                // On Oreo and later, the fragment is marked for recreation so the recreated
                // activity replaces it instead of reusing it. The page is detached first so the
                // new activity attaches with a fresh id. Earlier versions do nothing here.
                if (CompatUtils.hasOreoOrHigher()) {
                    if (mHomeFragment != null) {
                        mHomeFragment.mShouldRecreateFragment = true;
                    }
                    deactivateGoogleNowIfPossible();
                    recreate();
                }
            }
        };

        // The loaded callback does the deferred setup once settings are available.
        mUserSettings.addUserSettingsListener(mUserSettingsListener);

        // Passing no extra flags limits this to the changes the method checks by default, a subset
        // of those counted for hasConfigChanged.
        if (Configuration.needNewResources(diff, 0)) {
            mUserSettings.reloadThemeValues();
        }
        if (hasConfigChanged) {
            // Cached online suggestions are dropped in the background after a counted
            // configuration change.
            OnlineSuggestionsModel.clearCacheAsynchronously(this);
        }
        Window window = getWindow();
        // getWindow may return null, hence the check.
        if (window != null) {
            // Pan the window for the keyboard and keep the keyboard hidden
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // Kept for the permission results handled in onRequestPermissionsResult.
        mPermissionManager = PermissionManager.getInstance(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        // Both listeners are unregistered; the null checks cover an onCreate that returned early.
        if (mUserSettings != null) {
            mUserSettings.removeUserSettingsListener(mUserSettingsListener);
        }
        if (mPackageHandler != null) {
            mPackageHandler.removeOnPackageChangeListener(mGooglePackageListener);
        }
        // Deactivation does its own ownership check, so a superseded activity only drops its
        // reference.
        if (isGoogleNowEnabled()) {
            deactivateGoogleNowIfPossible();
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        // Only the owner detaches and destroys the page. The flag is cleared after super, so
        // attach state is false from here on.
        if (isGoogleNowEnabled()) {
            if (mGoogleNowPageAttachId == mGoogleNowPage.mLatestAttachId) {
                mGoogleNowPage.safelyDetachAndDestroy(false);
            }
        }
        super.onDetachedFromWindow();
        mAttachedToWindow = false;
    }

    @Override
    public final void onDialogButtonClicked(int buttonId, Bundle data) {
        // Button ids map to listeners; an unknown id, or no handler, is ignored.
        if (mHomeFragment != null && mHomeFragment.mDialogActionHandler != null) {
            DialogActionResultHandler.DialogActionListener listener =
                    mHomeFragment.mDialogActionHandler.mListeners.get(buttonId);
            if (listener != null) {
                listener.onDialogActionPerformed(buttonId, data);
            }
        }
    }

    @Override
    public final void onDialogFragmentCreated(HomeDialogFragment fragment) {
        if (mHomeFragment != null) {
            // The fragment tracks the dialog currently showing, and onDialogFragmentDestroyed
            // clears it.
            mHomeFragment.mCurrentDialogFragment = fragment;
        }
    }

    @Override
    public final void onDialogFragmentDestroyed() {
        if (mHomeFragment != null) {
            mHomeFragment.mCurrentDialogFragment = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key is consumed whenever there is no fragment, and super never sees it.
        // Otherwise the result is whatever the current resident's handler returns.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mHomeFragment == null) {
                return true;
            }
            MainView mainView = mHomeFragment.mMainView;
            return mainView != null && mainView.mCurrentMainViewResident != null
                    && mainView.mCurrentMainViewResident.onMenuButtonPressed();
        }
        // Other keys go to super first. An unhandled, uncanceled search key opens search with an
        // empty query through the startSearch override below.
        boolean handled = super.onKeyUp(keyCode, event);
        boolean notCanceled =
                (event.getFlags() & KeyEvent.FLAG_CANCELED) == 0;
        if (!handled && keyCode == KeyEvent.KEYCODE_SEARCH && notCanceled) {
            startSearch("", false, null, true);
            return true;
        }
        return handled;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        // When multi-window mode changes, an instance that is not the task root finishes itself.
        if (!isTaskRoot()) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only MAIN intents (home presses) are handled here.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            if (isGoogleNowEnabled()) {
                // Hide the Google feed overlay
                if (mGoogleNowPage.mAttachHelper != null && mGoogleNowPage.isVisible()
                        && mGoogleNowPage.isServiceStateAttached()) {
                    LauncherClient launcherClient = mGoogleNowPage.mAttachHelper;
                    launcherClient.d.a("hideOverlay", mStarted);
                    if (launcherClient.i != null) {
                        try {
                            launcherClient.i.a(mStarted ? 1 : 0);
                        } catch (RemoteException e) {
                            // The overlay service is gone, nothing to hide
                        }
                    }
                }
            }
            if (mHomeFragment != null) {
                if (isTaskRoot()) {
                    /*
                     * The user pressed HOME from within HOME, unless the activity is only
                     * being brought to the front.
                     */
                    boolean isBroughtToFront = ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    // shouldClose is true when the fragment is focused and the intent was not a
                    // bring-to-front. A bring-to-front of a focused fragment gives false.
                    final boolean shouldClose = mHomeFragment.mFocused && !isBroughtToFront;
                    // Wallpaper dimensions are recomputed on each home press from the task root.
                    updateWallpaperDimensions();
                    final HomeFragment homeFragment = mHomeFragment;
                    if (homeFragment.mMainView != null) {
                        // Posting to the fragment's handler runs the home-button handling after
                        // onNewIntent returns; the fragment is captured in a final local for the
                        // runnable.
                        homeFragment.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                new HomeButtonPressedRunnable(homeFragment, shouldClose).run();
                            }
                        });
                    }
                } else {
                    // A non-root instance relaunches the home intent restricted to this package
                    // and then finishes itself.
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setPackage(getPackageName());
                    startActivity(homeIntent);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Only the current owner notifies the overlay client, and the notification happens before
        // super.onPause.
        if (isGoogleNowEnabled()) {
            if (mGoogleNowPage.mAttachHelper != null
                    && mGoogleNowPageAttachId == mGoogleNowPage.mLatestAttachId) {
                LauncherClient launcherClient = mGoogleNowPage.mAttachHelper;
                if (!launcherClient.k) {
                    // Clear the resumed state bit
                    launcherClient.j &= ~2;
                    if (launcherClient.i != null && launcherClient.n != null) {
                        try {
                            if (LauncherClient.a < 4) {
                                launcherClient.i.c();
                            } else {
                                launcherClient.i.b(launcherClient.j);
                            }
                        } catch (RemoteException e) {
                            // The overlay service is gone, nothing to notify
                        }
                    }
                    launcherClient.d.a("stateChanged ", launcherClient.j);
                }
                // endMove runs for the owner whether or not the state update above was skipped.
                mGoogleNowPage.mAttachHelper.endMove();
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Code 1 is for CALL_PHONE and code 2 for READ_EXTERNAL_STORAGE. A status of -1 shows the
        // denied dialog, and the result listener gets the status in both cases.
        switch (requestCode) {
            case 1: {
                int status = PermissionManager.getPermissionStatusFromResult(permissions,
                        grantResults, Manifest.permission.CALL_PHONE);
                if (status == -1) {
                    mPermissionManager.handleDeniedDialog(Manifest.permission.CALL_PHONE);
                }
                mPermissionManager.handleCallToResultListener(status);
                return;
            }
            case 2: {
                int status = PermissionManager.getPermissionStatusFromResult(permissions,
                        grantResults, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (status == -1) {
                    mPermissionManager.handleDeniedDialog(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
                mPermissionManager.handleCallToResultListener(status);
                return;
            }
            default:
                // Unknown codes are only logged; no listener is called.
                Log.e("PermissionManager", "Unrecognized request code: " + requestCode);
        }
    }

    @Override
    protected void onResume() {
        // Mirrors onPause for the owner, but runs after super.onResume instead of before.
        super.onResume();
        if (isGoogleNowEnabled()) {
            if (mGoogleNowPage.mAttachHelper != null
                    && mGoogleNowPageAttachId == mGoogleNowPage.mLatestAttachId) {
                LauncherClient launcherClient = mGoogleNowPage.mAttachHelper;
                if (!launcherClient.k) {
                    // Set the resumed state bit
                    launcherClient.j |= 2;
                    if (launcherClient.i != null && launcherClient.n != null) {
                        try {
                            if (LauncherClient.a < 4) {
                                launcherClient.i.d();
                            } else {
                                launcherClient.i.b(launcherClient.j);
                            }
                        } catch (RemoteException e) {
                            // The overlay service is gone, nothing to notify
                        }
                    }
                    launcherClient.d.a("stateChanged ", launcherClient.j);
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // A copy of the onCreate snapshot is stored. It is not updated in onConfigurationChanged,
        // so the saved value is the configuration from creation.
        outState.putParcelable(
                "instance_state_configuration", new Configuration(mCurrentConfiguration));
        // Saving state after the fragment was added keeps onStop from turning retention off.
        if (mFragmentAdded) {
            mFragmentManagerStateSaved = true;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onSearchRequested() {
        // Returns true only when a fragment exists to take the search.
        if (mHomeFragment != null) {
            mHomeFragment.startSearch(null, false, null);
            return true;
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Retention is switched on at every start, so a configuration change while running keeps
        // the same fragment.
        if (mHomeFragment != null) {
            /*
             * Retain HomeFragment during configuration changes
             * only when application is running
             */
            mHomeFragment.setRetainInstance(true);
        }
        mStarted = true;
    }

    @Override
    protected void onStop() {
        /*
         * Disable retention for HomeFragment,
         * only when activity is stopped and saving instance state is allowed
         * so that the next app onStart can re-create destroyed fragment and view
         */
        if (mFragmentAdded && !mFragmentManagerStateSaved) {
            // Retention is turned off only if the fragment was added and no state save has
            // happened yet.
            mHomeFragment.setRetainInstance(false);
        }
        super.onStop();
        mStarted = false;
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The focus is stored so a fragment created later in handleSettingsLoaded gets the current
        // value.
        if (mHomeFragment != null) {
            mHomeFragment.setFocused(hasFocus);
        }
        mWindowFocused = hasFocus;
    }

    @Override
    public void startSearch(
            String initialQuery, boolean selectInitialQuery, Bundle appSearchData, boolean globalSearch) {
        // globalSearch is ignored, and with no fragment the request is dropped.
        if (mHomeFragment != null) {
            mHomeFragment.startSearch(initialQuery, selectInitialQuery, appSearchData);
        }
    }

    /**
     * Update the wallpaper dimensions
     */
    /*package*/ final void updateWallpaperDimensions() {
        // The size comes from the wallpaper manager's own context.
        HomeWallpaperManager homeWallpaperManager =
                HomeApplication.getHomeWallpaperManager(getApplicationContext());
        Size currentDimensions = HomeWallpaperManager.calculateWallpaperDimensions(
                homeWallpaperManager.mContext);
        WallpaperWorker wallpaperWorker = homeWallpaperManager.mWallpaperWorker;
        // Hand the new dimensions to the wallpaper worker thread
        Handler handler = wallpaperWorker.lazilyInitializeHandler();
        // Width travels in arg1 and height in arg2 of a message with code 4, sent to the worker's
        // lazily created handler.
        handler.sendMessage(handler.obtainMessage(4, currentDimensions.getWidth(),
                currentDimensions.getHeight()));
    }

    /**
     * Handle content that depends on User Settings
     * @param hasConfigChanged indicates if configuration has been changed
     */
    private void handleSettingsLoaded(boolean hasConfigChanged) {

        // User settings pick up the current configuration before the fragment is looked up or
        // created.
        mUserSettings.updateConfiguration();

        /*
         * Find out if this is a clean start, a restart because the application was killed in the
         * background or because of a configuration change.
         * Save the state of the fragment manager if the fragment was created to know if we
         * should release the fragment from the activity when stopping it.
         */
        FragmentManager fm = getFragmentManager();
        // A retained fragment survives under its tag, so it is found again after a configuration
        // change.
        mHomeFragment = (HomeFragment) fm.findFragmentByTag("HomeFragment");
        // mShouldRecreateFragment is set by onResourcesChanged before recreate.
        boolean needRecreate = mHomeFragment != null && mHomeFragment.mShouldRecreateFragment;
        // The flag is cleared first, so the retained fragment is not recreated a second time.
        if (hasConfigChanged || needRecreate) {
            if (mHomeFragment != null) {
                mHomeFragment.mShouldRecreateFragment = false;
            }
            fm = getFragmentManager();
            // The old fragment's removal and the new one's addition happen in one transaction;
            // commitAllowingStateLoss avoids the exception that commit throws after state has been
            // saved.
            FragmentTransaction transaction = fm.beginTransaction();
            HomeFragment detachedFragment = (HomeFragment) fm.findFragmentByTag("HomeFragment");
            if (detachedFragment != null) {
                // The old fragment is flagged as removed before the transaction runs.
                detachedFragment.mIsRemoved = true;
                transaction.remove(detachedFragment);
            }
            mHomeFragment = new HomeFragment();
            transaction.add(mHomeFragment, "HomeFragment").commitAllowingStateLoss();
            mFragmentAdded = true;

            // Delay the first usage of ExternalStoragePreferenceManager.
            Context context = getApplicationContext();
            final ExternalStoragePreferenceManager externalStoragePreferenceManager =
                    ExternalStoragePreferenceManager.getInstance(context);
            Handler handler = new Handler(Looper.getMainLooper());
            // The external storage prompt runs 4000 ms later on the main looper, and only on the
            // replacement path.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    externalStoragePreferenceManager.makeSureAskForExternalStorage();
                }
            }, 4000);
        } else {
            // A fragment found under the tag is reused; a new one is added only if none exists.
            // The wallpaper dimensions are updated only on this path.
            if (mHomeFragment == null) {
                mHomeFragment = new HomeFragment();
                fm.beginTransaction().add(mHomeFragment, "HomeFragment")
                        .commitAllowingStateLoss();
                mFragmentAdded = true;
            }
            updateWallpaperDimensions();
        }
        // The focus from onCreate or onWindowFocusChanged is pushed to whichever fragment is now
        // current.
        mHomeFragment.setFocused(mWindowFocused);
    }
}
