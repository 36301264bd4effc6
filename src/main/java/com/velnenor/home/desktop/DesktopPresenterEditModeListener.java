package com.velnenor.home.desktop;

import com.velnenor.flix.util.DynamicsTask;
import com.velnenor.home.statistics.GaTracking;

/**
 * Animation listener that disables edit mode in the desktop view when the animation starts,
 * and when it finishes turns off the backplate, ends user interaction and tracks the edit
 * mode event.
 */
final class DesktopPresenterEditModeListener extends DynamicsTask.Listener.Adapter {

    final DesktopPresenter presenter;

    DesktopPresenterEditModeListener(DesktopPresenter desktopPresenter) {
        super();
        presenter = desktopPresenter;
    }

    @Override
    public void onFinish() {
        DesktopPresenter desktopPresenter = presenter;
        desktopPresenter.mDesktopView.mEnableBackplate = false;
        desktopPresenter.mItemLocationManager.setUserInteracting(false);
        // Sent only after the animation finishes, so the uninstall count is the value at that
        // moment.
        GaTracking.sendEvent(desktopPresenter.getTrackingCategory(), "EditMode", "",
                desktopPresenter.mTrackUninstallCount);
    }

    @Override
    public void onStart() {
        // Edit mode is switched off in the view as soon as the animation starts, before the
        // backplate is turned off at the finish.
        presenter.mDesktopView.disableEditMode();
    }
}
