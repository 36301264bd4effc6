/*
 * Static helpers that subclasses combine to build app-related confirmation dialogs. A subclass
 * stores its inputs with getDialogArgumentsBundle, reads them back when the dialog is created,
 * loads the icon with getIconDrawable and passes it to createAppInfoTitle for a custom title. When
 * the user confirms, it reports the result with getResponseBundle. getAppInfoIntent builds the
 * intent for the system App Info screen.
 */
package com.velnenor.home;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Partial implementation of a class for displaying system dialogs with an app title
 * and an info button.
 */
public class AppInfoDialogFragment extends HomeDialogFragment {

    /**
     * Creates a View object that contains the title with app icon, label text and info button.
     * @return View object for title.
     */
    protected static View createAppInfoTitle(Context context,
            String appLabel,
            Drawable appIcon,
            View.OnClickListener onInfoButtonClicked) {
        // Wrapping the context in a ContextThemeWrapper with the AppCompat style means the title
        // layout is inflated with that theme, whatever theme the calling context has.
        LayoutInflater inflater = LayoutInflater
                .from(new ContextThemeWrapper(context, R.style.AppCompatTheme));
        // The view is inflated with a null parent, so no parent layout params are applied; the
        // caller attaches it, for example as a custom dialog title.
        View dialogTitleView = inflater.inflate(R.layout.title_view_app_info_dialog, null);

        ImageView appIconView = (ImageView) dialogTitleView.findViewById(R.id.app_icon);
        // With no icon, the image view is hidden instead of left empty, and the content
        // description is set only when the icon is visible.
        if (appIcon != null) {
            appIconView.setImageDrawable(appIcon);
            appIconView.setContentDescription(appLabel);
        } else {
            appIconView.setVisibility(View.GONE);
        }

        TextView appTitleView = (TextView) dialogTitleView.findViewById(R.id.app_title);
        appTitleView.setText(appLabel);

        ImageView appInfoButton = (ImageView) dialogTitleView.findViewById(R.id.info_icon);
        appInfoButton.setOnClickListener(onInfoButtonClicked);
        return dialogTitleView;
    }

    /**
     * Returns null instead of throwing when the package name is not found, so callers must allow a
     * missing icon; createAppInfoTitle then hides the icon view.
     */
    protected static Drawable getIconDrawable(Context context, String packageName) {
        Drawable result = null;
        try {
            result = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // No icon found.
        }
        return result;
    }

    /**
     * These keys must match the keys that subclasses read in onCreateDialog, for example
     * "actionId" and "applicationPackageName".
     */
    protected static Bundle getDialogArgumentsBundle(int sourceActionId,
            String appLabel,
            String applicationPackageName,
            String appName) {
        Bundle args = new Bundle();
        args.putInt("actionId", sourceActionId);
        args.putString("appLabel", appLabel);
        args.putString("applicationPackageName", applicationPackageName);
        args.putString("appName", appName);
        return args;
    }

    /**
     * The response holds only the package and app name; the action id is passed separately to the
     * click notification.
     */
    protected static Bundle getResponseBundle(String applicationPackageName, String appName) {
        Bundle response = new Bundle();
        response.putString("applicationPackageName", applicationPackageName);
        response.putString("appName", appName);
        return response;
    }

    /** The intent that opens the system's App Info page of the package. */
    protected static Intent getAppInfoIntent(String packageName) {
        // The URI uses the "package" scheme with the package name as its scheme-specific part,
        // which is the form the app details settings action expects.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
    }
}
