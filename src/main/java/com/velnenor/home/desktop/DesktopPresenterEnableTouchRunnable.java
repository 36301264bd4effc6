package com.velnenor.home.desktop;

import com.velnenor.home.cui.CuiGridView;

/**
 * Instance of this class handle enabling viewGrid-touch.
 */
final class DesktopPresenterEnableTouchRunnable implements Runnable {

    private final DesktopPresenter mPresenter;
    private final CuiGridView mView;

    /**
     * This runnable class handle enabling of touch to viewGrid.
     * @param presenter to handle desktop presenter
     * @param gridView viewGrid to enable touch
     */
    DesktopPresenterEnableTouchRunnable(DesktopPresenter presenter, CuiGridView gridView) {
        mPresenter = presenter;
        mView = gridView;
    }

    @Override
    public void run() {
        DesktopPresenter desktopPresenter = mPresenter;
        CuiGridView viewGrid = mView;

        // Grid dividers are turned back on only in the CUI preview submenu state, but touch is
        // enabled in every state.
        if (desktopPresenter.isInCuiPreviewSubMenuState()) {
            desktopPresenter.mDesktopView.enableGridDividersIfNeeded();
        }
        viewGrid.mTouchAreaEnabled = true;
    }

}
