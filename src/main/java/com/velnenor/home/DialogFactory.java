package com.velnenor.home;

import android.app.DialogFragment;
import android.app.FragmentManager;

/**
 * Provides means to show a dialog fragment over the active home fragment.
 */
public final class DialogFactory {

    /**
     * Constants identifying the dialogs, each with the tag of the dialog and the code of the
     * response action.
     */
    public enum Action {
        /**
         * showDialog uses each tag to look up an existing fragment and block duplicates, so tags
         * must stay unique across constants.
         */
        DELETE_FOLDER("folderDeleteDialog", R.id.dialog_delete_folder_action),
        DELETE_PAGE("deletePageDialog", R.id.dialog_delete_page_action),
        DELETE_UNLOADABLE_APP("deleteUnloadableAppDialog", R.id.dialog_delete_unloadable_app),
        APP_ON_EXTERNAL_STORAGE("onExternalStorageDialog", R.id.dialog_app_on_external_storage),
        FOLDER_NAME("folderNameDialog", R.id.dialog_folder_name_action),
        UPGRADE_CHANGE_GRID_SIZE("upgradeChangeGridSizeDialog", R.id.dialog_upgrade_change_grid_size_action),
        CANNOT_CUSTOMIZE("cannotCustomizeDialog", R.id.dialog_cannot_customize_action),
        SET_SORT_MODE("setAppTraySortModeDialog", R.id.dialog_set_apptray_sort_mode_action),
        CONFIRMATION_DIALOG("confirmationDialog", R.id.dialog_confirmation_request),
        UNINSTALL_APP("uninstallAppDialog", R.id.dialog_uninstall_app),
        DISABLE_APP("disableAppDialog", R.id.dialog_disable_app),
        DISABLE_AND_UNINSTALL_UPDATED_APP("disableAndUninstallUpdatedAppDialog", R.id.dialog_disable_and_uninstall_updated_app),
        UNINSTALL_APP_UPDATES("uninstallAppUpdates", R.id.dialog_uninstall_updates),
        APPLY_WALLPAPER_ON_EXIT_DIALOG("applyWallpaperOnExitDialog", R.id.dialog_apply_wallpaper_on_exit_request),
        DISCARD_CROPPED_WALLPAPER("discardCroppedWallpaper", R.id.dialog_discard_cropped_wallpaper);

        // The tag associated with the dialog
        public final String mDialogTag;

        // The action code associated with the dialog
        public final int mDialogActionCode;

        /**
         * Constructor
         * @param dialogTag The tag associated with the dialog
         * @param dialogActionCode The code associated with the action
         */
        Action(String dialogTag, int dialogActionCode) {
            mDialogTag = dialogTag;
            mDialogActionCode = dialogActionCode;
        }
    }

    /**
     * Shows the dialog fragment over the active home fragment, if it is added and can show
     * dialogs and no fragment with the same tag is already present.
     *
     * @param dialogTag The tag associated with the dialog
     * @param dialog the dialog fragment to show.
     */
    public static void showDialog(String dialogTag, DialogFragment dialog) {
        // The dialog is dropped silently when there is no active fragment, it is not added, or
        // mCanShowDialogs is false. The caller gets no notice.
        HomeFragment activeFragment = HomeFragment.getActiveInstance();
        if (activeFragment != null && activeFragment.isAdded() && activeFragment.mCanShowDialogs) {
            FragmentManager fm = activeFragment.getFragmentManager();
            // A fragment with this tag is already present, so the new instance is discarded and a
            // second request does not stack dialogs.
            if (fm.findFragmentByTag(dialogTag) == null) {
                dialog.show(fm, dialogTag);
            }
        }
    }
}
