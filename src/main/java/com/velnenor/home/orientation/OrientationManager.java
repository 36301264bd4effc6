package com.velnenor.home.orientation;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.velnenor.home.orientation.receivers.DeskStandReceiver;
import com.velnenor.home.orientation.receivers.SonyWirelessChargerReceiver;
import com.velnenor.home.orientation.receivers.WifiDisplayReceiver;
import com.velnenor.home.settings.UserSettings;

/**
 * This class is responsible for the device's orientation.
 */
public final class OrientationManager {

    /**
     * Receives the orientation computed by updateRequestedOrientation(), as an
     * ActivityInfo.SCREEN_ORIENTATION_* value.
     */
    public interface Listener {
        void setRequestedOrientation(int orientation);
    }

    public UserSettings mUserSettings;

    /**
     * Only UI_MODE_TYPE_CAR and UI_MODE_TYPE_DESK change the result. Any other mode falls through
     * to the later rules.
     */
    public int mUiMode = Configuration.UI_MODE_TYPE_NORMAL;

    /**
     * When true, this overrides every other input and forces portrait.
     */
    public boolean mIsOrientationLockedToPortrait;

    public DeskStandReceiver mDeskStandReceiver;

    boolean mDeskStandConnected;

    public SonyWirelessChargerReceiver mSonyWirelessChargerReceiver;

    boolean mSonyWirelessChargerConnected;

    public WifiDisplayReceiver mWifiDisplayReceiver;

    boolean mWifiDisplayConnected;

    private final Listener mListener;

    private boolean mOrientationUpdateAllowed = true;

    /**
     * Only the rotation setting and the initial settings load affect orientation. Every other
     * callback is ignored.
     */
    public UserSettings.UserSettingsListener mUserSettingsListener = new UserSettingsListener();

    private final class UserSettingsListener implements UserSettings.UserSettingsListener {
        @Override
        public void onAllowRotateChanged() {
            updateRequestedOrientation();
        }

        @Override
        public void onUserSettingsLoaded() {
            updateRequestedOrientation();
        }

        @Override
        public void onGoogleNowPageOnDesktopChanged(boolean state, boolean isInAppHost) {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onAutoArrangeItemsChanged() {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onResourcesChanged() {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onGridSizeChanged() {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onShowLabelsInStageChanged() {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onHideAppTrayIconChanged(boolean hidden) {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onOnlineSuggestionsStatusChanged(boolean status) {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onPageTransitionChanged(UserSettings.PageTransition pageTransitionStyle) {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onIconBackPlateChanged() {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onIconPackChanged() {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onIconSizeChanged() {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }

        @Override
        public void onIconScalingChanged() {
            // Do nothing since this UserSettingsListener listener is not for this event.
        }
    }

    private final class DeskStandReceiverListener implements DeskStandReceiver.Listener {
        @Override
        public void onConnectionChanged(boolean connected) {
            // Orientation is recomputed only when the state actually flips. Repeated broadcasts
            // with the same state do nothing.
            if (connected != mDeskStandConnected) {
                mDeskStandConnected = connected;
                updateRequestedOrientation();
            }
        }
    }

    private final class SonyWirelessChargerReceiverListener
            implements SonyWirelessChargerReceiver.Listener {
        @Override
        public void onConnectionChanged(boolean connected) {
            // The charger receiver reports on every battery broadcast. This guard stops those
            // repeats from re-requesting the same orientation.
            if (connected != mSonyWirelessChargerConnected) {
                mSonyWirelessChargerConnected = connected;
                updateRequestedOrientation();
            }
        }
    }

    private final class WifiDisplayReceiverListener implements WifiDisplayReceiver.Listener {
        @Override
        public void onConnectionChanged(boolean connected) {
            if (connected != mWifiDisplayConnected) {
                mWifiDisplayConnected = connected;
                updateRequestedOrientation();
            }
        }
    }

    /**
     * The receivers are created here but not registered. Until they deliver broadcasts, every
     * connected flag stays false.
     */
    public OrientationManager(Listener listener) {
        mDeskStandReceiver = new DeskStandReceiver(new DeskStandReceiverListener());
        mSonyWirelessChargerReceiver =
                new SonyWirelessChargerReceiver(new SonyWirelessChargerReceiverListener());
        mWifiDisplayReceiver = new WifiDisplayReceiver(new WifiDisplayReceiverListener());
        mListener = listener;
    }

    /**
     * Rules are checked in priority order: portrait lock, then car, desk or stand (follow the
     * sensor), then charger, display or system auto-rotate (follow the user's rotation
     * preference), else ignore the sensor. For example, a connected desk stand gives SENSOR even
     * when the wireless charger is also connected.
     */
    public void updateRequestedOrientation() {
        int orientation;
        if (mIsOrientationLockedToPortrait) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (mUiMode == Configuration.UI_MODE_TYPE_CAR
                || mUiMode == Configuration.UI_MODE_TYPE_DESK
                || mDeskStandConnected) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else if (mSonyWirelessChargerConnected
                   || mWifiDisplayConnected
                   || (mUserSettings != null && UserSettings.useSystemAutoRotate())) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
        }
        // With no listener, or while updates are not allowed, the value is computed and dropped.
        if (mListener != null && mOrientationUpdateAllowed) {
            mListener.setRequestedOrientation(orientation);
        }
    }
}
