package com.velnenor.flix.components.util;

import com.velnenor.flix.components.Component;

/**
 * A {@link ComponentAnimation} that can be cancelled. Unlike {@link #stop()}, which jumps to the
 * end and finishes, cancelling leaves the component as it is: no end actions run and no listener
 * is told that the animation finished.
 */
public class CancelableComponentAnimation extends ComponentAnimation {

    public CancelableComponentAnimation(Component componentToAnimate, long duration) {
        super(componentToAnimate, duration);
    }

    /**
     * Takes the animation off its scheduler and resets it, so it can be started again.
     */
    public final void cancel() {
        if (mScheduler != null) {
            mScheduler.removeTask(this);
        }
        reset();
    }
}
