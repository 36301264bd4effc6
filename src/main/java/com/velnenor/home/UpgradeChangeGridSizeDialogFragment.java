/*
 * Shows a notice with a single OK button saying the grid size setting has changed; back press and
 * touches outside the dialog are both disabled.
 */
package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Dialog to inform user that the user setting for grid size has been changed.
 */
public final class UpgradeChangeGridSizeDialogFragment extends HomeDialogFragment {

    public UpgradeChangeGridSizeDialogFragment() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_grid_size_change_notification_title)
                .setMessage(R.string.home_grid_size_change_notification_text)
                .setCancelable(false)
                .setPositiveButton(R.string.gui_ok_txt, (dialog1, which) -> {
                    // OK only closes the dialog; no setting is changed here.
                    dialog1.dismiss();
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
