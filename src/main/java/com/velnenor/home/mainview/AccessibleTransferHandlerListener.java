/*
 * Turns the drag view's transfer callbacks into spoken announcements: a started drag announces a
 * pick-up and an ended transfer announces a drop, while the other two callbacks do nothing. Both
 * announcements go through the scene's accessibility.
 */
package com.velnenor.home.mainview;

import android.view.accessibility.AccessibilityEvent;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.home.R;
import com.velnenor.home.transfer.TransferView;
import com.velnenor.home.transfer.Transferable;

/**
 * Tells accessibility users that an item was picked up and that the drag of the drag view ended.
 */
public final class AccessibleTransferHandlerListener implements TransferView.TransferViewListener {
    private final Scene mScene;

    public AccessibleTransferHandlerListener(Scene scene) {
        mScene = scene;
    }

    @Override
    public void onTransferStart(Transferable transferable) {
    }

    /**
     * The pick-up is announced here rather than in onTransferStart, so the announcement follows
     * the drag actually starting.
     */
    @Override
    public void onTransferDragStarted(Transferable transferable) {
        announce(R.string.home_accessibility_item_picked_up);
    }

    @Override
    public void onTransferEnd() {
        announce(R.string.home_accessibility_item_dropped);
    }

    @Override
    public void onTransferDropAnimationFinished() {
    }

    private void announce(int stringId) {
        Accessibility accessibility = mScene.getAccessibility();
        // With no accessibility or with it turned off, nothing is sent, so the callbacks stay
        // silent.
        if (accessibility != null && accessibility.isEnabled()) {
            accessibility.sendEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT,
                    mScene.getContext().getString(stringId));
        }
    }
}
