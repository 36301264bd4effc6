package com.velnenor.home.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.UserHandle;

import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.R;

/**
 * Dialog popup asking whether an application that cannot be loaded shall be deleted.
 */
public final class DeleteUnloadableAppDialogFragment extends HomeDialogFragment {

    /**
     * Gets a fragment with the supplied arguments.
     * @param actionId Action ID for the dialog button.
     * @param appLabel Label for the dialog title.
     * @param applicationPackageName Package name of the application.
     * @param user User owning the application.
     * @return Fragment with an alert dialog.
     */
    public static DeleteUnloadableAppDialogFragment newInstance(
            int actionId,
            String appLabel,
            String applicationPackageName,
            UserHandle user) {
        DeleteUnloadableAppDialogFragment dialogFragment =
                new DeleteUnloadableAppDialogFragment();
        Bundle args = new Bundle();
        // Keys must match those read in onCreateDialog; the arguments bundle is restored when the
        // fragment is recreated.
        args.putInt("actionId", actionId);
        args.putString("appLabel", appLabel);
        args.putString("applicationPackageName", applicationPackageName);
        args.putParcelable("user", user);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    /**
     * Creates the dialog with OK and Cancel buttons.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        // Fetch arguments
        final int actionId = getArguments().getInt("actionId");
        String appLabel = getArguments().getString("appLabel");
        final String applicationPackageName = getArguments().getString("applicationPackageName");
        final UserHandle user = (UserHandle) getArguments().getParcelable("user");

        // Make and return the dialog (which calls notifyDialogButtonClicked on the OK button).
        return new AlertDialog.Builder(getActivity())
            .setTitle(appLabel)
            .setMessage(R.string.home_delete_unloadable_app_dialog_content_txt)
            .setPositiveButton(R.string.gui_ok_txt, (dialog, which) -> {
                dialog.dismiss();

                // A fresh bundle carries only the package name and user to the listener; the label
                // is used just for the title.
                Bundle args = new Bundle();
                args.putString("applicationPackageName", applicationPackageName);
                args.putParcelable("user", user);
                // actionId tells the listener which action this confirmation belongs to.
                notifyDialogButtonClicked(actionId, args);
            })
            .setNegativeButton(R.string.gui_cancel_txt, (dialog, which) -> {
                // Cancel only dismisses; the listener is not notified.
                dialog.dismiss();
            })
            .create();
    }
}
