/*
 * Shows a single-choice dialog of app tray sort modes and converts between the SortMode enum and
 * positions in the apptray_search_mode_labels string array, matching each array entry against the
 * per-mode label string resources. newInstance turns the current mode into an index and stores it
 * in the arguments bundle under "selectedRadioButtonIndex". onCreateDialog reads that index to
 * pre-check an item. Tapping an item sends the tapped index back under the same key with the
 * SET_SORT_MODE action code, and convertIndexToSortMode turns such an index back into a mode.
 */
package com.velnenor.home.apptray;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.R;

/**
 * A DialogFragment for sort mode selection.
 */
public final class AppTraySortModeDialogFragment extends HomeDialogFragment {

    /**
     * Maps a label index back to a mode by comparing the label at that position with the
     * most-used, alphabetical and recently-installed label strings in turn. Any label matching
     * none of them yields OWN_ORDER, so only the text of the entries decides the result, not their
     * order in the array.
     */
    public static AppTrayPreferenceManager.SortMode convertIndexToSortMode(
            final int index, Context context) throws IllegalArgumentException {
        Resources resources = context.getResources();
        String[] sortModes = resources.getStringArray(R.array.apptray_search_mode_labels);
        // An index of -1 or the array length is rejected before the array is read.
        if (index < 0 || index >= sortModes.length) {
            throw new IllegalArgumentException("Illegal sort mode index.");
        }

        return sortModes[index]
                .equals(resources.getString(R.string.home_app_tray_sort_mode_dialog_most_used_sort_mode_txt)) ?
                AppTrayPreferenceManager.SortMode.MOST_USED :
                sortModes[index].equals(
                        resources.getString(R.string.home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt)) ?
                        AppTrayPreferenceManager.SortMode.ALPHABETICAL :
                        sortModes[index].equals(
                                resources.getString(R.string.home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt)) ?
                                AppTrayPreferenceManager.SortMode.RECENTLY_INSTALLED :
                                AppTrayPreferenceManager.SortMode.OWN_ORDER;
    }

    /**
     * Linear search returning the first position whose label equals target, or -1 when none
     * matches, so duplicate labels resolve to the earliest one.
     */
    private static int findIndex(final String[] values, final String target) {
        for (int i = 0, length = values.length; i < length; ++i) {
            if (values[i].equals(target)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Factory method used to instantiate this dialog.
     *
     * @param sortMode The selected {@link com.velnenor.home.apptray.AppTrayPreferenceManager.SortMode sort mode}
     * @return An instance of {@link com.velnenor.home.apptray.AppTraySortModeDialogFragment}
     * @throws IllegalArgumentException
     */
    public static AppTraySortModeDialogFragment newInstance(final AppTrayPreferenceManager.SortMode sortMode, Context context) {
        AppTraySortModeDialogFragment fragment = new AppTraySortModeDialogFragment();
        int selectedSortModeIndex;

        Resources resources = context.getResources();
        String[] sortModes = resources.getStringArray(R.array.apptray_search_mode_labels);
        // Each case looks up its mode's label string and finds where it sits in the array; for
        // example, if alphabetical is the second entry, ALPHABETICAL gives index 1.
        switch (sortMode) {
            case MOST_USED:
                selectedSortModeIndex = findIndex(sortModes, resources.getString(
                        R.string.home_app_tray_sort_mode_dialog_most_used_sort_mode_txt));
                break;
            case ALPHABETICAL:
                selectedSortModeIndex = findIndex(sortModes, resources.getString(
                        R.string.home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt));
                break;
            case RECENTLY_INSTALLED:
                selectedSortModeIndex = findIndex(sortModes, resources.getString(
                        R.string.home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt));
                break;
            case OWN_ORDER:
                selectedSortModeIndex = findIndex(sortModes, resources.getString(
                        R.string.home_app_tray_sort_mode_dialog_own_order_sort_mode_txt));
                break;
            default:
                selectedSortModeIndex = -1;
                break;
        }

        // A value of -1 comes either from the default branch or from a mode whose label is absent
        // from the array, and both cases throw rather than store an index that matches no item.
        if (selectedSortModeIndex == -1) {
            throw new IllegalArgumentException("Illegal sort mode.");
        }

        Bundle bundle = new Bundle();
        bundle.putInt("selectedRadioButtonIndex", selectedSortModeIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Expects arguments written by newInstance, the only shown code that sets this key.
        final int checkedItem = getArguments().getInt("selectedRadioButtonIndex");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.home_app_tray_sort_mode_dialog_title_txt)
                .setSingleChoiceItems(
                        R.array.apptray_search_mode_labels, checkedItem, (dialog, which) -> {
                            // The response reuses the argument key, so the receiver can pass the
                            // index straight to convertIndexToSortMode.
                            int action = DialogFactory.Action.SET_SORT_MODE.mDialogActionCode;
                            Bundle responseBundle = new Bundle();
                            responseBundle.putInt("selectedRadioButtonIndex", which);
                            notifyDialogButtonClicked(action, responseBundle);
                            // Choosing an item both reports it and closes the dialog, while cancel
                            // closes it without notifying.
                            dialog.dismiss();
                        })
                .setNegativeButton(R.string.gui_cancel_txt, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
