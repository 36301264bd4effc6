package com.velnenor.home.customization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.velnenor.home.model.PackageHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A late customization handler that keeps track of the state of a late customization.
 * States: 1 prepare, 2 ready, 3 waiting, 4 done.
 */
public final class LateCustomizationHandler implements PackageHandler.OnPrepareForPackageChangeListener {

    /**
     * A listener for actions that this handler can invoke.
     */
    public interface LateCustomizationListener {
        /**
         * Invoked before late customization starts.
         */
        void onLateCustomizationStarted();
    }

    /**
     * 0 until the worker has read the stored state; after that 1 to 4 as in the class comment.
     * Stored under "late_customization", defaulting to 1 on first run. Volatile because the main
     * thread reads the value while the worker writes it.
     */
    volatile int mLateCustomizationState = 0;

    private volatile LateCustomization mLateCustomization;

    volatile String mLateCustomizationPackage;

    /**
     * A list of all late customization listeners.
     */
    public final List<LateCustomizationListener> mLateCustomizationListeners =
            new ArrayList<>();

    private Handler mMainThreadHandler;

    private Handler mWorkerHandler;

    private UpdateCenterDoneReceiver mUpdateCenterDoneReceiver;

    final PackageHandler mPackageHandler;

    final Context mContext;

    volatile boolean mIsActive;

    final PackageManager mPackageManager;

    /**
     * Creates a new late customization handler.
     *
     * @param context The application context.
     * @param packageHandler The package handler.
     * @param mainThreadHandler The handler executing on the main thread.
     */
    public LateCustomizationHandler(
            Context context, PackageHandler packageHandler, Handler mainThreadHandler) {
        mContext = context;
        mPackageHandler = packageHandler;
        mPackageManager = context.getPackageManager();
        mMainThreadHandler = mainThreadHandler;

        HandlerThread thread = new HandlerThread("LateCustomizationHandler");
        thread.start();
        Looper looper = thread.getLooper();
        if (looper == null) {

            // getLooper() returns null only if the thread is not alive.
            throw new IllegalStateException();
        } else {
            mWorkerHandler = new Handler(looper);
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Loaded on the worker thread, off the caller's thread. mIsActive is set
                    // before prepareState so that transitions made inside it go on to prepare the
                    // following state.
                    mLateCustomizationState = mContext
                            .getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE)
                            .getInt("late_customization", 1);
                    mLateCustomizationPackage = ConfigUtil.getConfigApkPackageName(
                            "com.velnenor.updatecenter.config.action.LATE_CMZ", mPackageManager);
                    mIsActive = true;
                    prepareState();
                }

            });
        }

    }

    private Set<String> getPackageInstallerSessionPackageNames(boolean onlyUpdateCenter) {
        List<PackageInstaller.SessionInfo> sessions =
                mContext.getPackageManager().getPackageInstaller().getAllSessions();
        Set<String> packageManagerSessionPackageNames = new HashSet<String>(sessions.size());
        for (PackageInstaller.SessionInfo sessionInfo : sessions) {
            // With onlyUpdateCenter, only sessions installed by the update center package are
            // counted.
            if (!onlyUpdateCenter || "com.sonyericsson.updatecenter".equals(sessionInfo
                    .getInstallerPackageName())) {
                // UC must be the installer if only update centers are of interest
                packageManagerSessionPackageNames.add(sessionInfo.getAppPackageName());
            }
        }

        return packageManagerSessionPackageNames;
    }

    /**
     * Changes the current late customization state.
     * @param state The new state.
     */
    final void changeLateCustomizationState(int state) {
        // The state is stored before it is acted on, so a restart resumes here. prepareState may
        // change state again, so 2 to 3 to 4 can chain within one call. Before mIsActive is set, a
        // change is only stored.
        mLateCustomizationState = state;
        if (!mContext.getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE)
                .edit().putInt("late_customization", mLateCustomizationState).commit()) {
            Log.e("CustomizationProcess", "setLateCustomizationState: Couldn't write preferences");
        }
        if (mIsActive) {
            prepareState();
        }
    }

    /**
     * @return The active late customization data or null if no late customizaion is currently active.
     */
    public final LateCustomization getLateCustomization() {
        // Returns null in the prepare and ready states even if data was parsed while ready.
        if (mLateCustomizationState == 1
                || mLateCustomizationState == 2) {
            return null;
        }
        return mLateCustomization;
    }

    @Override
    public void onPrepareForPackageChange(String packageName) {
        // Ignores other packages, and all packages when no config package was found.
        if (mLateCustomizationPackage == null || !packageName.equals(mLateCustomizationPackage)) {
            return;
        }
        // The late customization package is about to change, move from prepare to ready
        if (mLateCustomizationState == 1) {
            // State changes are posted to the worker thread so that every transition runs there.
            // The listener is removed on the main thread after the first matching call, whatever
            // the state.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    changeLateCustomizationState(2);
                }
            });
        }
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mPackageHandler.removeOnPrepareForPackageChangeListener(
                        LateCustomizationHandler.this);
            }
        });
    }

    final void prepareState() {
        switch (mLateCustomizationState) {
        case 1:
            // Prepare: wait for the late customization package to change.
            mPackageHandler.addOnPrepareForPackageChangeListener(this);
            break;
        case 2:
            // Ready
            mLateCustomization = new LateCustomizationParser(mContext)
                    .getLateCustomization(null);
            // Moves to waiting only if an update center session exists for at least one listed
            // package. Otherwise it waits for the done broadcast, which is delivered on the worker
            // handler.
            boolean pendingUpdatesAreCovered = mLateCustomization != null;
            if (mLateCustomization != null) {
                Set<String> packageManagerSessionPackageNames =
                        getPackageInstallerSessionPackageNames(true);
                packageManagerSessionPackageNames.retainAll(mLateCustomization.mPackageNames);
                pendingUpdatesAreCovered = !packageManagerSessionPackageNames.isEmpty();
            }
            if (pendingUpdatesAreCovered) {
                // UC session(s) exist for the given package names
                changeLateCustomizationState(3);
            } else {
                // Wait for the update center to report that it is done
                mUpdateCenterDoneReceiver = new UpdateCenterDoneReceiver();
                mContext.registerReceiver(mUpdateCenterDoneReceiver,
                        new IntentFilter("com.sonyericsson.updatecenter.action.LATE_CUST_DONE"),
                        null, mWorkerHandler);
            }
            break;
        case 3:
            // Waiting
            if (mUpdateCenterDoneReceiver != null) {
                // Entering waiting by another path drops the ready-state receiver so it cannot
                // fire again.
                mContext.unregisterReceiver(mUpdateCenterDoneReceiver);
                mUpdateCenterDoneReceiver = null;
            }
            // Here the sessions of all installers are passed, not only the update center's.
            mLateCustomization = new LateCustomizationParser(mContext)
                        .getLateCustomization(getPackageInstallerSessionPackageNames(false));
            if (!mLateCustomizationListeners.isEmpty()) {
                // Listeners are notified on the main thread, even when the state then moves
                // straight to done.
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (LateCustomizationListener listener : mLateCustomizationListeners) {
                            listener.onLateCustomizationStarted();
                        }
                    }
                });
            }

            // If there is nothing to apply then skip to done.
            if (mLateCustomization != null && mLateCustomization.mPackageNames.size() == 0) {
                mLateCustomization = null;
                changeLateCustomizationState(4);
            }

            break;
        case 4:
            // Done, nothing to do here.
            break;
        default:
            Log.e("LateCustHandler", "prepareState invalid " + mLateCustomizationState);
            break;
        }
    }

    private final class UpdateCenterDoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.sonyericsson.updatecenter.action.LATE_CUST_DONE"
                    .equals(intent.getAction())) {
                return;
            }
            // Acts only in the ready state, so repeated broadcasts are ignored.
            if (mLateCustomizationState == 2) {
                changeLateCustomizationState(3);
            }
        }
    }
}
