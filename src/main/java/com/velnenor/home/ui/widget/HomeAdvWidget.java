package com.velnenor.home.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.framework.AdvWidgetHost;
import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;
import com.velnenor.flix.debug.Logx;
import com.velnenor.grid.GridSpan;

import java.util.UUID;

/**
 * Wraps one advanced widget and drives it through its proxy. mLifeCycleState moves one step at a
 * time between 0 and 5. It becomes 6 after any exception and is never left again, since every
 * lifecycle method returns early in that state.
 */
public final class HomeAdvWidget implements AdvWidgetHostView.AdvWidgetExceptionCallback {
    private final AdvWidgetExceptionHandler mAdvWidgetExceptionHandler;
    AdvWidgetHost mHost;
    public final AdvWidgetProviderInfo mAdvWidgetProviderInfo;
    private final Context mHostContext;
    private Context mWidgetContext;

    private Class<?> mClazz;

    Activity mHostActivity;

    public AdvWidgetHostView mHostView;
    public AdvWidgetProxy mProxy;
    public UUID mId;
    public int mFwkVersion;

    /**
     * State values: 0 not initialized or removed, 1 initialized, 2 created, 3 started, 4 resumed,
     * 5 focused, 6 failed.
     */
    public int mLifeCycleState;

    public HomeAdvWidget(Context context, AdvWidgetExceptionHandler advWidgetExceptionHandler,
            AdvWidgetProviderInfo advWidgetProviderInfo) {
        mAdvWidgetProviderInfo = advWidgetProviderInfo;
        mHostContext = context;
        mAdvWidgetExceptionHandler = advWidgetExceptionHandler;
    }

    /**
     * Sets the host view and removes itself as AdvWidgetExceptionCallback from previous view.
     * @param hostView The new host view.
     */
    private void setHostView(AdvWidgetHostView hostView) {
        // The callback is detached so the old view's exceptions no longer reach this widget once
        // it is replaced.
        if (mHostView != null) {
            mHostView.setExceptionCallback(null);
            mHostView.removeAllViews();
        }
        mHostView = hostView;
    }

    /**
     * Loads the class specified by {@link AdvWidgetProviderInfo}. A missing class is not
     * reported on eng builds.
     */
    public void createClazz() {
        String pkg = getPackageName();
        String cls = getClassName();
        Exception exception = null;
        try {
            // CONTEXT_INCLUDE_CODE is needed so the package context's class loader can load the
            // widget's own classes.
            mWidgetContext = mHostContext.createPackageContext(pkg,
                    Context.CONTEXT_INCLUDE_CODE);
            mClazz = mWidgetContext.getClassLoader().loadClass(cls);
        } catch (PackageManager.NameNotFoundException e) {
            exception = e;
        } catch (ClassNotFoundException e) {
            exception = e;
            // On eng builds a missing class is only logged and not tracked. mClazz stays null, so
            // createProxy later returns false.
            if ("eng".equals(Build.TYPE)) {
                Log.w("HomeAdvWidget",
                        "Advanced widgets are currently not supported in eng builds.");
                exception = null;
            }
        } catch (SecurityException e) {
            exception = e;
        }
        if (exception != null) {
            AdvWidgetExceptionHandler.logAndTrackException(mHostContext, pkg, cls,
                    "Failed to create advanced widget class", exception);
        }
    }

    /**
     * Creates a {@link AdvWidgetHostView}, containing this Advanced Widget.
     * @param cellWidth The cell width.
     * @param cellHeight The cell height.
     * @return True if successful, false if not.
     */
    public boolean createHostView(int cellWidth, int cellHeight) {
        AdvWidgetProxy proxy = mProxy;
        AdvWidgetProviderInfo info = mAdvWidgetProviderInfo;
        GridSpan span = null;
        // If either minimum span is zero or less, or there is no info, a 1x1 span is used instead.
        if (info != null && info.minSpanX > 0 && info.minSpanY > 0) {
            span = new GridSpan(info.minSpanX, info.minSpanY);
        }
        boolean success = true;

        if (span == null) {
            span = new GridSpan(1, 1);
            Logx.Short.w("getGridSpan could not get widget size");
        }

        // For example, a 2x1 span with 100x120 cells gives a 200x120 layout.
        int width = span.columns * cellWidth;
        int height = span.rows * cellHeight;

        try {
            AdvWidgetHostView view = new AdvWidgetHostView(mHostContext, proxy,
                    mAdvWidgetProviderInfo.isScrollable);
            // The exception callback is set before the view replaces the old one, so its failures
            // always route to handleException.
            view.setExceptionCallback(this);
            view.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            setHostView(view);
        } catch (IllegalStateException e) {
            success = false;
            // On failure any previous host view is detached as well, leaving mHostView null.
            setHostView(null);
        }
        if (!success) {
            Log.e("HomeAdvWidget", "createHostView failed: " + mAdvWidgetProviderInfo.provider);
        }
        return success;
    }

    /**
     * Creates an {@link AdvWidgetProxy}, which works as a proxy between this widget and the host.
     * @return True if successful, false if not.
     */
    public boolean createProxy() {
        String pkg = getPackageName();
        String cls = getClassName();
        try {
            // If createClazz failed, mClazz is null and this returns false without logging.
            if (mClazz != null) {
                AdvWidgetProxy proxy = AdvWidgetProxy.createAdvWidgetProxy(mClazz);
                if (proxy == null) {
                    Logx.Short.w("Failed to create AdvWidgetProxy for " + cls);
                    return false;
                } else {
                    mProxy = proxy;
                    proxy.setId(mId);
                    proxy.setActivity(mHostActivity);
                    return true;
                }
            }
        } catch (RuntimeException e) {
            AdvWidgetExceptionHandler.logAndTrackException(mHostContext, pkg, cls,
                    "Failed to create proxy for advanced widget", e);
        }
        return false;
    }

    public String getClassName() {
        if (mAdvWidgetProviderInfo.provider != null) {
            return mAdvWidgetProviderInfo.provider.getClassName();
        }
        return null;
    }

    public String getPackageName() {
        if (mAdvWidgetProviderInfo.provider != null) {
            return mAdvWidgetProviderInfo.provider.getPackageName();
        }
        return null;
    }

    /**
     * Handler for when an exception occurs in this Advanced Widget.
     * @param e The exception that has occurred.
     */
    public void handleException(Exception e) {
        // Only the first exception is handled, so the handler receives at most one report per
        // widget.
        if (mLifeCycleState == 6) {
            return;
        }
        // The state is set before notifying anyone, so a nested handleException call, for example
        // from enterExceptionState, returns immediately.
        mLifeCycleState = 6;
        if (mHostView != null) {
            mHostView.enterExceptionState();
        }
        AdvWidgetExceptionHandler exceptionHandler = mAdvWidgetExceptionHandler;
        UUID id = mId;
        // The report is posted to the exception handler's Handler together with this widget's id,
        // so it runs later rather than inside the failing call.
        exceptionHandler.mHandler.post(new CaughtExceptionNotifier(exceptionHandler, e,
                id));
    }

    /**
     * Sends an onConfigured event to the advanced widget with a failure of configuartion.
     */
    public void onConfigurationFail() {
        if (mLifeCycleState == 6) {
            return;
        }
        try {
            // The configuration result is only delivered before the widget has started.
            if (mLifeCycleState < 3) {
                mProxy.onConfigured(-1);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Sends an onConfigured event to the advanced widget with a success of configuartion.
     */
    public void onConfigurationSuccess() {
        if (mLifeCycleState == 6) {
            return;
        }
        try {
            if (mLifeCycleState < 3) {
                mProxy.onConfigured(1);
            }
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Sends an onConfigure event to the advanced widget.
     * @return -1 if the widget can not enter the configuration state, otherwise the status code
     * returned by the configuration function.
     */
    public int onConfigure() {
        if (mLifeCycleState == 6) {
            return -1;
        }
        try {
            return mProxy.configure(mHostContext);
        } catch (Exception e) {
            handleException(e);
            return -1;
        }
    }

    /**
     * Sends an onCreate event to the advanced widget.
     * This will require that the widget is initialized.
     * @return True if successful, false if not.
     */
    public boolean onCreate() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            // Each step up runs the missing earlier steps first. If one of them fails, the state
            // stays below the expected value and this returns false.
            if (mLifeCycleState <= 0) {
                onInit();
            }
            if (mLifeCycleState == 1) {
                mProxy.onCreate(mWidgetContext);
                mLifeCycleState = 2;
                return true;
            }
            return false;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Sends an onCustomize event to the advanced widget.
     * @param bundle A bundle of strings defining the custom information.
     * @return True if successful, false if not.
     */
    public boolean onCustomize(Bundle bundle) {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            return mProxy.customize(bundle);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Sends an onDefocus event to the advanced widget.
     * @return True if successful, false if not.
     */
    public boolean onDefocus() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState == 5) {
                mProxy.onDefocus();
                mLifeCycleState = 4;
                return true;
            }
            return false;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Sends an onDestroy event to the advanced widget.
     * @return True if successful, false if not.
     */
    public boolean onDestroy() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            // The widget is stepped down through onStop, which in turn pauses and defocuses, so it
            // receives events in reverse order before onDestroy.
            if (mLifeCycleState >= 3) {
                onStop();
            }
            if (mLifeCycleState < 2) {
                return false;
            }
            mProxy.onDestroy();
            // Destroying returns the widget to initialized (1), not 0; only onRemove takes it back
            // to 0.
            mLifeCycleState = 1;
            return true;
        } catch (Exception e) {
            handleException(e);
            return false;
        } finally {
            // The host view is released on every path past the exception-state check, including
            // failed and refused destroys.
            setHostView(null);
        }
    }

    @Override
    public void onException(Exception e) {
        handleException(e);
    }

    /**
     * Sends an onFocus event to the advanced widget.
     * @return True if successful, false if not.
     */
    public boolean onFocus() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            // onResume chains down to onStart, onCreate and onInit as needed, so onFocus can be
            // called from any state below 4.
            if (mLifeCycleState < 4) {
                onResume();
            }
            if (mLifeCycleState == 4) {
                mProxy.onFocus();
                mLifeCycleState = 5;
                return true;
            }
            return false;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Sends an onInit event to the advanced widget.
     * This will require that the Advanced widget class has been created.
     * @return True if successful, false if not.
     */
    public boolean onInit() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState == 0) {
                mProxy.init(mHost);
                // The version is read only after init; toString prints it in hex.
                mFwkVersion = mProxy.getFrameworkVersion();
                mLifeCycleState = 1;
                return true;
            }
            return false;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Sends an onPause event to the advanced widget.
     * @return True if successful, false if not.
     */
    public boolean onPause() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            // A focused widget is defocused first, because pause only happens from state 4.
            if (mLifeCycleState >= 5) {
                onDefocus();
            }
            if (mLifeCycleState == 4) {
                mProxy.onPause();
                mLifeCycleState = 3;
                return true;
            }
            return false;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Sends an onRemove event to the advanced widget.
     * This method will destory the advanced widget.
     * @return True if successful, false if not.
     */
    public boolean onRemove() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState >= 2) {
                onDestroy();
            }
            // Removing works from any state above 0 and resets the state to 0, so the widget can
            // be initialized again.
            if (mLifeCycleState > 0) {
                mProxy.remove();
                mLifeCycleState = 0;
                return true;
            }
            return false;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Sends an onResume event to the advanced widget.
     * @return True if successful, false if not.
     */
    public boolean onResume() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState < 3) {
                onStart();
            }
            if (mLifeCycleState == 3) {
                mProxy.onResume();
                mLifeCycleState = 4;
                return true;
            }
            return false;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Sends an onStart event to the advanced widget.
     * This will require that the advanced widget is created.
     * @return True if successful, false if not.
     */
    public boolean onStart() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState < 2) {
                onCreate();
            }
            if (mLifeCycleState == 2) {
                mProxy.onStart();
                mLifeCycleState = 3;
                return true;
            }
            return false;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Sends an onStop event to the advanced widget.
     * @return True if successful, false if not.
     */
    public boolean onStop() {
        if (mLifeCycleState == 6) {
            return false;
        }
        try {
            if (mLifeCycleState >= 4) {
                onPause();
            }
            if (mLifeCycleState == 3) {
                mProxy.onStop();
                mLifeCycleState = 2;
                return true;
            }
            return false;
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + getPackageName() + '/' + getClassName() + "] : "
                + "mLifeCycleState=" + mLifeCycleState + ", mID=" + mId + ", "
                + "mFrwkVersion=" + Integer.toHexString(mFwkVersion);
    }
}
