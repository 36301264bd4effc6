package com.velnenor.home;

/**
 * Cancels any open dialog and forwards a home button press to the main view of the fragment.
 */
final class HomeButtonPressedRunnable implements Runnable {

    private final HomeFragment fragment;
    private final boolean searchRequested;

    HomeButtonPressedRunnable(HomeFragment fragment, boolean searchRequested) {
        this.fragment = fragment;
        this.searchRequested = searchRequested;
    }

    @Override
    public void run() {
        HomeFragment homeFragment = fragment;
        // Does nothing once the main view is gone; an open dialog is cancelled before the press
        // reaches the main view.
        if (homeFragment.mMainView != null) {
            homeFragment.cancelOpenDialogIfNeeded();
            homeFragment.mMainView.onHomeButtonPressed(searchRequested);
        }
    }
}
