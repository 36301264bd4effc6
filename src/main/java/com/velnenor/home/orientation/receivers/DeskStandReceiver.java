/*
 * Turns accessory-configuration broadcasts into a connected or disconnected callback for the desk
 * stand. onReceive filters by action, reads two integer extras and reports only when the
 * configuration bits include the desk stand. The receiver keeps no state, so every matching
 * broadcast is reported, repeats included; the listener in OrientationManager drops values that
 * did not change.
 */
package com.velnenor.home.orientation.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.home.util.IntentUtils;

/**
 * This class implements a receiver for notifying changes in the connection state of the desk stand
 * accessory.
 */
public final class DeskStandReceiver extends BroadcastReceiver {

    private static final String ACCESSORY_CONFIGURATION_CHANGE_AO_ACTION =
            "com.sonyericsson.extras.liveware.ACCESSORY_CONFIGURATION_CHANGE";

    private static final String EXTRA_ACCESSORY_CONFIGURATION_TYPES =
            "com.sonyericsson.extras.liveware.extra.EXTRA_ACCESSORY_CONFIGURATION_TYPES";

    private static final String EXTRA_ACCESSORY_CONNECTION_STATE =
            "com.sonyericsson.extras.liveware.extra.EXTRA_ACCESSORY_CONNECTION_STATE";

    private final Listener mListener;

    public interface Listener {
        void onConnectionChanged(boolean connected);
    }

    public DeskStandReceiver(Listener aListener) {
        mListener = aListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action return here without reaching the listener.
        if (!IntentUtils.hasAction(intent, ACCESSORY_CONFIGURATION_CHANGE_AO_ACTION)) {
            return;
        }

        // Missing extras default to 0. A broadcast without the types extra therefore fails the
        // desk stand bit test and is ignored, and one without the state extra counts as
        // disconnected.
        int configTypes = intent.getIntExtra(EXTRA_ACCESSORY_CONFIGURATION_TYPES, 0);
        int connectionState = intent.getIntExtra(EXTRA_ACCESSORY_CONNECTION_STATE, 0);

        // 0x1 indicates desk stand is part of the configuration.
        if ((configTypes & 0x1) == 0x1) {
            // 0x1 indicates the accessory is connected
            boolean connected = connectionState == 0x1;
            // A null listener is allowed; the broadcast is then read but nothing is reported.
            if (mListener != null) {
                mListener.onConnectionChanged(connected);
            }
        }
    }

}
