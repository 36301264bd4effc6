package com.velnenor.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import com.velnenor.home.settings.HomeSettingsActivity;
import com.velnenor.home.util.HomeUtils;

/**
 * A simple dialog asking the user to set Xperia Launcher as the default home application before
 * entering settings.
 * <p>
 * The dialog is shown when Xperia Launcher is not the default home application.
 */
public class SettingsProxyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the info dialog if Xperia Home is not set as the default launcher.
        if (!HomeUtils.isHomeDefaultLauncher(this)) {

            // The theme wrapper gives the dialog DialogTheme regardless of the activity's own
            // theme.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.DialogTheme));

            builder.setMessage(R.string.settings_xperia_home_not_default_dialog_content_text);
            // Not cancelable, so the activity only finishes through one of the two buttons. Back
            // cannot dismiss the dialog and leave an empty activity behind.
            builder.setCancelable(false);
            builder.setTitle(R.string.home_application_name_txt);
            builder.setPositiveButton(R.string.settings_xperia_home_continue_button,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Open the home settings so the user can choose the default launcher.
                    Intent intent = new Intent(android.provider.Settings.ACTION_HOME_SETTINGS);
                    startActivity(intent);
                    // Finishing after the launch keeps this proxy off the back stack, so returning
                    // from home settings does not show it again.
                    finish();
                }
            });

            builder.setNegativeButton(R.string.gui_cancel_txt,
                    new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    finish();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            startActivity(new Intent(this, HomeSettingsActivity.class));
            finish();
        }
    }
}
