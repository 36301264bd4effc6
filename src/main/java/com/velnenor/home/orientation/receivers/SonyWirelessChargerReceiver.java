/*
 * Reports a wireless charger connection for every battery-changed broadcast. Both the plugged
 * extra must have the wireless bit set and a system property must read "1". Each matching
 * broadcast produces a callback even when the value is unchanged, so the listener sees frequent
 * repeats.
 */
package com.velnenor.home.orientation.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.velnenor.home.util.IntentUtils;
import com.velnenor.home.util.SystemUtils;

/**
 * This class implements a receiver for notifying changes in the connection state of Sony wireless
 * charge.
 */
public final class SonyWirelessChargerReceiver extends BroadcastReceiver {

    private static final String EAS_WC_MANAGER_SERVICE_ON =
            "persist.service.wc_manager.chg_type";
    private static final String CONNECTED = "1";
    private static final String DISCONNECTED = "0";

    private final Listener mListener;

    public interface Listener {
        void onConnectionChanged(boolean enabled);
    }

    public SonyWirelessChargerReceiver(Listener aListener) {
        mListener = aListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!IntentUtils.hasAction(intent, Intent.ACTION_BATTERY_CHANGED)) {
            return;
        }

        // The plugged extra is a bit mask, and masking isolates the wireless bit. A value that
        // also has other plug bits still counts, while a missing extra (0) gives false.
        boolean wirelessCharging =
                (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
                        & BatteryManager.BATTERY_PLUGGED_WIRELESS)
                        == BatteryManager.BATTERY_PLUGGED_WIRELESS;
        // The fallback passed here is "0", which never equals CONNECTED, so an unset property
        // reads as not attached.
        boolean eeLabChargerAttached = CONNECTED.equals(
                SystemUtils.getSystemProperty(EAS_WC_MANAGER_SERVICE_ON, DISCONNECTED));

        // Both checks must hold. Wireless charging while the property is not "1", or the property
        // at "1" with no wireless bit, both report false.
        boolean connected = wirelessCharging && eeLabChargerAttached;
        if (mListener != null) {
            mListener.onConnectionChanged(connected);
        }
    }

}
