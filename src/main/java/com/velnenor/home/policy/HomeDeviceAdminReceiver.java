package com.velnenor.home.policy;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import com.velnenor.home.settings.UserSettings;

/**
 * This class handles Device Policy Manager callbacks.
 */
public class HomeDeviceAdminReceiver extends DeviceAdminReceiver {

    /**
     * Called when this application is disabled as a device administrator.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);

        // Without admin rights the lockNow path in HomeScreenLockManager can no longer lock, so
        // double tap to sleep is turned off and stored as a user choice.
        UserSettings.writeValue(context, UserSettings.Setting.DOUBLE_TAP_TO_SLEEP, UserSettings.Source.USER, false);
    }
}
