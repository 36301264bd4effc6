/*
 * Asks whether to throw away a wallpaper crop that is in progress when the customization UI is
 * being left. The closing action travels through the fragment arguments. Only the discard button
 * reports back, and it carries that closing action.
 */
package com.velnenor.home.desktop.cui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.R;

public final class DiscardCroppedWallpaperDialogFragment extends HomeDialogFragment {
  public static DiscardCroppedWallpaperDialogFragment newInstance(int closingAction) {
    DiscardCroppedWallpaperDialogFragment fragment = new DiscardCroppedWallpaperDialogFragment();
    Bundle args = new Bundle();
    args.putInt("actionId", DialogFactory.Action.DISCARD_CROPPED_WALLPAPER.mDialogActionCode);
    args.putInt("closingAction", closingAction);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle args = getArguments();
    final int actionId = args.getInt("actionId");
    final int closingAction = args.getInt("closingAction");
    AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(R.string.home_wallpaper_cropping_on_back_or_home_title)
            .setMessage(R.string.home_wallpaper_cropping_on_back_or_home_body)
            .setCancelable(false)
            .setPositiveButton(R.string.gui_cancel_txt, null)
            .setNegativeButton(R.string.gui_discard_txt, (dialog1, which) -> {
              Bundle result = new Bundle();
              result.putInt("closingAction", closingAction);
              notifyDialogButtonClicked(actionId, result);
            })
            .create();
    // With setCancelable(false) as well, neither outside touches nor the back key can dismiss the
    // dialog.
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }
}
