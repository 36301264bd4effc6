/*
 * Reacts to committed install sessions by starting customization for the installed package, once
 * the stage, desktop and app tray customization steps are all marked as finished. The finished
 * steps are read as flags from a private preferences file. A session whose install reason is a
 * user install is ignored; for any other reason, the reason is recorded in the package handler's
 * map under the package name and a customization pass is started on the application.
 */
package com.velnenor.home;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velnenor.home.util.HomeUtils;

/**
 * Process install session commit events.
 */
@TargetApi(Build.VERSION_CODES.O)
public class SessionCommitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && PackageInstaller.ACTION_SESSION_COMMITTED.equals(intent.getAction())) {
            //Only process the event after customization.
            SharedPreferences prefs = context
                    .getSharedPreferences("cust_shared_prefs", Context.MODE_PRIVATE);
            // A missing value reads as 0, meaning no steps are recorded as finished.
            int custCompleted = prefs.getInt("cust_completed", 0);
            boolean isCustomized = HomeUtils.hasFlag(custCompleted, context.getResources()
                    .getInteger(R.integer.stage_customization_id)) && HomeUtils.hasFlag(
                    custCompleted, context.getResources()
                            .getInteger(R.integer.desktop_customization_id)) && HomeUtils.hasFlag(
                    custCompleted, context.getResources()
                            .getInteger(R.integer.apptray_customization_id));
            if (!isCustomized) {
                return;
            }

            PackageInstaller.SessionInfo session = intent.getParcelableExtra(
                    PackageInstaller.EXTRA_SESSION);
            // A commit broadcast without session info is ignored.
            if (session != null) {
                final HomeApplication homeApp =
                        (HomeApplication) context.getApplicationContext();
                String packageName = session.getAppPackageName();
                int installReason = session.getInstallReason();
                if (installReason != PackageManager.INSTALL_REASON_USER) {
                    /* Customize items for the package on session commit for all install reasons
                       except for user installs.*/
                    homeApp.mPackageHandler.mInstallReasons.put(packageName, installReason);
                    // The reason is stored under the package name before customize is called, and
                    // the desktop model is supplied through a lambda rather than fetched here.
                    homeApp.customize(() -> homeApp.getDesktopModel());
                }
            }
        }
    }
}
