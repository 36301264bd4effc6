package com.velnenor.home.shortcut;

import android.animation.TimeInterpolator;

/**
 * The timing of an animation: how long it runs and how it progresses.
 */
final class AnimatorProperties {

    /** Duration in milliseconds. */
    final long duration;

    final TimeInterpolator interpolator;

    AnimatorProperties(long duration, TimeInterpolator interpolator) {
        this.duration = duration;
        this.interpolator = interpolator;
    }
}
