package com.velnenor.home.shortcut;

import android.view.animation.PathInterpolator;

import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * Works out the timing of the animation that swipes a notification entry out of the app menu.
 */
final class NotificationDismissAnimatorHelper {

    /** Slowest speed, in dp per second, at which a flung entry leaves. */
    private static final float MIN_DISMISS_VELOCITY_DP = 250f;

    /** Where the first control point of a fling curve lies, as a fraction of the time. */
    private static final float FLING_CONTROL_X = 0.4f;

    private NotificationDismissAnimatorHelper() {
    }

    /**
     * Gets the timing of a dismiss animation.
     *
     * @param duration           The longest the animation may run, in milliseconds.
     * @param snapBack           True if the entry is dismissed because it was dragged far enough,
     *                           not because it was flung; it then speeds up on its way out.
     * @param velocity           The speed at release, in pixels per second.
     * @param currentTranslation Where the entry is now.
     * @param targetTranslation  Where the entry ends, off the side of the menu.
     * @param width              The width of the entry.
     * @param density            The display density.
     * @return The duration and interpolator to use.
     */
    static AnimatorProperties getDismissAnimatorProperties(long duration, boolean snapBack,
            float velocity, float currentTranslation, int targetTranslation, int width,
            float density) {
        if (snapBack) {
            return new AnimatorProperties(duration,
                    HomeAnimationUtils.getAccelerateInterpolator());
        }
        float distance = Math.min(Math.abs(targetTranslation - currentTranslation), width);
        float speed = Math.max(Math.abs(velocity), MIN_DISMISS_VELOCITY_DP * density);
        if (distance <= 0) {
            return new AnimatorProperties(duration, HomeAnimationUtils.getLinearInterpolator());
        }
        long flingDuration = Math.max(1L, Math.min(duration, (long) (distance * 1000f / speed)));
        // The curve starts at the speed of the finger and slows down to a stop. Its slope at the
        // start is the release speed relative to the average speed of the animation.
        float startSlope = speed * flingDuration / 1000f / distance;
        float controlY = Math.min(1f, FLING_CONTROL_X * startSlope);
        float controlX = controlY / startSlope;
        return new AnimatorProperties(flingDuration,
                new PathInterpolator(controlX, controlY, 0.2f, 1f));
    }
}
