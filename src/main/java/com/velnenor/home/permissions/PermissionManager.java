package com.velnenor.home.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;

import com.velnenor.home.DialogActionResultHandler;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.R;
import com.velnenor.home.badge.NotificationListener;

/**
 * Handles runtime permission requests and the dialogs shown for denied permissions.
 */
public final class PermissionManager implements DialogActionResultHandler.DialogActionListener {

    private static final String HOME_NOTIFICATION_LISTENER_COMPONENT_NAME =
            "com.velnenor.home/" + NotificationListener.class.getName();

    private static final String TAG = "PermissionManager";

    private final Context mContext;

    /**
     * Only the application context is held, so the static instance does not reference an Activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static PermissionManager sInstance;

    private PermissionsRequestResultListener mPermissionsRequestResultListener;

    /**
     * A call back which is called when a permission has been confirmed granted.
     */
    public interface PermissionsRequestResultListener {

        /**
         * Called when the permission has been granted to the application.
         */
        void onRequestGranted();
    }

    private PermissionManager(Context context) {
        mContext = context.getApplicationContext();

    }

    /**
     * Gets the permission manager instance.
     * @param context Context to get the application and settings from.
     * @return The instance of the permission manager.
     */
    public static synchronized PermissionManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PermissionManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Adds the home notification listener to the enabled notification listeners, once.
     */
    public static void enableNotificationAccessPermission(Context context) {
        SharedPreferences secureSettings =
                context.getSharedPreferences("app_secure_settings_prefs",
                        Context.MODE_PRIVATE);
        boolean isNotificationAccessSet =
                secureSettings.getBoolean("is_notification_access_set", false);
        if (!isNotificationAccessSet) {
            try {
                String s = Settings.Secure.getString(context.getContentResolver(),
                        "enabled_notification_listeners");
                if (s == null) {
                    s = "";
                }
                // The setting is a colon-separated list. "a/A" becomes "a/A:" followed by the home
                // component, while an empty or missing value becomes the component alone. An
                // existing entry is left untouched.
                if (!s.contains(HOME_NOTIFICATION_LISTENER_COMPONENT_NAME)) {
                    if (!s.isEmpty()) {
                        s += ":";
                    }
                    s += HOME_NOTIFICATION_LISTENER_COMPONENT_NAME;
                    Settings.Secure.putString(context.getContentResolver(),
                            "enabled_notification_listeners", s);
                }
            } catch (Exception e) {
            }
            secureSettings.edit().putBoolean("is_notification_access_set", true).apply();
        }
    }

    /**
     * Returns "" when the group is unknown or has no info. Callers then get an empty title line.
     */
    private static String getPermissionGroupLabel(PackageManager packageWrapper,
            String permissionGroupName) {
        String label = "";
        try {
            PermissionGroupInfo groupInfo =
                    packageWrapper.getPermissionGroupInfo(permissionGroupName, 0);
            if (groupInfo != null) {
                label = groupInfo.loadLabel(packageWrapper).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Invalid permission group: " + permissionGroupName);
        }
        return label;
    }

    /**
     * Parses the result from a permission dialog and returns a status based on the available
     * permission information. Example of valid results were
     * [ 'android.permission.FOO' 'android.permission.BAR']
     * [ GRANTED
     * [ DENIED, DENIED ]
     * [ GRANTED, DENIED ]
     *
     * @param permissions The requested permissions.
     * @param results The permissions result values.
     * @param permissionToSearch The permission to search.
     * @return GRANTED if it was granted, DENIED if explicitly denied or UNKNOWN (1) if the result
     *         is in an invalid state.
     */
    public static int getPermissionStatusFromResult(String[] permissions,
            int[] results, String permissionToSearch) {
        // Example: permissions [A, B] with results [GRANTED, DENIED] gives DENIED for B. Searching
        // C, an empty array, or a results array shorter than the match index gives 1. That value
        // is distinct from both GRANTED (0) and DENIED (-1).
        if (permissions.length > 0) {
            int index = -1;
            for (int i = 0; i < permissions.length; i++) {
                if (permissionToSearch.equals(permissions[i])) {
                    index = i;
                    break;
                }
            }
            if (index != -1 && results.length > index) {
                // Any result value other than GRANTED is reported as DENIED.
                return results[index] != PackageManager.PERMISSION_GRANTED
                        ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    /**
     * This method will be called from the activity when a permission result has been received by
     * Android.
     * @param permissionStatus The status of the requested permission.
     */
    public void handleCallToResultListener(int permissionStatus) {
        // The stored listener hears only about a grant.
        if (mPermissionsRequestResultListener != null) {
            if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                mPermissionsRequestResultListener.onRequestGranted();
            }
        }
        // Cleared after every result, granted or not, so each request notifies at most once.
        mPermissionsRequestResultListener = null;
    }

    /**
     * A method to handle the result if a permission has been denied and permanently denied.
     * @param permission The permission that was denied.
     */
    public void handleDeniedDialog(String permission) {
        // Does nothing without an attached active HomeFragment and Activity. In that case the
        // denial is silently dropped.
        HomeFragment fragment = HomeFragment.getActiveInstance();
        if (fragment != null && fragment.isAdded()) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                // After a denial, a false rationale flag is taken to mean "don't ask again" was
                // chosen. Only then is the settings dialog offered.
                boolean isPermissionPermanentlyDenied =
                        !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                if (isPermissionPermanentlyDenied) {
                    DialogFactory.Action action = DialogFactory.Action.CONFIRMATION_DIALOG;
                    // Skips showing when a dialog with this tag is already present, so repeated
                    // denials do not stack dialogs.
                    if (fragment.getFragmentManager().findFragmentByTag(action.mDialogTag)
                            == null) {
                        SpannableStringBuilder dialogMessage = new SpannableStringBuilder();
                        dialogMessage.append(mContext.getString(
                                R.string.psv_dialog_content_explaining_how_to_allow_permission_txt));
                        dialogMessage.append("\n\n");
                        String permissionDescription;
                        // Only READ_EXTERNAL_STORAGE and CALL_PHONE are supported. Any other
                        // permission throws.
                        switch (permission) {
                            case Manifest.permission.READ_EXTERNAL_STORAGE:
                                permissionDescription = mContext.getString(
                                        R.string.home_missing_permission_dialog_storage_rationale);
                                break;
                            case Manifest.permission.CALL_PHONE:
                                permissionDescription = mContext.getString(
                                        R.string.home_missing_permission_dialog_phone_rationale);
                                break;
                            default:
                                throw new IllegalArgumentException(
                                        "Unsupported permission: " + permission);
                        }

                        Spannable permissionItem = generatePermissionDeniedMessage(
                                mContext, permission, permissionDescription);
                        if (permissionItem != null) {
                            dialogMessage.append(permissionItem);
                        }
                        // The separator is appended even when the permission entry is null.
                        dialogMessage.append("\n\n");
                        dialogMessage.append(
                           mContext.getString(R.string.permission_dialog_message_go_to_settings_txt));

                        String title = mContext.getString(R.string.permission_dialog_title_continue_txt);
                        String positive = mContext.getString(
                                R.string.xl_server_setup_strings_dialog_allow_notification_access_button_txt);
                        String negative = mContext.getString(R.string.gui_cancel_txt);

                        ConfirmationDialog dialog = ConfirmationDialog.newInstance(
                                action.mDialogActionCode, title, dialogMessage, positive, negative);
                        // Registered before showing, so the button result reaches
                        // onDialogActionPerformed.
                        fragment.mDialogActionHandler.addDialogActionListener(action.mDialogActionCode, this);
                        DialogFactory.showDialog(action.mDialogTag, dialog);
                    }
                }
            }
        }
    }

    @Override
    public void onDialogActionPerformed(int actionId, Bundle data) {
        if (actionId == DialogFactory.Action.CONFIRMATION_DIALOG.mDialogActionCode) {
            // Negative, which ConfirmationDialog also reports for cancel and dismiss, does
            // nothing.
            if (data.getInt("button") == DialogInterface.BUTTON_POSITIVE) {
                HomeApplication.getPackageHandler(mContext)
                    .startAppDetailsActivity(mContext.getPackageName());
            }
        }
    }

    /**
     * Converts a permission to a text description. Also adds a line break under the text.
     *
     * @param context The application context.
     * @param permission The permission to describe
     * @param permissionDescription The description of the permission
     * @return A text string in the format:
     *
     *         Permission group label
     *         Permission description
     */
    static Spannable generatePermissionDeniedMessage(Context context,
            String permission, String permissionDescription) {
        // Stays null when the permission is unknown to the package manager. Callers must skip
        // null.
        Spannable message = null;
        try {
            String permissionGroup =
                    context.getPackageManager().getPermissionInfo(permission, 0).group;
            String titleStr =
                    PermissionManager.getPermissionGroupLabel(context.getPackageManager()
                            , permissionGroup);

            StringBuilder builder = new StringBuilder();
            builder.append(titleStr);
            builder.append('\n');
            builder.append(permissionDescription);
            StyleSpan boldStyle = new StyleSpan(android.graphics.Typeface.BOLD);
            message = new SpannableStringBuilder(builder);
            // The title is appended first, so start is 0 and exactly the label is bolded. An empty
            // label gives a zero-length span.
            int start = builder.indexOf(titleStr);
            message.setSpan(boldStyle, start, start + titleStr.length(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Invalid permission: " + e);
        }
        return message;
    }

    /**
     * Requests the given permission.
     * @param resultListener The listener to notify.
     * @param permission The given permission.
     * @param permissionRequestCode The permission request to report on.
     */
    public void requestPermission(
            PermissionsRequestResultListener resultListener,
            String permission, int permissionRequestCode) {
        // resultListener must be non-null when the permission is already granted, since it is
        // called synchronously with no dialog.
        boolean granted = (ContextCompat.checkSelfPermission(mContext, permission)
                == PackageManager.PERMISSION_GRANTED);

        if (granted) {
            // Permission granted already
            resultListener.onRequestGranted();
            return;
        }

        Activity activity = HomeFragment.getActiveActivity();
        // With no active activity nothing is requested and the listener is not stored, so it is
        // never called.
        if (activity != null) {
            // Only one pending listener is kept. A new request replaces the previous one.
            mPermissionsRequestResultListener = resultListener;
            ActivityCompat.requestPermissions(activity,
                    new String[] {permission}, permissionRequestCode);
        }
    }
}
