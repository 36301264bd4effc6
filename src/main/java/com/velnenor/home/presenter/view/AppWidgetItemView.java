/*
 * Hosts an Android app widget's host view inside a scene page item, and shows a placeholder label
 * when no host view can be had. setAppWidget is the entry point. It keeps the current wrapper if
 * the same host view is already shown; otherwise it detaches the old wrapper, gets or creates a
 * host view, and either wraps it as a child or shows the placeholder during a page move or on
 * failure. A failed creation starts a chain of delayed retries on a Handler and sends tracking
 * events. Span changes go from onLayout to onResizeLayout, which pushes size options to the widget
 * only when they differ from the last ones sent.
 */
package com.velnenor.home.presenter.view;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.debug.Logx;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.pageview.TouchBlockingPageItemView;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetHostFactory;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

/**
 * Wraps app widget views.
 */
public final class AppWidgetItemView extends TouchBlockingPageItemView implements HasViewWrapper {

    private static final String TAG = "AppWidgetItemView";
    /**
     * Retries are numbered from 0, so at most four delayed attempts run in total: 0, 1, 2 and 3.
     */
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Milliseconds waited before each attempt, the first one included.
     */
    private static final int RETRY_DELAY = 1000; // 1 second
    /**
     * Null while no host view is attached: during a page move, after a failure, or after
     * onRelease.
     */
    public TouchListeningViewWrapper mAppWidgetView;
    /**
     * Becomes the item's name and button description once a widget is attached. It is also the
     * second choice for the placeholder label.
     */
    String mContentDescription = "";
    /**
     * Created on first need and then only hidden or shown, never rebuilt until onRelease.
     */
    private WidgetPlaceholderView mWidgetPlaceHolderView;
    private HomeAppWidgetManager mHomeAppWidgetManager = null;
    /**
     * These four fields hold the last size options sent to the widget. They start at 0, so the
     * first resize with any non-zero value always sends an update.
     */
    private int mMinWidth;
    private int mMinHeight;
    private int mMaxWidth;
    private int mMaxHeight;
    /**
     * Kept so that a wrapper created later gets the touch state already set on the item.
     */
    private boolean mTouchEnabled = true;

    /**
     * @param scene The scene this item gets added to.
     * @param item The item that should be bound.
     * @param listener The listener this item should report to.
     * @param homeAppWidgetManager The widget manager used by this item.
     */
    public AppWidgetItemView(Scene scene, Item item, PageItemViewListener listener,
            HomeAppWidgetManager homeAppWidgetManager) {
        super(scene, item, listener);
        mAnimateClick = false;
        // The name starts as the package name. setAppWidget replaces it with mContentDescription
        // when a view is attached, or with an empty string when one is detached.
        setName(item.getPackageName());

        mHomeAppWidgetManager = homeAppWidgetManager;
    }

    private static void scheduleRetryInitAppWidgetHostView(final Context context,
            final AppWidget appWidget, final int retryCount) {
        // The no-argument Handler posts to the calling thread's Looper, and each attempt is posted
        // one delay after the previous one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Retry #" + retryCount + " loading app widget host for " + appWidget);
                AppWidgetHostView appWidgetHostView = appWidget.mAppWidgetHostView;
                // A new host view is built only if none has been stored on the AppWidget since the
                // last attempt.
                if (appWidgetHostView == null) {
                    try {
                        int appWidgetId = appWidget.mAppWidgetId;
                        AppWidgetHost appWidgetHost =
                                HomeAppWidgetHostFactory.createInstance(context);
                        AppWidgetProviderInfo providerInfo =
                                AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
                        // Without provider info no view is created, and the attempt counts as
                        // failed just like a thrown exception.
                        if (providerInfo != null) {
                            appWidgetHostView =
                                    appWidgetHost.createView(context, appWidgetId, providerInfo);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "Retry #" + retryCount + " exception", e);
                    }
                }
                if (appWidgetHostView != null) {
                    Log.d(TAG, "Retry #" + retryCount + " succeeded.");
                    // Success on attempt 0 is only logged; the tracking event is sent only for
                    // later attempts.
                    if (retryCount > 0) {
                        String errorMessage = "App widget host view loaded on retry # " +
                                retryCount + ". Widget id " + appWidget.mAppWidgetId + " : " +
                                appWidget.mPackageName + "/" + appWidget.mClassName;
                        GaTracking.sendEvent("General", "LoadedWidgetAfterRetry", errorMessage, 0);
                        Log.d(TAG, errorMessage);
                    }
                } else {
                    // Example: failures on attempts 0, 1 and 2 each schedule the next attempt, and
                    // a failure on attempt 3 ends the chain.
                    if (retryCount < MAX_RETRY_COUNT) {
                        Log.d(TAG, "Retry #" + retryCount + " failed, trying again.");
                        scheduleRetryInitAppWidgetHostView(context, appWidget, retryCount + 1);
                    } else {
                        Log.d(TAG, "Retry #" + retryCount + " failed, giving up.");
                    }
                }
            }
        }, RETRY_DELAY);
    }

    /**
     * The label is chosen only when the placeholder is first built: the provider's label first,
     * then mContentDescription, then the error string. Later calls only toggle visibility, so the
     * first label stays even if appWidget changes.
     */
    private void showWidgetPlaceHolderView(boolean show, AppWidget appWidget) {
        if (show) {
            if (mWidgetPlaceHolderView == null) {
                Scene scene = getScene();
                String label = null;
                if (appWidget != null) {
                    Context c = getScene().getContext();
                    AppWidgetProviderInfo providerInfo =
                            AppWidgetManager.getInstance(c).getAppWidgetInfo(
                                    appWidget.mAppWidgetId);
                    if (providerInfo != null) {
                        label = providerInfo.loadLabel(c.getPackageManager());
                    }
                }
                if (label == null) {
                    if (!TextUtils.isEmpty(mContentDescription)) {
                        label = mContentDescription;
                    } else {
                        label = getScene().getContext().getResources()
                                .getString(R.string.home_error_loading_widget);
                        label = new StringBuilder(label).toString();
                    }
                }
                mWidgetPlaceHolderView = new WidgetPlaceholderView(scene, label);
                mWidgetPlaceHolderView.setSize(getWidth(), getHeight());
                // The placeholder goes right after mBlockingArea in the child order, the same slot
                // the widget wrapper uses.
                addChildAfter(mBlockingArea, mWidgetPlaceHolderView);
            }
            mWidgetPlaceHolderView.setVisible(true);
        } else if (mWidgetPlaceHolderView != null) {
            mWidgetPlaceHolderView.setVisible(false);
        }
    }

    @Override
    protected void doLongPress(float x, float y) {
        super.doLongPress(x, y);
    }

    @Override
    public Rect getDefaultPadding() {
        return WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(getScene().getContext());
    }

    @Override
    public ResizeInfo getResizeInfo() {
        // Stays null when there is no item or manager, when the widget reports RESIZE_NONE, or
        // when the manager rejects the id with IllegalArgumentException.
        ResizeInfo resizeInfo = null;
        if (mItem != null && mHomeAppWidgetManager != null) {
            // mItem must be a WidgetItem here; any other Item type throws ClassCastException.
            int id = ((WidgetItem) mItem).mAppWidgetId;
            int resizeMode = mHomeAppWidgetManager.getResizeMode(id);
            if (resizeMode != AppWidgetProviderInfo.RESIZE_NONE) {
                try {
                    // The minimum span supplies the smallest column and row counts allowed while
                    // resizing.
                    GridSpan mininumSize = mHomeAppWidgetManager.getMinimumResizeSpan(id);
                    resizeInfo = new ResizeInfo();
                    resizeInfo.mode = resizeMode;
                    resizeInfo.minSpanX = mininumSize.columns;
                    resizeInfo.minSpanY = mininumSize.rows;
                } catch (IllegalArgumentException e) {
                    Logx.e("Illegal appWidgetId " + id + " " + e.toString());
                }
            }
        }
        return resizeInfo;
    }

    @Override
    public ViewWrapper getViewWrapper() {
        return mAppWidgetView;
    }

    @Override
    public void onDefocus() {
        // Losing focus switches the wrapper to cached drawing. Automatic bound updates stop unless
        // accessibility is enabled.
        if (mAppWidgetView != null) {
            mAppWidgetView.setCachedDrawingEnabled(true);
            if (!mScene.getAccessibility().isEnabled()) {
                mAppWidgetView.setAutoUpdateViewBounds(false);
            }
        }
    }

    @Override
    public void onFocus() {
        // Gaining focus undoes onDefocus: live drawing, and bounds kept updated.
        if (mAppWidgetView != null) {
            mAppWidgetView.setCachedDrawingEnabled(false);
            mAppWidgetView.setAutoUpdateViewBounds(true);
        }
    }

    /**
     * The pixel width and height are ignored; only the spans decide the size options.
     */
    @Override
    public void onLayout(int width, int height, int colSpan, int rowSpan) {
        // The widget's size options are worked out from its spans.
        onResizeLayout(colSpan, rowSpan);
    }

    @Override
    public void onRelease() {
        // Clearing mHomeAppWidgetManager at the end makes getResizeInfo, onRemove and
        // onResizeLayout do nothing until setAppWidget supplies a manager again.
        if (mAppWidgetView != null) {
            removeChild(mAppWidgetView);
            mAppWidgetView = null;
        }
        if (mWidgetPlaceHolderView != null) {
            removeChild(mWidgetPlaceHolderView);
            mWidgetPlaceHolderView = null;
        }
        mHomeAppWidgetManager = null;
    }

    @Override
    public void onRemove() {
        // The widget id is removed through the manager. This does nothing after onRelease has run.
        if (mItem != null && mHomeAppWidgetManager != null) {
            int appWidgetId = ((WidgetItem) mItem).mAppWidgetId;
            mHomeAppWidgetManager.removeAppWidget(appWidgetId);
        }
    }

    @Override
    public void onResizeLayout(int colSpan, int rowSpan) {
        // Requires both a manager and an attached wrapper, and the wrapped view must be an
        // AppWidgetHostView.
        if (mHomeAppWidgetManager != null && mAppWidgetView != null) {
            AppWidgetHostView widget = (AppWidgetHostView) mAppWidgetView.getView();
            // The returned array is read as minimum width, minimum height, maximum width and
            // maximum height, in that order.
            int[] minAndMax = mHomeAppWidgetManager
                    .getWidgetMinAndMaxSize(colSpan, rowSpan,
                            widget.getAppWidgetInfo().provider);
            int minWidth = minAndMax[0];
            int minHeight = minAndMax[1];
            int maxWidth = minAndMax[2];
            int maxHeight = minAndMax[3];
            // Example: if a layout keeps the same spans, the same four values come back and no
            // update is sent.
            if (minWidth != mMinWidth ||
                    minHeight != mMinHeight ||
                    maxWidth != mMaxWidth ||
                    maxHeight != mMaxHeight) {
                mMinWidth = minWidth;
                mMinHeight = minHeight;
                mMaxWidth = maxWidth;
                mMaxHeight = maxHeight;
                widget.updateAppWidgetSize(null, minWidth, minHeight, maxWidth, maxHeight);
            }
        }
    }

    /**
     * Sets the app widget and corresponding app widget host to the view.
     * @param appWidget The app widget to display.
     * @param appWidgetManager The manager responsible for this app widget.
     * @param hidePlaceholder Should the placeholder (and possibly the error message)
     *                        be suppressed.
     * @param isPageMoving Is the widget being loaded during page move.
     */
    public void setAppWidget(AppWidget appWidget, HomeAppWidgetManager appWidgetManager,
            boolean hidePlaceholder, boolean isPageMoving) {
        // If the same host view is already wrapped, the call returns here and nothing is re-added
        // or re-measured.
        if (mAppWidgetView != null) {
            if (appWidget != null &&
                    mAppWidgetView.getView() != null &&
                    mAppWidgetView.getView() == appWidget.mAppWidgetHostView) {
                return;
            }
            // The wrapper's NotFocusable property is removed before the wrapper is dropped, and
            // the name and description are cleared.
            mAppWidgetView.removeProperty("KeyboardFocusManager.NotFocusable");
            removeChild(mAppWidgetView);
            mAppWidgetView = null;
            setName("");
            getButton().setDescription("");
        }

        // The placeholder is hidden first; each branch below shows it again where needed.
        showWidgetPlaceHolderView(false, appWidget);

        if (appWidget != null && appWidgetManager != null) {
            mHomeAppWidgetManager = appWidgetManager;

            AppWidgetHostView view = appWidget.mAppWidgetHostView;
            // The created host view is stored on the AppWidget. A later call with the same
            // AppWidget reuses it and can hit the early return above.
            if (view == null) {
                view = appWidgetManager.createAppWidgetHostView(appWidget.mAppWidgetId);
                appWidget.mAppWidgetHostView = view;
            }
            if (view != null) {
                // During a page move no wrapper is built. A later call with isPageMoving false
                // attaches the view.
                if (isPageMoving) {
                    showWidgetPlaceHolderView(!hidePlaceholder, appWidget);
                } else {
                    // An Android View can have only one parent, so it is detached from any earlier
                    // parent before being wrapped.
                    if (view.getParent() != null) {
                        ViewGroup parent = (ViewGroup) view.getParent();
                        parent.removeView(view);
                    }
                    mAppWidgetView = new TouchListeningViewWrapper(getScene(), view, getWidth(),
                            getHeight(), new WidgetItemViewCreator.FindBlockingContainer(
                            getScene().getContext()));
                    // Prevent the view from getting keyboard focus.
                    mAppWidgetView.setProperty("KeyboardFocusManager.NotFocusable");
                    mAppWidgetView.setTouchEnabled(mTouchEnabled);
                    addChildAfter(mBlockingArea, mAppWidgetView);
                    setName(mContentDescription);
                    getButton().setDescription(mContentDescription);

                    updateLifecycleState();
                    // Unless the refreshed lifecycle state is 4, the new wrapper starts with
                    // cached drawing on, as onDefocus would set it.
                    if (mLifeCycleState != 4) {
                        mAppWidgetView.setCachedDrawingEnabled(true);
                    }
                }
            } else {
                // Creation returned null. The error is reported and the retry chain starts at 0,
                // but only outside a page move and when the placeholder is not suppressed.
                showWidgetPlaceHolderView(!hidePlaceholder, appWidget);
                if (!isPageMoving && !hidePlaceholder) {
                    Log.e(TAG, "ProviderInfo not found, failed to init " + appWidget);
                    int widgetId = appWidget.mAppWidgetId;
                    // INVALID_APPWIDGET_ID is written as "invalid" in the message instead of its
                    // number.
                    boolean validWidgetId = widgetId != AppWidgetManager.INVALID_APPWIDGET_ID;
                    String errorMessage = "appWidgetHostView is null, widget id " +
                            (validWidgetId ? widgetId : "invalid") + ", " +
                            appWidget.mPackageName + "/" + appWidget.mClassName;
                    GaTracking.sendEvent("General", "ErrorLoadingWidget", errorMessage, 0);
                    Log.d(TAG, errorMessage);
                    Context context = getScene().getContext();
                    scheduleRetryInitAppWidgetHostView(context.getApplicationContext(),
                            appWidget, 0);
                }
            }
        } else {
            // With a missing widget or manager there is no retry, only the placeholder and a
            // report.
            showWidgetPlaceHolderView(!hidePlaceholder, appWidget);
            if (!isPageMoving && !hidePlaceholder) {
                // The message stays "appWidget is null, " unless the widget is present, which
                // means the manager was the missing one.
                String errorMessage = "appWidget is null, ";
                if (appWidget != null) {
                    errorMessage =
                            "appWidgetManager is null, " + appWidget.mPackageName + "/"
                                    + appWidget.mClassName;
                }
                GaTracking.sendEvent("General", "ErrorLoadingWidget", errorMessage, 0);
                Log.d(TAG, errorMessage);
            }
        }
    }

    @Override
    public void setSize(float width, float height) {
        // Both children are kept the same size as the item.
        super.setSize(width, height);
        if (mAppWidgetView != null) {
            mAppWidgetView.setSize(width, height);
        }
        if (mWidgetPlaceHolderView != null) {
            mWidgetPlaceHolderView.setSize(width, height);
        }
    }

    @Override
    public void setTouchEnabled(boolean enabled) {
        super.setTouchEnabled(enabled);
        // Stored so that setAppWidget can apply the state to wrappers created later.
        mTouchEnabled = enabled;
        if (mAppWidgetView != null) {
            mAppWidgetView.setTouchEnabled(mTouchEnabled);
        }
    }

    @Override
    public boolean supportResizing() {
        return true;
    }

    @Override
    public boolean supportsScaleAnimation() {
        return true;
    }

}
