/*
 * Maps display-state broadcasts to a boolean connection callback. Only the action constant is
 * accepted, and only a state equal to WIFI_DISPLAY_STATE_CONNECTED counts as connected. Every
 * other state, intermediate ones included, is reported as false rather than skipped.
 */
package com.velnenor.home.orientation.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.home.util.IntentUtils;

/**
 * This class implements a receiver for notifying changes in the connection state of Sony Wifi
 * Display.
 */
public final class WifiDisplayReceiver extends BroadcastReceiver {

    private static final String ACTION_WIFI_DISPLAY_STATE_CHANGED =
            "com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED";

    private static final String EXTRA_WIFI_DISPLAY_STATE =
            "com.velnenor.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE";

    private static final int WIFI_DISPLAY_STATE_CONNECTED = 5;

    private final Listener mListener;

    public interface Listener {
        void onConnectionChanged(boolean connected);
    }

    public WifiDisplayReceiver(Listener aListener) {
        mListener = aListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IntentUtils.hasAction(intent, ACTION_WIFI_DISPLAY_STATE_CHANGED)) {
            return;
        }

        // A missing extra yields -1, which never matches the connected state, so it is reported as
        // disconnected.
        int state = intent.getIntExtra(
                EXTRA_WIFI_DISPLAY_STATE, -1);

        // Exact equality: a state of 4 or 6 is as disconnected as -1.
        boolean connected = state == WIFI_DISPLAY_STATE_CONNECTED;
        if (mListener != null) {
            mListener.onConnectionChanged(connected);
        }
    }

}
