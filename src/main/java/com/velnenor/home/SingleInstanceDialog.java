package com.velnenor.home;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * Utility for creating a generic alert dialog and ensuring that only one instance of it is visible
 * at the same time. A previously shown dialog is replaced by the new one. A callback
 * (DialogCallback) is signaled when a button on the dialog has been clicked, or when it is
 * cancelled. This callback will never be fired more than once.
 */
public final class SingleInstanceDialog {

    /**
     * onButtonClick receives 1 for the positive button and 2 for the negative button.
     */
    public interface DialogCallback {
        /**
         * Called if the dialogs button was clicked.
         */
        void onButtonClick(int whichActionButton);

        /**
         * Called if the dialog was cancelled.
         */
        void onCancel();
    }

    /**
     * Creates and shows a dialog, replacing any dialog currently shown by this utility.
     * @param fragmentManager the fragment manager to use for the dialog
     * @param contentView content view that have to be placed in the dialog content area
     * @param callback callback for the click or cancel events
     */
    public static void createAndShow(FragmentManager fragmentManager, View contentView,
            DialogCallback callback) {
        // Uses the shortcut drop zone title and the add button text, with no message.
        createAndShow(fragmentManager, R.string.home_app_tray_shortcut_dropzone,
                R.string.home_shortcut_widget_dialog_add_txt, null, contentView, callback);
    }

    /**
     * Create and show a dialog.
     *
     * @param fragmentManager the fragment manager to use for the dialog
     * @param titleId the title id
     * @param positiveButtonTextId the positive button text id
     * @param message the message that will be shown in the dialog content area
     * @param contentView content view that have to be placed in the dialog content area
     * @param callback callback for the click or cancel events
     */
    public static void createAndShow(FragmentManager fragmentManager, int titleId,
            int positiveButtonTextId, CharSequence message, View contentView,
            DialogCallback callback) {
        // Queued transactions run first, so a dialog still pending from an earlier call can be
        // found by its tag and removed.
        fragmentManager.executePendingTransactions();
        Fragment oldDialog = fragmentManager.findFragmentByTag(
                SingleInstanceDialog.class.getSimpleName());
        if (oldDialog != null) {
            // Every dialog here uses the class simple name as its tag, which is what keeps only
            // one shown at a time.
            fragmentManager.beginTransaction().remove(oldDialog).commit();
        }
        DialogCreator.Dialog dialog = new DialogCreator.Dialog();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putCharSequence("message", message);
        args.putInt("positiveButtonTextId", positiveButtonTextId);
        args.putInt("negativeButtonTextId", R.string.gui_cancel_txt);
        dialog.setArguments(args);
        // The callback and content view are plain fields, not arguments. A dialog recreated by the
        // framework therefore has neither and reports no events.
        dialog.mCallback = callback;
        dialog.mContentView = contentView;
        dialog.show(fragmentManager, SingleInstanceDialog.class.getSimpleName());
    }


    /**
     * Inner class implementing the dialog.
     */
    static final class DialogCreator {
        public static final class Dialog extends DialogFragment {
            DialogCallback mCallback;
            AlertDialog mAlertDialog;
            View mContentView;

            /**
             * The framework needs a public no-argument constructor to recreate the fragment.
             */
            public Dialog() {
            }

            @Override
            public final void onCancel(DialogInterface dialog) {
                // The callback is cleared after its first use, so cancel and a button click never
                // both fire.
                if (mCallback != null) {
                    mCallback.onCancel();
                    mCallback = null;
                }
            }

            @Override
            public final android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
                mAlertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getArguments().getInt("titleId"))
                        .setMessage(getArguments().getCharSequence("message"))
                        .setPositiveButton(getArguments().getInt("positiveButtonTextId"),
                                (dialog, which) -> {
                                    // The dialog is dismissed before the callback runs, and the
                                    // callback is then cleared so it fires once.
                                    if (mAlertDialog != null) {
                                        mAlertDialog.dismiss();
                                    }
                                    if (mCallback != null) {
                                        mCallback.onButtonClick(1);
                                        mCallback = null;
                                    }
                                })
                        .setNegativeButton(getArguments().getInt("negativeButtonTextId"),
                                (dialog, which) -> {
                                    if (mAlertDialog != null) {
                                        mAlertDialog.dismiss();
                                    }
                                    if (mCallback != null) {
                                        mCallback.onButtonClick(2);
                                        mCallback = null;
                                    }
                                })
                        .create();
                // With a null content view, only the title, message and buttons are shown.
                if (mContentView != null) {
                    mAlertDialog.setView(mContentView);
                }
                return mAlertDialog;
            }

            @Override
            public final void onDismiss(DialogInterface dialog) {
                // Clearing the callback here means a dismissal that came from neither a button nor
                // a cancel reports nothing. It also releases the content view and dialog
                // references.
                if (mAlertDialog != null) {
                    mAlertDialog.setView(null);
                    mAlertDialog = null;
                }
                mCallback = null;
                mContentView = null;
                super.onDismiss(dialog);
            }
        }
    }
}
