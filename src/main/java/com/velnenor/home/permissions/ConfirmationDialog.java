package com.velnenor.home.permissions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.velnenor.home.HomeDialogFragment;

/**
 * Creates a two button confirmation dialog.
 */
public final class ConfirmationDialog extends HomeDialogFragment {

    private final DialogInterface.OnClickListener mOnClickListener =
            (dialog, button) -> finishDialog(button);

    /**
     * Ensures the dialog reports its result once. Whichever of click, cancel or dismiss comes
     * first is the only one reported.
     */
    private boolean mDialogFinished = false;

    /**
     * Sets the flag after notifying, so the onDismiss that follows a click or cancel is not
     * reported a second time.
     */
    private void finishDialog(int button) {
        Bundle bundle = new Bundle();
        bundle.putInt("button", button);
        notifyDialogButtonClicked(getArguments().getInt("actionId"), bundle);
        mDialogFinished = true;
    }

    /**
     * Gets a new instance of the ConfirmationDialog.
     * @param actionId Used in button click notification.
     * @param title The title of the dialog.
     * @param message The message of the dialog.
     * @param positiveButtonText The text of the "OK" button.
     * @param negativeButtonText The text of the "Cancel" button.
     * @return A new instance of the ConfirmationDialog.
     */
    public static ConfirmationDialog newInstance(int actionId, String title,
            CharSequence message, String positiveButtonText, String negativeButtonText) {
        // Arguments go in the Bundle so they survive the fragment being recreated. onCreateDialog
        // reads them back by the same keys.
        ConfirmationDialog dialog = new ConfirmationDialog();
        Bundle args = new Bundle();
        args.putInt("actionId", actionId);
        args.putString("title", title);
        args.putCharSequence("message", message);
        args.putString("positive", positiveButtonText);
        args.putString("negative", negativeButtonText);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A cancel, such as back or an outside touch, is reported as the negative button.
        finishDialog(DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getCharSequence("message"))
                .setPositiveButton(args.getString("positive"), mOnClickListener)
                .setNegativeButton(args.getString("negative"), mOnClickListener)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A dismissal with no prior click or cancel is also reported as negative, unless the
        // activity is only being recreated. The caller receives at most one result.
        if (!mDialogFinished
                && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            finishDialog(DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart(), which shows the dialog, so the message view exists.
        // LinkMovementMethod makes links in the message clickable.
        View view = getDialog().findViewById(android.R.id.message);
        if (view instanceof TextView) {
            ((TextView) view).setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
