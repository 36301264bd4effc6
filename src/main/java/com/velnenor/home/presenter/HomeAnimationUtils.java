package com.velnenor.home.presenter;

import android.app.ActivityOptions;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Scheduler;
import com.velnenor.home.HomeKeyboardFocusManager;
import com.velnenor.home.R;

/**
 * Utility methods for animating between views.
 */
public final class HomeAnimationUtils {
    /**
     * Each interpolator is created on first request and shared by all callers afterwards.
     */
    private static Interpolator sAccelerateDecelerateInterpolator;
    private static Interpolator sAccelerateInterpolator;
    private static Interpolator sDecelerateInterpolator;
    private static Interpolator sFastOutSlowInInterpolator;
    private static Interpolator sLinearInterpolator;

    /**
     * Creates a fade in animation for a component.
     * @param component The component to animate.
     * @param focusManager focus manager that we have to block key presses
     * from user during this animation.
     * @return The animation.
     */
    public static ShowHideAnimation createFadeInAnimation(
            Component component,
            HomeKeyboardFocusManager focusManager) {
        // Duration is passed to the constructor and set again; both are 150 ms.
        ShowHideAnimation animation = new ShowHideAnimation(component, 150L, true, focusManager);
        animation.setDuration(150L);
        // Starts from the current alpha, so a fade in during a half-done fade out goes from e.g.
        // 0.4 to 1 without a jump.
        animation.setDescendantAlpha(component.getDescendantAlpha(), 1);
        animation.setVisibleOnStart();
        return animation;
    }

    /**
     * Creates a fade out animation for a component.
     * @param component The component to animate.
     * @param focusManager focus manager that we have to block key presses
     * from user during this animation.
     * @return The animation.
     */
    public static ShowHideAnimation createFadeOutAnimation(
            Component component,
            HomeKeyboardFocusManager focusManager) {
        ShowHideAnimation animation = new ShowHideAnimation(
                component, 150L, false, focusManager) {
            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after super.onFinish, which hides the component through setInvisibleOnEnd;
                // alpha goes back to 1 while it is invisible.
                component.setDescendantAlpha(1);
            }
        };
        animation.setDuration(150L);
        animation.setDescendantAlpha(component.getDescendantAlpha(), 0);
        // Made visible at start so the fade can be seen even if the component was hidden.
        animation.setVisibleOnStart();
        animation.setInvisibleOnEnd(true);
        return animation;
    }

    /**
     * Animation class for showing/hiding animations.
     * In addition to the normal animation this implementation also blocks
     * key events via HomeKeyboardFocusManager while running.
     */
    public static class ShowHideAnimation extends ComponentAnimation {
        /**
         * Holds information if it's the show or hide animation that is used.
         */
        public final boolean mIsShowAnimation;
        private final HomeKeyboardFocusManager mHomeKeyboardFocusManager;

        /**
         * Creates a new ShowHideAnimation.
         * @param c the component to add this animation to.
         * @param durationMillis the duration of this animation in millis.
         * @param isShowAnimation true if this shall be used to show the view, false for hiding.
         * @param focusManager focus manager that we can tell to block
         * key presses from user during this animation.
         */
        public ShowHideAnimation(
                Component c,
                long durationMillis,
                boolean isShowAnimation,
                HomeKeyboardFocusManager focusManager) {
            super(c, durationMillis);
            mIsShowAnimation = isShowAnimation;
            mHomeKeyboardFocusManager = focusManager;
        }

        /**
         * Called when the animation has finished.
         * Unblocks key presses from user.
         */
        @Override
        public void onFinish() {
            super.onFinish();
            // Key events are unblocked when the animation finishes normally.
            mHomeKeyboardFocusManager.mIsBlockingKeyEvents = false;
        }

        @Override
        public final void onRemovedFrom(Scheduler aScheduler) {
            super.onRemovedFrom(aScheduler);
            // Also unblocked when the animation is removed before finishing, so a cancelled
            // animation never leaves keys blocked.
            mHomeKeyboardFocusManager.mIsBlockingKeyEvents = false;
        }

        /**
         * Called when an animation has started.
         * Blocks key presses from user to avoid confusion.
         */
        @Override
        public final void onStart() {
            super.onStart();
            // Keys stay blocked from start until finish or removal.
            mHomeKeyboardFocusManager.mIsBlockingKeyEvents = true;
        }
    }

    /**
     * Retrieves a singleton interpolator.
     *
     * @return An interpolator which begins and ends the transition slowly and speeds up in
     * between.
     */
    public static Interpolator getAccelerateDecelerateInterpolator() {
        if (sAccelerateDecelerateInterpolator == null) {
            sAccelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        }
        return sAccelerateDecelerateInterpolator;
    }

    /**
     * Retrieves a singleton interpolator.
     *
     * @return An interpolator which begins the transition at a low velocity
     * and then speeds up.
     */
    public static Interpolator getAccelerateInterpolator() {
        if (sAccelerateInterpolator == null) {
            sAccelerateInterpolator = new AccelerateInterpolator();
        }
        return sAccelerateInterpolator;
    }

    /**
     * Retrieves a singleton interpolator.
     *
     * @return An interpolator which begins the transition at a high velocity
     * and then proceed to finish the transition at a lower velocity.
     */
    public static Interpolator getDecelerateInterpolator() {
        if (sDecelerateInterpolator == null) {
            sDecelerateInterpolator = new DecelerateInterpolator();
        }
        return sDecelerateInterpolator;
    }

    /**
     * Retrieves a singleton interpolator.
     *
     * @return A fast out, slow in interpolator.
     */
    public static Interpolator getFastOutSlowInInterpolator() {
        if (sFastOutSlowInInterpolator == null) {
            sFastOutSlowInInterpolator = new FastOutSlowInInterpolator();
        }
        return sFastOutSlowInInterpolator;
    }

    /**
     * Retrieves a singleton interpolator.
     *
     * @return An interpolator which provides the same value moves at the same speed throughout the
     * transition
     */
    public static Interpolator getLinearInterpolator() {
        if (sLinearInterpolator == null) {
            sLinearInterpolator = new LinearInterpolator();
        }
        return sLinearInterpolator;
    }

    /**
     * Passes the ratio value through the given interpolator and returns the inverted result
     * (1 - interpolated value).
     *
     * @param interpolator Interpolator instance.
     * @param overallRatioComplete The input ratio value.
     * @return Modified ratio value.
     */
    public static float interpolate(Interpolator interpolator, float overallRatioComplete) {
        // Inverts the curve, e.g. a linear interpolator turns 0.25 into 0.75, running from 1 down
        // to 0.
        return -1f * interpolator.getInterpolation(overallRatioComplete) + 1f;
    }

    /**
     * Prepares an activity launch animation.
     * @param scene The scene hosting the home application.
     * @param area The area to display animation from / to.
     * @return Options used for launching activities.
     */
    public static Bundle makeLaunchAnimation(Scene scene, Rect area) {
        // Clip reveal needs API 23 and a source area; otherwise a custom enter animation is used
        // with no exit animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && area != null) {
            return ActivityOptions.makeClipRevealAnimation(scene.getView(), area.left,
                    area.top, area.width(), area.height()).toBundle();
        }
        return ActivityOptions.makeCustomAnimation(scene.getContext(),
                R.anim.task_open_enter, R.anim.no_anim).toBundle();
    }
}
