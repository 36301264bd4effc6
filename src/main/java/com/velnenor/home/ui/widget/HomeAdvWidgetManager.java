package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.velnenor.flix.debug.Logx;
import com.velnenor.flix.util.Worker;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.storage.GridData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Class responsible for managing advanced widgets.
 */
public final class HomeAdvWidgetManager {
    /** Worker responsible for loading widgets. */
    protected final Worker mWorker;
    /** The activity hosting the widgets. */
    protected Activity mActivity;

    /** Used for fetching cell span and density information for a target App Widget provider. */
    private final AdvWidgetProviderHelper mAdvWidgetProviderHelper;

    /** The exception handler for advanced widgets. */
    public final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;

    /** Cached grid data instance. */
    volatile GridData mGridData;

    /** Map of registered widgets. */
    public final ConcurrentMap<UUID, HomeAdvWidget> mRegisteredWidgets =
            new ConcurrentHashMap<UUID, HomeAdvWidget>();

    /** Map of widgets that are waiting for their configuration result. */
    final ConcurrentMap<UUID, PendingAdvWidget> mPendingWidgets =
            new ConcurrentHashMap<UUID, PendingAdvWidget>();

    /** The application context. */
    final Context mContext;

    /**
     * Listener used to get notified when the creation of a widget has failed or is successfully
     * completed.
     */
    public interface OnLoadListener {

        /**
         * Called when loading the {@link HomeAdvWidget} failed.
         */
        void onAdvWidgetLoadingFailed();

        /**
         * Called right after an {@link HomeAdvWidget} has been loaded.
         *
         * @param widget The AppWidget which was loaded
         */
        void onAdvWidgetLoaded(HomeAdvWidget widget);

        /**
         * Called when loading the {@link HomeAdvWidget} failed due to an exception that shouldn't
         * result in error feedback.
         */
        void onAdvWidgetLoadingFailedSilent();
    }

    /**
     * Notify a listener of failed loading.
     *
     * @param handler the handler to use for UI thread callback.
     * @param listener Object to notify.
     * @param packageName Package of the target App Widget provider (used only for reporting).
     * @param className Class of the target App Widget provider (used only for reporting).
     * @param uuid the UUID of the content.
     * @param silentError if the error was the silent kind or not.
     */
    static void notifyAdvWidgetLoadingFailed(Handler handler, final OnLoadListener listener,
            String packageName, String className, UUID uuid, final boolean silentError) {
        // Posting the callback makes the listener run on the handler's thread, never on the
        // caller's. silentError picks which of the two failure callbacks is invoked.
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                if (silentError) {
                    listener.onAdvWidgetLoadingFailedSilent();
                } else {
                    listener.onAdvWidgetLoadingFailed();
                }
            }
        };
        handler.post(notify);
    }

    /**
     * Notify a listener with loading results.
     *
     * @param handler the handler to use for UI thread callback.
     * @param listener Object to notify.
     * @param appWidget the HomeAppWidget that was loaded.
     */
    static void notifyAdvWidgetLoaded(Handler handler,
            final OnLoadListener listener, final HomeAdvWidget appWidget) {
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                listener.onAdvWidgetLoaded(appWidget);
            }
        };
        handler.post(notify);
    }

    /**
     * @param context The application context.
     * @param advWidgetProviderHelper The helper class for fetching metadata
     * @param advWidgetExceptionHandler The exception logger/dispatcher
     */
    public HomeAdvWidgetManager(Context context, AdvWidgetProviderHelper advWidgetProviderHelper,
            AdvWidgetExceptionHandler advWidgetExceptionHandler) {
        mContext = context;
        // Loading runs on this background-priority worker, so package lookups and widget
        // construction stay off the caller's thread.
        mWorker = new Worker("HomeAdvWidgetManagerWorker", Process.THREAD_PRIORITY_BACKGROUND);
        mAdvWidgetProviderHelper = advWidgetProviderHelper;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
    }

    /**
     * Initializes an {@link HomeAdvWidget}, creates its proxy and the host view.
     *
     * @param advWidget the {@link HomeAdvWidget} to initialize
     * @return true if successful, false if a failure occurred
     */
    public final boolean initializeWidget(HomeAdvWidget advWidget) {
        // Each step runs only if the previous ones succeeded and its own work is not yet done, so
        // calling this again on a partly set-up widget resumes where it stopped.
        boolean result = true;
        if (advWidget.mProxy == null) {
            result = advWidget.createProxy();
        }
        if (result && advWidget.mLifeCycleState <= 0) {
            result = advWidget.onInit();
        }
        if (result && advWidget.mLifeCycleState < 2) {
            result = advWidget.onCreate();
        }
        // mGridData must already be set through updateCellDimensions; a null grid throws here.
        if (result && advWidget.mHostView == null) {
            result = advWidget.createHostView(
                    mGridData.getCellWidth(mContext), mGridData.getCellHeight(mContext));
        }
        if (!result) {
            String msg = "initializeWidget failed: " + advWidget;
            if (Logx.isLogAllowed(0)) {
                Logx.log(0, Logx.formatMessage(msg, false), null);
            }
        }
        return result;
    }

    /**
     * Returns null when the provider's framework version is unsupported or the component cannot be
     * found; other exceptions propagate.
     */
    public final AdvWidgetProviderInfo loadAdvWidgetProviderInfo(String packageName,
            String className) {
        // Load widget information from the provider info.
        AdvWidgetProviderInfo info = new AdvWidgetProviderInfo();
        info.provider = new ComponentName(packageName, className);
        PackageManager packageManager = mContext.getPackageManager();
        try {
            ActivityInfo activityInfo = packageManager.getActivityInfo(info.provider,
                    PackageManager.GET_META_DATA);

            if (!AdvWidgetProviderHelper.isVersionSupported(activityInfo)) {
                Logx.Short.w("AdvWidgetFrwk Version not supported " + info.provider);
                return null;
            }

            CharSequence label = activityInfo.loadLabel(packageManager);
            info.label = label != null ? label.toString() : null;
            Resources res = packageManager.getResourcesForApplication(activityInfo.applicationInfo);

            info.minSpanX = mAdvWidgetProviderHelper.getMinWidgetSpanX(activityInfo, res);
            info.minSpanY = mAdvWidgetProviderHelper.getMinWidgetSpanY(activityInfo, res);
            // Bit 1: horizontal, bit 2: vertical
            int resizeMode = 0;
            Bundle md = activityInfo.metaData;
            if (md != null) {
                String resizeStr = AdvWidgetProviderHelper.getStringFromMetaData(
                        md, res,
                        "com.sonyericsson.advwidget.resizemode");
                if (resizeStr != null) {
                    if (resizeStr.contains("horizontal")) {
                        resizeMode |= 1;
                    }
                    if (resizeStr.contains("vertical")) {
                        resizeMode |= 2;
                    }
                }
            }
            info.resizeMode = resizeMode;
            // Minimum resize spans are read only for resizable widgets; otherwise they keep their
            // default values.
            if (info.resizeMode != 0) {
                info.minResizeSpanX = mAdvWidgetProviderHelper.getMinResizeWidgetSpanX(
                        activityInfo, res);
                info.minResizeSpanY = mAdvWidgetProviderHelper.getMinResizeWidgetSpanY(
                        activityInfo, res);
            }
            md = activityInfo.metaData;
            // A provider with no meta-data at all gets both hardware layer and scrolling enabled.
            info.useHardwareLayer = md == null || AdvWidgetProviderHelper
                    .getBooleanFromMetaData(md, res,
                            "com.sonyericsson.advwidget.hardwarelayer");
            md = activityInfo.metaData;
            info.isScrollable = md == null || AdvWidgetProviderHelper
                    .getBooleanFromMetaData(md, res,
                            "com.sonyericsson.advwidget.scrollable");
            return info;
        } catch (PackageManager.NameNotFoundException e) {
            Logx.Short.w("Failed fetching widget activity info for " + info.provider);
        }
        return null;
    }

    /**
     * Loads the specified widget asynchronously. The widget is created on the worker thread;
     * its proxy is then created, initialized and configured, and the host view is created
     * once the configuration has succeeded. The listener is notified on the given handler.
     *
     * @param packageName Package of the target App Widget provider.
     * @param className Class of the target App Widget provider.
     * @param id the widget id.
     * @param listener To be notified of the loaded widget.
     * @param handler the handler to use for UI thread callback.
     * @throws IllegalArgumentException if any of the input arguments are <code>null</code>
     */
    public final void loadWidgetAsync(final String packageName, final String className,
            final UUID id,
            final OnLoadListener listener, final Handler handler) throws IllegalArgumentException {

        // Checked up front so the failure surfaces to the caller instead of inside the worker
        // task.
        if (packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        } else if (className == null) {
            throw new IllegalArgumentException("null className not allowed");
        } else if (id == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }

        Worker.Task task = new Worker.Task() {
            // Carries the widget built in onExecute over to onFinish; it stays null if provider
            // info is missing or construction threw, and onFinish then reports a non-silent
            // failure.
            private HomeAdvWidget mWidget;

            @Override
            public final void onExecute() {
                try {
                    AdvWidgetProviderInfo info = loadAdvWidgetProviderInfo(packageName, className);
                    if (info == null) {
                        return;
                    }
                    HomeAdvWidget advWidget = HomeAdvWidgetFactory.createInstance(mContext,
                            mAdvWidgetExceptionHandler, info);
                    // The activity current at this moment is captured; widgets loaded before a
                    // later setActivity call are updated there.
                    advWidget.mId = id;
                    advWidget.mHostActivity = mActivity;
                    // Each widget gets its own host, whose onConfigured completes a configuration
                    // that is still pending.
                    advWidget.mHost = new HomeAdvWidgetHost();
                    advWidget.createClazz();

                    mWidget = advWidget;
                } catch (RuntimeException re) {
                    AdvWidgetExceptionHandler.logAndTrackException(mContext, packageName,
                            className, "Loading advanced widget async failed in onExecute", re);
                }
            }

            @Override
            public final void onFinish() {
                try {
                    if (mWidget != null && mWidget.createProxy()) {
                        HomeAdvWidget advWidget = mWidget;
                        // Instead of initializeWidget(advWidget); calling the sub parts below to
                        // avoid creating hostView in case of configurable widget
                        advWidget.onInit();
                        advWidget.onCreate();
                        // Any result other than 1, 0 or -1 ends the load without notifying the
                        // listener.
                        switch (advWidget.onConfigure()) {
                            case 1: {
                                // Configured
                                advWidget.onConfigurationSuccess();
                                // Create the host view
                                advWidget.createHostView(
                                        mGridData.getCellWidth(mContext),
                                        mGridData.getCellHeight(mContext));

                                // If another load registered this id first, the existing instance
                                // is kept and reported, and the one built here is dropped.
                                advWidget = mRegisteredWidgets.putIfAbsent(id, advWidget);
                                if (advWidget == null) {
                                    advWidget = mWidget;
                                }

                                notifyAdvWidgetLoaded(handler, listener, advWidget);
                                break;
                            }
                            case 0: {
                                // Configuration in progress, wait for onConfigured
                                mPendingWidgets.putIfAbsent(id,
                                        new PendingAdvWidget(advWidget, listener, handler));
                                break;
                            }
                            case -1: {
                                // Configuration failed
                                advWidget.onConfigurationFail();
                                advWidget.onRemove();
                                // A configuration failure is reported as silent, so the listener
                                // gives no error feedback.
                                notifyAdvWidgetLoadingFailed(handler, listener, packageName,
                                        className, id, true);
                                break;
                            }
                            default:
                                break;
                        }
                    } else {
                        notifyAdvWidgetLoadingFailed(handler, listener, packageName, className,
                                id, false);
                        Logx.Short.w("AdvWidget:Loading advanced widget failed for "
                                + packageName + " / " + className);
                    }
                } catch (RuntimeException re) {
                    notifyAdvWidgetLoadingFailed(handler, listener, packageName, className, id,
                            false);
                    AdvWidgetExceptionHandler.logAndTrackException(mContext, packageName, className,
                            "Loading advanced widget async failed in onFinish", re);
                }
            }
        };
        mWorker.post(task);
    }

    /**
     * Synchronous loading of a widget. This method creates a {@link HomeAdvWidget} instance and
     * loads/instantiates all relevant information necessary. Please note this method will not
     * check if the host view of the widget is ready (i.e. valid).
     *
     * @param packageName Package name of the widget provider
     * @param className Class name of the widget provider
     * @param id the widget id to used.
     * @return a new {@link HomeAdvWidget} instance, or <code>null</code> if something went wrong
     * during loading.
     * @throws IllegalArgumentException if any input argument is <code>null</code>
     */
    public final HomeAdvWidget loadWidgetSync(String packageName, String className, UUID id)
            throws IllegalArgumentException {

        if (packageName == null) {
            throw new IllegalArgumentException("null packageName not allowed");
        } else if (className == null) {
            throw new IllegalArgumentException("null className not allowed");
        } else if (id == null) {
            throw new IllegalArgumentException("null uuid not allowed");
        }

        // An already registered widget is returned as is, without building a new one.
        HomeAdvWidget ret = mRegisteredWidgets.get(id);

        if (ret == null) {
            AdvWidgetProviderInfo providerInfo = loadAdvWidgetProviderInfo(packageName,
                    className);
            if (providerInfo == null) {
                return null;
            }

            ret = HomeAdvWidgetFactory.createInstance(mContext, mAdvWidgetExceptionHandler,
                    providerInfo);
            ret.mId = id;
            ret.mHostActivity = mActivity;
            ret.mHost = new HomeAdvWidgetHost();
            // The widget is returned without a proxy or host view; initializeWidget completes
            // those steps.
            ret.createClazz();

            // Protects against a concurrent load of the same id: the first registered instance
            // wins and is returned to every caller.
            HomeAdvWidget tmp = mRegisteredWidgets.putIfAbsent(id, ret);
            if (tmp != null) {
                ret = tmp;
            }
        }

        return ret;
    }

    /**
     * Destroy all views and cleanup after a shutdown.
     */
    public final void onDestroy() {
        // Queued load tasks are cancelled before the maps are cleared.
        mWorker.cancelAll();
        mWorker.close();
        for (Map.Entry<UUID, HomeAdvWidget> entry : mRegisteredWidgets.entrySet()) {
            HomeAdvWidget advWidget = entry.getValue();
            advWidget.onDestroy();
        }
        mRegisteredWidgets.clear();

        // Clean up pending installations
        for (Map.Entry<UUID, PendingAdvWidget> entry : mPendingWidgets.entrySet()) {
            PendingAdvWidget pendingWidget = entry.getValue();
            pendingWidget.mAdvWidget.onDestroy();
            // Dropping the listener means the manager no longer holds a reference to it after
            // shutdown.
            pendingWidget.mListener = null;
        }
        mPendingWidgets.clear();
        HomeApplication.watch(mContext, this);
    }

    /**
     * Remove a widget from internal bookkeeping.
     *
     * @param id the UUID of the advanced widget to remove.
     */
    public final void removeWidget(UUID id) {
        // Pending widgets are not affected; onRemove runs only for a widget that was registered. A
        // null id throws, as ConcurrentHashMap does not accept null keys.
        HomeAdvWidget w = mRegisteredWidgets.remove(id);
        if (w != null) {
            w.onRemove();
        }
    }

    /**
     * Sets the current the activity where the widgets are instantiated.
     *
     * @param activity the current activity.
     */
    public final void setActivity(Activity activity) {
        // Widgets loaded after this call take mActivity when they are built; the loop moves the
        // already registered ones to the new activity.
        mActivity = activity;
        // Update the already existing registered widgets on the new activity
        for (HomeAdvWidget advWidget : mRegisteredWidgets.values()) {
            advWidget.mHostActivity = activity;
        }
    }

    /**
     * Called when the grid data has changed.
     *
     * @param gridData the grid data.
     */
    public final void updateCellDimensions(GridData gridData) {
        // Volatile, so the worker and the configuration callback see the latest grid. The helper
        // gets the same grid so that spans and cell sizes are computed against one layout.
        mGridData = gridData;
        final AdvWidgetProviderHelper advWidgetProviderHelper = mAdvWidgetProviderHelper;
        advWidgetProviderHelper.mGridData = gridData;
    }

    /**
     * Helper class to temporarily hold references to widget instances pending onConfiguration.
     */
    private static final class PendingAdvWidget {
        final HomeAdvWidget mAdvWidget;
        final Handler mHandler;
        /**
         * Not final, so onDestroy can drop the listener.
         */
        OnLoadListener mListener;

        /**
         * Create a new PendingAdvWidget.
         *
         * @param advWidget the pending advanced widget.
         * @param listener the listener to notify.
         * @param handler the handler to use for the listener callback.
         */
        public PendingAdvWidget(HomeAdvWidget advWidget, OnLoadListener listener, Handler handler) {
            mAdvWidget = advWidget;
            mListener = listener;
            mHandler = handler;
        }
    }

    /**
     * Widget host that completes loading of pending widgets when their configuration finishes.
     */
    final class HomeAdvWidgetHost extends AdvWidgetHost {
        @Override
        public final void onConfigured(int result) {
            HomeAdvWidgetManager widgetManager = HomeAdvWidgetManager.this;
            // Removing the entry makes sure only the first result for a pending id is acted on; a
            // later or unrelated call finds nothing and does nothing.
            PendingAdvWidget pendingWidget = widgetManager.mPendingWidgets.remove(mId);

            if (pendingWidget != null) {
                HomeAdvWidget advWidget = pendingWidget.mAdvWidget;
                Handler handler = pendingWidget.mHandler;
                OnLoadListener listener = pendingWidget.mListener;

                // Only 1 counts as success; any other result ends the widget without notifying the
                // listener.
                if (result == 1) {
                    advWidget.onConfigurationSuccess();

                    // Create the host view
                    advWidget.createHostView(
                            widgetManager.mGridData.getCellWidth(widgetManager.mContext),
                            widgetManager.mGridData.getCellHeight(widgetManager.mContext));

                    HomeAdvWidget registered = widgetManager.mRegisteredWidgets.putIfAbsent(
                            advWidget.mId, advWidget);
                    if (registered != null) {
                        advWidget = registered;
                    }

                    notifyAdvWidgetLoaded(handler, listener, advWidget);
                } else {
                    advWidget.onConfigurationFail();
                    advWidget.onRemove();
                }
            }
        }
    }
}
