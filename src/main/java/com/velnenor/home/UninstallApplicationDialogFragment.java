package com.velnenor.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

/**
 * Shows a dialog to confirm user wants to uninstall an application.
 */
public final class UninstallApplicationDialogFragment extends AppInfoDialogFragment {

    /**
     * Creates a new instance of the dialog.
     * @param actionId action id used to send back response
     * @param applicationTitle the name of the application that should be uninstalled
     * @param applicationPackageName the package name of the application that should be uninstalled
     * @param appName the application component name
     * @return a new instance of the dialog
     */
    public static UninstallApplicationDialogFragment newInstance(int actionId,
                                                                 String applicationTitle,
                                                                 String applicationPackageName,
                                                                 String appName) {
        // Values travel in the arguments bundle so they survive fragment recreation.
        UninstallApplicationDialogFragment frag = new UninstallApplicationDialogFragment();
        frag.setArguments(getDialogArgumentsBundle(actionId, applicationTitle,
                applicationPackageName, appName));
        return frag;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        final int actionId = getArguments().getInt("actionId");
        final String applicationTitle = getArguments().getString("appLabel");
        final String applicationPackageName = getArguments().getString("applicationPackageName");
        final String appName = getArguments().getString("appName");
        Drawable icon = getIconDrawable(activity, applicationPackageName);
        // Tapping the title closes this dialog and opens the app details screen for the package
        // instead of uninstalling.
        View appInfo = createAppInfoTitle(activity, applicationTitle, icon,
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                HomeApplication.getPackageHandler(getActivity())
                    .startAppDetailsActivity(applicationPackageName);
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.home_uninstall_dialog_content_txt))
                .setPositiveButton(R.string.gui_uninstall_txt, (dialog1, which) -> {
                    dialog1.dismiss();
                    // Only the uninstall button reports back, under actionId, with the package and
                    // component names. Cancel only dismisses, so no response is sent for it.
                    notifyDialogButtonClicked(actionId,
                            getResponseBundle(applicationPackageName, appName));
                })
                .setNegativeButton(R.string.gui_cancel_txt, (dialog1, which) -> dialog1.dismiss())
                .setCustomTitle(appInfo)
                .create();

        return dialog;
    }

}
