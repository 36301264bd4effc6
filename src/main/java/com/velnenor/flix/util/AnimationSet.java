package com.velnenor.flix.util;

import android.view.animation.Interpolator;

import java.util.ArrayList;

/**
 * Use this class to animate several objects at the same time. Animations using subclasses of
 * {@link Animation} can be added to an instance of this class by calling
 * {@link #addAnimation(Animation) addAnimation()}. Start the instance of this class to start its
 * sub animations. The subclasses of {@code Animation} added to this class can be queried for
 * their current location in the group via {@link #getAnimation(int) getAnimation()} when it is
 * needed.
 */
public class AnimationSet extends Animation {

    protected boolean mSetDelayedFinish;
    protected boolean mSetDelayedStart;
    protected boolean mSetReversed;
    protected ArrayList<Animation> mAnimations;
    protected ArrayList<Animation> mRunning;
    protected RunningAnimationsListener mAnimationListener;

    public AnimationSet() {
        // Long.MIN_VALUE means unset, so added sub animations keep their own duration and delay.
        this(Long.MIN_VALUE, Long.MIN_VALUE);
    }

    public AnimationSet(long duration) {
        this(duration, Long.MIN_VALUE);
    }

    public AnimationSet(long duration, long delay) {
        super(duration, delay);
        mAnimations = new ArrayList<Animation>();
        mRunning = new ArrayList<Animation>();
        mAnimationListener = new RunningAnimationsListener();
        // A null interpolator here leaves the interpolators of sub animations alone until one is
        // set on the set.
        mInterpolator = null;
    }

    /**
     * Add an animation to be run simultaneously as part of the set.
     * @param animation The sub animation.
     * @return The index of the newly added sub animation.
     */
    public final int addAnimation(Animation animation) {
        // Properties already set on the set are copied to the new animation now. Setters called
        // later push their values to every sub animation.
        mAnimations.add(animation);
        if (mDelay != Long.MIN_VALUE) {
            animation.setDelay(mDelay);
        }
        if (mDuration != Long.MIN_VALUE) {
            animation.setDuration(mDuration);
        }
        if (mInterpolator != null) {
            animation.setInterpolator(mInterpolator);
        }
        if (mSetReversed) {
            animation.setReversed(mReversed);
        }
        if (mSetDelayedStart) {
            animation.setDelayedStart(mDelayedStart);
        }
        if (mSetDelayedFinish) {
            animation.setDelayedFinish(mDelayedFinish);
        }
        // The shared listener counts sub starts and finishes to drive the set's own start and
        // finish.
        animation.addListener(mAnimationListener);
        return mAnimations.size() - 1;
    }

    /**
     * Add a listener to this instance of {@link AnimationSet}.
     * @param listener The listener to add.
     */
    @Override
    public final void addListener(Listener listener) {
        super.addListener(listener);
    }

    /**
     * Remove all sub animations from this animation.
     */
    public void clearAnimations() {
        mAnimations.clear();
    }

    /**
     * Access the sub animations of this set.
     * @param index The index of the sub animation.
     * @return The sub animation at the index.
     */
    public final Animation getAnimation(int index) {
        return mAnimations.get(index);
    }

    @Override
    public void onUpdate(float value, float delta) {
        // Override this method in subclasses
    }

    @Override
    public final boolean onUpdate(long time) {
        // An empty set finishes on its first update.
        if (mAnimations.isEmpty()) {
            reset();
            notifyFinish();
            return false;
        }
        // The running list is refilled only when it is empty, which happens at the start of each
        // run. Null entries are skipped.
        if (mRunning.isEmpty()) {
            int i = 0;
            for (int n = mAnimations.size(); i < n; i++) {
                Animation animation = mAnimations.get(i);
                if (animation != null) {
                    mRunning.add(animation);
                }
            }
        }
        int i = 0;
        // An animation that reports it is done is removed in place without advancing the index.
        for (int n = mRunning.size(); i < n;) {
            Animation animation = mRunning.get(i);
            if (!animation.onUpdate(time)) {
                mRunning.remove(i);
                n--;
            } else {
                i++;
            }
        }
        // mStarted is set by the listener when the first sub animation starts. The set's own start
        // time is taken from the first update after that.
        if (mStarted) {
            if (mStartTime == -1L) {
                mStartTime = time;
                mValue = mReversed ? mEnd : mStart;
            }
            long dur = time - mStartTime;
            // Elapsed time is clamped so that t never passes 1. Example: duration 400 with 500
            // elapsed gives t = 1.
            if (dur > mDuration) {
                dur = mDuration;
            }
            float t = mReversed ? 1.0F - dur * mInvDuration : dur * mInvDuration;
            if (mInterpolator != null) {
                t = mInterpolator.getInterpolation(t);
            }
            float f1 = mStart + t * (mEnd - mStart);
            mDelta = (f1 - mValue);
            mValue = f1;
            onUpdate(mValue, mDelta);
        }
        // The counters are cleared before reset() so the next run counts from zero. reset() clears
        // them again and resets the sub animations.
        if (mAnimationListener.mHasFinished) {
            mAnimationListener.mHasFinished = false;
            mAnimationListener.mNbrFinished = 0;
            mAnimationListener.mNbrStarted = 0;
            reset();
            notifyFinish();
            return false;
        }
        return true;
    }

    /**
     * Reset all sub animations and this instance of {@link AnimationSet}.
     */
    @Override
    public final void reset() {
        super.reset();
        mRunning.clear();
        int i = 0;
        for (int n = mAnimations.size(); i < n; i++) {
            Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.reset();
            }
        }
        mAnimationListener.mHasFinished = false;
        mAnimationListener.mNbrFinished = 0;
        mAnimationListener.mNbrStarted = 0;
    }

    /**
     * The delay set to this class will also be set of all sub animations.
     * @param delay The delay in milliseconds.
     * @return This animation for chaining.
     */
    @Override
    public AnimationSet setDelay(long delay) {
        // A value of Long.MIN_VALUE is stored on the set but not pushed down, so sub animations
        // added later keep their own delay.
        if (delay != Long.MIN_VALUE) {
            int i = 0;
            for (int n = mAnimations.size(); i < n; i++) {
                Animation animation = mAnimations.get(i);
                if (animation != null) {
                    animation.setDelay(delay);
                }
            }
        }
        return (AnimationSet)super.setDelay(delay);
    }

    /**
     * Calling this method will also set {@link Animation#setDelayedFinish(boolean)} on all sub
     * animations.
     */
    @Override
    public final void setDelayedFinish(boolean delayed) {
        // The flag makes animations added later inherit this setting in addAnimation.
        mSetDelayedFinish = true;
        int i = 0;
        for (int n = mAnimations.size(); i < n; i++) {
            Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.setDelayedFinish(delayed);
            }
        }
        super.setDelayedFinish(delayed);
    }

    /**
     * Calling this method will also set {@link Animation#setDelayedStart(boolean)} on all sub
     * animations.
     */
    @Override
    public final void setDelayedStart(boolean delayed) {
        mSetDelayedStart = true;
        int i = 0;
        for (int n = mAnimations.size(); i < n; i++) {
            Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.setDelayedStart(delayed);
            }
        }
        super.setDelayedStart(delayed);
    }

    /**
     * The duration set to this class will also be set of all sub animations.
     * @param duration The duration in milliseconds.
     * @return This animation for chaining.
     */
    @Override
    public AnimationSet setDuration(long duration) {
        // A value of Long.MIN_VALUE is stored on the set but not pushed down, so sub animations
        // keep their own duration.
        if (duration != Long.MIN_VALUE) {
            int i = 0;
            for (int n = mAnimations.size(); i < n; i++) {
                Animation animation = mAnimations.get(i);
                if (animation != null) {
                    animation.setDuration(duration);
                }
            }
        }
        return (AnimationSet)super.setDuration(duration);
    }

    /**
     * The interpolator set to this class will also be set of all sub animations.
     * @param interpolator The interpolator to use.
     * @return This animation for chaining.
     */
    @Override
    public AnimationSet setInterpolator(Interpolator interpolator) {
        // A null interpolator is pushed down here too, but addAnimation copies only a non-null
        // one.
        int i = 0;
        for (int n = mAnimations.size(); i < n; i++) {
            Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.setInterpolator(interpolator);
            }
        }
        return (AnimationSet)super.setInterpolator(interpolator);
    }

    /**
     * Calling this method will also set {@link Animation#setReversed(boolean)} on all sub
     * animations.
     */
    @Override
    public final Animation setReversed(boolean reversed) {
        // The flag makes animations added later inherit the reversal in addAnimation.
        mSetReversed = true;
        int i = 0;
        for (int n = mAnimations.size(); i < n; i++) {
            Animation animation = mAnimations.get(i);
            if (animation != null) {
                animation.setReversed(reversed);
            }
        }
        return super.setReversed(reversed);
    }

    @Override
    public final void stop() {
        super.stop();
        int i = 0;
        // Only sub animations that are currently running are stopped.
        for (int n = mRunning.size(); i < n; i++) {
            mRunning.get(i).stop();
        }
    }

    // Tracks when the first sub animation starts and when all sub animations have finished
    protected final class RunningAnimationsListener implements Listener {

        boolean mHasFinished;
        int mNbrFinished;
        int mNbrStarted;

        @Override
        public final void onFinish(Animation animation) {
            mNbrFinished++;
            // The set counts as finished only when the number of finishes equals the number of
            // added animations.
            if (mNbrFinished == mAnimations.size()) {
                mHasFinished = true;
            }
        }

        @Override
        public final void onStart() {
            mNbrStarted++;
            // Only the first sub animation to start triggers the set's own start callbacks.
            if (mNbrStarted == 1) {
                mStarted = true;
                notifyStart();
            }
        }

    }

}
