package com.velnenor.home.desktop;

import com.velnenor.home.presenter.view.TouchListeningViewWrapper;

/**
 * Remembers whether a scrollable widget on the desktop consumed the current touch, so the
 * desktop does not also treat it as an up or down swipe.
 */
public final class DesktopTouchConsumedHandler
        implements TouchListeningViewWrapper.TouchConsumedListener {

    /**
     * Cleared by the desktop view before each touch is dispatched.
     */
    boolean mWasTouchOnScrollableConsumed;

    @Override
    public void onTouchOnScrollableConsumed() {
        mWasTouchOnScrollableConsumed = true;
    }
}
