package com.velnenor.home;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.util.Log;

import com.velnenor.home.desktop.DesktopModel;

import java.util.Arrays;

final /* synthetic */ class AppWidgetRestoredReceiver$$Lambda$0 implements Runnable {
    private final AppWidgetRestoredReceiver arg$1;
    private final HomeApplication arg$2;
    private final Intent arg$3;
    private final BroadcastReceiver.PendingResult arg$4;

    AppWidgetRestoredReceiver$$Lambda$0(AppWidgetRestoredReceiver appWidgetRestoredReceiver, HomeApplication homeApplication, Intent intent, BroadcastReceiver.PendingResult pendingResult) {
        this.arg$1 = appWidgetRestoredReceiver;
        this.arg$2 = homeApplication;
        this.arg$3 = intent;
        this.arg$4 = pendingResult;
    }

    public final void run() {
        HomeApplication homeApplication = this.arg$2;
        Intent intent = this.arg$3;
        BroadcastReceiver.PendingResult pendingResult = this.arg$4;
        Log.i("AppWidgetRestoredServ", "APPWIDGET_HOST_RESTORED");
        int[] newIds = intent.getIntArrayExtra("appWidgetIds");
        int[] oldIds = intent.getIntArrayExtra("appWidgetOldIds");
        // Ids are remapped pairwise by position, so both arrays must exist and have equal length.
        if (oldIds != null && newIds != null && oldIds.length == newIds.length) {
            DesktopModel desktopModel = homeApplication.getDesktopModel();
            // Remap the widget ids once the desktop model has loaded.
            desktopModel.addOnLoadedRunnable(() -> AppWidgetRestoredReceiver.updateDesktopModels(
                    desktopModel, oldIds, newIds, pendingResult));
            // On this path pendingResult is handed to the deferred remap instead of being finished
            // here.
            return;
        }
        // This also logs when an array is null; Arrays.toString prints "null" for it.
        Log.e("AppWidgetRestoredServ", "Received id list lengths don't match : old="
                + Arrays.toString(oldIds) + ", new=" + Arrays.toString(newIds));
        // Every path that does not hand pendingResult on must finish it to end the broadcast.
        pendingResult.finish();
    }
}
