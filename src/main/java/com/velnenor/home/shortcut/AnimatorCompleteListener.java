package com.velnenor.home.shortcut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Clears the running animation of a notification entry when the animation ends or is cancelled,
 * so the entry takes touches again.
 */
final class AnimatorCompleteListener extends AnimatorListenerAdapter {

    private final NotificationItemContainerView mContainerView;

    AnimatorCompleteListener(NotificationItemContainerView containerView) {
        mContainerView = containerView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        clear(animation);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        clear(animation);
    }

    private void clear(Animator animation) {
        // A newer animation may already have replaced this one.
        if (mContainerView.mAnimator == animation) {
            mContainerView.mAnimator = null;
        }
    }
}
