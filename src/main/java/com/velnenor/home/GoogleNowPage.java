package com.velnenor.home;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.libraries.gsa.launcherclient.LauncherClient;
import com.google.android.libraries.gsa.launcherclient.LauncherClientCallbacksAdapter;
import com.google.android.libraries.gsa.launcherclient.c;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeDebug;

/**
 * Single instance that links MainView with the Google LauncherClient and follows drags, overlay
 * scrolling and hotword state.
 */
public final class GoogleNowPage implements GoogleNowGestureDetector.GoogleNowGestureEventListener {

    private static final String TAG = "GoogleNowPage";

    private static final String GOOGLE_QSB_PACKAGE = "com.google.android.googlequicksearchbox";

    MainView mMainView;

    boolean mIsLayoutDirectionRtl;
    GoogleNowPageCallbacksAdapter mCallbacksAdapter;
    LauncherClient mAttachHelper;
    /**
     * -1 means no attach yet. onAttachedToWindow() ignores any id other than the latest.
     */
    long mLatestAttachId = -1L;
    boolean mHotwordEnabled;
    GoogleNowGestureDetector mGoogleNowGestureDetector;

    private boolean mDragging;
    private static GoogleNowPage sInstance;

    /**
     * The amount visible, as a fraction of the width:  0 for not visible, 1
     * for completely visible, or a value between the two otherwise.
     */
    float mVisibleFraction = 0f;

    final UserSettings mUserSettings;

    private GoogleNowPage(UserSettings userSettings) {
        mUserSettings = userSettings;
    }

    public static synchronized GoogleNowPage getInstance(Context context) {
        if (sInstance == null) {
            UserSettings userSettings =
                ((HomeApplication) context.getApplicationContext()).mUserSettings;
            sInstance = new GoogleNowPage(userSettings);
        }
        return sInstance;
    }

    public static boolean isGoogleNowFeatureEnabled(Context context) {
        boolean enabled = context.getResources().getBoolean(R.bool.enable_google_now_on_desktop);
        return enabled && PackageHandler.getPackageInfo(context, GOOGLE_QSB_PACKAGE) != null;
    }

    /**
     * Returns whether Google Now is available.
     *
     * @return {@code true} if Google Now is available, else {@code false}
     */
    public final boolean isAvailable() {
        // The page is never offered in right-to-left layouts, even when the service is attached.
        return isServiceStateAttached() && !mIsLayoutDirectionRtl;
    }

    /**
     * Returns whether the Google Now page is visible.
     *
     * @return {@code true} if the Google Now page is visible, else {@code false}
     */
    public final boolean isVisible() {
        return mVisibleFraction > 0;
    }

    /**
     * Returns whether the Google Now page is being dragged.
     *
     * @return {@code true} if the Google Now page is being dragged, else {@code false}
     */
    public final boolean isDragged() {
        return mGoogleNowGestureDetector != null
            && mGoogleNowGestureDetector.mState == GoogleNowGestureDetector.TouchState.DRAGGING;
    }

    /**
     * Returns whether Google Now service has attached its {@link LauncherClient}
     * to the Launcher instance.
     *
     * @return {@code true} if the Launcher is attached to the {@link LauncherClient},
     * else {@code false}
     */
    public final boolean isServiceStateAttached() {
        return mCallbacksAdapter != null && mCallbacksAdapter.mIsServiceStateAttached;
    }

    /**
     * Fully detaches Google Now and completely destroys the {@link LauncherClient}.
     */
    final void doDetach() {
        // Hotword detection must be turned off while mAttachHelper is still set, because
        // enableHotwordDetection() does nothing without it.
        if (mAttachHelper != null) {
            enableHotwordDetection(false);
            safelyDetachAndDestroy(true);
        }
        mAttachHelper = null;

        if (mCallbacksAdapter != null) {
            // A destroyed adapter can never report attached again (see onServiceStateChanged).
            mCallbacksAdapter.mIsDestroyed = true;
            mCallbacksAdapter.mIsServiceStateAttached = false;
            mCallbacksAdapter = null;
        }
        if (mGoogleNowGestureDetector != null) {
            // The detector is unlinked so later gestures no longer reach this page.
            mGoogleNowGestureDetector.mGestureEventListener = null;
            mGoogleNowGestureDetector = null;
        }
        mVisibleFraction = 0f;
    }

    /**
     * Requests the {@link LauncherClient} to enable or disable hotword detection.
     *
     * @param enableHotword whether to enable hot word detector or not
     */
    final void enableHotwordDetection(boolean enableHotword) {
        if (mAttachHelper != null) {
            // The flag is recorded before the remote call, even if that call later fails.
            mHotwordEnabled = enableHotword;
            mAttachHelper.d.a("requestHotwordDetection", enableHotword);
            // The remote call is only made when that connection exists, and a RemoteException is
            // ignored.
            if (mAttachHelper.i != null) {
                try {
                    mAttachHelper.i.b(enableHotword);
                } catch (RemoteException ignored) {
                }
            }
        }
    }

    public final void onAttachedToWindow(long attachId) {
        // Calls for a superseded attach id are ignored.
        if (mAttachHelper != null && attachId == mLatestAttachId) {
            try {
                mAttachHelper.onAttachedToWindow();
            } catch (SecurityException e) {
                if (HomeDebug.DEBUG_PLATFORM) {
                    Log.d(TAG, "Could not attach to Window", e);
                }
                // When attaching fails with a SecurityException, the page is fully detached.
                doDetach();
            }
        }
    }

    @Override
    public final void onGestureEvent(GoogleNowGestureDetector detector, int event) {
        // This needs mMainView and mAttachHelper to be set. Scene touch stays disabled until
        // RELEASED or CANCELED arrives with mDragging set.
        if (event == GoogleNowGestureDetector.GestureEvent.STARTED_DRAGGING) {
            mMainView.mScene.disableTouch();
            if (mMainView.mCurrentMainViewResident != null) {
                mMainView.mCurrentMainViewResident.onDefocus();
            }
            mAttachHelper.d.a(0, "startMove", 0f);
            if (mAttachHelper.b()) {
                try {
                    mAttachHelper.i.a_();
                } catch (RemoteException ignored) {
                }
            }
            mDragging = true;
        } else if (event == GoogleNowGestureDetector.GestureEvent.DRAGGED) {
            final float distance = detector.mLastX - detector.mDragStartX;
            // A drag to the right always moves the page. A drag to the left only moves it while
            // the page is partly visible, and other moves are ignored.
            final boolean hideOnlyWorkspaceView = distance < 0 && mVisibleFraction > 0;
            final boolean displayOnlyGoogleNowPage = distance > 0;
            if (!displayOnlyGoogleNowPage && !hideOnlyWorkspaceView) {
                return;
            }
            // For example, a 540 px drag on a 1080 px wide view gives 0.5. Dragging past the full
            // width still gives 1.
            final float parallax =
                Utils.clamp(distance / mMainView.getWidth(), 0f, 1f);
            mAttachHelper.d.a(1, "updateMove", parallax);
            if (mAttachHelper.b()) {
                try {
                    mAttachHelper.i.a(parallax);
                } catch (RemoteException ignored) {
                }
            }
        } else if (event == GoogleNowGestureDetector.GestureEvent.RELEASED
            || event == GoogleNowGestureDetector.GestureEvent.CANCELED) {
            // The mDragging check ensures touch is re-enabled and endMove() runs once per started
            // drag.
            if (mDragging) {
                mDragging = false;
                mAttachHelper.endMove();
                mMainView.mScene.enableTouch();
            }
        }
    }

    /**
     * Detaches from Google Now, exception safe, notifying the {@link LauncherClient}
     * that the window is detached.
     *
     * If {@code fullDestroy} is {@code true} the {@link LauncherClient} is also
     * destroyed.
     *
     * @param fullDestroy whether to destroy and detach from Google Now
     */
    final void safelyDetachAndDestroy(boolean fullDestroy) {
        if (mAttachHelper == null) {
            return;
        }

        // Exceptions thrown by the client are logged and tracked instead of propagated.
        try {
            if (fullDestroy) {
                boolean removeClient;
                // On Nougat or higher a hidden page always removes the client. Otherwise the
                // client is kept across a configuration change.
                if (!isVisible() && CompatUtils.hasNougatOrHigher()) {
                    removeClient = true;
                } else {
                    removeClient = !mAttachHelper.b.isChangingConfigurations();
                }
                // The k flag makes sure the receiver is unregistered only once.
                if (!mAttachHelper.k) {
                    mAttachHelper.b.unregisterReceiver(mAttachHelper.h);
                }
                mAttachHelper.k = true;
                mAttachHelper.f.a();
                if (mAttachHelper.o != null) {
                    LauncherClient.a clientCallbacks = mAttachHelper.o;
                    clientCallbacks.b = null;
                    clientCallbacks.c = null;
                    clientCallbacks.e = null;
                    mAttachHelper.o = null;
                }
                c clientService = mAttachHelper.g;
                LauncherClient client = clientService.e();
                // The shared service is only cleared if it still holds this client.
                if (client != null && client.equals(mAttachHelper)) {
                    clientService.c = null;
                    if (removeClient) {
                        clientService.a();
                        if (c.a == clientService) {
                            c.a = null;
                        }
                    }
                }
            }

            // After a full destroy k is true, so the detach notification is only sent on the
            // partial path.
            if (!mAttachHelper.k) {
                mAttachHelper.d.a(0, "detachedFromWindow", 0f);
                mAttachHelper.a(null);
            }
        } catch (Exception e) {
            // Client exceptions are logged and tracked, never rethrown.
            Log.w(TAG, "safelyDetachAndDestroy", e);
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }
    }

    /**
     * Adapter class for callbacks between Launcher and {@link LauncherClient}.
     */
    final class GoogleNowPageCallbacksAdapter extends LauncherClientCallbacksAdapter {
        boolean mIsServiceStateAttached = false;
        boolean mIsDestroyed = false;

        @Override
        public final void onOverlayScrollChanged(float ratio) {
            super.onOverlayScrollChanged(ratio);
            if (mAttachHelper != null) {
                // Hotword detection is turned on when the overlay is fully open and off when it is
                // fully closed. Between those points it is left unchanged.
                if (!mHotwordEnabled && Utils.equals(ratio, 1f)) {
                    enableHotwordDetection(true);
                } else if (mHotwordEnabled && Utils.equals(ratio, 0f)) {
                    enableHotwordDetection(false);
                }
            }
            if (mMainView != null) {
                // The main view regains focus only when the overlay closes after having been
                // visible.
                if (Utils.equals(ratio, 0f) && !Utils.equals(mVisibleFraction, 0f)) {
                    mMainView.onFocus();
                }
                // Move the main view along with the overlay.
                mMainView.setTranslationX(mMainView.getWidth() * ratio);
            }
            // This is assigned last, so the check above still sees the previous fraction.
            mVisibleFraction = ratio;
        }

        @Override
        public final void onServiceStateChanged(boolean attached, boolean backAllowed) {
            super.onServiceStateChanged(attached, backAllowed);
            // Losing the service restores focus and moves the main view back to 0.
            if (!attached && mMainView != null) {
                mMainView.onFocus();
                mMainView.setTranslationX(0);
            } else if (backAllowed) {
                enableHotwordDetection(false);
            }
            final boolean oldIsServiceStateAttached = mIsServiceStateAttached;
            // Settings are notified only when the attached state actually flips, with the page
            // shown only while it is both enabled and available.
            mIsServiceStateAttached = !mIsDestroyed && attached;
            if (mIsServiceStateAttached != oldIsServiceStateAttached) {
                mUserSettings.notifyGoogleNowPageOnDesktopChanged(
                    mUserSettings.isGoogleNowPageOnDesktopEnabled() && isAvailable(), false);
            }
        }
    }
}
