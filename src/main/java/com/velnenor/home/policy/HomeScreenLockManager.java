package com.velnenor.home.policy;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;

import com.velnenor.home.settings.UserSettings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Singleton manager class to handle home screen lock. This class provides public methods to get
 * the DPM admin component, check the power permission and perform the actual lock of the screen.
 * <p>
 * Locking is done either through PowerManager.goToSleep (when the power permission is granted)
 * or through {@link DevicePolicyManager#lockNow()} (when the DPM admin is active).
 */
public final class HomeScreenLockManager {

    /**
     * Only the application context is kept (see constructor), so this static reference does not
     * hold on to an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static HomeScreenLockManager sInstance;
    private final DevicePolicyManager mDevicePolicyManager;
    private final Context mContext;
    private final PowerManager mPowerManager;
    private final ComponentName mAdminComponentName;

    private final UserSettings mUserSettings;

    /**
     * Filled in once per process by hasPowerManagerSleepPermission; permission changes after the
     * first call are not picked up.
     */
    private static boolean sHasPowerPermission;
    private static boolean sIsPowerManagerGoToSleepInitialized;

    /**
     * Lazy PowerManager.goToSleep method.
     */
    private static Method sGoToSleepMethod;

    /**
     * Default constructor.
     *
     * @param context Any kind of context.
     * @param userSettings An instance of {@link UserSettings}.
     */
    private HomeScreenLockManager(Context context, UserSettings userSettings) {
        mContext = context.getApplicationContext();
        mDevicePolicyManager =
                (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);

        mAdminComponentName = getAdminComponentName(context);

        mUserSettings = userSettings;
    }

    /**
     * Util method to get the apps AdminComponentName.
     *
     * @return {@link ComponentName} for the application.
     */
    public static ComponentName getAdminComponentName(Context context) {
        return new ComponentName(context, HomeDeviceAdminReceiver.class);
    }

    /**
     * Looked up by reflection; null when the method does not exist, in which case lockScreen skips
     * the call.
     */
    private static Method getGoToSleepMethod() {
        try {
            return PowerManager.class.getMethod("goToSleep", long.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * Retrieves the singleton instance of the manager.
     *
     * @param context An activity context.
     * @param userSettings An instance of {@link UserSettings}.
     * @return A {@link HomeScreenLockManager} instance.
     */
    public static synchronized HomeScreenLockManager getInstance(Context context,
            UserSettings userSettings) {
        if (sInstance == null) {
            // Only the first caller's userSettings is kept; arguments of later calls are ignored.
            sInstance = new HomeScreenLockManager(context.getApplicationContext(), userSettings);
        }
        return sInstance;
    }

    /**
     * Check the permission to make the device go into sleep.
     * <p>
     * If the permission exists, the {@link PowerManager} will allow us to put the device into
     * sleep mode.
     * <p>
     * The first time this method is run the permission will be checked and cached, and the
     * {@code sGoToSleepMethod} will then be initialized if needed.
     *
     * @param context An context.
     * @return True if we can sleep directly on the device, otherwise false.
     */
    public static boolean hasPowerManagerSleepPermission(Context context) {
        if (!sIsPowerManagerGoToSleepInitialized) {
            final boolean hasPermission = ContextCompat.checkSelfPermission(context,
                    android.Manifest.permission.DEVICE_POWER) == PackageManager.PERMISSION_GRANTED;

            sHasPowerPermission = hasPermission;
            // The method is resolved only when the permission is granted, so without it
            // sGoToSleepMethod stays null.
            sGoToSleepMethod = hasPermission ? getGoToSleepMethod() : null;

            // Set last, after both cached fields, so later calls return the cached result without
            // checking again.
            sIsPowerManagerGoToSleepInitialized = true;
        }
        return sHasPowerPermission;
    }

    /**
     * Locks the phone screen if {@link UserSettings#isDoubleTapToSleepEnabled()
     * Double press to sleep} is enabled.
     * <p>
     * With the power permission the device is put to sleep through the {@link PowerManager},
     * otherwise the screen is locked through the {@link DevicePolicyManager} if the DPM admin
     * is active.
     *
     * @return True if a locking has (most likely) been successfully performed.
     */
    public final boolean lockScreen() {
        if (UserSettings.isDoubleTapToSleepEnabled()) {
            if (hasPowerManagerSleepPermission(mContext)) {

                if (sGoToSleepMethod != null) {
                    try {
                        // The timestamp uses the uptime clock, the time base
                        // PowerManager.goToSleep takes.
                        sGoToSleepMethod.invoke(mPowerManager, SystemClock.uptimeMillis());
                    } catch (IllegalAccessException
                            | InvocationTargetException
                            | SecurityException e) {
                        /* goToSleep failed */
                    }
                }
                // True even when the method is missing or the call failed, and lockNow is not
                // tried as a fallback while the permission is held.
                return true;
            } else { // !hasPowerManagerSleepPermission(mContext)
                // lockNow is only called for an active admin, since it throws SecurityException
                // otherwise.
                if (mDevicePolicyManager.isAdminActive(mAdminComponentName)) {
                    mDevicePolicyManager.lockNow();
                    return true;
                }
            }
        }
        return false;
    }
}
