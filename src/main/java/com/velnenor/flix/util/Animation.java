package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * A time animation.
 */
public abstract class Animation implements Scheduler.ExtendedTask {

    protected boolean mAboutToFinish;
    protected boolean mAboutToStart;
    protected boolean mDelayedFinish;
    protected boolean mDelayedStart;
    protected boolean mStopped;
    protected boolean mStarted;
    private boolean mRepeating;
    protected float mEnd;
    protected float mStart;
    protected Interpolator mInterpolator;
    protected long mStartTime;
    protected long mDuration;
    protected long mDelay;
    protected long mTime;
    protected float mInvDuration;
    protected float mValue;
    protected float mDelta;
    protected ArrayList<Listener> mListeners;
    protected Scheduler mScheduler;
    protected Scheduler.Task mTaskOnFinish;
    protected Runnable mRunnableOnFinish;
    protected boolean mReversed;

    /**
     * A zero duration finishes on the first update that reaches the start time.
     */
    public Animation() {
        this(0L, 0L);
    }

    public Animation(long duration) {
        this(duration, 0L);
    }

    public Animation(long duration, long delay) {
        mDuration = duration;
        // The reciprocal is cached so that updates multiply instead of divide. For a zero duration
        // it is infinite, but such an animation finishes before it is used.
        mInvDuration = 1.0F / mDuration;
        mDelay = delay;
        mStart = 0.0F;
        mEnd = 1.0F;
        // By default the finishing callbacks run in the update after the final value has been
        // delivered.
        mDelayedFinish = true;
        init();
    }

    /**
     * Add a listener to this animation.
     * @param listener The listener to add.
     */
    public void addListener(Listener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<Listener>(2);
        }
        mListeners.add(listener);
    }

    private void init() {
        mTime = 0L;
        mValue = 0.0F;
        mStarted = false;
        mStopped = false;
        mAboutToStart = false;
        mAboutToFinish = false;
        // The value -1 marks a start time that has not been computed yet.
        mStartTime = -1L;
    }

    /**
     * This delivers the final value, which is the start value when reversed, with its delta from
     * the previous value. It returns true only if the animation finished now. Callers return the
     * negation so the task stays scheduled while the finish is delayed.
     */
    private boolean tryFinish() {
        float t = mReversed ? 0.0F : 1.0F;
        if (mInterpolator != null) {
            t = mInterpolator.getInterpolation(t);
        }
        float value = mStart + t * (mEnd - mStart);
        mDelta = (value - mValue);
        mValue = value;
        onUpdate(mValue, mDelta);
        if (mDelayedFinish) {
            mAboutToFinish = true;
        } else {
            reset();
            mValue = value;
            notifyFinish();
            return true;
        }
        return false;
    }

    /**
     * Get the progress of this animation, i.e. its running time divided by its duration. The
     * animation must have started for this method to return a progress greater than zero.
     * @return A value on the range [0, 1], where zero means that the animation hasn't started
     * and 1 means that the animation has finished.
     */
    public final float getProgress() {
        long dur = mTime - mStartTime;
        if (mStarted && dur >= 0L) {
            // Example: started at 1000 with duration 400, a time of 1100 gives 0.25. A pending
            // delayed finish reports 1.
            return ((mAboutToFinish) ? 1 : dur < mDuration ? dur / (float)mDuration : 1);
        }
        return 0.0F;
    }

    /**
     * Get the current value of this animation.
     * @return The value from the last update call.
     */
    public final float getValue() {
        return mValue;
    }

    /**
     * Check if this animation is running, i.e. if it has been started and not stopped.
     * @return True if so.
     */
    public final boolean isRunning() {
        return (mStarted && !mStopped);
    }

    /**
     * Removes a listener from this animation.
     * @param listener The lister to remove.
     */
    public final void removeListener(Listener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    /**
     * Call {@link Listener#onFinish(Animation)} on all listeners which have been added with
     * {@link #addListener(Listener)}.
     */
    protected final void notifyFinish() {
        onFinish();
        int i = 0;
        // The count is read once, so listeners added during dispatch are not called this time.
        for (int n = (mListeners != null) ? mListeners.size() : 0; i < n; i++) {
            mListeners.get(i).onFinish(this);
        }
        // The finish runnable and task are only scheduled while the animation is attached to a
        // scheduler. After onRemovedFrom they are not dispatched.
        if (mRunnableOnFinish != null && mScheduler != null) {
            mScheduler.addTask(mScheduler.obtainRunnableContainer(mRunnableOnFinish));
        }
        if (mTaskOnFinish != null && mScheduler != null) {
            mScheduler.addTask(mTaskOnFinish);
        }
    }

    /**
     * Notify all listeners which have been added with {@link #addListener(Listener)} that the
     * animation has started.
     */
    protected final void notifyStart() {
        onStart();
        int i = 0;
        for (int n = (mListeners != null) ? mListeners.size() : 0; i < n; i++) {
            mListeners.get(i).onStart();
        }
    }

    /**
     * A method which is called when the animation is added to the scheduler. Sub classes which
     * override this method should call {@code super.onAddedTo()}, since the scheduler is needed
     * to dispatch the tasks on finish. To stop an animation, call {@link Animation#stop()}.
     * @param scheduler The scheduler on which the animation was added.
     */
    @Override
    public void onAddedTo(Scheduler scheduler) {
        mScheduler = scheduler;
    }

    /**
     * This method is called when the animation finishes just before
     * {@link Animation.Listener#onFinish(Animation)} is called on the
     * {@link Animation.Listener Listeners}. Sub classes which override this method should call
     * {@code super.onFinish()}.
     */
    public void onFinish() {}

    /**
     * A method which is called when the animation has been removed from the scheduler. Sub classes
     * which override this method should call {@code super.onRemovedFrom()}. To stop an animation,
     * call {@link Animation#stop()}.
     *
     * @param scheduler The scheduler on which the animation was added.
     */
    @Override
    public void onRemovedFrom(Scheduler scheduler) {
        mScheduler = null;
    }

    /**
     * This method is called when the animation starts just before the
     * {@link Animation.Listener Listeners} are notified. Sub classes which override this method
     * should call {@code super.onStart()}.
     */
    public void onStart() {}

    /**
     * This method is called each time the animation has been updated.
     * @param value The new value of the animation.
     * @param delta The delta from the last value.
     */
    public abstract void onUpdate(float value, float delta);

    @Override
    public boolean onUpdate(long time) {
        // A pending delayed finish is handled before anything else, so that update only dispatches
        // callbacks and never calls onUpdate again.
        if (mAboutToFinish) {
            float value = mValue;
            reset();
            mValue = value;
            notifyFinish();
            return false;
        }
        // With delayed start, the start time is replaced by the time of the update after the
        // start, so elapsed time restarts from zero there.
        if (mAboutToStart) {
            mAboutToStart = false;
            mStartTime = time;
        }
        if (mStopped) {
            return !tryFinish();
        }
        if (!mStarted) {
            boolean wasUpdated = false;
            // The delay is applied once, relative to the first update seen. Example: a first
            // update at 500 with delay 200 starts at 700.
            if (mStartTime == -1L) {
                mStartTime = (time + mDelay);
            }
            if (time >= mStartTime) {
                mStarted = true;
                wasUpdated = true;
                if (mDelayedStart) {
                    mAboutToStart = true;
                }
                notifyStart();
            }
            // Before the start time, the task stays scheduled without any value update.
            if (!wasUpdated) {
                return true;
            }
            // The value starts at mStart, or at mEnd when reversed, so the first delta is measured
            // from that value.
            mValue = mReversed ? mEnd : mStart;
        }
        mTime = time;
        long dur = time - mStartTime;
        // A non-repeating animation at or past its duration delivers its exact final value through
        // tryFinish instead of interpolating.
        if (dur >= mDuration) {
            if (!mRepeating) {
                return !tryFinish();
            }
            // Repeating advances the start by whole periods. Example: duration 300, start 1000,
            // time 1750 gives f = 2, start 1600 and elapsed 150.
            long f = (time - mStartTime) / mDuration;
            mStartTime += f * mDuration;
            dur = time - mStartTime;
        }
        // Reversal is applied before the interpolator, so t runs from 1 to 0 into it.
        float t = mReversed ? 1.0F - dur * mInvDuration : dur * mInvDuration;
        if (mInterpolator != null) {
            t = mInterpolator.getInterpolation(t);
        }
        float value = mStart + t * (mEnd - mStart);
        mDelta = (value - mValue);
        mValue = value;
        onUpdate(mValue, mDelta);

        // A stop() called from inside onUpdate takes effect in the same update.
        if (mStopped) {
            return !tryFinish();
        }
        return true;
    }

    /**
     * Prepares the animation to be restarted. Sub classes which override this method should call
     * {@code super.reset()}.
     */
    public void reset() {
        init();
    }

    /**
     * Set the delay before the animation plays. The delay is added to the given run time when the
     * animation is started.
     * @param delay The delay in milliseconds.
     * @return This animation for chaining.
     */
    public Animation setDelay(long delay) {
        mDelay = delay;
        return this;
    }

    /**
     * Set whether the finishing callbacks should be dispatched in the update where the last value
     * is reached or in the next one. If set to false, the finishing callbacks are dispatched
     * immediately after the last value has been reached. If set to true, the finishing callbacks
     * are dispatched in the next scheduler iteration without any updates.
     * @param delayed True to dispatch the finishing callbacks after the last update.
     */
    public void setDelayedFinish(boolean delayed) {
        mDelayedFinish = delayed;
    }

    /**
     * Set whether the start time of the animation should be taken from the update following the
     * one in which the animation started. The starting callbacks are dispatched when the
     * animation starts in either case.
     * @param delayed True to take the start time from the update after the start.
     */
    public void setDelayedStart(boolean delayed) {
        mDelayedStart = delayed;
    }

    /**
     * Set the duration of this animation.
     * @param duration The duration in milliseconds.
     * @return This animation for chaining.
     */
    public Animation setDuration(long duration) {
        mDuration = duration;
        mInvDuration = 1.0F / mDuration;
        return this;
    }

    /**
     * Set the interpolator for this animation.
     * @param interpolator The interpolator to use.
     * @return This animation for chaining.
     */
    public Animation setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
        return this;
    }

    /**
     * Set the range of this animation.
     * @param start The start value.
     * @param end The end value.
     * @return This animation for chaining.
     */
    public final Animation setRange(float start, float end) {
        mStart = start;
        mEnd = end;
        return this;
    }

    /**
     * Set whether the progress of this animation should be reversed, i.e. start at end and finish
     * at the start value.
     * @param reversed True to reverse the animation.
     * @return This animation for chaining.
     */
    public Animation setReversed(boolean reversed) {
        mReversed = reversed;
        return this;
    }

    /**
     * Set a Runnable instance which will be dispatched when the animation finishes. The runnable
     * is scheduled via {@link Scheduler#addTask(Scheduler.Task)} immediately after the listeners
     * have been notified.
     * @param runnable The runnable to dispatch on finished.
     */
    public final void setRunnableOnFinish(Runnable runnable) {
        mRunnableOnFinish = runnable;
    }

    /**
     * Stops the running animation. On its next update the animation jumps to its final value and
     * finishes.
     */
    public void stop() {
        // The final value is delivered on the next update, or in the same update when this is
        // called from inside onUpdate.
        mStopped = true;
    }

    /**
     * Implement this interface to receive callbacks about important events regarding an animation.
     */
    public interface Listener {

        public abstract class Adapter implements Listener {

            @Override
            public void onFinish(Animation animation) {}

            @Override
            public void onStart() {}

        }

        /**
         * Called when the animation finishes running.
         * @param animation The animation which finished.
         */
        public void onFinish(Animation animation);

        /**
         * Called when the animation starts running.
         */
        public void onStart();

    }

}
