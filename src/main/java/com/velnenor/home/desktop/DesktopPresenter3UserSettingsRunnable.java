package com.velnenor.home.desktop;

import com.velnenor.home.GoogleNowPage;

/**
 * Runnable which updates the UI to the state according to current user
 * settings, mode and current state.
 */
final class DesktopPresenter3UserSettingsRunnable implements Runnable {

    private final DesktopPresenter3 mTransitionListener;
    private final boolean mMovePages;
    private final boolean mFromEditMode;

    DesktopPresenter3UserSettingsRunnable(DesktopPresenter3 transitionListener,
            boolean movePages, boolean fromEditMode) {
        mTransitionListener = transitionListener;
        mMovePages = movePages;
        mFromEditMode = fromEditMode;
    }

    @Override
    public void run() {
        DesktopPresenter3 transitionListener = mTransitionListener;
        boolean movePages = mMovePages;
        boolean fromEditMode = mFromEditMode;

        boolean googleNowPageOnDesktopEnabled = transitionListener.mPresenter.mUserSettings
                .isGoogleNowPageOnDesktopEnabled();

        // Pages move to the right of the home page only when the caller asked for it and the
        // Google Now page is enabled in settings.
        if (googleNowPageOnDesktopEnabled && movePages) {
            transitionListener.mPresenter.mDesktopModel.moveAllPagesToRightSideOfHomePage();
        }

        // If Google Now page is not available, it must be disabled.
        boolean googleNowPageVisible = googleNowPageOnDesktopEnabled &&
                GoogleNowPage.getInstance(transitionListener.mPresenter.mContext).isAvailable();
        transitionListener.mPresenter.mPageIndicatorView
                .updateGoogleNowPageIndicatorVisibility(googleNowPageVisible);

        // The page count and scroll position come from the view and are read after the optional
        // page move above.
        transitionListener.mPresenter.updateNbrOfPages(transitionListener.mPresenter.mDesktopView
                .getPageCount(), transitionListener.mPresenter.mDesktopView
                .getAdjustedScrollPosition());

        // Only a return from edit mode touches the state. It forces state 1, or, if already there,
        // just refreshes the page indicator.
        if (fromEditMode) {
            // Go back to state 1 unless already in it, otherwise just refresh the page indicator
            if (transitionListener.mPresenter.mState != 1) {
                transitionListener.mPresenter.setState(1);
            } else {
                transitionListener.mPresenter.updatePageIndicatorVisibility();
            }
        }
    }

}
