/*
 * Decides, before HomeActivity's own setup runs, whether this launcher instance should stay. In
 * multi-window mode it shows a toast and finishes. When started from system settings while not the
 * default launcher, it hands over to HomeNotDefaultDialogActivity and finishes. When it is the
 * default but not the task root, it restarts itself in a new task.
 */
package com.velnenor.home;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.velnenor.home.settings.SystemSettingsRequestedState;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeUtils;

/**
 * The picker specific part of the home launcher. The per picker restart behavior and multi window
 * handling should be here.
 */
public class HomePickerActivity extends HomeActivity {

    /**
     * The new intent copies only the component and action, so extras and data from the incoming
     * intent are not carried over.
     */
    private void restartHomeActivityAsRoot(Intent intent) {
        finish();
        Intent nextIntent = new Intent()
                .setComponent(intent.getComponent())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction(intent.getAction());
        startActivity(nextIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        int requestedState = SystemSettingsRequestedState.getRequestedStateFromIntent(getIntent());
        // Requested states 0 and 1 do not count as a request via system settings.
        boolean homeRequestedViaSystemSettings = requestedState != 0
                && requestedState != 1;

        if (CompatUtils.isInMultiWindowMode(this)) {
            Toast.makeText(getApplicationContext(), R.string.home_setting_not_available_in_multi_window_txt, Toast.LENGTH_LONG).show();
            finish();
        }
        else if (homeRequestedViaSystemSettings) {
            if (!HomeUtils.isHomeDefaultLauncher(this) ) {
                startActivity(new Intent(this, HomeNotDefaultDialogActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            } else if ( !isTaskRoot()) {
                restartHomeActivityAsRoot(getIntent());
            }
        }

        // This runs after the checks on every path, even after finish(), because an Activity must
        // call through to super.onCreate.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Unlike onCreate, any nonzero state here triggers the restart, including 1, and the
        // default-launcher check is skipped.
        if (SystemSettingsRequestedState.getRequestedStateFromIntent(intent) != 0) {
            restartHomeActivityAsRoot(intent);
        }
    }
}
