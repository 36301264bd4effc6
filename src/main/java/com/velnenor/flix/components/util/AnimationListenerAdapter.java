package com.velnenor.flix.components.util;

import com.velnenor.flix.util.Animation;

/**
 * Animation listener that reports the end of a {@link ComponentAnimation}. Override
 * {@link #onAnimationEnd(ComponentAnimation)}.
 */
public abstract class AnimationListenerAdapter implements Animation.Listener {

    /**
     * Called when the component animation has finished.
     *
     * @param animation The animation that finished.
     */
    public abstract void onAnimationEnd(ComponentAnimation animation);

    @Override
    public final void onFinish(Animation animation) {
        onAnimationEnd((ComponentAnimation) animation);
    }

    @Override
    public void onStart() {
    }
}
