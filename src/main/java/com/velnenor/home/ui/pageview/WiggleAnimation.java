/*
 * Builds a one-shot animation set that enlarges a component by the given zoom factor, swings it
 * around the Z axis in shrinking back-and-forth rotations, and then returns it to scale 1.0 with
 * no rotation. Each step is a ComponentAnimation on the same component, added with its own start
 * offset and duration. The order therefore depends on startTime being moved forward by each step's
 * duration before the next step is created.
 */
package com.velnenor.home.ui.pageview;

import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * This class represents a Wiggle Animation.
 */
public class WiggleAnimation extends AnimationSet {

    /**
     *  Constructor
     * @param component the Component.
     * @param zoom zoom value
     */
    public WiggleAnimation(Component component, float zoom) {
        Interpolator deceleratingInterpolator = HomeAnimationUtils.getDecelerateInterpolator();
        Interpolator acceleratingInterpolator = HomeAnimationUtils.getAccelerateInterpolator();
        Interpolator accelDecInterpolator = HomeAnimationUtils
                .getAccelerateDecelerateInterpolator();
        // startTime is an offset from the start of the set, and each later step adds the previous
        // step's duration to it.
        long startTime = 0;
        long duration = 200;
        ComponentAnimation scaleUpAnimation = new ComponentAnimation(component, duration,
                startTime);
        scaleUpAnimation.setInterpolator(acceleratingInterpolator);
        scaleUpAnimation.setScaling(1.0f, zoom);
        addAnimation(scaleUpAnimation);
        // startTime is not advanced after the scale-up, so the first tilt to 15 degrees runs
        // alongside it over 0–200 ms.
        duration = 200;
        ComponentAnimation wiggleStartAnimation = new ComponentAnimation(component, duration,
                startTime);
        wiggleStartAnimation.setInterpolator(acceleratingInterpolator);
        wiggleStartAnimation.setRotationZ(0, 15);
        addAnimation(wiggleStartAnimation);
        // From here the steps run back to back: 200–334 ms swings 15 to -15, 334–468 ms swings -15
        // to 11, 468–586 ms swings 11 to -11, 586–704 ms swings -11 to 8, and 704–806 ms swings 8
        // to -6.
        startTime += duration;
        duration = 134;
        ComponentAnimation wiggleAnimation1 = new ComponentAnimation(component, duration,
                startTime);
        wiggleAnimation1.setInterpolator(accelDecInterpolator);
        wiggleAnimation1.setRotationZ(15, -15);
        addAnimation(wiggleAnimation1);
        startTime += duration;
        duration = 134;
        ComponentAnimation wiggleAnimation2 = new ComponentAnimation(component, duration,
                startTime);
        wiggleAnimation2.setInterpolator(accelDecInterpolator);
        wiggleAnimation2.setRotationZ(-15, 11);
        addAnimation(wiggleAnimation2);
        startTime += duration;
        duration = 118;
        ComponentAnimation wiggleAnimation3 = new ComponentAnimation(component, duration,
                startTime);
        wiggleAnimation3.setInterpolator(accelDecInterpolator);
        wiggleAnimation3.setRotationZ(11, -11);
        addAnimation(wiggleAnimation3);
        startTime += duration;
        duration = 118;
        ComponentAnimation wiggleAnimation4 = new ComponentAnimation(component, duration,
                startTime);
        wiggleAnimation4.setInterpolator(accelDecInterpolator);
        wiggleAnimation4.setRotationZ(-11, 8);
        addAnimation(wiggleAnimation4);
        startTime += duration;
        duration = 102;
        ComponentAnimation wiggleAnim5 = new ComponentAnimation(component, duration, startTime);
        wiggleAnim5.setInterpolator(accelDecInterpolator);
        wiggleAnim5.setRotationZ(8, -6);
        addAnimation(wiggleAnim5);
        startTime += duration;
        // The last step, 806–973 ms, undoes both changes at once by rotating -6 to 0 and scaling
        // from zoom back to 1.0.
        duration = 167;
        ComponentAnimation wiggleAnim6 = new ComponentAnimation(component, duration, startTime);
        wiggleAnim6.setInterpolator(deceleratingInterpolator);
        wiggleAnim6.setRotationZ(-6, 0);
        wiggleAnim6.setScaling(zoom, 1.0f);
        addAnimation(wiggleAnim6);
    }
}
