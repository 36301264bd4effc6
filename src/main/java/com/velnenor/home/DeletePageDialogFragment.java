package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Class that displays a delete/cancel dialog for page deletion.
 */
public final class DeletePageDialogFragment extends HomeDialogFragment {

    /**
     * Creates the dialog fragment for confirming page deletion.
     *
     * @param sourceActionId
     *            a value to identify the caller action
     * @param pagePosition
     *            the position of the page to be deleted.
     * @return the constructed dialog fragment.
     */
    public static DeletePageDialogFragment newInstance(int sourceActionId, int pagePosition) {
        // The values travel in the arguments Bundle so they survive fragment recreation through
        // the no-argument constructor.
        final DeletePageDialogFragment deletePageDialog = new DeletePageDialogFragment();
        final Bundle arguments = new Bundle();
        arguments.putInt("actionId", sourceActionId);
        arguments.putInt("pagePosition", pagePosition);
        deletePageDialog.setArguments(arguments);
        return deletePageDialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // getInt returns 0 for a missing key, but newInstance always sets both keys.
        final int actionId = getArguments().getInt("actionId");
        final int pagePosition = getArguments().getInt("pagePosition");
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_desktop_delete_pane_content_txt)
                .setPositiveButton(R.string.gui_delete_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The page position is echoed back so the receiver knows which page to
                        // delete without keeping its own state.
                        Bundle responseBundle = new Bundle();
                        responseBundle.putInt("pagePosition", pagePosition);
                        notifyDialogButtonClicked(actionId, responseBundle);
                    }
                })
                .setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only dismisses. No response is sent, so the caller hears nothing.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
