/*
 * Shows a dialog only when this app is not the default launcher; it offers to open the system home
 * settings screen or to cancel, and either button dismisses the dialog and finishes the activity.
 * When the app is already the default, the activity finishes at once without showing anything.
 */
package com.velnenor.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.velnenor.home.util.HomeUtils;

/**
 * Activity controlling the changing of home settings. Will show a dialog to exit or change.
 */
public class HomeNotDefaultDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Xperia Home is already the default launcher, no dialog is shown and the activity is
        // finished at once.
        if (!HomeUtils.isHomeDefaultLauncher(this)) {
            // The ContextThemeWrapper applies DialogTheme to the dialog only, leaving the
            // activity's own theme unchanged.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    R.style.DialogTheme));
            builder.setMessage(R.string.settings_xperia_home_not_default_dialog_content_text);
            // Back presses and outside touches cannot dismiss the dialog, so the activity only
            // ends through one of the two buttons.
            builder.setCancelable(false);
            builder.setTitle(R.string.home_application_name_txt);
            builder.setPositiveButton(R.string.settings_xperia_home_continue_button,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // ACTION_HOME_SETTINGS opens the system screen where the default home
                            // app is chosen.
                            startActivity(new Intent(android.provider.Settings.ACTION_HOME_SETTINGS));
                            finish();
                        }
                    });
            builder.setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        } else {
            finish();
        }
    }
}
