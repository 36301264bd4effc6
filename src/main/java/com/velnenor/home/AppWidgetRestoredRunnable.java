/*
 * Runs the widget-restore step of the receiver on the main thread. It reads the old and new widget
 * id arrays from the restore broadcast. If the arrays are valid, it waits for the desktop model to
 * load before remapping them; otherwise it logs the mismatch and ends the broadcast.
 */
package com.velnenor.home;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.util.Log;

import com.velnenor.home.desktop.DesktopModel;

import java.util.Arrays;

/**
 * Remaps the restored widget ids on the main thread for AppWidgetRestoredReceiver.
 */
final class AppWidgetRestoredRunnable implements Runnable {
    private final AppWidgetRestoredReceiver receiver;
    private final HomeApplication homeApplication;
    private final Intent intent;
    /**
     * Keeps the asynchronous broadcast open. It must be finished once, either here or by the
     * deferred remap it is handed to.
     */
    private final BroadcastReceiver.PendingResult pendingResult;

    AppWidgetRestoredRunnable(AppWidgetRestoredReceiver appWidgetRestoredReceiver, HomeApplication homeApplication, Intent intent, BroadcastReceiver.PendingResult pendingResult) {
        this.receiver = appWidgetRestoredReceiver;
        this.homeApplication = homeApplication;
        this.intent = intent;
        this.pendingResult = pendingResult;
    }

    public final void run() {
        Log.i("AppWidgetRestoredServ", "APPWIDGET_HOST_RESTORED");
        int[] newIds = intent.getIntArrayExtra("appWidgetIds");
        int[] oldIds = intent.getIntArrayExtra("appWidgetOldIds");
        // Old and new ids pair by position, so oldIds[i] becomes newIds[i]. A null array or a
        // different length makes the pairing impossible.
        if (oldIds != null && newIds != null && oldIds.length == newIds.length) {
            DesktopModel desktopModel = homeApplication.getDesktopModel();
            // Remap the widget ids once the desktop model has loaded.
            desktopModel.addOnLoadedRunnable(() -> AppWidgetRestoredReceiver.updateDesktopModels(
                    desktopModel, oldIds, newIds, pendingResult));
            // Returns without calling finish, because the pending result now belongs to the
            // deferred remap.
            return;
        }
        Log.e("AppWidgetRestoredServ", "Received id list lengths don't match : old="
                + Arrays.toString(oldIds) + ", new=" + Arrays.toString(newIds));
        // This point is also reached when either array is null, which the log prints as "null".
        pendingResult.finish();
    }
}
