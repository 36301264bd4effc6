package com.velnenor.home;

import android.app.Activity;

import com.velnenor.home.model.UserPackage;

/**
 * Gives the screens access to the fragment and the activity that host them: the window, the
 * status bar, the orientation, the open dialog and the switching between desktop and app tray.
 */
public interface FragmentHandler {

    /**
     * @return the hosting activity, or null while the fragment is detached.
     */
    Activity getActivityContext();

    /**
     * Locks the orientation to portrait, or releases the lock.
     */
    void lockOrientationToPortrait(boolean lock);

    /**
     * Finishes the hosting activity.
     */
    void finish();

    /**
     * Cancels the dialog that is open, if any.
     */
    void cancelOpenDialogIfNeeded();

    /**
     * @return true if a dialog is open.
     */
    boolean hasOpenDialog();

    /**
     * Makes the window opaque, or transparent so the wallpaper shows through.
     */
    void setWindowOpaque(boolean opaque);

    /**
     * Shows or hides the blurred wallpaper.
     */
    void setBlurredWallpaperVisibility(boolean visible);

    /**
     * @return true if the desktop is shown.
     */
    boolean isDesktopShown();

    /**
     * Shows the desktop.
     */
    void showDesktop();

    /**
     * Shows the app tray.
     */
    void showAppTray();

    /**
     * Opens the widgets menu with the widgets of a package.
     */
    void openCuiWidgetsMenuForPackage(UserPackage userPackage);

    /**
     * Shows or hides the status bar.
     */
    void showStatusBar(boolean visible);

    /**
     * @return the time in ms of the last change of the status bar visibility.
     */
    long getStatusBarVisibilityChangeTimeMs();

    /**
     * @return true if the status bar is shown.
     */
    boolean isStatusBarShown();

    /**
     * @return true if home is shown in multi window mode.
     */
    boolean isHomeInMultiWindowMode();
}
