/*
 * Handles activate, deactivate and account-erasure broadcasts from the services package by
 * updating the privacy activation state, crash reporting availability and the online suggestions
 * setting. The work waits until user settings report they are loaded, then runs as an AsyncTask on
 * the application's single-thread executor. goAsync keeps the broadcast open until that task calls
 * finish. Activation marks the services active with the package's API version and turns online
 * suggestions on when the store package is installed and the setting is off. Deactivation and
 * erasure mark them inactive and turn suggestions off if they are on.
 */
package com.velnenor.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.statistics.SomcFabric;

/**
 * Receiver for XperiaServices actions.
 */
public class XperiaServicesReceiver extends BroadcastReceiver {

    /**
     * Reads the API version from the services package's manifest metadata and returns -1 when the
     * package is not found, has no metadata, or lacks the key.
     */
    private static int getXSAPIVersion(Context context) {
        int versionCode = -1;
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    "com.velnenor.xperiaservices", PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                versionCode = appInfo.metaData.getInt("com.velnenor.xperiaservices.api.version", -1);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which matches none of the three actions, so the
        // receiver does nothing.
        final String action = intent == null ? null : intent.getAction();
        if ("com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE".equals(action)
                || "com.velnenor.xperiaservices.intent.action.ACTION_DEACTIVATE_SERVICE".equals(action)
                || "com.velnenor.xperiaservices.intent.action.ACTION_NOTIFY_ACCOUNT_ERASURE".equals(action)) {
            final HomeApplication homeApplication =
                    (HomeApplication) context.getApplicationContext();
            UserSettings userSettings = homeApplication.mUserSettings;
            // finish is called at the end of doInBackground after either branch.
            final PendingResult result = goAsync(); //Ensure that this asynchronous call finishes
            userSettings.addUserSettingsListener(new UserSettings.UserSettingsListener() {

                // The other callbacks are left empty; only the load event starts work.
                @Override
                public void onResourcesChanged() { }

                @Override
                @SuppressLint("StaticFieldLeak")
                public void onUserSettingsLoaded() {
                    // The listener removes itself first, so it acts once per broadcast even if
                    // settings load again later.
                    userSettings.removeUserSettingsListener(this);
                    // executeOnExecutor runs the task on the application's executor instead of the
                    // AsyncTask default.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... voids) {
                            if ("com.velnenor.xperiaservices.intent.action.ACTION_ACTIVATE_SERVICE"
                                    .equals(action)) {
                                // The API version is read again on the worker thread for each
                                // broadcast.
                                PrivacyPreferenceManager
                                        .getInstance(homeApplication).setXperiaServicesActivated(
                                        true, getXSAPIVersion(context));
                                // Crash reporting is refreshed after the activation flag has been
                                // written.
                                SomcFabric.updateCrashlyticsAvailability(context
                                        .getApplicationContext());
                                // The write is skipped when the setting is already on, and it
                                // records XPERIA_SERVICES as the source of the change.
                                if (PackageHandler.isGooglePlayPackageInstalled(homeApplication) &&
                                        !UserSettings.readBoolean(homeApplication,
                                                                  UserSettings.Setting
                                                                          .GET_ONLINE_SUGGESTIONS)) {
                                    // Enable online services if Google Play is installed.
                                    UserSettings.writeValue(homeApplication,
                                                            UserSettings.Setting
                                                                    .GET_ONLINE_SUGGESTIONS,
                                                            UserSettings.Source.XPERIA_SERVICES,
                                                            true);
                                }
                            } else if ("com.velnenor.xperiaservices.intent.action.ACTION_DEACTIVATE_SERVICE"
                                    .equals(action)
                                    || "com.velnenor.xperiaservices.intent.action.ACTION_NOTIFY_ACCOUNT_ERASURE"
                                    .equals(action)) {
                                // Deactivation and account erasure share this branch and do the
                                // same work.
                                PrivacyPreferenceManager
                                        .getInstance(homeApplication).setXperiaServicesActivated(
                                        false, getXSAPIVersion(context));
                                SomcFabric.updateCrashlyticsAvailability(context
                                        .getApplicationContext());
                                // Only a setting that is currently on is written, so one that is
                                // already off causes no write.
                                if (UserSettings.readBoolean(homeApplication,
                                                             UserSettings.Setting
                                                                     .GET_ONLINE_SUGGESTIONS)) {
                                    // Disable online services, if it was previously enabled.
                                    UserSettings.writeValue(homeApplication,
                                                            UserSettings.Setting
                                                                    .GET_ONLINE_SUGGESTIONS,
                                                            UserSettings.Source.XPERIA_SERVICES,
                                                            false);
                                }
                            }
                            // The outer check admits only the three actions, so one of the two
                            // branches has always run by this point.
                            result.finish();
                            return null;
                        }
                    }.executeOnExecutor(HomeApplication.getSingleThreadExecutor());
                }

                @Override
                public void onIconSizeChanged() { }

                @Override
                public void onGridSizeChanged() { }

                @Override
                public void onIconPackChanged() { }

                @Override
                public void onIconBackPlateChanged() { }

                @Override
                public void onAutoArrangeItemsChanged() { }

                @Override
                public void onHideAppTrayIconChanged(boolean isHidden) { }

                @Override
                public void onAllowRotateChanged() { }

                @Override
                public void onShowLabelsInStageChanged() { }

                @Override
                public void onGoogleNowPageOnDesktopChanged(boolean googleNowPage,
                        boolean overlayInfo) { }

                @Override
                public void onOnlineSuggestionsStatusChanged(boolean isToBeEnabled) { }

                @Override
                public void onPageTransitionChanged(UserSettings.PageTransition pageTransition) { }

                @Override
                public void onIconScalingChanged() { }
            });
        }
    }
}
