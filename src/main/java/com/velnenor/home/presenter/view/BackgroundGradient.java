/*
 * Fades a nine-patch background out and in over 200 ms, using two reusable animations run as scene
 * tasks.
 */
package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;

/**
 * Background gradient pane.
 */
public final class BackgroundGradient extends NinePatchImage {
    private final ComponentAnimation mHideAnim;
    private final ComponentAnimation mShowAnim;

    /**
     * @param scene The scene this component belongs to.
     */
    public BackgroundGradient(Scene scene) {
        super(scene);

        mHideAnim = new ComponentAnimation(this);
        mHideAnim.setDuration(200);
        mHideAnim.setAlpha(1.0f, 0.0f);
        // The hide fade leaves the pane invisible when it ends; the show fade makes it visible
        // before it starts.
        mHideAnim.setInvisibleOnEnd(true);

        mShowAnim = new ComponentAnimation(this);
        mShowAnim.setDuration(200);
        mShowAnim.setAlpha(0.0f, 1.0f);
        mShowAnim.setVisibleOnStart();
    }

    public void hide() {
        // Both fades are removed first so that a running opposite fade cannot keep changing alpha.
        mScene.removeTask(mShowAnim);
        mScene.removeTask(mHideAnim);
        mHideAnim.reset();
        mScene.addTask(mHideAnim);
    }

    public void show(boolean animate) {
        mScene.removeTask(mShowAnim);
        mScene.removeTask(mHideAnim);
        // Without animation the final alpha and visibility are set at once.
        if (animate) {
            mShowAnim.reset();
            mScene.addTask(mShowAnim);
        } else {
            setAlpha(1.0f);
            setVisible(true);
        }
    }

}
