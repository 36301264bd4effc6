/*
 * Decays velocity by friction with no target, advancing value in steps of at most 10 ms; rest
 * depends only on velocity, so distance tolerance is ignored.
 */
package com.velnenor.flix.util;

/**
 * Linear damping simulation.
 */
public final class FrictionDynamics extends Dynamics {

    protected float mFriction = 1.5f;

    public FrictionDynamics() {}

    @Override
    public final boolean hasTarget() {
        return false;
    }

    @Override
    public final boolean isAtRest() {
        boolean atRestVelocity = Math.abs(mVelocity) < mVelocityTolerance;
        return atRestVelocity;
    }

    @Override
    protected final void onUpdate(int elapsed) {
        double dt = elapsed / 1e3;
        double a = - mFriction * mVelocity;
        mValue += mVelocity * dt + 0.5 * a * dt * dt;
        // Velocity moves in two half steps, the second using drag recomputed from the halfway
        // velocity; e.g. friction 1.5, velocity 100, 10 ms gives 99.25 then 98.505625.
        mVelocity += 0.5 * a * dt;
        a = - mFriction * mVelocity;
        mVelocity += 0.5 * a * dt;
    }

    /** Higher value means more fast decay. */
    public final void setFriction(float friction) {
        mFriction = friction;
    }
}
