package com.velnenor.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

/**
 * Displays a message notifying the user that the system application cannot be uninstalled.
 */
public class NonUninstallableAppInfoDialogFragment extends AppInfoDialogFragment {

    /**
     * Creates a new instance of this dialog fragment.
     * @param actionId action Id used to notify when button is clicked
     * @param appLabel Label for the application
     * @param appPackageName package name of the application
     * @param appName name of the application, returned in the response bundle
     * @param isShortcut true if this is for a shortcut, false if for an application
     * @return instance of this dialog fragment
     */
    public static NonUninstallableAppInfoDialogFragment newInstance(int actionId, String appLabel,
            String appPackageName, String appName, boolean isShortcut) {

        NonUninstallableAppInfoDialogFragment fragmentDialog =
                new NonUninstallableAppInfoDialogFragment();

        // onCreateDialog reads "isShortcut" back under this same key, so keep the two in sync.
        Bundle args = getDialogArgumentsBundle(actionId, appLabel, appPackageName, appName);
        args.putBoolean("isShortcut", isShortcut);
        fragmentDialog.setArguments(args);
        return fragmentDialog;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final int actionId = getArguments().getInt("actionId");
        final String appLabel = getArguments().getString("appLabel");
        String appName = getArguments().getString("appName");
        final String packageName = getArguments().getString("applicationPackageName");

        // For shortcuts an alternate info label is displayed in the content of the dialog.
        boolean isShortcut = getArguments().getBoolean("isShortcut");
        int infoTextResourceId;
        if (isShortcut) {
            infoTextResourceId = R.string.home_app_info_dialog_shortcut_txt;
        } else {
            infoTextResourceId = R.string.home_app_info_dialog_content_txt;
        }

        // With no package name, no custom title is built, and the dialog falls back to the plain
        // title from setTitle.
        View appInfoTitle = null;
        if (packageName != null) {
            Drawable icon = getIconDrawable(getActivity(), packageName);
            appInfoTitle = createAppInfoTitle(getActivity(), appLabel, icon, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The user pushed the App Info button in the title. Open the App Info page for
                    // the application.
                    dismiss();
                    getActivity().startActivity(getAppInfoIntent(packageName));
                }
            });
        }

        // A non-null custom title replaces the text title set by setTitle.
        return new AlertDialog.Builder(getActivity())
        .setTitle(appLabel)
        .setMessage(infoTextResourceId)
        .setPositiveButton(R.string.gui_ok_txt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // The response carries the package and app name so the listener can tell which
                // item the OK was pressed for.
                notifyDialogButtonClicked(actionId,
                        AppInfoDialogFragment.getResponseBundle(packageName, appName));
            }
        })
        .setCustomTitle(appInfoTitle)
        .create();
    }
}
