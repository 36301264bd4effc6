/*
 * Negative-button handler for the folder name dialog that only dismisses the fragment, so, unlike
 * Done, it reports no name.
 */
package com.velnenor.home.folder;

import android.content.DialogInterface;

/**
 * A {@link DialogInterface.OnClickListener} that dismisses
 * the {@link FolderNameDialogFragment}.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {

    private final FolderNameDialogFragment mFragment;

    CancelClickListener(FolderNameDialogFragment dialog) {
        mFragment = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel.
        mFragment.dismiss();
    }
}
