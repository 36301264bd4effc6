/*
 * Switches the home screen between desktop and app tray by driving both objects through a fixed
 * sequence of calls and returning whichever becomes the current MainViewResident. Showing the tray
 * hides the desktop first, then starts the tray presenter and either animates the tray in or shows
 * it at once; showing the desktop pauses and closes the tray and shows the desktop last. Both
 * paths of each switch end in the same state: the animated path defers the resume or stop steps
 * and the window-opacity change to the animation's finish runnable, while the unanimated path runs
 * them immediately.
 */
package com.velnenor.home;

import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.mainview.MainViewResident;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * Simple class to make switching between desktop and apptray easier and reusable.
 */
public final class MainViewSwitcher {

    private final Desktop mDesktop;
    private final AppTray mAppTray;

    public MainViewSwitcher(Desktop desktop, AppTray appTray) {
        mDesktop = desktop;
        mAppTray = appTray;
    }

    public final MainViewResident setAppTray(boolean animate) {
        // A pending drop animation on the desktop transfer view is cancelled before either switch,
        // then the desktop is hidden before the tray is prepared.
        mDesktop.mTransferView.cancelDropAnimationIfNeeded();
        mDesktop.hide(animate);
        AppTray appTray = mAppTray;
        appTray.mAppTrayView.mAppTraySearchView.mStartedFromState = 0;
        appTray.abortAnimations();
        appTray.mFragmentHandler.showStatusBar(false);
        // The dim layer is shown only when background dimming is enabled and a live wallpaper is
        // set, the case in which the wallpaper manager supplies no blurred bitmap.
        appTray.mBlurredWallpaperView.setDimVisibility(appTray.mBackgroundDimmingEnabled
                && appTray.mHomeWallpaperManager.isLiveWallpaperCurrentlySet());
        appTray.mAppTrayPresenter.onStart();
        appTray.setSearchAsStartPage(false);
        appTray.mAppTrayView.initAppTraySearchPosition();
        appTray.mAppTrayView.setTouchEnabled(true);
        // Animated show: the tray slides from 20% of its height to 0 over 200 ms while its
        // descendants fade from 0 to 1; for a tray 1000 px high it starts at y = 200.
        if (animate) {
            appTray.mShowHideAnim = new HomeAnimationUtils.ShowHideAnimation(appTray.mAppTrayView, 200L, true,
                    appTray.mKeyboardFocusManager);
            appTray.mShowHideAnim.setY(appTray.mAppTrayView.getHeight() * 0.2F, 0.0F);
            appTray.mShowHideAnim.setDescendantAlpha(0.0F, 1.0F);
            appTray.mShowHideAnim.setInterpolator(AppTray.APPTRAY_ANIM_SHOW_MOVE_INTERPOLATOR);
            appTray.mShowHideAnim.getDescendantAlpha().setInterpolator(AppTray.ALPHA_SHOW_INTERPOLATOR);
            appTray.mShowHideAnim.setVisibleOnStart();
            appTray.mShowHideAnim.setRunnableOnFinish(() -> {
                // As the unanimated show: resumed, focused and opaque once fully visible.
                appTray.onResume();
                appTray.initFocus(false);
                appTray.mFragmentHandler.setWindowOpaque(true);
                appTray.mShowHideAnim = null;
            });
            appTray.mScene.addTask(appTray.mShowHideAnim);
            // The blurred wallpaper is made visible right away, so the tray fades in over it
            // rather than waiting for the animation to finish.
            appTray.mFragmentHandler.setBlurredWallpaperVisibility(true);
        } else {
            // Unanimated show: the tray is resumed and focused immediately, and its position and
            // alpha are set explicitly to fully visible at 0 so values left by an earlier
            // animation do not persist.
            appTray.onResume();
            appTray.initFocus(false);
            appTray.mScene.findById(R.id.dropzone).setVisible(false);
            appTray.mAppTrayView.setVisible(true);
            appTray.mAppTrayView.setPosition(0.0F, 0.0F);
            appTray.mAppTrayView.setDescendantAlpha(1.0F);
            appTray.mBlurredWallpaperView.cancelAnimations();
            appTray.mBlurredWallpaperView.setDescendantAlpha(1.0F);
            appTray.mBlurredWallpaperView.setVisible(true);
            appTray.mFragmentHandler.setWindowOpaque(true);
        }
        appTray.mScene.invalidate();
        return mAppTray;
    }

    public final MainViewResident setDesktop(boolean animate) {
        mDesktop.mTransferView.cancelDropAnimationIfNeeded();
        AppTray appTray = mAppTray;
        appTray.abortAnimations();
        // A tray still in transfer mode leaves it before being paused and closed.
        if (appTray.mTransferView.isInTransfer()) {
            appTray.mAppTrayPresenter.exitTransferMode(false);
        }
        appTray.onPause();
        appTray.mAppTrayPresenter.closeFolders();
        appTray.mAppTrayView.setTouchEnabled(false);
        // Animated hide: the tray slides from 0 to its hide target while fading from 1 to 0; the
        // blurred wallpaper and dropzone are hidden at once, but stopping, closing and making the
        // window transparent wait for the finish runnable.
        if (animate) {
            appTray.mShowHideAnim = new HomeAnimationUtils.ShowHideAnimation(appTray.mAppTrayView, 200L, false,
                    appTray.mKeyboardFocusManager);
            appTray.mShowHideAnim.setY(0.0F, appTray.getHideAnimationTargetPosition());
            appTray.mShowHideAnim.setInterpolator(AppTray.APPTRAY_ANIM_HIDE_MOVE_INTERPOLATOR);
            appTray.mShowHideAnim.setDescendantAlpha(1.0F, 0.0F);
            appTray.mShowHideAnim.getDescendantAlpha().setInterpolator(AppTray.ALPHA_HIDE_INTERPOLATOR);
            appTray.mShowHideAnim.setRunnableOnFinish(() -> {
                // As the unanimated hide: stopped, reset and hidden once faded out.
                appTray.mAppTrayPresenter.onStop();
                appTray.onClose();
                appTray.mFragmentHandler.setWindowOpaque(false);
                appTray.mAppTrayView.setVisible(false);
                // Alpha is restored to 1 after the tray is hidden, so the next unanimated show
                // does not start from a faded state.
                appTray.mAppTrayView.setDescendantAlpha(1.0F);
                appTray.mShowHideAnim = null;
            });
            appTray.mScene.addTask(appTray.mShowHideAnim);
            appTray.mFragmentHandler.setBlurredWallpaperVisibility(false);
            appTray.mScene.findById(R.id.dropzone).setVisible(false);
        } else {
            appTray.mAppTrayPresenter.onStop();
            appTray.onClose();
            appTray.mBlurredWallpaperView.cancelAnimations();
            appTray.mBlurredWallpaperView.setVisible(false);
            appTray.mBlurredWallpaperView.setDescendantAlpha(1.0F);
            appTray.mFragmentHandler.setWindowOpaque(false);
            appTray.mScene.findById(R.id.dropzone).setVisible(false);
            appTray.mAppTrayView.setVisible(false);
            appTray.mAppTrayView.setDescendantAlpha(1.0F);
        }
        appTray.mScene.invalidate();
        // The desktop is shown last, after the tray has been closed or its hide animation has been
        // queued.
        mDesktop.show(animate);
        return mDesktop;
    }
}
