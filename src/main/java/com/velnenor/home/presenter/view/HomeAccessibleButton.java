package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.accessibility.Accessibility;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.home.HomeAccessibility;

/**
 * An accessible button that splits releases into onRelease and onCancel, and whose click sound can
 * be turned off.
 */
public class HomeAccessibleButton extends AccessibleButton {

    public boolean mClickSoundEnabled = true;
    public boolean mBelongsToWidget = false;

    public HomeAccessibleButton(Scene scene) {
        super(scene);
    }

    private boolean mTouchCancelled;

    /**
     * mTouchCancelled holds whether the last action seen was a cancellation, and onRelease reads
     * it to choose between onCancel and onRelease.
     */
    @Override
    public final boolean onTouch(int action, boolean inside, float x, float y, TouchEvent event) {
        // 13 is the touch cancellation action
        mTouchCancelled = action == 13;
        return super.onTouch(action, inside, x, y, event);
    }

    @Override
    public final void onPress(float x, float y) {
        super.onPress(x, y);
        onPress();
    }

    public void onPress() {
        // Override this method instead of onPress(float, float) to ignore position.
        // Note that this callback does not indicate press cancellations.
    }

    @Override
    public final void onRelease(float x, float y) {
        super.onRelease(x, y);
        if (mTouchCancelled) {
            onCancel();
        } else {
            onRelease();
        }
    }

    public void onRelease() {
        // Override this method instead of onRelease(float, float) to ignore position.
        // A release is always preceded by a press, and it is not cancelled.
    }

    public void onCancel() {
        // Will be called when the release event corresponds to a touch cancellation.
    }

    @Override
    public final void hoverEnter() {
        Accessibility accessibility = getAccessibility();
        // The widget flag is set before super.hoverEnter so the announcement that follows carries
        // it. Other accessibility types are left as they are.
        if (accessibility instanceof HomeAccessibility) {
            ((HomeAccessibility)accessibility).mCurrentAnnouncementFromWidget = mBelongsToWidget;
        }
        super.hoverEnter();
    }

    @Override
    public final void makeClickSound() {
        if (mClickSoundEnabled) {
            super.makeClickSound();
        }
    }
}
