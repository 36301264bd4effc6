/*
 * Builds the confirmation dialog for disabling an application. newInstance stores the action id,
 * label, package and app name through the base helper. onCreateDialog reads these back and builds
 * a title with the icon and an info button. The disable button reports the package and app name
 * under the action id through notifyDialogButtonClicked. The cancel button only closes the dialog.
 */
package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

/**
 * Class that displays a disable/cancel dialog for disabling an application.
 */
public final class DisableApplicationDialogFragment extends AppInfoDialogFragment {

    /**
     * Creates the dialog fragment for confirming disabling an application.
     *
     * @param sourceActionId
     * @param appLabel
     * @param applicationPackageName
     * @param appName
     * @return the constructed dialog fragment.
     */
    public static DisableApplicationDialogFragment newInstance(int sourceActionId,
            String appLabel, String applicationPackageName, String appName) {
        // The values travel in the fragment arguments, not in fields, so they are still there when
        // the fragment is recreated and onCreateDialog reads them again.
        DisableApplicationDialogFragment disableAppDialog = new DisableApplicationDialogFragment();
        Bundle args = getDialogArgumentsBundle(sourceActionId, appLabel, applicationPackageName,
                appName);
        disableAppDialog.setArguments(args);
        return disableAppDialog;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        final String appLabel = getArguments().getString("appLabel");
        final String applicationPackageName = getArguments().getString("applicationPackageName");
        final String appName = getArguments().getString("appName");
        // The icon is null if the package is not found; createAppInfoTitle then hides the icon
        // view.
        Drawable icon = getIconDrawable(getActivity(), applicationPackageName);

        View dialogTitleView = createAppInfoTitle(getActivity(), appLabel, icon,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View infoIcon) {
                        // The dialog closes first, then the app details screen for the same
                        // package opens through the package handler.
                        dismiss();
                        HomeApplication.getPackageHandler(getActivity())
                                .startAppDetailsActivity(applicationPackageName);
                    }
                });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.home_disable_dialog_content_txt))
                .setPositiveButton(R.string.gui_disable_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The fragment does not disable the app itself; it only reports the
                        // choice, and the action id lets the listener tell which dialog answered.
                        notifyDialogButtonClicked(actionId,
                                getResponseBundle(applicationPackageName, appName));
                    }
                })
                .setNegativeButton(R.string.gui_cancel_txt, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling sends no notification, so the listener hears only about
                        // confirmations.
                        dialog.dismiss();
                    }
                })
                .setCustomTitle(dialogTitleView);
        return builder.create();
    }
}
