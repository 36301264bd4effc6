/*
 * Image that scales from 0 up to mMaxScaling when shown and back to 0 when hidden, over 200 ms
 * with a fast-out-slow-in interpolator. The mShowing flag makes repeated show or hide calls
 * no-ops. Each call removes any running badge animation before scheduling a fresh
 * ComponentAnimation as a scene task.
 */
package com.velnenor.home.presenter.view;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * Shows a badge that animates when it is shown or hidden.
 */
public class SimpleBadgeView extends Image {

    private ComponentAnimation mBadgeAnim;
    /**
     * Starts false, so the first show() animates and a hide() before any show does nothing.
     */
    private boolean mShowing;
    /**
     * Read only when an animation is created, so a change does not affect an animation that is
     * already running.
     */
    float mMaxScaling = 1f;

    public SimpleBadgeView(Scene scene) {
        super(scene, 0);
        setName("SimpleBadge");
    }

    public SimpleBadgeView(Scene scene, Bitmap bitmap) {
        super(scene, bitmap);
        setName("SimpleBadge");
    }

    /**
     * Animates the badge out of the screen area.
     */
    public final void hide() {
        if (mShowing) {
            mShowing = false;
            if (mBadgeAnim != null) {
                getScene().removeTask(mBadgeAnim);
            }
            // A new animation is built each time; the old one was removed above, so only one
            // animation scales the badge.
            mBadgeAnim = new ComponentAnimation(this);
            mBadgeAnim.setDuration(200L);
            mBadgeAnim.setScaling(mMaxScaling, 0f);
            mBadgeAnim.setInterpolator(
                    HomeAnimationUtils.getFastOutSlowInInterpolator());
            mBadgeAnim.setRemoveOnEnd();
            getScene().addTask(mBadgeAnim);
        }
    }

    /**
     * Animates the badge into the screen area.
     */
    public final void show() {
        if (!mShowing) {
            mShowing = true;
            if (mBadgeAnim != null) {
                getScene().removeTask(mBadgeAnim);
            }
            mBadgeAnim = new ComponentAnimation(this);
            mBadgeAnim.setDuration(200L);
            mBadgeAnim.setScaling(0f, mMaxScaling);
            mBadgeAnim.setVisibleOnStart();
            mBadgeAnim.setInterpolator(
                    HomeAnimationUtils.getFastOutSlowInInterpolator());
            mBadgeAnim.addListener(new Animation.Listener() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish(Animation anim) {
                    // Pins the final scale to mMaxScaling once the grow animation ends.
                    setScaling(mMaxScaling);
                }
            });
            getScene().addTask(mBadgeAnim);
        }
    }
}
