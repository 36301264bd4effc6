package com.velnenor.home.presenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.R;

/**
 * Dialog popup shown for an application that is located on the external storage.
 */
public final class OnExternalStorageDialog extends HomeDialogFragment {

    /**
     * Gets a fragment with the supplied arguments.
     * @param appLabel Label for the dialog title.
     * @return Fragment with an alert dialog.
     */
    public static OnExternalStorageDialog newInstance(String appLabel) {
        OnExternalStorageDialog onExternalStorageDialog = new OnExternalStorageDialog();
        Bundle args = new Bundle();
        // The key must match the one read in onCreateDialog; arguments are restored when the
        // fragment is recreated.
        args.putString("appLabel", appLabel);
        onExternalStorageDialog.setArguments(args);
        return onExternalStorageDialog;
    }

    /**
     * Creates the dialog with an OK button.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {

        // Fetch arguments
        String appLabel = getArguments().getString("appLabel");

        // Make and return the dialog (the OK button only dismisses it).
        return new AlertDialog.Builder(getActivity())
            .setTitle(appLabel)
            .setMessage(R.string.home_app_on_sd_card_dialog_content_txt)
            .setPositiveButton(R.string.gui_ok_txt, (dialog, which) -> {
                // OK only dismisses; no listener is notified.
                dialog.dismiss();
            })
            .create();
    }
}
