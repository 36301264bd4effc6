package com.velnenor.home.presenter.view;

import android.support.v4.util.Pools;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * An animation that animates the alpha level of the click alpha of the view it is animating.
 */
public final class ClickAnimation extends Animation {

    /**
     * Interpolator used for click press.
     */
    public static final Interpolator CLICK_PRESS_INTERPOLATOR = HomeAnimationUtils
            .getLinearInterpolator();

    /**
     * Interpolator used for click release.
     */
    public static final Interpolator CLICK_RELEASE_INTERPOLATOR = HomeAnimationUtils
            .getLinearInterpolator();

    /**
     * Holds at most four released instances; one released into a full pool is dropped. SimplePool
     * throws IllegalStateException if the same instance is released twice.
     */
    private static final Pools.SimplePool<ClickAnimation> sClickAnimationPool =
            new Pools.SimplePool<ClickAnimation>(4);

    protected ClickAnimationView mView;

    private ClickAnimation(ClickAnimationView view) {
        mView = view;
    }

    /**
     * A pooled instance is reused with its view replaced, otherwise a new one is made. Callers
     * must set range, duration and interpolator.
     */
    private static ClickAnimation obtain(ClickAnimationView view) {
        ClickAnimation anim = sClickAnimationPool.acquire();

        if (anim != null) {
            anim.mView = view;
        } else {
            anim = new ClickAnimation(view);
        }

        return anim;
    }

    /**
     * Get an animation to reset click alpha when canceled.
     * @param view the view to be animated.
     * @return a new ClickAnimation that sets click alpha value to 0
     */
    public static ClickAnimation obtainCancelAnimation(ClickAnimationView view) {
        ClickAnimation anim = obtain(view);
        // Starts from the current alpha so cancelling mid-press does not jump.
        anim.setRange(anim.mView.getClickAlpha(),0);
        anim.setDuration(50);
        anim.setInterpolator(CLICK_RELEASE_INTERPOLATOR);
        return anim;
    }

    /**
     * Get an animation to fade in click alpha on press.
     * @param view the view to be animated.
     * @return a new ClickAnimation that sets click alpha value to 150
     */
    public static ClickAnimation obtainPressAnimation(ClickAnimationView view) {
        ClickAnimation anim = obtain(view);
        // Fades from the current alpha to 150, e.g. 30 to 150 over 50 ms.
        anim.setRange(anim.mView.getClickAlpha(),150);
        anim.setDuration(50);
        anim.setInterpolator(CLICK_PRESS_INTERPOLATOR);
        return anim;
    }

    /**
     * Get an animation to fade out click alpha on release.
     * @param view the view to be animated.
     * @return a new ClickAnimation that sets click alpha value to 0
     */
    public static ClickAnimation obtainReleaseAnimation(ClickAnimationView view) {
        ClickAnimation anim = obtain(view);
        // Always starts at 150, whatever the current alpha is.
        anim.setRange(150,0);
        anim.setDuration(50);
        anim.setInterpolator(CLICK_RELEASE_INTERPOLATOR);
        return anim;
    }

    /**
     * Add this animation to the scene.
     */
    public void addToScene() {
        mView.getScene().addTask(this);
        // Invalidates at once so the first frame is drawn without waiting for an update.
        mView.invalidate();
    }

    /**
     * Stop the animation.
     */
    public void cancel() {
        mView.getScene().removeTask(this);
    }

    @Override
    public void onFinish() {
        mView.onClickAnimationFinish();

    }

    @Override
    public void onUpdate(float value, float totalProgress) {
        // Rounded because the view stores an int alpha, e.g. 74.6 becomes 75.
        mView.setClickAlpha(Math.round(value));
        mView.invalidate();
    }

    /**
     * Recycle this animation for possible re-use later.
     */
    public void recycle() {
        // Reset state and clear strong references
        this.reset();
        // Cleared so a pooled instance does not keep the view alive. Remove the animation from the
        // scene before recycling, since onUpdate would then dereference null.
        mView = null; // release view

        // Return to pool for possible later re-use
        sClickAnimationPool.release(this);
    }

    /**
     * Implemented by views animated by a ClickAnimation, e.g. to listen to
     * onClickAnimationFinish
     *
     */
    public interface ClickAnimationView {

        /**
         * @return The current scene
         */
        public Scene getScene();

        /**
         * Request for invalidation.
         */
        public void invalidate();

        /**
         * Get the click alpha value.
         * @return an integer representing the current click alpha value.
         */
        public int getClickAlpha();

        /**
         * Set click alpha value.
         * @param clickAlpha The click alpha value to set.
         */
        public void setClickAlpha(int clickAlpha);

        /**
         * Callback method for listening to animation finishing
         */
        public void onClickAnimationFinish();


    }


}
