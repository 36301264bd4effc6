package com.velnenor.flix.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velnenor.flix.components.TouchEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class which processes touch gestures to produce scroll movement,
 * with dragging, flinging, snapping and rubberbanding. Useful for any
 * scrollable overlay GUIs.
 */
public final class ListTouchHelper implements GestureDetector.GestureListener {

    /**
     * Listener for the scroll movement. Implement this interface, or extend
     * the Adapter.
     */
    public interface Listener {
        /**
         * Empty implementation of the Listener.
         */
        abstract class Adapter implements Listener {
            @Override
            public void onMove(final float position) {
            }

            @Override
            public void onMoveStarted() {
            }

            @Override
            public void onStop() {
            }
        }

        /**
         * Called when the scroll position has changed
         * 
         * @param position
         *            The current scroll position
         */
        public void onMove(float position);

        /**
         * Called when the movement starts, i.e., when the user starts dragging,
         * or when moveBegin() is called.
         */
        public void onMoveStarted();

        /**
         * Called when the movement has stopped, i.e., when the user releases
         * the finger after a drag, or a fling or snap animation stops.
         */
        public void onStop();
    }

    /**
     * Strategy interface for calculating which positions to snap to.
     */
    public static interface SnappingStrategy {
        static final class Snap {
            protected float mResistance;
            /**
             * MIN_VALUE and NEGATIVE_INFINITY mark a side the strategy has not set.
             */
            protected int mIndexPrev = Integer.MIN_VALUE;
            protected float mPositionPrev = Float.NEGATIVE_INFINITY;
            protected int mIndexNext = Integer.MIN_VALUE;
            protected float mPositionNext = Float.NEGATIVE_INFINITY;
            protected float mPosition = Float.NEGATIVE_INFINITY;

            /**
             * mPosition is not cleared here; requestSnap() writes it right after the reset.
             */
            public final void reset() {
                mIndexPrev = Integer.MIN_VALUE;
                mPositionPrev = Float.NEGATIVE_INFINITY;
                mIndexNext = Integer.MIN_VALUE;
                mPositionNext = Float.NEGATIVE_INFINITY;
                mResistance = 0.0f;
            }

            public final void setNext(final int index, final float position) {
                mIndexNext = index;
                mPositionNext = position;
            }

            public final void setPrev(final int index, final float position) {
                mIndexPrev = index;
                mPositionPrev = position;
            }
        }

        /**
         * Return the surrounding snap-positions. Note that the previous
         * position is actually the one with the lowest value.
         */
        boolean onRequestSnap(float position, Snap snap);
    }

    /**
     * Scheduler task for animating a fling.
     */
    protected final class FlingTask implements Scheduler.ExtendedTask {
        protected boolean mWasAborted;
        protected boolean mHasStopped;
        protected int mFlingDirection;

        public final void abort() {
            mWasAborted = true;
        }

        public final void init(final float direction) {
            mWasAborted = false;
            mHasStopped = false;
            // Zero counts as positive. The value 1 makes the fling snap to mPositionNext (higher),
            // 0 to mPositionPrev (lower), when resistance is 0.
            mFlingDirection = (direction < 0.0f) ? 0 : 1;
        }

        @Override
        public final void onAddedTo(final Scheduler scheduler) {
            // mFlinging mirrors whether the fling task is in the scheduler.
            mFlinging = true;
        }

        @Override
        public final void onRemovedFrom(final Scheduler scheduler) {
            mFlinging = false;
        }

        @Override
        public final boolean onUpdate(final long time) {
            // An aborted task ends on its next update without notifying listeners.
            if (mWasAborted) {
                return false;
            }
            if (mHasStopped) {
                notifyStopped();
                return false;
            }

            // Check if we are outside the bounds
            boolean outOfBounds = false;
            // Bounds are tested on the position before this frame's move.
            if (mBoundsEnabled) {
                if (mPosition < mBoundsMin || mPosition > mBoundsMax) {
                    outOfBounds = true;
                }
            }

            // Apply more friction if we are outside the bounds
            if (outOfBounds) {
                mFlingDynamics.setFriction(mRubberbandFriction);
            } else {
                mFlingDynamics.setFriction(mFlingFriction);
            }

            mFlingDynamics.update(time);
            // Fling steps go through move() without resetting the velocity, so the estimate keeps
            // running during the fling.
            move(mFlingDynamics.getDelta(), false, MOVED_FLINGING);

            final float position = mPosition;
            final float velocity = mFlingDynamics.getVelocity();
            final float absVelocity = Math.abs(velocity);

            // Snap to bounds if outside
            if (outOfBounds && absVelocity < mToSnapVelocityThreshold * 2.0f) {
                snapToBounds();
                return false;
            }

            // Snap to items if auto snapping is enabled
            if (mAutoSnappingEnabled
                    && absVelocity < mToSnapVelocityThreshold) {
                // If the strategy declines, the fling goes on until the stop threshold.
                if (requestSnap(position)) {
                    final float to =
                            getSnapPosition(mFlingDirection == 1);
                    snap(position, to, velocity);
                    return false;
                }
            }

            // Stop the fling and send stop listeners
            if (absVelocity < mStoppedVelocityThreshold) {
                mVelocity = 0.0f;
                // With mDelayedStop the task stays scheduled one more update and onStop is sent at
                // the start of the next one. The constructor turns delayed stop on.
                if (!mDelayedStop) {
                    notifyStopped();
                    return false;
                } else {
                    mHasStopped = true;
                }
            }

            return true;
        }
    }

    /**
     * Default implementation of a periodic snapping strategy.
     */
    public static final class PeriodicSnappingStrategy
            implements
                SnappingStrategy {
        private float mSnappingInterval = 1.0f;

        @Override
        public final boolean onRequestSnap(final float position,
                final Snap snap) {
            // floor keeps negative positions in the right cell. With interval 1: 2.3 gives prev 2
            // and next 3, -0.5 gives -1 and 0, and exactly 3.0 gives 3 and 4.
            final int index = (int) Math.floor(position / mSnappingInterval);
            final float from = index * mSnappingInterval;
            final float next = from + mSnappingInterval;

            snap.setPrev(index, from);
            snap.setNext(index + 1, next);

            return true;
        }
    }

    /**
     * Scheduler task for animating the snapping.
     */
    protected final class SnapTask implements Scheduler.ExtendedTask {
        protected boolean mWasAborted;
        protected boolean mHasStopped;

        public final void abort() {
            mWasAborted = true;
        }

        public final void init() {
            mWasAborted = false;
            mHasStopped = false;
        }

        @Override
        public final void onAddedTo(final Scheduler scheduler) {
            // mSnapping mirrors whether the snap task is in the scheduler.
            mSnapping = true;
        }

        @Override
        public final void onRemovedFrom(final Scheduler scheduler) {
            mSnapping = false;
        }

        @Override
        public final boolean onUpdate(final long time) {
            if (mWasAborted) {
                return false;
            }

            // Send a snapped event
            if (mHasStopped) {
                notifyStopped();
                return false;
            }

            mSnapDynamics.update(time);

            if (mSnapDynamics.isAtRest()) {
                // At rest the position jumps exactly to the target instead of stopping within the
                // tolerance, and the velocity estimate is cleared.
                moveTo(mSnapDynamics.getTarget());
                mVelocity = 0.0f;

                if (!mDelayedStop) {
                    notifyStopped();
                    return false;
                } else {
                    mHasStopped = true;
                }
            } else {
                final float prev = mPosition;
                final float next = mSnapDynamics.getValue();
                // The spring value is applied as a delta through move(), so bounds, rubberbanding
                // and listener notification stay in one place.
                move(next - prev, false, MOVED_SNAPPING);
            }

            return true;
        }
    }

    // NaN marks a disabled threshold
    private static boolean isThresholdDisabled(final float threshold) {
        // A NaN threshold is the only value not equal to itself, so this is how callers disable a
        // threshold; the setters then swap NaN for an infinity that makes the matching comparison
        // always fail.
        return threshold != threshold;
    }

    protected static final int MOVED_FLINGING = 2;
    protected static final int MOVED_SNAPPING = 3;
    protected static final int MOVED_DRAGGING = 1;
    protected static final int MOVED_INIT = 0;

    protected static final int DIRECTION_VERTICAL = 0;

    protected static final long UPDATE_TIME_MAX = 500;
    protected static final long UPDATE_TIME_MIN = 8;

    // The last touch-event has not been up yet
    protected boolean mDragging;

    // A fling task is running
    protected boolean mFlinging;

    // A snap task is running
    protected boolean mSnapping;

    // A touch-event that produces fling was triggered
    protected boolean mSwiped;

    // A way to calculate snapping-points
    protected SnappingStrategy mSnappingStrategy;
    protected SnappingStrategy.Snap mSnap;

    // A friction dynamics controller for the fling task
    protected FrictionDynamics mFlingDynamics;

    // A scheduler task which animates the fling
    protected FlingTask mFlingTask;

    // A spring dynamics controller for the snap task
    protected SpringDynamics mSnapDynamics;

    // A scheduler task which takes care of taking the content to
    // the snap target
    protected SnapTask mSnapTask;

    // The scheduler used to update the fling task and snap tasks
    protected Scheduler mScheduler;

    // Display metrics for the dpi scaling
    protected DisplayMetrics mDisplayMetrics;

    // The registered listeners
    protected List<Listener> mListeners;

    // The current position of the scroller
    protected float mDeltaPosition;
    protected float mPosition;

    protected float mVelocity;
    protected long mLastMoveTime;
    protected float mFlingStartPosition;

    // Valid range for the scroller
    protected boolean mBoundsEnabled;
    protected float mBoundsMin;
    protected float mBoundsMax;

    // Automatically snaps to closest position when thrown
    protected boolean mAutoSnappingEnabled;

    // Times and distances
    protected float mSnappedDistanceTolerance;
    protected boolean mDelayedStop;

    // Dragging
    protected float mDragStartPosition;
    protected float mDraggingSpeed;

    // Fling
    protected float mFlickVelocityThreshold;
    protected float mFlingSpeed;
    protected float mFlingAcceleration;
    protected float mFlingVelocityThreshold;
    protected float mFlingFriction;

    // Snapping
    protected float mSnapStiffness;
    protected float mSnapDamping;
    protected float mToSnapVelocityThreshold;

    // Rubberbanding
    protected boolean mRubberbandAtMinBound;
    protected boolean mRubberbandAtMaxBound;
    protected float mRubberbandSpeedMultiplier;
    protected float mRubberbandLength;
    protected float mRubberbandFriction;
    protected float mRubberbandStiffness;
    protected float mRubberbandDamping;
    protected float mStoppedVelocityThreshold;

    // Pixels-to-inch scaling
    protected float mDpiScaling;

    // The direction of the scroller
    protected boolean mInvertedDirection;
    protected int mDirection;
    protected int mMoveType;

    /**
     * Constructor
     * 
     * @param context
     *            The application context.
     * @param scheduler
     *            The scheduler to use for the snapping and fling animation.
     */
    public ListTouchHelper(final Context context, final Scheduler scheduler) {
        // Only the scheduler is checked; the context is used without a check.
        if (scheduler == null) {
            throw new IllegalArgumentException(
                    "A Scheduler must be provided");
        }

        mDisplayMetrics = new DisplayMetrics();
        final WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        // Display metrics are read once here; setDefaultParams() and setPixelPreciseParams() rely
        // on them.
        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);

        mScheduler = scheduler;
        mListeners = new ArrayList<Listener>();
        // Starting 500 ms in the past means the first timed move has dt of 500 or more, so it only
        // records the time.
        mLastMoveTime = -UPDATE_TIME_MAX;
        mDelayedStop = true;

        setDirection(DIRECTION_VERTICAL, false);
        setDefaultParams();

        mSnappingStrategy = new PeriodicSnappingStrategy();
        // One Snap instance is reused. Every requestSnap() overwrites it, and getSnapPosition()
        // reads whatever the last call left.
        mSnap = new SnappingStrategy.Snap();

        mFlingDynamics = new FrictionDynamics();
        mFlingTask = new FlingTask();

        mSnapDynamics = new SpringDynamics();
        mSnapTask = new SnapTask();
    }

    private void abortFling() {
        mFlingTask.abort();
        mScheduler.removeTask(mFlingTask);
    }

    private void abortSnap() {
        mSnapTask.abort();
        mScheduler.removeTask(mSnapTask);
    }

    private void notifyMoveStarted() {
        final int size = mListeners.size();
        for (int i = 0; i < size; ++i) {
            mListeners.get(i).onMoveStarted();
        }
    }

    /**
     * NaN gives +infinity, so a flick never triggers.
     */
    private void setFlickVelocityThreshold(final float threshold) {
        if (isThresholdDisabled(threshold)) {
            mFlickVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlickVelocityThreshold = threshold;
        }
    }

    /**
     * NaN gives -infinity, so the velocity never counts as stopped.
     */
    private void setStoppedVelocityThreshold(final float threshold) {
        if (isThresholdDisabled(threshold)) {
            mStoppedVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mStoppedVelocityThreshold = threshold;
        }
    }

    /**
     * NaN gives -infinity, which disables both auto-snapping and the out-of-bounds snap during a
     * fling.
     */
    private void setToSnapVelocityThreshold(final float threshold) {
        if (isThresholdDisabled(threshold)) {
            mToSnapVelocityThreshold = Float.NEGATIVE_INFINITY;
        } else {
            mToSnapVelocityThreshold = threshold;
        }
    }

    /**
     * Start the snap task. If "clampToBounds" is set to true, the spring uses
     * the rubberband settings.
     */
    private void startSnap(final float from, final float to,
            final float initVel, final boolean clampToBounds) {

        final float target;
        // The snap target is always clamped into the bounds when they are enabled; clampToBounds
        // only chooses which spring is used.
        if (mBoundsEnabled) {
            if (to < mBoundsMin) {
                target = mBoundsMin;
            } else if (to > mBoundsMax) {
                target = mBoundsMax;
            } else {
                target = to;
            }
        } else {
            target = to;
        }

        if (clampToBounds) {
            mSnapDynamics.setSpring(mRubberbandStiffness, mRubberbandDamping);
        } else {
            mSnapDynamics.setSpring(mSnapStiffness, mSnapDamping);
        }

        mSnapDynamics.setValue(from);
        mSnapDynamics.setVelocity(initVel);
        mSnapDynamics.setAtRestDistance(mSnappedDistanceTolerance);
        mSnapDynamics.setAtRestVelocity(mStoppedVelocityThreshold);
        mSnapDynamics.setTarget(target);
        mSnapDynamics.reset();

        // Set right away so isSnapping() is true as soon as a snap is requested.
        mSnapping = true;
        mSnapTask.init();
        mScheduler.removeTask(mSnapTask);
        mScheduler.addTask(mSnapTask);

        final int size = mListeners.size();
        for (int i = 0; i < size; ++i) {
            mListeners.get(i);
        }

        mScheduler.updateTask(mSnapTask);
    }

    /**
     * Get the difference between the previous position and the current
     * position.
     */
    public final float getDeltaPosition() {
        return mDeltaPosition;
    }

    /**
     * Abort any running tasks.
     */
    public final void abort() {
        abortSnap();
        abortFling();
        mVelocity = 0.0f;
    }

    /**
     * Add a listener for this scroller. When the scroller position has been
     * changed, or the scroller starts or stops moving, registred listeners
     * will be notified.
     * 
     * @param listener
     *            The listener to add.
     */
    public final void addListener(final Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Scale the fling friction with the provided factor.
     */
    public final void adjustFlingFriction(final float factor) {
        // Multiplies the current value, so repeated calls compound.
        mFlingFriction *= factor;
    }

    /**
     * Adjust rubberbanding values: slower rubberband speed, and higher
     * friction, stiffness and damping.
     */
    public final void adjustRubberband() {
        // The adjustments compound on every call; the default multiplier 0.3 becomes 0.2 after one
        // call.
        mRubberbandSpeedMultiplier *= 2.0f / 3.0f;
        mRubberbandLength *= 1.0f;
        mRubberbandFriction *= 1.5f;
        mRubberbandStiffness *= 1.5f;
        mRubberbandDamping *= 1.5f;
    }

    /**
     * Adjust drag and fling speed.
     */
    public final void adjustScrolling(final float dragSpeed,
            final float flingSpeed, final float flingAcceleration,
            final float flingFriction) {
        // Each factor multiplies the current value, so repeated calls compound.
        mDraggingSpeed *= dragSpeed;
        mFlingSpeed *= flingSpeed;
        mFlingAcceleration *= flingAcceleration;
        adjustFlingFriction(flingFriction);
    }

    /**
     * Quadruple the snap stiffness.
     */
    public final void adjustSnapping() {
        // The default 150 becomes 600; repeated calls compound.
        mSnapStiffness *= 4.0f;
        mSnapDamping *= 1.0f;
    }

    /**
     * Remove all listeners.
     */
    public final void clearListeners() {
        mListeners.clear();
    }

    /**
     * Get the upper side of the bounds set by {@code #setBounds()}.
     */
    public final float getBoundsMax() {
        return mBoundsMax;
    }

    /**
     * Get the smaller side of the bounds set by {@code #setBounds()}.
     */
    public final float getBoundsMin() {
        return mBoundsMin;
    }

    /**
     * Get the index which is closest to the current position.
     * 
     * @return The index closest to the current position.
     */
    public final int getCurrent() {
        requestSnap(mPosition);
        // On a tie the next index wins. With interval 1, position 2.5 gives index 3 and 2.4 gives
        // 2.
        return (mSnap.mPosition - mSnap.mPositionPrev < mSnap.mPositionNext
                - mSnap.mPosition) ? mSnap.mIndexPrev : mSnap.mIndexNext;
    }

    /**
     * Get the current position.
     */
    public final float getPosition() {
        return mPosition;
    }

    /**
     * Get the snap position to use, using a resistance-value to avoid
     * snapping back and forth when hovering just below a snap point. The
     * previous/next positions are set by {@code #requestSnap(float)}, so
     * calling that method must be done before calling this one.
     */
    protected final float getSnapPosition(final boolean preferPrev) {
        final float prev = preferPrev ? mSnap.mPositionPrev
                : mSnap.mPositionNext;
        final float next = preferPrev ? mSnap.mPositionNext
                : mSnap.mPositionPrev;
        // mResistance is 0 after reset(), so unless a strategy sets it the threshold is 0, the
        // comparison never holds and the second candidate is returned. With a periodic interval of
        // 1 at 2.3, preferPrev true gives 3 and false gives 2, i.e. the point in the fling
        // direction.
        final float threshold = Math.abs((next - prev) * mSnap.mResistance);
        return (Math.abs(mSnap.mPosition - prev) < threshold) ? prev : next;
    }

    /**
     * Get snap target position. If not snapping the last snap target will be
     * returned.
     */
    public final float getSnapTarget() {
        return mSnapDynamics.getTarget();
    }

    /***
     * Check if scroller is currently snapping.
     */
    public final boolean isSnapping() {
        return mSnapping;
    }

    /**
     * Moves the position by the provided delta, limited by the bounds and
     * rubberbanding, and notifies the listeners.
     * 
     * @param delta
     *            A delta position
     * @param snap
     *            If true the velocity is reset instead of being estimated
     * @param moveType
     *            The kind of movement
     */
    protected final void move(final float delta, final boolean snap,
            final int moveType) {
        mMoveType = moveType;
        float to = mPosition + delta;

        // Adjust rubberbanding factor depending on bounds
        if (mBoundsEnabled) {
            // Rubberbanding only applies while moving further outward; a delta back toward the
            // bounds is applied unscaled and unclamped.
            if (to < mBoundsMin && delta < 0.0f) {
                if (mRubberbandAtMinBound) {
                    // If already beyond the boundary, continue
                    // moving slowly. If within the default boundary
                    // permit the change, then slow down from there.
                    // Aka. "rubberbanding"
                    if (mPosition < mBoundsMin) {
                        to = mPosition + delta * mRubberbandSpeedMultiplier;
                    } else {
                        // Crossing the bound in one step: the part inside moves at full speed,
                        // only the overshoot is scaled. With min 0, position 0.2 and delta -0.5
                        // the raw target -0.3 becomes -0.3 * 0.3 = -0.09.
                        to = mBoundsMin
                                + (to - mBoundsMin)
                                * mRubberbandSpeedMultiplier;
                    }

                    // Never go further than the max-length
                    if (to < mBoundsMin - mRubberbandLength) {
                        to = mBoundsMin - mRubberbandLength;
                    }
                } else {
                    // Without rubberbanding the position is clamped exactly at the bound.
                    to = mBoundsMin;
                }
            } else if (to > mBoundsMax && delta > 0.0f) {
                if (mRubberbandAtMaxBound) {
                    if (mPosition > mBoundsMax) {
                        to = mPosition + delta * mRubberbandSpeedMultiplier;
                    } else {
                        to = mBoundsMax
                                + (to - mBoundsMax)
                                * mRubberbandSpeedMultiplier;
                    }

                    if (to > mBoundsMax + mRubberbandLength) {
                        to = mBoundsMax + mRubberbandLength;
                    }
                } else {
                    to = mBoundsMax;
                }
            }
        }

        // Calculate the velocity if not resplyong to a snap
        if (snap) {
            mVelocity = 0.0f;
            mLastMoveTime = -UPDATE_TIME_MAX;
        } else {
            // Estimate velocity
            final long duration = mScheduler.getTime();
            final long dt = duration - mLastMoveTime;
            // A pause of 500 ms or more drops the velocity to 0 and restarts timing. Samples
            // closer than 8 ms are skipped without updating mLastMoveTime, so their movement
            // counts in the next sample's dt.
            if (dt >= UPDATE_TIME_MAX) {
                mVelocity = 0.0f;
                mLastMoveTime = duration;
            } else if (dt >= UPDATE_TIME_MIN) {
                // The velocity uses the clamped target, so rubberbanding also slows the estimate.
                // Example: moving 0.032 in dt = 16 gives 0.032 * 0.001 / 16 = 2e-6. This is
                // blended in at 15% per sample.
                final float velCurrent = (to - mPosition)
                        * 0.001f
                        / (duration - mLastMoveTime);
                mVelocity = mVelocity * 0.85f + velCurrent * 0.15f;
                mLastMoveTime = duration;
            }
        }

        // This is the delta actually applied after rubberbanding, which can be smaller than the
        // requested one.
        mDeltaPosition = to - mPosition;
        mPosition = to;

        final int size = mListeners.size();
        for (int i = 0; i < size; ++i) {
            mListeners.get(i).onMove(mPosition);
        }
    }

    /**
     * Start moving this scroll.
     */
    public final void moveBegin() {
        notifyMoveStarted();
    }

    /**
     * Stop moving this scroll.
     */
    public final void moveEnd() {
        notifyStopped();
    }

    /**
     * Move the current position to the provided one. This will reset any
     * velocity.
     */
    public final void moveTo(final float position) {
        mLastMoveTime = -UPDATE_TIME_MAX;

        move(position - mPosition, true, MOVED_INIT);
        mVelocity = 0.0f;
    }

    /**
     * Notify all listeners that the scroller has stopped moving.
     */
    protected final void notifyStopped() {
        final int size = mListeners.size();
        for (int i = 0; i < size; ++i) {
            mListeners.get(i).onStop();
        }
    }

    @Override
    public final void onClick(float x, float y, final TouchEvent event) {
        // no-op
    }

    @Override
    public final void onDrag(float x, float y) {
        // Drag the content forward
        if (mDirection == DIRECTION_VERTICAL) {
            // In vertical mode the y argument is used; any other direction value uses x.
            x = y;
        }
        if (mInvertedDirection) {
            x = -x;
        }

        // mDpiScaling is 240 / average dpi, so the same physical finger travel gives the same
        // scroll. Example: 100 px at 480 dpi gives 100 * 0.003 * 0.5 = 0.15.
        final float velocity = x * mDraggingSpeed * mDpiScaling;
        move(velocity, false, MOVED_DRAGGING);
    }

    @Override
    public final void onDraggingStarted() {
        mDragging = true;
        notifyMoveStarted();
    }

    @Override
    public final boolean onLongPress() {
        return false;
    }

    @Override
    public final void onPress() {
        // Touching down stops any fling or snap so the finger takes over from the current
        // position.
        mSwiped = false;
        mDragStartPosition = mPosition;

        if (mFlinging) {
            abortFling();
        }
        if (mSnapping) {
            abortSnap();
        }
        mVelocity = 0.0f;

        final int size = mListeners.size();
        for (int i = 0; i < size; ++i) {
            mListeners.get(i);
        }
    }

    @Override
    public final void onReleased() {
        mDragging = false;

        // A swipe already started a fling or snap, which sends its own stop. Otherwise the order
        // is: back into bounds first, then auto-snap, and onStop only if no snap task is left to
        // send it.
        if (!mSwiped) {
            if (!snapToBounds()) {
                if (!mAutoSnappingEnabled || !snapToClosest()) {
                    if (!mScheduler.hasTask(mSnapTask)) {
                        notifyStopped();
                    }
                }
            }
        }
    }

    @Override
    public final void onSecondaryClick(final TouchEvent event) {
        // no-op
    }

    @Override
    public final void onSwipe(float velX, float velY) {
        // Start the inertia scrolling
        if (mDirection == DIRECTION_VERTICAL) {
            velX = velY;
        }

        // Calculate the speed
        mFlingStartPosition = mPosition;
        // The fling dynamics counts from 0 and each frame applies only its delta, so the absolute
        // position stays in mPosition.
        mFlingDynamics.setValue(0.0f);

        // The sign is split off so Math.pow always gets a non-negative base; a negative base with
        // a non-integer exponent yields NaN.
        final float direction = (velX < 0.0f) ? -1.0f : 1.0f;
        velX = direction * velX * mFlingSpeed * mDpiScaling;
        velX = direction
                * (float) Math.pow(velX,
                        mFlingAcceleration);
        if (mInvertedDirection) {
            velX = -velX;
        }

        final float absVelocity = Math.abs(velX);
        // Fling is checked before flick. With equal thresholds (0.25 by default, min * 0.25 in
        // pixel mode) the flick branch can never run, because a value not above the first is not
        // above the second.
        if (absVelocity > mFlingVelocityThreshold) {
            mSwiped = true;
            mFlingDynamics.setVelocity(velX);
            mFlingDynamics.reset();

            mFlingTask.init(velX);
            mScheduler.addTask(mFlingTask);

            // Send notifications
            final int size = mListeners.size();
            for (int i = 0; i < size; ++i) {
                mListeners.get(i);
            }

            mScheduler.updateTask(mFlingTask);
        } else if (absVelocity > mFlickVelocityThreshold) {
            mSwiped = true;

            // Snap to the next best position
            if (requestSnap(mPosition)) {
                final float to =
                        velX < 0.0f ? mSnap.mPositionPrev : mSnap.mPositionNext;

                final float from = mPosition;
                final float velocity = 0.0f;

                final long duration = mScheduler.getTime();
                this.snap(from, to, velocity);

                // Send notifications
                final int size = mListeners.size();
                for (int i = 0; i < size; ++i) {
                    mListeners.get(i);
                }

                mScheduler.updateTask(mSnapTask);
            }
        }
    }

    /**
     * Remove a listener for this scroller
     * 
     * @param listener
     *            The listener to remove.
     */
    public final void removeListener(final Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Queries the installed snapping strategy to see if the position is snappng
     * to something, and if so, fetches the closest arround it.
     */
    protected final boolean requestSnap(final float position) {
        if (mSnappingStrategy == null) {
            throw new IllegalStateException(
                    "A SnappingStrategy must be set.");
        }

        mSnap.reset();
        mSnap.mPosition = position;

        return mSnappingStrategy.onRequestSnap(position, mSnap);
    }

    /**
     * Enables the automatic snapping. If this is enabled, the scroller will
     * stop on snapping points after flinging. If you want to modify this
     * snapping, add a SnappingStrategy.
     *
     * @see #setSnappingStrategy(com.velnenor.flix.util.ListTouchHelper.SnappingStrategy)
     */
    public final void setAutoSnapping() {
        mAutoSnappingEnabled = true;
    }

    /**
     * Set the upper and lower bounds for the scroller. The max bound is never
     * set below the min bound.
     * 
     * @param min
     *            Minimum valid scroll index.
     * @param max
     *            Maximum valid scroll index.
     */
    public final void setBounds(final float min, final float max) {
        mBoundsEnabled = true;

        mBoundsMin = min;
        // A max below min collapses the range to the single point min.
        mBoundsMax = Math.max(min, max);

        final int size = mListeners.size();
        for (int i = 0; i < size; ++i) {
            mListeners.get(i);
        }
    }

    /**
     * Restore the default params.
     */
    public final void setDefaultParams() {
        // Pixels scaler
        mDpiScaling = 240.0f
                / ((mDisplayMetrics.ydpi + mDisplayMetrics.xdpi) / 2.0f);
        mDraggingSpeed = 0.003f;

        // Fling
        mFlingSpeed = 0.004f;
        mFlingAcceleration = 1.0f;
        mFlingFriction = 1.5f;

        // Snapping
        mSnapStiffness = 150.0f;
        mSnapDamping = 1.0f;

        // Rubberbanding
        setRubberbandEnabled(true, true);
        mRubberbandSpeedMultiplier = 0.3f;
        mRubberbandLength = 1.0f;
        mRubberbandFriction = 24.0f;
        mRubberbandStiffness = 300.0f;
        mRubberbandDamping = 01.0f;

        // Velocity thresholds
        setFlickVelocityThreshold(0.25f);
        setFlingVelocityThreshold(0.25f);
        setStoppedVelocityThreshold(0.01f);
        setToSnapVelocityThreshold(2.5f);

        // Distance tolerance
        mSnappedDistanceTolerance = 0.002f;
    }

    /**
     * Determine direction in which the scroller can scroll. With
     * DIRECTION_VERTICAL the second drag coordinate is used, otherwise the
     * first one.
     * 
     * @param direction
     *            The direction in which the scroller will scroll.
     */
    public final void setDirection(final int direction) {
        setDirection(direction, false);
    }

    /**
     * Determine direction in which the scroller can scroll. With
     * DIRECTION_VERTICAL the second drag coordinate is used, otherwise the
     * first one.
     * 
     * @param direction
     *            The direction in which the scroller will scroll.
     * @param inverted
     *            If the direction should be inverted.
     */
    public final void setDirection(final int direction,
            final boolean inverted) {
        mDirection = direction;
        mInvertedDirection = inverted;
    }

    /**
     * Disables the inch-to-pixel scaling.
     */
    public final void setDpiScaling() {
        // A scaling of 1 makes drag and fling use raw input units.
        mDpiScaling = 1.0f;
    }

    /**
     * Set the dragging speed.
     * 
     * @param dragSpeed
     *            The new dragging speed.
     */
    public final void setDraggingSpeed(final float dragSpeed) {
        mDraggingSpeed = dragSpeed;
    }

    /**
     * Set the fling friction to 5.
     */
    public final void setFlingFriction() {
        mFlingFriction = 5.0f;
    }

    /**
     * Set fling speed.
     * 
     * @param flingSpeed
     *            The new fling speed.
     */
    public final void setFlingSpeed(final float flingSpeed) {
        mFlingSpeed = flingSpeed;
    }

    /**
     * Set velocity required for a fling.
     * 
     * @param velocity
     *            The velocity required for a fling.
     */
    public final void setFlingVelocityThreshold(final float velocity) {
        // NaN gives +infinity, so no swipe ever starts a fling.
        if (isThresholdDisabled(velocity)) {
            mFlingVelocityThreshold = Float.POSITIVE_INFINITY;
        } else {
            mFlingVelocityThreshold = velocity;
        }
    }

    /**
     * Disables the inch-to-pixel scaling and sets various thresholds and the
     * rubberband length to pixel based values.
     */
    public final void setPixelPreciseParams() {
        final int min = Math.min(mDisplayMetrics.widthPixels,
                mDisplayMetrics.heightPixels);

        // Prevent the scaling
        mDpiScaling = 1.0f;
        // One position unit per pixel dragged.
        mDraggingSpeed = 1.0f;
        mFlingSpeed = 1.0f;

        // Snap tolerance in pixels
        mSnappedDistanceTolerance = 0.5f;

        // Set pixel-sized thresholds, proportional to screen size
        setToSnapVelocityThreshold(min * 5.0f / 2.0f);
        // Scaled by the shorter screen side. For 1080 px the stop threshold is 10.8, flick and
        // fling 270, and to-snap 2700.
        setStoppedVelocityThreshold(min * 0.01f);
        setFlingVelocityThreshold(min * 0.25f);
        setFlickVelocityThreshold(min * 0.25f);

        // Rubberband length of one screen size
        mRubberbandLength = min * 1.0f;
    }

    /**
     * Determines if the scrolling should rubberband beyond the bounds and then
     * return.
     * 
     * @param enabledMin
     *            If the minimum bound can be exceeded.
     * @param enabledMax
     *            If the maximum bound can be exceeded.
     */
    public final void setRubberbandEnabled(final boolean enabledMin,
            final boolean enabledMax) {
        mRubberbandAtMinBound = enabledMin;
        mRubberbandAtMaxBound = enabledMax;
    }

    /**
     * Set how long the scroller can scroll beyond the bounds, i.e. the
     * rubberband length.
     * 
     * @param length
     *            How long the scroller can scroll beyond the bounds.
     */
    public final void setRubberbandLength(final float length) {
        mRubberbandLength = length;
    }

    /**
     * Sets the distance from the snap target within which the snapping is
     * considered done.
     */
    public final void setSnappedDistanceTolerance(final float tolerance) {
        mSnappedDistanceTolerance = tolerance;
    }

    /**
     * Set the snap position strategy for the ListTouchHelper.
     * 
     * @param strategy
     *            A snapping strategy.
     */
    public final void setSnappingStrategy(
            final SnappingStrategy
                    strategy) {
        mSnappingStrategy = strategy;
    }

    /**
     * Starts snapping the position to the provided value, using the rubberband
     * spring when snapping back from outside the bounds.
     */
    protected final void snap(final float from, final float to,
            final float velocity) {
        if (mBoundsEnabled) {
            // The stiffer rubberband spring is used only when starting outside a bound and aiming
            // at or past it; the target then becomes the bound itself.
            if (from < mBoundsMin && to <= mBoundsMin) {
                startSnap(from, mBoundsMin, velocity, true);
            } else if (from > mBoundsMax && to >= mBoundsMax) {
                startSnap(from, mBoundsMax, velocity, true);
            } else {
                startSnap(from, to, velocity, false);
            }
        } else {
            startSnap(from, to, velocity, false);
        }
    }

    /**
     * Snap to the provided position.
     */
    public final void snapTo(final float to) {
        final float from = mPosition;
        final float velocity = 0.0f;

        final long duration = mScheduler.getTime();
        this.snap(from, to, velocity);
    }

    /**
     * Animate the content to the bounds, if it's outside the borders. Returns
     * true if the scroll animation was started.
     */
    public final boolean snapToBounds() {
        // Only a position outside the bounds starts a snap; inside, or with bounds disabled, it
        // returns false.
        if (mBoundsEnabled) {
            if (mPosition < mBoundsMin) {
                final float from = mPosition;
                final float to = mBoundsMin;
                final float velocity = 0.0f;

                final long duration = mScheduler.getTime();
                this.snap(from, to, velocity);

                return true;
            } else if (mPosition > mBoundsMax) {
                final float from = mPosition;
                final float to = mBoundsMax;
                final float velocity = 0.0f;

                final long duration = mScheduler.getTime();
                this.snap(from, to, velocity);

                return true;
            }
        }

        return false;
    }

    /**
     * Animate the contet to the closest item in the snapping strategy.
     */
    public final boolean snapToClosest() {
        if (requestSnap(mPosition)) {
            final float from = mPosition;
            // Same nearest rule as getCurrent(): equal distances pick the next position.
            final float to =
                    mSnap.mPosition - mSnap.mPositionPrev < mSnap.mPositionNext
                            - mSnap.mPosition ? mSnap.mPositionPrev
                            : mSnap.mPositionNext;
            final float velocity = 0.0f;

            final long duration = mScheduler.getTime();
            this.snap(from, to, velocity);

            return true;
        }

        return false;
    }
}
