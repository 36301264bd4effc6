/*
 * Shows an alert dialog with one message and an OK button. The button dismisses the dialog and
 * then reports the CANNOT_CUSTOMIZE action code, with no data, through the fragment's dialog
 * notification.
 */
package com.velnenor.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.R;

/**
 * Tells the user that the app tray can not be customized.
 */
public final class CannotCustomizeDialogFragment extends HomeDialogFragment {

    /**
     * @return A new instance of this dialog fragment.
     */
    public static CannotCustomizeDialogFragment newInstance() {
        return new CannotCustomizeDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_app_tray_cannot_customize_txt)
                .setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Dismissal is requested before the action code is reported, and the null
                        // means the action carries no bundle for its listener.
                        notifyDialogButtonClicked(
                                DialogFactory.Action.CANNOT_CUSTOMIZE.mDialogActionCode, null);
                    }
                })
                .create();
    }
}
