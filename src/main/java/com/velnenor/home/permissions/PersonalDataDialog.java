/*
 * Shows a read-only information dialog about personal data in search. onCreateDialog inflates a
 * fixed layout into a themed AlertDialog with a title and a single OK button. The dialog takes no
 * arguments, so newInstance only constructs it and nothing has to be restored when it is
 * recreated.
 */
package com.velnenor.home.permissions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.R;

/**
 * Simple dialog showing the personal data information for search.
 */
public final class PersonalDataDialog extends HomeDialogFragment {

    /**
     * Returns a new instance of PersonalDataDialog.
     */
    public static PersonalDataDialog newInstance() {
        return new PersonalDataDialog();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String title = getString(R.string.home_search_personal_data_dialog_title);
        final String ok = getString(R.string.gui_ok_txt);

        final Activity activity = getActivity();

        // A null parent is why InflateParams is suppressed. Without a parent, the layout's root
        // layout parameters are not applied by this inflate, and setView places the view
        // afterwards.
        View layout = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_personal_data, null);

        // The null click listener means OK only dismisses the dialog through AlertDialog's default
        // handling.
        return new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.DialogTheme))
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(ok, null)
                .create();
    }

}
