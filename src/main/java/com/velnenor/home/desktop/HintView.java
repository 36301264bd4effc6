/*
 * Shows a hint image that fades in and out. animateIn and animateOut both drive one reused fade
 * animation through runAnimation. runAnimation restarts that animation from the image's current
 * alpha, so reversing midway does not jump, and adds it to the scene only if it is not already
 * scheduled. A listener hears when a fade-out ends, and reset hides the view and restores the
 * image's starting state.
 */
package com.velnenor.home.desktop;

import android.view.animation.DecelerateInterpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;

/**
 * This component gives the possibility to show and hide a hint view.
 */
public final class HintView extends Component {
    /**
     * Listener interface for extra actions when hint view animations are finished.
     */
    public interface HintAnimationListener {
        /**
         * Called when out-animation is finished.
         * @param hintView - HintView
         */
        public void onOutAnimationFinish(HintView hintView);
    }

    private static final class HintFadeAnimation extends Animation {
        static final int TYPE_IN = 0;
        static final int TYPE_OUT = 1;

        private final Component mComponent;
        int mAnimationType;

        /**
         * Constructor for the HintFadeAnimation.
         * @param component - Component
         */
        public HintFadeAnimation(Component component) {
            super();
            mComponent = component;
            setInterpolator(new DecelerateInterpolator(2.5f));
        }

        @Override
        public void onUpdate(float value, float progress) {
            // Each frame writes the interpolated value as the image alpha and asks the scene to
            // redraw it.
            mComponent.setAlpha(value);
            mComponent.getScene().invalidateComponent(mComponent);
        }
    }

    public HintAnimationListener mHintAnimationListener;
    public final Image mImageView;
    final HintFadeAnimation mAnimation;

    /**
     * Constructor of the HintView.
     * @param scene - the scene to attach the hint view
     * @param width - the view width
     * @param height - the view height
     */
    public HintView(Scene scene, float width, float height) {
        super(scene);

        mImageView = new Image(mScene);
        // 0.5 is the fully shown alpha here: fade-ins end at it and plain fade-outs start from it.
        mImageView.setAlpha(0.5f);
        addChild(mImageView);

        mAnimation = new HintFadeAnimation(mImageView);
        mAnimation.addListener(new Animation.Listener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(Animation currentAnimation) {
                // Checking the type keeps a finished fade-in from being reported as an
                // out-animation end.
                if (mHintAnimationListener != null &&
                        mAnimation.mAnimationType == HintFadeAnimation.TYPE_OUT) {
                    mHintAnimationListener.onOutAnimationFinish(HintView.this);
                }
            }
        });
        setSize(width, height);
    }

    private void runAnimation(int newAnimationType) {
        boolean existsAsTask = mScene.getScheduler().hasTask(mAnimation);
        int currentAnimationType = mAnimation.mAnimationType;

        // Nothing restarts when the same direction is still scheduled, so repeated calls do not
        // reset a running fade.
        if (!existsAsTask || currentAnimationType != newAnimationType) {
            int duration = 1200 - 300;
            float startValue = 0.5f;
            float toValue = 0;

            if (newAnimationType == HintFadeAnimation.TYPE_IN) {
                if (existsAsTask && mAnimation.isRunning() &&
                        currentAnimationType == HintFadeAnimation.TYPE_OUT) {
                    startValue = mAnimation.getValue();
                    // A fade-in reversing a running fade-out starts at the current alpha and is
                    // shortened by that fade's progress; at progress 0.4 it runs to 0.5 over 900 *
                    // 0.4 = 360 ms, the product cut to an int.
                    duration *= mAnimation.getProgress();
                } else {
                    startValue = 0.0f;
                }
                toValue = 0.5f;
            } else if (newAnimationType == HintFadeAnimation.TYPE_OUT) {
                if (existsAsTask && mAnimation.isRunning() &&
                        currentAnimationType == HintFadeAnimation.TYPE_IN) {
                    // A fade-out reversing a running fade-in keeps the full 900 ms but starts from
                    // the current alpha instead of 0.5.
                    startValue = mAnimation.getValue();
                }
            } else {
                // Any other type sets alpha to 0 with no fade.
                duration = 0;
                startValue = 0.0f;
            }

            mAnimation.reset();
            mAnimation.setRange(startValue, toValue);
            mAnimation.setDuration(duration);
            mAnimation.mAnimationType = newAnimationType;
            // Uses the overridden setAlpha, so the image shows startValue before the first update.
            this.setAlpha(startValue);
            mScene.invalidateComponent(mImageView);

            // An animation still scheduled is reused after reset instead of being added twice.
            if (!existsAsTask) {
                mScene.addTask(mAnimation);
            }
        }
    }

    /**
     * Tells the HintView to run in animation.
     */
    public void animateIn() {
        runAnimation(HintFadeAnimation.TYPE_IN);
    }

    /**
     * Tells the HintView to run out animation.
     */
    public void animateOut() {
        runAnimation(HintFadeAnimation.TYPE_OUT);
    }

    public void reset() {
        setVisible(false);
        // Removing the task first keeps a running fade from writing alpha over the reset values.
        mScene.removeTask(mAnimation);
        mAnimation.reset();
        mImageView.setBitmap(null);
        mImageView.setAlpha(0.5f);
        mImageView.setPosition(0, 0);
    }

    @Override
    public void setAlpha(float alpha) {
        // Only the image's alpha changes; the component's own alpha is not passed on to super.
        mImageView.setAlpha(alpha);
    }
}
