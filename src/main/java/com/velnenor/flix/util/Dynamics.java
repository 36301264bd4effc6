package com.velnenor.flix.util;

/**
 * Base class for dynamic entities driven by Flix.
 * Keeps track of value, velocity, and detects when the simulation appears to have stopped.
 */
public abstract class Dynamics {

    protected double mValue, mVelocity, mPrevValue;
    protected double mDelta;
    protected float mTarget;

    protected long mLastTime;

    /**
     * At-rest checks use strict less-than, so a tolerance of 0 can never be met.
     */
    protected float mVelocityTolerance = 0.010000001f;
    protected float mDistanceTolerance = 0.001f;

    protected Dynamics() {
        reset();
    }

    /**
     * @return The simulation's change in value since the last call to update().
     */
    public final float getDelta() {
        return (float)mDelta;
    }

    /**
     * @return The distance between the current value and the current target.
     */
    protected final double getDistanceToTarget() {
        return mTarget - mValue;
    }

    /**
     * @return The target to animate towards.
     */
    public final float getTarget() {
        return mTarget;
    }

    /**
     * @return The value of the simulation.
     */
    public final float getValue() {
        return (float)mValue;
    }

    /**
     * @return The current velocity. This is the speed of the value parameter.
     */
    public final float getVelocity() {
        return (float)mVelocity;
    }

    /** @return true if simulation is considered to be at rest.
        <br/>(velocity is close to 0 && position is close to target) */
    public boolean isAtRest() {
        boolean atRestVelocity = Math.abs(mVelocity) < mVelocityTolerance;
        boolean atRestDistance = Math.abs(mValue - mTarget) < mDistanceTolerance;
        return atRestVelocity && atRestDistance;
    }

    /**
     * @return true if this dynamics has a target to interpolate to.
     */
    public abstract boolean hasTarget();

    /**
     * Updates the simulation over the given period of time.
     * @param elapsed The elapsed time in milliseconds.
     */
    protected abstract void onUpdate(int elapsed);

    /**
     * Resets the delta of the simulation to 0.
     */
    public final void reset() {
        // With any time of 1 or more, the next update sees elapsed over 500 and simulates nothing,
        // so motion starts from the first real frame. At time 0, elapsed is exactly 500, so a full
        // 500 ms is simulated.
        mLastTime = -500;
        mPrevValue = mValue;
    }

    /** Modifies the distance tolerance for considering the simulation at rest.
     *  The lower the value, the higher the precision.
     */
    public final void setAtRestDistance(float value) {
        mDistanceTolerance = value;
    }

    /** Modifies the velocity tolerance for considering the simulation at rest.
     *  The lower the value, the higher the precision.
     */
    public final void setAtRestVelocity(float value) {
        mVelocityTolerance = value;
    }

    /**
     * Sets the current target to interpolate to.
     * @param value The target to set.
     */
    public final void setTarget( float value){
        mTarget = value;
    }

    /**
     * Sets the value of the simulation.
     * @param value The value to set.
     */
    public final void setValue(float value) {
        mValue = value;
    }

    /**
     * Sets the value of the velocity.
     * @param velocity The velocity to set.
     */
    public final void setVelocity(float velocity) {
        mVelocity = velocity;
    }

    /**
     * Updates the simulation over the given period of time.
     * @param time The new time in milliseconds, used for calculating the elapsed delta time.
     */
    public final void update(long time) {
        long elapsed = time - mLastTime;
        // Gaps over 500 ms, such as a pause, are dropped rather than simulated. A backwards time
        // gives elapsed of 0 or less and skips the loop.
        if (elapsed > 500) {
            elapsed = 0;
        }
        while (elapsed > 0) {
            // Fixed steps keep the integration stable. For example, 25 ms runs as 10, 10 and 5.
            int instantElapsed = Math.min((int)elapsed, 10);
            onUpdate( instantElapsed);
            elapsed -= 10;
        }
        // Delta covers only this call, measured from the value saved at the previous update or
        // reset.
        mDelta = mValue - mPrevValue;
        mPrevValue = mValue;
        mLastTime = time;
    }
}
