/*
 * Shows a yes/no dialog asking whether to apply the wallpaper when leaving the customization UI,
 * and reports the answer. newInstance stores the dialog's action code and the caller's closing
 * action in the fragment arguments. onCreateDialog reads them back, so they survive fragment
 * re-creation. Each button sends both values, plus an apply flag, to the inherited
 * notifyDialogButtonClicked.
 */
package com.velnenor.home.desktop.cui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.R;

public final class ApplyWallpaperWhenExitingCUIDialogFragment extends HomeDialogFragment {
  public static ApplyWallpaperWhenExitingCUIDialogFragment newInstance(int closingAction) {
    ApplyWallpaperWhenExitingCUIDialogFragment frag = new ApplyWallpaperWhenExitingCUIDialogFragment();
    Bundle args = new Bundle();
    args.putInt("actionId", DialogFactory.Action.APPLY_WALLPAPER_ON_EXIT_DIALOG.mDialogActionCode);
    args.putInt("closingAction", closingAction);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    final int actionId = args.getInt("actionId");
    final int closingAction = args.getInt("closingAction");
    AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.home_wallpaper_apply_on_back_or_home_title)
            .setMessage(R.string.home_wallpaper_apply_on_back_or_home_body)
            .setCancelable(false)
            .setPositiveButton(R.string.home_cui_grid_size_apply_button_txt,
                    (dialog1, which) -> notifyDialogButtonClicked(actionId, closingAction, true))
            .setNegativeButton(R.string.gui_no_txt,
                    (dialog1, which) -> notifyDialogButtonClicked(actionId, closingAction, false))
            .create();
    // Together with setCancelable(false), this stops the back key and outside touches from closing
    // the dialog, so the user has to answer with one of the two buttons.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  /**
   * Packs the closing action and the apply flag into a result bundle under the keys
   * "closingAction" and "apply", then hands it to the inherited overload together with the action
   * id.
   */
  private void notifyDialogButtonClicked(int actionId, int closingAction, boolean apply) {
    Bundle result = new Bundle();
    result.putInt("closingAction", closingAction);
    result.putBoolean("apply", apply);
    notifyDialogButtonClicked(actionId, result);
  }
}
