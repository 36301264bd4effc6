package com.velnenor.home;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.velnenor.home.desktop.DesktopModel;

/**
 * Receives the new ids of the app widgets that were restored from a backup and moves the
 * desktop's widgets from their old ids to the new ones.
 */
public class AppWidgetRestoredReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppWidgetManager.ACTION_APPWIDGET_HOST_RESTORED.equals(intent.getAction())) {
            HomeApplication homeApplication = (HomeApplication) context.getApplicationContext();
            new Handler(Looper.getMainLooper()).post(new AppWidgetRestoredRunnable(
                    this, homeApplication, intent, goAsync()));
        }
    }

    /**
     * Remaps the widget ids in the desktop model and ends the broadcast once they are written.
     */
    static void updateDesktopModels(DesktopModel desktopModel, int[] oldIds, int[] newIds,
            PendingResult pendingResult) {
        desktopModel.updateAppWidgetIds(oldIds, newIds, pendingResult::finish);
    }
}
