/*
 * Receives SIM toolkit broadcasts, stores the set-up menu title for each SIM slot in shared
 * preferences, and then reports a package change for com.android.stk. Two actions lead to
 * storeSetupMenuTitle. The vendor SET_UP_MENU broadcast carries the title in an extra and is
 * stored for slot 0. The platform STK command broadcast carries a parcelable that is read through
 * reflection on internal telephony classes. storeSetupMenuTitle keeps the broadcast alive with
 * goAsync and writes on the single-thread executor, under the same lock StkManager uses. A
 * SIM_STATE_CHANGED broadcast whose state is LOADED triggers the package change without storing
 * anything.
 */
package com.velnenor.home.stk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;

import com.velnenor.home.ApplicationPreferenceManager;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.util.IntentUtils;

import java.lang.reflect.InvocationTargetException;

/**
 * A class for receiving intents about incoming commands from the SIM card.
 */
public final class StkCommandReceiver extends BroadcastReceiver {

    @SuppressLint("StaticFieldLeak")
    private void storeSetupMenuTitle(Context context, final String setupMenuTitle,
                                     final int simSlotIndex) {
        HomeApplication app = (HomeApplication) context.getApplicationContext();
        final StkManager stkManager = app.getStkManager();
        // The PendingResult holds the broadcast open after onReceive returns; finish is called
        // only after the commit and the notification have both happened.
        final PendingResult pendingResult = goAsync();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Loads both titles from preferences on first use, so the loop below writes the
                // other slot's saved title back unchanged.
                stkManager.loadPreferences();
                // The same lock guards the titles in getSetUpMenuTitle and loadPreferences, so
                // readers never see a half-written pair.
                synchronized (stkManager.mPrefManager) {
                    ApplicationPreferenceManager prefManager = stkManager.mPrefManager;
                    // An out-of-range slot stores nothing, but both saved titles are still
                    // rewritten and the package change is still sent.
                    if (simSlotIndex >= 0 && simSlotIndex < 2) {
                        prefManager.mSetUpMenuTitles[simSlotIndex] = setupMenuTitle;
                    }
                    SharedPreferences.Editor editor = prefManager.mContext
                            .getSharedPreferences("home_application_preferences",
                                    Context.MODE_PRIVATE).edit();
                    // Both keys, suffixed 0 and 1, are written on every call; a null title passed
                    // to putString removes that key.
                    for (int i = 0; i < 2; i++) {
                        editor.putString("stk_preference_set_up_menu_title" + i,
                                prefManager.mSetUpMenuTitles[i]);
                    }
                    // Synchronous commit is used because this runs off the main thread, and the
                    // stored title must be on disk before the package change is reported.
                    editor.commit();
                }
                stkManager.mPackageHandler.packageChanged(
                        "com.android.stk",
                        Process.myUserHandle());
                pendingResult.finish();
                return null;
            }
        }.executeOnExecutor(HomeApplication.getSingleThreadExecutor());
    }

    /**
     * Builds a readable description of an intent for logging.
     */
    private static String intentToString(Intent intent) {
        // Accepts null so that logging calls never need their own check.
        if (intent == null) {
            return "intent is null";
        }
        StringBuilder builder = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            builder.append(", Extras = ");
            builder.append(IntentUtils.bundleToString(extras));
        }
        if (intent.getAction() != null) {
            builder.append(", Action = ");
            builder.append(intent.getAction());
        }
        if (intent.getType() != null) {
            builder.append(", Type = ");
            builder.append(intent.getType());
        }
        if (intent.getData() != null) {
            builder.append(", Data = ");
            builder.append(intent.getData());
        }
        if (intent.getPackage() != null) {
            builder.append(", Package = ");
            builder.append(intent.getPackage());
        }
        if (intent.getDataString() != null) {
            builder.append(", DataString = ");
            builder.append(intent.getDataString());
        }
        return builder.toString();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) {
            return;
        }
        String action = intent.getAction();

        // Only the two STK actions are logged in full, because the log includes every extra.
        if ("com.velnenor.stk.SET_UP_MENU".equals(action)
                || "android.intent.action.stk.command".equals(action)) {
            Log.d("StkCommandReceiver", "Received intent: " + intentToString(intent));
        }

        if ("com.velnenor.stk.SET_UP_MENU".equals(action)) {
            String title = intent.getStringExtra("alpha_identifier");

            // Only slot 0 is used for this action; a missing extra stores null and clears the
            // slot's saved title.
            storeSetupMenuTitle(context, title, 0);
        } else if ("android.intent.action.stk.command".equals(action)) {

            try {
                Parcelable cmdMessage;
                Object stkMenu;

                // These internal classes may not exist on every device; lookup failures land in
                // the catch below and are ignored.
                Class<?> cmdMessageClass = Class.forName(
                        "com.android.internal.telephony.cat.CatCmdMessage");
                Class<?> menuClass = Class.forName("com.android.internal.telephony.cat.Menu");

                cmdMessage = intent.getParcelableExtra("STK CMD");
                if (cmdMessage == null) {
                    return;
                } else {
                    Object cmdType = cmdMessageClass.getMethod("getCmdType").invoke(cmdMessage);

                    // The command type is compared by its string form, so only SET_UP_MENU
                    // commands go on.
                    if (!cmdType.toString().equals("SET_UP_MENU")) {
                        return;
                    }
                }

                stkMenu = cmdMessageClass.getMethod("getMenu").invoke(cmdMessage);
                if (stkMenu == null) {
                    return;
                }

                // A missing SLOT_ID extra is read as slot 0.
                int slotId = intent.getIntExtra("SLOT_ID", 0);

                if (slotId == 0 || slotId == 1) {
                    // The title is read from the menu object's public field through reflection.
                    String title = (String) menuClass.getField("title").get(stkMenu);

                    storeSetupMenuTitle(context, title, slotId);
                }
            } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException
                    | InvocationTargetException | NoSuchFieldException
                    | IllegalArgumentException e) {
                // The command could not be read through reflection; nothing is stored
            }
        }

        // Checked separately from the STK actions; a LOADED SIM state extra forces a refresh of
        // the STK package through the application's own package handler.
        if ("android.intent.action.SIM_STATE_CHANGED".equals(action) && intent.getExtras() != null
                && "LOADED".equals(intent.getExtras().getString("ss"))) {
            Log.d("StkCommandReceiver", "LOADED");
            HomeApplication app = (HomeApplication) context.getApplicationContext();
            app.mPackageHandler.packageChanged("com.android.stk", Process.myUserHandle());
        }
    }
}
