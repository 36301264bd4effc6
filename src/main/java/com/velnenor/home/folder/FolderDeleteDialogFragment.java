package com.velnenor.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.DialogHandler;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.R;

/**
 * Provides dialog with "Delete" and "Cancel" buttons to delete a folder.
 */
public final class FolderDeleteDialogFragment extends HomeDialogFragment
        implements DialogActionResultHandler.DialogActionListener {

    /**
     * Receives callbacks depending on what user interacts with the dialog buttons.
     */
    public interface DialogListener {
        /**
         * Informs that the user confirmed the deletion of the folder.
         */
        void onOk();

        /**
         * Informs that the user cancelled the deletion.
         */
        void onCancel();
    }

    /**
     * Whether the listener has already been notified of a button interaction.
     */
    boolean mIsListenerNotified = false;

    /**
     * Set only by newInstance; a fragment built by the framework has none, hence the null check
     * below.
     */
    private DialogListener mFolderDeleteDialogListener;

    /**
     * Public no-argument constructor, needed for the framework to recreate the fragment.
     */
    public FolderDeleteDialogFragment() {
    }

    /**
     * Returns an instance of {@link FolderDeleteDialogFragment}.
     */
    public static FolderDeleteDialogFragment newInstance(DialogListener listener,
            DialogHandler dialogHandler) {
        FolderDeleteDialogFragment fragment = new FolderDeleteDialogFragment();
        fragment.mFolderDeleteDialogListener = listener;
        // Button results travel as DELETE_FOLDER actions and reach the listener through
        // onDialogActionPerformed.
        dialogHandler.addDialogActionListener(DialogFactory.Action.DELETE_FOLDER.mDialogActionCode, fragment);
        return fragment;
    }

    /**
     * Notify the listener of what button the user tapped.
     *
     * @param cancel {@code true} if "Cancel" button was tapped, {@code false} if the delete
     *               button was tapped.
     *
     * @see DialogListener
     */
    private void notifyDialogButtonClicked(boolean cancel) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("cancel", cancel);
        notifyDialogButtonClicked(
                DialogFactory.Action.DELETE_FOLDER.mDialogActionCode, arguments);
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.home_folder_confirm_delete_txt)
                .setPositiveButton(R.string.gui_delete_txt, (DialogInterface dialog, int which) -> {
                    // Set before dismissing so onDestroy does not send a second, cancelling
                    // notification.
                    mIsListenerNotified = true;
                    dialog.dismiss();
                    notifyDialogButtonClicked(false);
                })
                .setNegativeButton(R.string.gui_cancel_txt, (DialogInterface dialog, int which) -> {
                    mIsListenerNotified = true;
                    dialog.dismiss();
                    notifyDialogButtonClicked(true);
                })
                .create();
    }

    @Override
    public final void onDestroy() {
        // Make sure the listener is notified even if no button was tapped.
        if (!mIsListenerNotified) {
            // Leaving the dialog without a button counts as cancel, so the listener always hears
            // exactly one outcome.
            notifyDialogButtonClicked(true);

            mIsListenerNotified = true;
        }

        super.onDestroy();
    }

    @Override
    public final void onDialogActionPerformed(int actionCode, Bundle arguments) {
        if (actionCode != DialogFactory.Action.DELETE_FOLDER.mDialogActionCode) {
            // Ignore this callback, because it is not meant for this class.
            return;
        }
        // Missing arguments or a missing key count as cancel; deletion happens only on an explicit
        // false.
        boolean cancelled = true;
        if (arguments != null) {
            cancelled = arguments.getBoolean("cancel", true);
        }

        if (mFolderDeleteDialogListener != null) {
            if (cancelled) {
                mFolderDeleteDialogListener.onCancel();
            } else {
                mFolderDeleteDialogListener.onOk();
            }
        }
    }
}
