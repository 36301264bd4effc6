package com.velnenor.home.util;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

/**
 * Registers and unregisters broadcast receivers. A receiver that is not registered can be
 * unregistered without harm.
 */
public final class BroadcastReceiverUtils {

    private static final String TAG = "BroadcastReceiverUtils";

    private BroadcastReceiverUtils() {
    }

    /**
     * Registers a receiver for broadcasts that other applications may send.
     */
    @SuppressLint({"NewApi", "InlinedApi", "UnspecifiedRegisterReceiverFlag"})
    public static void register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregisters a receiver. Nothing happens if it was not registered.
     */
    public static void unregister(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Receiver was not registered: " + receiver);
        }
    }
}
