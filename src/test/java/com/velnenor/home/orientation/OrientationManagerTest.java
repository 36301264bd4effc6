/*
 * Drives OrientationManager directly, with a callback that appends every requested orientation to
 * a list, so a list index counts requests in call order. The receivers are called with hand-built
 * broadcast intents. mIsOrientationLockedToPortrait and mUiMode are set by hand before
 * updateRequestedOrientation is called. The first test walks one sequence of docking, lock and UI
 * mode changes. The second checks that a wireless charging broadcast alone requests nothing.
 */
package com.velnenor.home.orientation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's orientation follows the accessories it is docked in and the portrait lock.
 */
@RunWith(RobolectricTestRunner.class)
public class OrientationManagerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The connection extra is 0x1 when connected and 0x0 otherwise; the type extra is the same in
     * both cases.
     */
    private static Intent deskStand(boolean connected) {
        return new Intent("com.sonyericsson.extras.liveware.ACCESSORY_CONFIGURATION_CHANGE")
                .putExtra("com.sonyericsson.extras.liveware.extra.EXTRA_ACCESSORY_CONFIGURATION_TYPES", 0x1)
                .putExtra("com.sonyericsson.extras.liveware.extra.EXTRA_ACCESSORY_CONNECTION_STATE",
                        connected ? 0x1 : 0x0);
    }

    /**
     * The state is passed through unchanged as the only extra.
     */
    private static Intent wifiDisplay(int state) {
        return new Intent("com.velnenor.tvout.wifidisplay.intent.action.WIFI_DISPLAY_STATE_CHANGED")
                .putExtra("com.velnenor.tvout.wifidisplay.intent.extra.WIFI_DISPLAY_STATE", state);
    }

    @Test
    public void accessoriesAndPortraitLockDecideTheOrientation() {
        List<Integer> requested = new ArrayList<>();
        OrientationManager manager = new OrientationManager(requested::add);
        // With nothing docked and no lock, the first request is NOSENSOR.
        manager.updateRequestedOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, (int) requested.get(0));

        manager.mDeskStandReceiver.onReceive(mContext, deskStand(true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, (int) requested.get(1));
        // The same state again asks for nothing.
        manager.mDeskStandReceiver.onReceive(mContext, deskStand(true));
        // Still two entries: a repeated desk stand state does not lead to a request.
        assertEquals(2, requested.size());

        // Adds a third entry, still SENSOR, while the desk stand stays connected.
        manager.mWifiDisplayReceiver.onReceive(mContext, wifiDisplay(5));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, (int) requested.get(2));
        manager.mDeskStandReceiver.onReceive(mContext, deskStand(false));
        // With the desk stand gone but wifi display state 5 still in place, the request becomes
        // USER.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, (int) requested.get(3));

        manager.mIsOrientationLockedToPortrait = true;
        manager.updateRequestedOrientation();
        // The portrait lock overrides the docking state.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, (int) requested.get(4));

        manager.mIsOrientationLockedToPortrait = false;
        manager.mWifiDisplayReceiver.onReceive(mContext, wifiDisplay(2));
        manager.mUiMode = Configuration.UI_MODE_TYPE_CAR;
        manager.updateRequestedOrientation();
        // Expects NOSENSOR then SENSOR as entries 5 and 6, from the receiver call and then the
        // car-mode update, in call order.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR, (int) requested.get(5));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, (int) requested.get(6));
    }

    @Test
    public void wirelessChargingCountsOnlyOnTheCharger() {
        List<Integer> requested = new ArrayList<>();
        OrientationManager manager = new OrientationManager(requested::add);
        // Wireless charging without the charger's system property is no docking.
        manager.mSonyWirelessChargerReceiver.onReceive(mContext,
                new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED,
                        BatteryManager.BATTERY_PLUGGED_WIRELESS));
        // Zero entries: the receiver neither requests an orientation nor re-evaluates one.
        assertEquals(0, requested.size());
    }
}
