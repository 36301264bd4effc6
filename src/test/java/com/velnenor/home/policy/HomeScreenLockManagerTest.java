/*
 * Checks HomeScreenLockManager with double tap to sleep switched on. lockScreen returns false
 * until the app's admin component is active in the DevicePolicyManager shadow, then true. Calling
 * HomeDeviceAdminReceiver.onDisabled turns the setting off, and lockScreen is false again. setUp
 * clears the static instance so getInstance builds a manager for this application.
 */
package com.velnenor.home.policy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.settings.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Double tap to sleep locks the screen through the device admin, and is turned off when the
 * user takes the admin rights away.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenLockManagerTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The manager lives for the process; a new process starts without it.
        ReflectionHelpers.setStaticField(HomeScreenLockManager.class, "sInstance", null);
    }

    @Test
    public void doubleTapLocksOnlyWithActiveAdminAndIsTurnedOffWithIt() {
        // Written from the user source before the manager is created.
        UserSettings.writeValue(mContext, UserSettings.Setting.DOUBLE_TAP_TO_SLEEP,
                UserSettings.Source.USER, true);
        HomeScreenLockManager manager = HomeScreenLockManager.getInstance(mContext,
                ((HomeApplication) mContext).mUserSettings);
        assertFalse(manager.lockScreen());

        DevicePolicyManager devicePolicyManager =
                mContext.getSystemService(DevicePolicyManager.class);
        // The admin component comes from the manager's own getAdminComponentName.
        shadowOf(devicePolicyManager).setActiveAdmin(
                HomeScreenLockManager.getAdminComponentName(mContext));
        assertTrue(manager.lockScreen());

        // Called directly with the admin-disabled action; no broadcast is sent.
        new HomeDeviceAdminReceiver().onDisabled(mContext,
                new Intent(android.app.admin.DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertFalse(UserSettings.isDoubleTapToSleepEnabled());
        // The shadow still lists the admin as active, so this false comes from the setting being
        // turned off.
        assertFalse(manager.lockScreen());
    }
}
