package com.velnenor.home.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Haptic feedback for gestures such as a long press. Needs the VIBRATE permission.
 */
public final class HapticUtil {

    private static final String TAG = "HapticUtil";

    /**
     * The length of one feedback pulse in milliseconds.
     */
    private static final long VIBRATION_DURATION_MS = 25;

    private static Vibrator sVibrator;

    private HapticUtil() {
    }

    /**
     * Gives a short haptic pulse, if the device can vibrate.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    public static void vibrate() {
        Vibrator vibrator = getVibrator();
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_DURATION_MS,
                    VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(VIBRATION_DURATION_MS);
        }
    }

    /**
     * The vibrator is taken from the running application, as the callers hold no context.
     */
    private static synchronized Vibrator getVibrator() {
        if (sVibrator == null) {
            try {
                Context application = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (application != null) {
                    sVibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
                }
            } catch (ReflectiveOperationException e) {
                Log.w(TAG, "No application to vibrate with", e);
            }
        }
        return sVibrator;
    }
}
