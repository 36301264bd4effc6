package com.velnenor.flix.util;

import java.util.ArrayList;

/**
 * Simple Task wrapper for Dynamics.
 * Keeps track of being added to and removed from a scheduler and notifies status.
 */
public abstract class DynamicsTask<T extends Dynamics> implements Scheduler.ExtendedTask {

    /**
     * Listener to keep track of the status of this task.
     */
    public static interface Listener<T extends Dynamics> {
        /**
         * Will be called when the simulation returned by the Task has stopped animating.
         */
        void onFinish();
        /**
         * Will be called the first time Flix calls the Task's update method.
         */
        void onStart();

        static abstract class Adapter<T extends Dynamics> implements Listener<T> {

            @Override
            public void onFinish() {
            }

            @Override
            public void onStart() {
            }
        }
    }

    protected final T mDynamics;
    protected boolean mStarted;
    protected boolean mStopped;
    protected boolean mFinished;
    protected boolean mFinishEnabled;
    protected boolean mDelayedFinish;
    protected boolean mAdded;

    protected ArrayList<Listener<T>> mTaskListeners;

    /**
     * By default the task finishes at rest, and the finish is held back one frame to confirm rest.
     */
    public DynamicsTask(T dynamics) {
        mDynamics = dynamics;
        mFinishEnabled = true;
        mDelayedFinish = true;
    }

    public final void addListener(Listener<T> listener) {
        if (mTaskListeners == null) {
            mTaskListeners = new ArrayList<Listener<T>>();
        }
        mTaskListeners.add(listener);
    }

    /**
     * Removes all task listeners. Optional to call.
     */
    public final void clearListeners() {
        if (mTaskListeners != null) {
            mTaskListeners.clear();
        }
    }

    /**
     * The callback when task starts.
     * @param dynamics T is the simulation that should be animated by this task.
     */
    public void onStart(T dynamics) {}

    /**
     * The callback when task finishes.
     * @param dynamics T is the simulation that should be animated by this task.
     */
    public void onFinish(T dynamics) {}

    /** Receives the current value of the simulation for the animated property. */
    public abstract void onUpdate(float value);

    public final T getDynamics() {
        return mDynamics;
    }

    public final boolean isAdded() {
        return mAdded;
    }

    @Override
    public final void onAddedTo(Scheduler scheduler) {
        mAdded = true;
    }

    @Override
    public void onRemovedFrom(Scheduler scheduler) {
        mAdded = false;
        // Clears state so a re-added task calls onStart again and restarts timing.
        reset();
    }

    private void reset() {
        mStarted = false;
        mStopped = false;
        mFinished = false;
        mDynamics.reset();
    }

    protected void notifyFinish() {
        onFinish(mDynamics);
        // The size is read once, so listeners added during notification are not called this round.
        final int taskListenersLength = mTaskListeners != null ? mTaskListeners.size() : 0;
        for (int i = 0; i < taskListenersLength; i++) {
            mTaskListeners.get(i).onFinish();
        }
    }

    /** Flix will call this method to update the animation. */
    @Override
    public final boolean onUpdate(long deltaTime) {
        // Runs once per run. reset() clears mStarted, so this fires again after a finish or
        // removal.
        if (!mStarted) {
            mStarted = true;
            onStart(mDynamics);
            int taskListenersLength = mTaskListeners != null ? mTaskListeners.size() : 0;
            for (int i = 0; i < taskListenersLength; i++) {
                mTaskListeners.get(i).onStart();
            }
        }
        // Delayed finish: rest is confirmed on the next frame. If the dynamics moved meanwhile,
        // for example a new velocity, the animation resumes.
        if (mFinished) {
            if (mStopped || mDynamics.isAtRest()) {
                // Reset comes before the callbacks, so they see cleared flags and may restart the
                // task.
                reset();
                notifyFinish();
                return false;
            } else {
                mFinished = false;
            }
        }
        // Snaps to the target when one exists, so the last reported value is exact rather than
        // within tolerance.
        if ((mFinishEnabled && mDynamics.isAtRest()) || mStopped) {
            if (mDynamics.hasTarget()) {
                mDynamics.setValue(mDynamics.getTarget());
            }
            onUpdate(mDynamics.getValue());
            boolean notify = !mDelayedFinish;
            if (notify) {
                reset();
                notifyFinish();
            } else {
                mFinished = true;
            }
            // False is returned exactly when finish has been notified in this call.
            return !notify;
        }
        mDynamics.update(deltaTime);
        onUpdate(mDynamics.getValue());

        return true;
    }
}
