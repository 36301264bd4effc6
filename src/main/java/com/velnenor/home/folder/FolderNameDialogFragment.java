/*
 * Text-input dialog for naming a folder that reports the entered name with the action code it was
 * created with. newInstance stores the action code, title and starting text as arguments, and
 * onCreateDialog wraps a single prefilled EditText in an alert dialog. The Done button and the
 * keyboard's Done action both dismiss the dialog and then send the current text; Cancel only
 * dismisses.
 */
package com.velnenor.home.folder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.R;

/**
 * A {@link android.app.DialogFragment} representing a folder name input dialog.
 */
public final class FolderNameDialogFragment extends HomeDialogFragment implements
        TextView.OnEditorActionListener {

    private EditText mEditText;

    /**
     * Static constructor for a new folder name input dialog.
     *
     * @param actionId The action for this dialog
     * @param name The name to show in the text field
     * @return A new dialog
     */
    public static FolderNameDialogFragment newInstance(int actionId, String name) {
        FolderNameDialogFragment dialog = new FolderNameDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("actionId", actionId);
        bundle.putInt("titleId", R.string.home_folder_dialog_folder_name_txt);
        // The same "message" key holds the starting text here, the saved text in
        // onSaveInstanceState and the result in notifyNameChange.
        bundle.putString("message", name);
        dialog.setArguments(bundle);
        return dialog;
    }

    /**
     * Sends the entered name together with the dialog action.
     */
    private void notifyNameChange() {
        // The action code from newInstance goes back with a fresh bundle that holds only the
        // entered text.
        int actionId = getArguments().getInt("actionId");
        Bundle args = new Bundle();
        String name = mEditText.getText().toString();
        args.putString("message", name);
        notifyDialogButtonClicked(actionId, args);
    }

    final void dismissAndNotifyNameChange() {
        dismiss();
        notifyNameChange();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId = getArguments().getInt("titleId");
        // After recreation the saved text wins over the original name, so edits are kept.
        String message = savedInstanceState == null ? getArguments().getString("message")
                : savedInstanceState.getString("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(titleId)
                .setPositiveButton(R.string.gui_done_txt,
                        (dialogInterface, which) -> dismissAndNotifyNameChange())
                .setNegativeButton(R.string.gui_cancel_txt, new CancelClickListener(this));
        AlertDialog dialog = builder.create();

        mEditText = new EditText(getActivity());
        // Plain text input that capitalizes sentence starts; selectAll lets the first keystroke
        // replace the whole name.
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        mEditText.setText(message);
        mEditText.selectAll();

        int padding = getActivity().getResources()
                .getDimensionPixelSize(R.dimen.folder_dialog_padding);
        // Padding on the left, top and right but none at the bottom.
        dialog.setView(mEditText, padding, padding, padding, 0);
        mEditText.requestFocus();

        // Asks for the soft keyboard to show with the dialog so the name can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mEditText.setOnEditorActionListener(this);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The EditText is detached from the dialog's layout and the field cleared, so
        // onSaveInstanceState skips it after dismissal.
        ViewGroup parent = (ViewGroup) mEditText.getParent();
        parent.removeView(mEditText);
        mEditText = null;

        super.onDismiss(dialog);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
            dismiss();
            notifyNameChange();
            // True consumes the Done action; other actions return false and get default handling.
            return true;
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mEditText != null) {
            outState.putString("message", mEditText.getText().toString());
        }
    }
}
