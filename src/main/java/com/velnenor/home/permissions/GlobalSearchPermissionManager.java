/*
 * Builds and shows the dialog for global search permissions the user has permanently denied.
 * showPermissionPermanentlyDeniedDialog assembles a styled message from a fixed intro, one block
 * per permission and a closing settings hint. It hands that message and a callback to
 * SingleInstanceDialog. Closing the dialog by cancel or by any button notifies the listener passed
 * in, and button 1 also opens this app's details screen in the system settings.
 */
package com.velnenor.home.permissions;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.SingleInstanceDialog;

import java.util.List;

/**
 * This class handles the runtime permission request of global search.
 */
@TargetApi(Build.VERSION_CODES.M)
public final class GlobalSearchPermissionManager {

    /**
     * A listener to be notified when a permission request has been handled.
     */
    public interface PermissionsRequestListener {

        /**
         * Called when the permission request is handled.
         */
        void onRequestCompleted();

        /**
         * Called when the permanently denied permissions dialog was closed.
         */
        void onPermanentlyDeniedPermissionsDialogClosed();

    }

    PermissionsRequestListener mPermissionsRequestListener;

    /**
     * Only READ_CONTACTS, READ_CALL_LOG and READ_SMS are accepted. Any other entry throws
     * IllegalArgumentException before anything is shown. An empty list gives a dialog with only
     * the intro and the settings hint.
     */
    final void showPermissionPermanentlyDeniedDialog(final Activity activity,
            List<String> permissions,
            final PermissionsRequestListener permissionsRequestListener) {
        FragmentManager fragmentManager = activity.getFragmentManager();

        Resources resources = activity.getResources();

        SpannableStringBuilder dialogMessage = new SpannableStringBuilder();
        dialogMessage.append(resources.getString(
                R.string.psv_dialog_content_explaining_how_to_allow_permission_txt));
        dialogMessage.append("\n\n");

        Context context = activity.getApplicationContext();
        for (String permission : permissions) {
            String permissionRationale;
            switch (permission) {
                case Manifest.permission.READ_CONTACTS:
                    permissionRationale = resources
                            .getString(R.string.home_missing_permission_read_contacts_rationale);
                    break;
                case Manifest.permission.READ_CALL_LOG:
                    permissionRationale = resources
                            .getString(R.string.home_missing_permission_read_call_log_rationale);
                    break;
                case Manifest.permission.READ_SMS:
                    permissionRationale = resources
                            .getString(R.string.home_missing_permission_read_sms_rationale);
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported permission: " + permission);
            }

            // The helper returns a bold group label above the rationale, or null when the package
            // manager does not know the permission. A null block is skipped together with its
            // blank-line separator. For example, two permissions with one unknown give the intro,
            // one block, then the hint.
            Spannable message = PermissionManager.generatePermissionDeniedMessage(
                    context, permission, permissionRationale);
            if (message != null) {
                dialogMessage.append(message);
                dialogMessage.append("\n\n");
            }
        }

        dialogMessage.append(
                resources.getString(R.string.permission_dialog_message_go_to_settings_txt));

        // Cancel and each button click both report onPermanentlyDeniedPermissionsDialogClosed, so
        // the listener learns of the close whichever way it happened. A null listener is tolerated
        // in both paths.
        SingleInstanceDialog.DialogCallback callback = new SingleInstanceDialog.DialogCallback() {
            @Override
            public void onCancel() {
                if (permissionsRequestListener != null) {
                    permissionsRequestListener.onPermanentlyDeniedPermissionsDialogClosed();
                }
            }

            @Override
            public void onButtonClick(int button) {
                if (permissionsRequestListener != null) {
                    permissionsRequestListener.onPermanentlyDeniedPermissionsDialogClosed();
                }
                // Only button 1 opens the app details screen; any other value just ends after the
                // listener has been told.
                switch (button) {
                    case 1:
                        Context appContext = activity.getApplicationContext();
                        HomeApplication.getPackageHandler(appContext)
                                .startAppDetailsActivity(appContext.getPackageName());
                        break;
                    default:
                }
            }
        };

        // The dialog is attached through the given activity's fragment manager. The title and
        // button text go in as resource ids and the message as the built text.
        SingleInstanceDialog.createAndShow(
                fragmentManager, R.string.permission_dialog_title_continue_txt,
                R.string.xl_server_setup_strings_dialog_allow_notification_access_button_txt,
                dialogMessage, null, callback);
    }
}
