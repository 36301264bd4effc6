package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.TransactionTooLargeException;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.Advanceable;

import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.util.LayoutUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Handles AppWidgets for the launcher.
 */
public final class HomeAppWidgetManager implements ActivityResultHandler.ActivityResultListener {

    private static final String TAG = "HomeAppWidgetManager";
    /**
     * Listener that is called when an AppWidget is registered.
     */
    public interface AppWidgetRegisteredCallback {

        /**
         * Called when the AppWidget has been registered.
         *
         * @param componentName The component name for the newly registered widget.
         * @param appWidgetId The AppWidget id.
         */
        void onAppWidgetRegistered(ComponentName componentName, int appWidgetId);

        /**
         * Called if the app widget could not be registered.
         *
         * @param widgetIdDeleted If true, a reserved app widget id has been deleted, if false, there was no successful widget id.
         */
        void onAppWidgetRegistrationFailed(boolean widgetIdDeleted);
    }

    /**
     * Keyed by app widget id. Concurrent maps let createAppWidget's putIfAbsent keep a single
     * AppWidget per id even when two registrations for the same id race.
     */
    public final ConcurrentMap<Integer, AppWidget> mRegisteredWidgets = new ConcurrentHashMap<>();
    /**
     * Keyed by activity request code (REQUEST_ID_MASK | id), holding widgets that wait for a bind
     * or configure activity result.
     */
    final ConcurrentMap<Integer, PendingAppWidget> mPendingWidgets = new ConcurrentHashMap<>();
    public final WidgetAutoAdvanceManager mWidgetAutoAdvanceManager = new WidgetAutoAdvanceManager();

    protected final Context mContext;
    public final HomeAppWidgetHost mHomeAppWidgetHost;
    public final AppWidgetManager mAppWidgetManager;
    public IntentHandler mIntentHandler;
    public WidgetSizeCalculator mWidgetSizeCalculator;
    public boolean mListening;

    private int mCellPadding;
    /**
     * Volatile because bindAppWidgetId reads it from the worker task while updateCellDimensions
     * may replace it from another thread.
     */
    private volatile GridData mGridData;
    protected final Worker mWorker = new Worker("HomeAppWidgetManagerWorker", 10);

    /** Marks activity request codes that belong to pending widgets */
    private static final int REQUEST_ID_MASK = 0xff00000;

    /**
     * Cell padding, grid data and the size calculator stay unset until updateCellDimensions runs;
     * until then sizes come back as zeros and getMinimumResizeSpan cannot be used.
     */
    public HomeAppWidgetManager(Context context) {
        mContext = context;
        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
        mHomeAppWidgetHost = HomeAppWidgetHostFactory.createInstance(mContext);
    }

    /**
     * Adds two fixed option strings that request the circular widget style; the only caller in
     * this class applies them for one package and only when the resource flag is on.
     */
    public static void addCircularGoogleSearchWidgetOptions(Bundle appWidgetOptions) {
        appWidgetOptions.putString("attached-launcher-identifier", "xperia home");
        appWidgetOptions.putString("requested-widget-style", "cqsb");
    }

    /**
     * True only when the home-screen bit is set, whatever other category bits are present; null
     * info gives false.
     */
    public static boolean isHomeScreenCategory(AppWidgetProviderInfo providerInfo) {
        return providerInfo != null && (providerInfo.widgetCategory & AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN)
                == AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
    }

    /**
     * An invalid id never counts as a duplicate. Items are compared by identity, so the widget
     * itself is skipped but an equal copy in the list counts as a clash. An empty list gives true.
     */
    public static boolean isUniqueWidgetId(List<? extends Item> definition, WidgetItem widgetItem) {
        int searchedAppWidgetId = widgetItem.mAppWidgetId;
        if (searchedAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return true;
        }

        for (Item item : definition) {
            if (item instanceof WidgetItem && item != widgetItem) {
                WidgetItem currentWidget = (WidgetItem) item;
                int currentAppWidgetId = currentWidget.mAppWidgetId;
                if (currentAppWidgetId == searchedAppWidgetId) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Valid only when the id is bound and the bound provider matches both the stored package and
     * class; an id now bound to another provider is invalid.
     */
    public static boolean isValidAppWidget(Context context, WidgetItem definition) {
        boolean success = false;

        int widgetId = definition.mAppWidgetId;
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
            if (info != null) {
                if (info.provider.getPackageName().equals(definition.mPackageName)
                        && info.provider.getClassName().equals(definition.mClassName)) {
                    success = true;
                }
            }
        }
        return success;
    }

    static void notifyAppWidgetRegistered(
            Handler handler,
            final AppWidgetRegisteredCallback callback,
            final ComponentName componentName,
            final int appWidgetId) {

        // The callback runs on the handler's thread, not on the caller's.
        handler.post(() -> callback.onAppWidgetRegistered(componentName, appWidgetId));
    }

    static void notifyAppWidgetRegistrationFailed(
            Handler handler,
            final AppWidgetRegisteredCallback callback,
            String packageName,
            final boolean widgetIdDeleted) {
        Log.e(TAG, ": AppWidget failed to load:"
                + packageName);
        handler.post(() -> callback.onAppWidgetRegistrationFailed(widgetIdDeleted));
    }

    /**
     * Binds the provided appWidgetId to the AppWidget.
     *
     * @param packageName The AppWidget package name
     * @param className the AppWidget class name
     * @param appWidgetId the Widget id to bind
     * @param user the AppWidget user
     * @param gridWidth the width in grid cells
     * @param gridHeight the height in grid cells
     * @return if binding worked
     */
    protected final boolean bindAppWidgetId(String packageName,
            String className, int appWidgetId, UserHandle user, int gridWidth, int gridHeight) {
        // Any null name or user returns false without binding; the caller still owns the allocated
        // id and must delete it.
        boolean allocatedAndBound = false;
        if (packageName != null && className != null && user != null) {
            ComponentName componentName = new ComponentName(packageName, className);
            // Min and max are filled with the same size, so the provider is told one fixed size.
            int[] widgetMinAndMaxSize = getWidgetMinAndMaxSize(gridWidth, gridHeight, componentName);
            Bundle appWidgetOptions = new Bundle();
            appWidgetOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widgetMinAndMaxSize[0]);
            appWidgetOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, widgetMinAndMaxSize[1]);
            appWidgetOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widgetMinAndMaxSize[2]);
            appWidgetOptions.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, widgetMinAndMaxSize[3]);
            if (packageName.equals("com.google.android.googlequicksearchbox")
                    && mContext.getResources().getBoolean(R.bool.enable_circular_google_search_widget)) {
                addCircularGoogleSearchWidgetOptions(appWidgetOptions);
            }
            // Returns false when this launcher may not bind the provider itself; the async path
            // then asks the user with ACTION_APPWIDGET_BIND.
            allocatedAndBound = mAppWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, user, componentName, appWidgetOptions);
        }
        return allocatedAndBound;
    }

    /**
     * Creates an AppWidget objects for the provided parameters.
     *
     * @param packageName The AppWidget's package name
     * @param className The AppWidget's class name
     * @param appWidgetId the AppWidget id
     * @return new or existing {@link AppWidget}
     */
    public final AppWidget createAppWidget(String packageName, String className, int appWidgetId) {
        // If an AppWidget already exists for this id, the new one is dropped and the existing one
        // is returned unchanged, even if its names differ.
        AppWidget widget = new AppWidget(packageName, className);
        widget.mAppWidgetId = appWidgetId;
        AppWidget existingWidget = mRegisteredWidgets.putIfAbsent(appWidgetId, widget);
        if (existingWidget != null) {
            widget = existingWidget;
        }
        return widget;
    }

    /**
     * Creates an AppWidgetHostView for the widget with the provided app widget id.
     *
     * @param appWidgetId the id to create the view for.
     * @return the created view if the widget could be added, otherwise null
     */
    public final AppWidgetHostView createAppWidgetHostView(int appWidgetId) {
        // Declared outside the try so the catch can tell whether getAppWidgetInfo or createView
        // failed.
        AppWidgetProviderInfo info = null;
        try {
            info = mAppWidgetManager.getAppWidgetInfo(appWidgetId);

            if (info != null) {
                AppWidgetHostView view = mHomeAppWidgetHost.createView(mContext, appWidgetId, info);
                view.setPadding(mCellPadding, mCellPadding, mCellPadding, mCellPadding);
                // Register the widget for auto advance if it has an advanceable view
                if (view != null && info.autoAdvanceViewId != -1) {
                    View advanceeView = view.findViewById(info.autoAdvanceViewId);
                    if (advanceeView instanceof Advanceable) {
                        // Added to the advance map before updateRunning so the manager sees a
                        // non-empty set and can start.
                        mWidgetAutoAdvanceManager.mWidgetsToAdvance.put(view, info);
                        ((Advanceable) advanceeView).fyiWillBeAdvancedByHostKThx();
                        mWidgetAutoAdvanceManager.updateRunning();
                    }
                }
                return view;
            }
        } catch (Exception e) {
            // Only binder failures, a too-large transaction or a dead provider process, are
            // reported as non-fatal with a null return; any other exception is rethrown.
            if (e.getCause() instanceof TransactionTooLargeException
                    || e.getCause() instanceof DeadObjectException) {
                RuntimeException exception;
                if (info != null) {
                    exception = new RuntimeException("createView failed: "
                            + info.provider.flattenToShortString(), e);
                } else {
                    exception = new RuntimeException("getAppWidgetInfo failed", e);
                }
                Log.e(TAG, "createAppWidgetHostView failed", exception);
                TrackingUtil.trackNonFatalException(Thread.currentThread(), exception);
            } else {
                throw e;
            }
        }

        return null;
    }

    /**
     * Deletes the existing AppWidget for the specified appWidgetId.
     */
    public final void destroyAppWidget(int appWidgetId) {
        // An invalid id is a no-op. This only drops local state; removeAppWidget also deletes the
        // id from the host.
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidget widget = mRegisteredWidgets.remove(appWidgetId);
            if (widget != null) {
                // The advance map is keyed by the host view, so it is removed before the view
                // reference is cleared.
                removeWidgetFromAutoAdvance(widget.mAppWidgetHostView);
                widget.mAppWidgetHostView = null;
            }
        }
    }

    /**
     * Get the minimum resize span for the provided appWidgetId from provider info.
     *
     * @param appWidgetId the widget id
     * @return the minimum span as GridSpan
     */
    public final GridSpan getMinimumResizeSpan(int appWidgetId) {
        // Throws for an unbound id; needs updateCellDimensions to have set the size calculator.
        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        if (providerInfo == null) {
            throw new IllegalArgumentException("invalid appWidgetId");
        }
        return mWidgetSizeCalculator.getMinimumResizeSpan(providerInfo, WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(mWidgetSizeCalculator.mContext));
    }

    /**
     * Get the resize mode from provider info.
     *
     * @param appWidgetId the widget id
     * @return the resize mode
     */
    public final int getResizeMode(int appWidgetId) {
        // An unbound id gives RESIZE_NONE instead of throwing.
        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
        if (providerInfo != null) {
            return providerInfo.resizeMode;
        }
        return AppWidgetProviderInfo.RESIZE_NONE;
    }

    /**
     * Gets the min- and max-sizes of a widget.
     *
     * @param gridWidth the width in grid cells
     * @param gridHeight the height in grid cells
     * @param componentName the widget component name
     * @return array of values in order 0:minWidth, 1:minHeight, 2:maxWidth and 3:maxHeight
     */
    public final int[] getWidgetMinAndMaxSize(int gridWidth, int gridHeight, ComponentName componentName) {
        // Stays all zeros until updateCellDimensions has supplied grid data.
        int[] size = {0, 0, 0, 0};

        if (mGridData == null) {
            return size;
        }
        int cellWidth = 0;
        int cellHeight = 0;
        // Orientation is read at call time, so the result depends on the current configuration.
        if (LayoutUtils.isLandscapeOrientation(mContext)) {
            cellWidth = mGridData.cellWidthLand;
            cellHeight = mGridData.cellHeightLand;
        } else {
            cellWidth = mGridData.cellWidthPort;
            cellHeight = mGridData.cellHeightPort;
        }
        Rect padding = AppWidgetHostView.getDefaultPaddingForWidget(mContext, componentName, null);
        // Difference between the provider's default padding and the cell padding already applied
        // to the view; it is negative when the cell padding is larger.
        int paddingWidth = (padding.left + padding.right) - (mCellPadding * 2);
        int paddingHeight = (padding.top + padding.bottom) - (mCellPadding * 2);
        Resources res = mContext.getResources();
        int minHeight = LayoutUtils.pxToDp(res, (gridHeight * cellHeight + paddingHeight));
        // Example: gridWidth 2, cellWidth 200 px, default padding 8+8 and cell padding 8 gives
        // paddingWidth 0 and 400 px before pxToDp.
        int minWidth = LayoutUtils.pxToDp(res, (gridWidth * cellWidth + paddingWidth));
        size[0] = minWidth;
        size[1] = minHeight;
        size[2] = minWidth;
        size[3] = minHeight;

        return size;
    }

    /**
     * Loads an AppWidget label.
     *
     * @param appWidgetId the widget's id
     * @return widget label if such exists.
     */
    public final String loadWidgetLabel(int appWidgetId) {
        String widgetLabel = null;

        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(appWidgetId);
            if (providerInfo != null) {
                widgetLabel = providerInfo.loadLabel(mContext.getPackageManager());
            }
        }

        return widgetLabel;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no result data the id stays 0, which equals INVALID_APPWIDGET_ID, so the result
        // counts as a failure.
        int appWidgetId = 0;
        if (data != null) {
            appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Removed first so each request code is handled at most once; codes not issued by this
        // class are ignored.
        PendingAppWidget pendingWidget = mPendingWidgets.remove(requestCode);

        if (pendingWidget == null) {
            return;
        }
        boolean widgetAdded;
        // Success needs both an id in the result and RESULT_OK; the id from the result is then
        // used.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            widgetAdded = false;
        } else {
            if (resultCode == Activity.RESULT_OK) {
                widgetAdded = true;
            } else {
                widgetAdded = false;
            }
        }
        if (widgetAdded) {
            AppWidgetRegisteredCallback callback = pendingWidget.mCallback;
            Handler handler = pendingWidget.mHandler;
            ComponentName componentName = pendingWidget.mComponentName;
            createAppWidget(componentName.getPackageName(), componentName.getClassName(), appWidgetId);
            notifyAppWidgetRegistered(handler, callback, componentName, appWidgetId);
        } else {
            String actionName = "";
            if (pendingWidget.mComponentName != null) {
                actionName = pendingWidget.mComponentName.getPackageName();
            }
            // The reserved id is deleted on every failure, which is why the callback reports
            // widgetIdDeleted as true.
            mHomeAppWidgetHost.deleteAppWidgetId(pendingWidget.mWidgetId);
            notifyAppWidgetRegistrationFailed(
                    pendingWidget.mHandler,
                    pendingWidget.mCallback,
                    actionName,
                    true);
        }
    }

    public final void onDestroy() {
        // Host listening stops first. Auto advance is cleared and disabled at the end so no
        // advance messages run after destroy.
        stopListening();
        mWorker.cancelAll();
        mWorker.close();
        mRegisteredWidgets.clear();
        mHomeAppWidgetHost.removeAllViews();
        mIntentHandler = null;
        mWidgetAutoAdvanceManager.removeAllWidgets();
        mWidgetAutoAdvanceManager.mIsEnabled = false;
        HomeApplication.watch(mContext, this);
    }

    /**
     * Registers an AppWidget asynchronously.
     *
     * @param componentName The package- & class-names of the AppWidget to register.
     * @param user The userHandle of the AppWidget to register.
     * @param callback A listener for the AppWidget once it's loaded. {@link AppWidgetRegisteredCallback#onAppWidgetRegistered(ComponentName, int)} will be called in case of success,
     *            {@link AppWidgetRegisteredCallback#onAppWidgetRegistrationFailed(boolean)} will be called in case of failure.
     * @param replyTo The Handler on which the callback should be executed.
     * @param widgetWidth the widgets width in grid coordinates
     * @param widgetHeight the widgets height in grid coordinates
     */
    public final void registerAppWidgetAsync(ComponentName componentName,
            UserHandle user,
            AppWidgetRegisteredCallback callback,
            Handler replyTo,
            int widgetWidth, int widgetHeight) {
        registerAppWidgetAsync(componentName.getPackageName(), componentName.getClassName(), user, callback, replyTo, widgetWidth, widgetHeight);
    }

    /**
     * Registers an AppWidget asynchronously.
     *
     * @param packageName The AppWidget package name.
     * @param className The AppWidget class name.
     * @param user The userHandle of the AppWidget to register.
     * @param callback A listener for the AppWidget once it's loaded. {@link AppWidgetRegisteredCallback#onAppWidgetRegistered(ComponentName, int)} will be called in case of success,
     *            {@link AppWidgetRegisteredCallback#onAppWidgetRegistrationFailed(boolean)} will be called in case of failure.
     * @param handler The Handler on which the callback should be executed.
     * @param widgetWidth the widgets width in grid coordinates
     * @param widgetHeight the widgets height in grid coordinates
     */
    public final void registerAppWidgetAsync(final String packageName,
            final String className,
            final UserHandle user,
            final AppWidgetRegisteredCallback callback,
            final Handler handler,
            final int widgetWidth,
            final int widgetHeight) {
        // The fields carry results from onExecute to onFinish; onExecute does the binder calls,
        // onFinish reports or launches activities.
        mWorker.post(new Worker.Task() {
            private int mId = AppWidgetManager.INVALID_APPWIDGET_ID;
            private boolean mBindSuccessful = false;
            private boolean mIsConfigurationNeeded = false;

            @Override
            public void onExecute() {
                // An allocation failure leaves the id invalid, so onFinish reports failure with
                // widgetIdDeleted false since nothing was reserved.
                mId = mHomeAppWidgetHost.allocateAppWidgetId();
                if (mId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    try {
                        mBindSuccessful = bindAppWidgetId(packageName, className, mId, user, widgetWidth, widgetHeight);
                    } catch (Exception e) {
                        Logx.w("App widget does not exist: " + packageName + " / " + className);
                        mHomeAppWidgetHost.deleteAppWidgetId(mId);
                        mId = AppWidgetManager.INVALID_APPWIDGET_ID;
                    }
                    if (mBindSuccessful) {
                        AppWidgetProviderInfo providerInfo = mAppWidgetManager.getAppWidgetInfo(mId);
                        // A provider with a configure activity is not registered until that
                        // activity returns RESULT_OK.
                        mIsConfigurationNeeded = providerInfo != null && (providerInfo.configure != null);
                    }
                }
            }

            @Override
            public void onFinish() {
                if (mId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                    if (mBindSuccessful) {
                        // Without configuration the widget is registered at once and the callback
                        // is posted.
                        if (!mIsConfigurationNeeded) {
                            AppWidget appWidget = createAppWidget(packageName, className, mId);
                            mRegisteredWidgets.put(mId, appWidget);
                            ComponentName componentName = new ComponentName(packageName, className);
                            notifyAppWidgetRegistered(handler, callback, componentName, mId);
                        } else if (mIntentHandler != null) {
                            ComponentName componentName = new ComponentName(packageName, className);
                            // Example: id 5 gives request code 0xff00005, the key onActivityResult
                            // removes.
                            int activityId = REQUEST_ID_MASK | mId;
                            mPendingWidgets.put(activityId, new PendingAppWidget(mId, componentName, callback,
                                    handler));
                            mIntentHandler.addActivityResultListener(activityId, HomeAppWidgetManager.this);
                            mIntentHandler.launchAppWidgetConfigureActivityForResult(mId, activityId, "");
                        } else {
                            mHomeAppWidgetHost.deleteAppWidgetId(mId);
                            notifyAppWidgetRegistrationFailed(handler, callback, packageName, true);
                        }
                    } else if (mIntentHandler != null) {
                        ComponentName componentName = new ComponentName(packageName, className);
                        int activityId = REQUEST_ID_MASK | mId;
                        mPendingWidgets.put(activityId, new PendingAppWidget(mId, componentName, callback, handler));
                        mIntentHandler.addActivityResultListener(activityId, HomeAppWidgetManager.this);

                        IntentHandler intentHandler = mIntentHandler;
                        int appWidgetId = mId;
                        Intent intent = null;
                        // mId is always valid here because of the outer check, so the intent is
                        // always built.
                        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER_PROFILE, user);
                            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, componentName);
                        }
                        intentHandler.launchActivityForResult(intent, activityId, "");
                    } else {
                        mHomeAppWidgetHost.deleteAppWidgetId(mId);
                        notifyAppWidgetRegistrationFailed(handler, callback, packageName, true);
                    }
                } else {
                    notifyAppWidgetRegistrationFailed(handler, callback, packageName, false);
                }
            }
        });
    }

    /**
     * Registers an AppWidget synchronously, ie. it will reserve and bind a new AppWidget id and return it.
     *
     * @param packageName The AppWidget package name.
     * @param className The AppWidget class name.
     * @param user The user handle of the AppWidget to register.
     * @param widgetWidth the widgets width in grid coordinates
     * @param widgetHeight the widgets height in grid coordinates
     * @return The bound AppWidget id, or INVALID_APPWIDGET_ID if the registering failed.
     */
    public final int registerAppWidgetIdSync(String packageName, String className,
            UserHandle user, int widgetWidth, int widgetHeight) {
        // A null user returns INVALID_APPWIDGET_ID without allocating an id.
        if (user == null) {
            return AppWidgetManager.INVALID_APPWIDGET_ID;
        }
        int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        int id = mHomeAppWidgetHost.allocateAppWidgetId();
        if (id != AppWidgetManager.INVALID_APPWIDGET_ID) {
            try {
                // Every failure path deletes the allocated id, so no id stays reserved when
                // INVALID_APPWIDGET_ID is returned.
                boolean bindSuccessful = bindAppWidgetId(packageName, className, id, user, widgetWidth, widgetHeight);
                if (bindSuccessful) {
                    createAppWidget(packageName, className, id);
                    appWidgetId = id;
                } else {
                    mHomeAppWidgetHost.deleteAppWidgetId(id);
                }
            } catch (Exception e) {
                mHomeAppWidgetHost.deleteAppWidgetId(id);
                Log.w(TAG, "Failed to bind widget " + packageName + "/" + className);
            }
        }
        return appWidgetId;
    }

    /**
     * Removes/deletes the AppWidget with the given appWidgetId, ie. deletes the id and removes the widget from the map.
     *
     * @param appWidgetId the id to delete.
     */
    public final void removeAppWidget(int appWidgetId) {
        // The host id is deleted only for widgets in mRegisteredWidgets.
        AppWidget widget = null;
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            widget = mRegisteredWidgets.get(appWidgetId);
            if (widget != null) {
                destroyAppWidget(appWidgetId);
                mHomeAppWidgetHost.deleteAppWidgetId(appWidgetId);
            }
        }
    }

    /**
     * Removes the view from the widgets that are auto advanced.
     *
     * @param view the widget host view
     */
    public final void removeWidgetFromAutoAdvance(View view) {
        // updateRunning is called only when a view was actually removed; removing the last one
        // stops advancing.
        if (view != null) {
            if (mWidgetAutoAdvanceManager.mWidgetsToAdvance.containsKey(view)) {
                mWidgetAutoAdvanceManager.mWidgetsToAdvance.remove(view);
                mWidgetAutoAdvanceManager.updateRunning();
            }
        }
    }

    /**
     * Stops the HomeAppWidgetHost from listening for updates.
     */
    public final void stopListening() {
        // Guarded so the host's stopListening runs once per listening period.
        if (mListening) {
            mListening = false;
            mHomeAppWidgetHost.stopListening();
        }
    }

    /**
     * Updates the cell dimensions and calculates the widgets size.
     *
     * @param gridData the current {@link GridData}
     */
    public final void updateCellDimensions(GridData gridData) {
        Resources res = mContext.getResources();
        // Cell padding is written before the volatile grid write, so a thread that sees the new
        // grid also sees the matching padding.
        mCellPadding = res.getDimensionPixelSize(R.dimen.widget_cell_padding);

        mGridData = gridData;
        // A new calculator is built on each call from the same grid.
        mWidgetSizeCalculator = new WidgetSizeCalculator(mContext, gridData);
    }

    /**
     * Simple data class for registering pending widgets.
     */
    private static final class PendingAppWidget {

        final int mWidgetId;
        final ComponentName mComponentName;
        final AppWidgetRegisteredCallback mCallback;
        final Handler mHandler;

        private PendingAppWidget(int widgetId, ComponentName compName,
                AppWidgetRegisteredCallback callback, Handler handler) {
            mWidgetId = widgetId;
            mComponentName = compName;
            mCallback = callback;
            mHandler = handler;
        }
    }
}
