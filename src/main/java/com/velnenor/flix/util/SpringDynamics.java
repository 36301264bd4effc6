package com.velnenor.flix.util;

/**
 * A dynamics simulation of a damped spring.
 */
public final class SpringDynamics extends Dynamics {

    protected float mStiffness;
    protected float mDamping;
    protected float mDampingRatio;

    /**
     * Creates a new spring with default settings.
     */
    public SpringDynamics() {
        this(100, 0.75f);
    }

    /**
     * Creates a new spring.
     *
     * @param stiffness The stiffness of the spring.
     * @param dampingRatio The damping ratio. A ratio of 0.0 leads to undamped oscillations, a
     * ratio greater then 0 and less then 1.0 leads to damped oscillations and a ratio greater than
     * 1.0 leads to overdamped oscillations.
     */
    public SpringDynamics(float stiffness, float dampingRatio) {
        setSpring(stiffness, dampingRatio);
    }

    @Override
    public boolean hasTarget() {
        return true;
    }

    @Override
    public boolean isAtRest() {
        boolean valueAtTarget = Math.abs(mValue - mTarget) < mDistanceTolerance;
        // An underdamped spring overshoots, so being near the target is not enough and the
        // velocity must also be small. A spring at or over critical damping does not oscillate, so
        // position alone decides.
        if (mDampingRatio < 1.0f) { // Underdamped
            boolean velocityZero = Math.abs(mVelocity) < mVelocityTolerance;
            return velocityZero && valueAtTarget;
        } else { // Overdamped or critically damped
            return valueAtTarget;
        }
    }

    @Override
    protected void onUpdate(int elapsedMillis) {
        // Integrated in velocity Verlet style. For example, 16 ms gives a deltaTime of 0.016 s.
        final double deltaTime = elapsedMillis / 1000.0;

        final double a = mStiffness * getDistanceToTarget() - mDamping * mVelocity;
        mValue += mVelocity * deltaTime + 0.5 * a * deltaTime * deltaTime;
        // Half the velocity step uses the old acceleration; b is then taken at the new position
        // with this half-updated velocity.
        mVelocity += 0.5 * a * deltaTime;

        final double b = mStiffness * getDistanceToTarget() - mDamping * mVelocity;
        mVelocity += 0.5 * b * deltaTime;
    }

    /**
     * Sets both the stiffness and the damping ratio of the spring at the same time.
     *
     * @param stiffness The stiffness of the spring.
     * @param dampingRatio The damping ratio. A ratio of 0.0 leads to undamped oscillations, a
     * ratio greater then 0 and less then 1.0 leads to damped oscillations and a ratio greater than
     * 1.0 leads to overdamped oscillations.
     */
    public SpringDynamics setSpring(float stiffness, float dampingRatio) {
        mStiffness = stiffness;
        mDampingRatio = dampingRatio;
        // Critical damping for unit mass is 2*sqrt(stiffness). For example, the defaults 100 and
        // 0.75 give 0.75*2*10 = 15.
        mDamping = dampingRatio * 2.0f * (float) Math.sqrt(stiffness);
        return this;
    }
}
