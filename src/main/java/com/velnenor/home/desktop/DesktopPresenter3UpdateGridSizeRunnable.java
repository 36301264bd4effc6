package com.velnenor.home.desktop;

/**
 * Runnable which updates grid size in model.
 */
final class DesktopPresenter3UpdateGridSizeRunnable implements Runnable {

    private final DesktopPresenter3 mTransitionListener;

    /**
     * Instance of DesktopPresenter3UpdateGridSizeRunnable will update grid size.
     * @param transitionListener whose presenter's model is updated.
     */
    DesktopPresenter3UpdateGridSizeRunnable(DesktopPresenter3 transitionListener) {
        mTransitionListener = transitionListener;
    }

    @Override
    public void run() {
        DesktopPresenter3 transitionListener = mTransitionListener;
        // Every run passes the same fixed flags, so repeated posts of this runnable all request
        // the same grid size update.
        transitionListener.mPresenter.mDesktopModel.updateGridSize(false, true, false);
    }

}
