package com.velnenor.home.shortcut;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.UserHandle;
import android.util.Log;

import com.velnenor.home.IntentHandler;
import com.velnenor.home.R;
import com.velnenor.home.compat.LauncherActivityInfoCompat;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.CuiShortcutItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.PackageManagerUtils;

/**
 * Class used to create shortcuts from an intent.
 */
public final class ShortcutManager {

    private static final String TAG = "ShortcutManager";

    private final PackageHandler mPackageHandler;

    /** Context used to setup resources. */
    final Context mContext;

    /** A reference to the intent handler. */
    public IntentHandler mIntentHandler;

    /**
     * Creates a new shortcut manager.
     *
     * @param context the context used to setup resources
     * @param packageHandler the package handler
     */
    public ShortcutManager(Context context, PackageHandler packageHandler) {

        mContext = context;
        mPackageHandler = packageHandler;
    }

    /**
     * Failure is posted to the handler if one is given, otherwise reported on the calling thread.
     */
    static void notifyShortcutFailed(Handler handler, final OnShortcutCreatedListener resultListener) {
        if (handler != null) {
            handler.post(resultListener::onShortcutFailed);
        } else {
            resultListener.onShortcutFailed();
        }
    }

    /**
     * Creating a shortcut instance from an intent.
     * if this method does not return a shortcut it should be considered as a failure
     *
     * @param extras data from intent used to create shortcut
     * @param sourcePackage the package that provided the shortcut, used for the permission check
     *
     * @return - a newly created shortcut item instance
     */
    @SuppressLint("InlinedApi")
    final ShortcutItem createShortcutItemFromIntentExtras(Bundle extras,
            String sourcePackage) {

        // An intent that passes the permission check for sourcePackage takes the legacy path.
        // Otherwise, with an id on Android 7.1 or later, a pinned shortcut is registered. Anything
        // else returns null.
        final Intent intent = extras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT);
        final String id = extras.getString("ShortcutReceiver.SHORTCUT_ID");
        ShortcutItem shortcut = null;

        if (intent != null && PackageManagerUtils.hasPermissionForActivity(mContext, intent,
                sourcePackage)) {
            Parcelable iconParcelable = extras.getParcelable(Intent.EXTRA_SHORTCUT_ICON);
            // The instanceof test already rejects null. A non-Bitmap icon is ignored.
            Bitmap bitmap = iconParcelable != null && iconParcelable instanceof Bitmap
                    ? (Bitmap) iconParcelable : null;
            Bitmap bitmapIcon = bitmap != null
                    ? ShortcutUtils.createShortcutIcon(mContext, bitmap)
                    : null;
            String label = extras.getString(Intent.EXTRA_SHORTCUT_NAME);
            Parcelable iconResourceParcelable =
                    extras.getParcelable(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            Intent.ShortcutIconResource iconResource = iconResourceParcelable != null
                    && iconResourceParcelable instanceof Intent.ShortcutIconResource
                            ? (Intent.ShortcutIconResource) iconResourceParcelable
                            : null;
            // Without an icon resource, the icon package falls back to EXTRA_PACKAGE_NAME.
            String iconPackageName = iconResource != null
                    ? iconResource.packageName
                    : extras.getString(Intent.EXTRA_PACKAGE_NAME);
            String iconResourceName = iconResource != null
                    ? iconResource.resourceName
                    : null;
            shortcut = new ShortcutItem(iconPackageName, label, intent);
            shortcut.setShortcutData(bitmapIcon, iconPackageName, iconResourceName);
        } else if (id != null && CompatUtils.hasNougatMR1OrHigher()) {
            String packageName = extras.getString(Intent.EXTRA_PACKAGE_NAME);
            // An uninstalled package yields null, which callers treat as failure.
            if (!mPackageHandler.isPackageInstalled(packageName)) {
                Log.w(TAG, "The package " + packageName + " is not installed.");
                return null;
            }
            UserHandle user = extras.getParcelable(Intent.EXTRA_USER);
            // If registering the pinned shortcut fails, no item is created and null is returned.
            boolean result = mPackageHandler.addPinnedShortcut(id, packageName, user);
            if (result) {
                shortcut = new ShortcutItem(packageName, id, user);
            }
        }
        return shortcut;
    }

    /**
     * Installs a dynamic shortcut to the home screen.
     *
     * @param extras the extras from the install shortcut intent
     * @param desktopModel the desktop model
     * @param callback the callback for when the desktop changes have been applied
     *
     * @return the state of the creation attempts
     */
    public final CreationStatus installShortcut(
            Bundle extras, DesktopModel desktopModel, OnWriteCompletedCallback callback) {

        // When the key is missing, duplicates are allowed.
        boolean allowMultiplePlacement = extras.getBoolean("duplicate", true);
        ShortcutItem shortcut = createShortcutItemFromIntentExtras(extras, null);
        CreationStatus status;

        if (shortcut != null) {
            status = desktopModel.addShortcutToDesktop(
                    shortcut, allowMultiplePlacement, callback);
            // The label is stored on the shared enum constant, so the next result with the same
            // status overwrites it.
            status.mShortcutLabel = shortcut.mLabel;
        } else {
            status = CreationStatus.UNDEFINED_ERROR;
        }
        return status;
    }

    /**
     * Launches the activity used to create a shortcut.
     *
     * @param shortcut {@link CuiShortcutItem} with related information
     * @param resultListener the listener to notify when a shortcut is created
     * @param handler handler that should be used to post callbacks on, typically the UI thread
     */
    public final void launchCreateShortcutIntent(
            CuiShortcutItem shortcut, OnShortcutCreatedListener resultListener,
            Handler handler) {

        // With no intent handler, nothing is launched and the listener is not called.
        if (mIntentHandler == null) {
            Log.e(TAG, "Launching shortcut intent failed");
            return;
        }

        LauncherActivityInfoCompat info =
                shortcut.mConfigurationAppInfo != null
                        ? shortcut.mConfigurationAppInfo.getLauncherActivityCompat()
                        : null;

        // On Oreo and later with a config activity, launching goes through LauncherApps and needs
        // shortcut host permission.
        if (CompatUtils.hasOreoOrHigher() && info != null) {
            if (!mPackageHandler.hasShortcutHostPermission()) {
                Log.e(TAG, "Launching shortcut intent failed, "
                        + "ShortcutHostPermission not granted");
                return;
            }
            IntentSender intent = LauncherAppsCompat.getInstance(mContext)
                    .getShortcutConfigActivityIntent(info);
            // The unique request code routes the result back to this handler.
            int id = mIntentHandler.generateUniqueRequestCode();
            mIntentHandler.addActivityResultListener(
                    id, new ActivityResultHandler(
                            resultListener, handler, shortcut.mPackageName));
            mIntentHandler.startIntentSenderForResult(intent, id);
        } else {
            // Before Oreo, or without config activity info, the app's ACTION_CREATE_SHORTCUT
            // activity is started explicitly.
            Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
            String className = shortcut.mClassName;

            intent.setClassName(shortcut.mPackageName, className);
            int id = mIntentHandler.generateUniqueRequestCode();

            mIntentHandler.addActivityResultListener(
                    id, new ActivityResultHandler(
                            resultListener, handler, shortcut.mPackageName));

            mIntentHandler.launchActivityForResult(intent, id, "");
        }
    }

    /** States and corresponding messages for shortcut creation. */
    public enum CreationStatus {
        /** The shortcut was successfully added. */
        CREATED(R.string.home_shortcut_created_txt),
        /** The shortcut already exists, e.g. if it has already been added previously. */
        EXISTS(R.string.home_shortcut_already_exists_txt),
        /** No space on the desktop, no shortcut was added. */
        NO_SPACE(R.string.home_error_desktop_full_txt),
        /** An error occurred, no shortcut was added. */
        UNDEFINED_ERROR(0);

        /** The string resource associated with the state. */
        final int mMessageResourceId;

        /** The label of the created shortcut, if any. */
        String mShortcutLabel;

        /**
         * A resource id of 0, used by UNDEFINED_ERROR, means no message string. The label starts
         * empty.
         */
        CreationStatus(int messageResourceId) {
            mMessageResourceId = messageResourceId;
            mShortcutLabel = "";
        }
    }

    /** Result listener, called when a shortcut was created, or a shortcut failed to be created. */
    public interface OnShortcutCreatedListener {
        /** Shortcut was successfully created. */
        void onShortcutCreated(ShortcutItem shortcutItem);
        /** Shortcut creation failed. */
        void onShortcutFailed();
    }

    /**
     * Handler for activity result.
     */
    private final class ActivityResultHandler
            implements com.velnenor.home.ActivityResultHandler.ActivityResultListener {

        /**
         * The listener of this activity result.
         */
        private final OnShortcutCreatedListener mListener;

        /**
         * The handler used to post callback listeners on, typically UI thread.
         */
        private final Handler mHandler;

        /**
         * The package name of the app that the shortcut was created for.
         */
        private final String mSourcePackage;

        /**
         * Constructor.
         *
         * @param listener The listener of the activity result.
         * @param handler The handler that listeners should be posted to.
         * @param sourcePackage The package name of the source app, or null if
         *        unknown
         */
        ActivityResultHandler(
                OnShortcutCreatedListener listener, Handler handler, String sourcePackage) {
            mListener = listener;
            mHandler = handler;
            mSourcePackage = sourcePackage;
        }

        @Override
        @SuppressLint("NewApi")
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            Bundle extras = data != null ? data.getExtras() : null;
            Intent shortcutIntent = extras != null
                    ? (Intent) extras.getParcelable(Intent.EXTRA_SHORTCUT_INTENT)
                    : null;
            // This needs RESULT_OK and extras. A returned legacy intent must also pass
            // verifyIntentExtras, while a result with no intent skips that check.
            boolean ok = resultCode == Activity.RESULT_OK
                    && extras != null
                    && (shortcutIntent == null || ShortcutUtils.verifyIntentExtras(data));

            if (!ok) {
                notifyShortcutFailed(mHandler, mListener);
            } else {
                // The pin request is read from the result, and extras are rebuilt in
                // pinned-shortcut form with duplicates allowed. If there is no request, the
                // original extras are used.
                if (CompatUtils.hasOreoOrHigher() && shortcutIntent == null) {
                    LauncherAppsCompat launcherApps = LauncherAppsCompat
                            .getInstance(mContext);
                    LauncherApps.PinItemRequest request = launcherApps.getPinItemRequest(data);
                    if (request != null) {
                        extras = new Bundle();
                        ShortcutInfo shortcutInfo = request.getShortcutInfo();
                        extras.putBoolean("duplicate", true);
                        extras.putString(
                                "ShortcutReceiver.SHORTCUT_ID", shortcutInfo.getId());
                        extras.putString(
                                Intent.EXTRA_PACKAGE_NAME, shortcutInfo.getPackage());
                        extras.putParcelable(
                                Intent.EXTRA_USER, shortcutInfo.getUserHandle());
                        // The request is accepted before the item is created from the rebuilt
                        // extras.
                        request.accept();
                    }
                } else if (mSourcePackage != null) {
                    // The launching app's package replaces any package name in the returned
                    // extras.
                    extras.putString(Intent.EXTRA_PACKAGE_NAME, mSourcePackage);
                }

                final ShortcutItem shortcutItem =
                        createShortcutItemFromIntentExtras(extras, mSourcePackage);
                if (shortcutItem != null) {
                    // This uses the same delivery rule as notifyShortcutFailed: post to the
                    // handler if present, else call directly.
                    if (mHandler != null) {
                        mHandler.post(() -> mListener.onShortcutCreated(shortcutItem));
                    } else {
                        mListener.onShortcutCreated(shortcutItem);
                    }
                } else {
                    notifyShortcutFailed(mHandler, mListener);
                }
            }
        }
    }
}
