/*
 * Turns touch events into vertical swipe callbacks. onTouchEvent begins tracking on a down below
 * mTopMargin and feeds each later event to an internal GestureDetector, which calls back onScroll
 * and onFling on this object. onScroll decides when a mostly vertical move has passed the slop,
 * then reports start and progress. onFling completes the swipe, and the other ways a gesture ends
 * report a cancel. The tracking flags and the velocity tracker are shared by these paths, and
 * listeners are called in the order they were added.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.TouchEvent;

import java.util.ArrayList;

/**
 * Class for detecting down swipe, down/up swipe progress and up swipe gestures. It makes use
 * of a {@link GestureDetector} by filtering events and pass only interesting up/down swipe
 * gestures or related progresses to its listeners.
 */
public final class DownUpSwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {

    /**
     * For each direction, a Started call is followed by Progress calls and normally ends in either
     * the swipe call or the Canceled call. Velocities are in pixels per second, positive downward.
     */
    public interface DownUpSwipeListener {
        /**
         * Called when a down swipe gesture is started.
         */
        void onDownSwipeStarted();

        /**
         * Called when a progress to a potential down swipe gesture occur.
         * @param distance The distance the down swipe has progressed.
         * The distance is never negative.
         */
        void onDownSwipeProgress(float distance);

        /**
         * Called when an down swipe gesture is canceled.
         *
         * @param velocityY The y velocity
         */
        void onDownSwipeCanceled(float velocityY);

        /**
         * Called when an down swipe gesture is detected.
         *
         * @param velocityY The y velocity
         */
        void onDownSwipe(float velocityY);

        /**
         * Called when a up swipe gesture is started.
         */
        void onUpSwipeStarted();

        /**
         * Called when a progress to a potential up swipe gesture occur.
         * @param distance The distance the up swipe has progressed.
         */
        void onUpSwipeProgress(float distance);

        /**
         * Called when an up swipe gesture is canceled.
         *
         * @param velocityY the y velocity
         */
        void onUpSwipeCanceled(float velocityY);

        /**
         * Called when an up swipe gesture is detected.
         *
         * @param velocityY the y velocity
         */
        void onUpSwipe(float velocityY);

        /**
         * No-op implementation for listeners that care about a few callbacks. Only the down-swipe
         * methods can be overridden, because the up-swipe ones are final.
         */
        public class Adapter implements DownUpSwipeListener {

            @Override
            public void onDownSwipeStarted() {
            }

            @Override
            public void onDownSwipeProgress(float distance) {
            }

            @Override
            public void onDownSwipeCanceled(float velocityY) {
            }

            @Override
            public void onDownSwipe(float velocityY) {
            }

            @Override
            public final void onUpSwipeStarted() {
            }

            @Override
            public final void onUpSwipeProgress(float distance) {
            }

            @Override
            public final void onUpSwipeCanceled(float velocityY) {
            }

            @Override
            public final void onUpSwipe(float velocityY) {
            }
        }
    }

    private static final double TRACKING_THRESHOLD_ANGLE = 0.3839724354387525; // 22 degrees
    /**
     * Cotangent of the threshold angle, about 2.475. A move counts as vertical only if deltaY
     * exceeds deltaX times this factor; for example, 40 px sideways needs more than about 99 px
     * vertically, which keeps the path within the angle of vertical.
     */
    private static final float DOWN_FACTOR = (float) (1.0 / Math.tan(TRACKING_THRESHOLD_ANGLE));

    /**
     * Twice the platform touch slop. It is the distance a swipe must travel before it starts, and
     * it is also subtracted from the reported progress.
     */
    private final float mDownUpSwipeTouchSlop;
    private final int mMaxFlingVelocity;
    /**
     * Receives every event, even when nothing is being tracked, and is cleared at each up or
     * cancel. Velocity is therefore measured over the current gesture only.
     */
    private final VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    private final GestureDetector mGestureDetector;

    private final ArrayList<DownUpSwipeListener> mListeners = new ArrayList<DownUpSwipeListener>();
    private boolean mEnabled = true;
    private boolean mDownSwipeEnabled = true;
    private boolean mUpSwipeEnabled = true;

    /**
     * True from an accepted down until the gesture ends, while the detector is fed events. The two
     * public flags below mark which swipe direction has started.
     */
    private boolean mIsTrackingGesture;
    public boolean mIsTrackingDownSwipe;
    public boolean mIsTrackingUpSwipe;
    private long mDownTime;

    /**
     * A down whose y is at or above this value is ignored, so no tracking starts for touches in
     * the top band.
     */
    public int mTopMargin;

    public DownUpSwipeGestureDetector(Context context) {
        mGestureDetector = new GestureDetector(context, this);
        // With long press enabled, holding the finger still would stop GestureDetector from
        // delivering later scroll events. A slow press-then-drag would then never be seen as a
        // swipe.
        mGestureDetector.setIsLongpressEnabled(false);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mDownUpSwipeTouchSlop = configuration.getScaledTouchSlop() * 2.0f;
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    /**
     * Disabling cancels any gesture in progress and notifies listeners. Enabling only affects the
     * next accepted down.
     */
    public void setEnabled(boolean enable) {
        if (enable != mEnabled) {
            mEnabled = enable;
            if (!enable) {
                cancelOngoingTrackingIfNeeded();
            }
        }
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice.
     */
    public void addListener(DownUpSwipeListener listener) {
        mListeners.add(listener);
    }

    public void setDownSwipeEnabled(boolean enable) {
        if (enable != mDownSwipeEnabled) {
            mDownSwipeEnabled = enable;
            if (!enable) {
                cancelOngoingTrackingIfNeeded();
            }
        }
    }

    public void setUpSwipeEnabled(boolean enable) {
        if (enable != mUpSwipeEnabled) {
            mUpSwipeEnabled = enable;
            if (!enable) {
                cancelOngoingTrackingIfNeeded();
            }
        }
    }

    /**
     * Returns whatever the internal detector returns, and false while disabled or when no gesture
     * is being tracked.
     */
    public boolean onTouchEvent(TouchEvent event) {
        boolean consumed = false;
        if (!mEnabled) {
            return consumed;
        }

        int action = event.mAction;
        if (action == MotionEvent.ACTION_DOWN) {
            if (event.mY > mTopMargin) {
                // A new down first ends any previous gesture so that its listeners get a cancel
                // before tracking restarts.
                cancelOngoingTrackingIfNeeded();
                mIsTrackingGesture = true;
                mDownTime = event.mMotionEvent.getDownTime();
            }
        }

        mVelocityTracker.addMovement(event.mMotionEvent);
        if (mIsTrackingGesture) {
            consumed = mGestureDetector.onTouchEvent(event.mMotionEvent);
            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                mIsTrackingGesture = false;
                // If a swipe is still marked as tracked here, onFling did not complete it during
                // this up. The swipe is reported as cancelled with the tracker's current velocity.
                if (mIsTrackingDownSwipe || mIsTrackingUpSwipe) {
                    float vy = computeVelocityY();
                    notifyDownSwipeCanceled(vy);
                    notifyUpSwipeCanceled(vy);
                }
            }
        }

        if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // Cleared after the detector has seen the up, so the next gesture starts with an empty
            // history.
            mVelocityTracker.clear();
        }
        return consumed;
    }

    /**
     * Called to cancel ongoing tracking if any. Tracking is enabled
     * for following touch events if up/down swipe is in progress.
     */
    public void cancelOngoingTrackingIfNeeded() {
        if (mIsTrackingGesture) {
            mIsTrackingGesture = false;
            if (mIsTrackingDownSwipe || mIsTrackingUpSwipe) {
                float vy = computeVelocityY();
                notifyDownSwipeCanceled(vy);
                notifyUpSwipeCanceled(vy);
            }
            mVelocityTracker.clear();
            // Builds a synthetic cancel with the original down time so the GestureDetector resets
            // its own gesture state. The event is recycled right after use.
            MotionEvent me = MotionEvent.obtain(mDownTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_CANCEL, 0, 0, 0);
            mGestureDetector.onTouchEvent(me);
            me.recycle();
        }

    }

    private float computeVelocityY() {
        // Units of 1000 give pixels per second, capped at the platform's maximum fling velocity in
        // either direction.
        mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
        return mVelocityTracker.getYVelocity();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling finishes a swipe only if it moved more than the slop vertically, stayed within
        // the angle, and has a velocity sign that matches the tracked direction. Every other fling
        // falls through to the cancel below.
        float deltaY = Math.abs(e2.getY() - e1.getY());
        if (deltaY > mDownUpSwipeTouchSlop) {
            float deltaX = Math.abs(e2.getX() - e1.getX());
            if (deltaY > DOWN_FACTOR * deltaX) {
                // Flags are cleared before listeners run, so the up event that follows does not
                // also report a cancel.
                if (mIsTrackingDownSwipe && velocityY > 0) {
                    mIsTrackingDownSwipe = false;
                    mIsTrackingGesture = false;
                    int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        mListeners.get(i).onDownSwipe(velocityY);
                    }
                    return true;
                }
                if (mIsTrackingUpSwipe && velocityY < 0) {
                    mIsTrackingUpSwipe = false;
                    mIsTrackingGesture = false;
                    int count = mListeners.size();
                    for (int i = 0; i < count; i++) {
                        mListeners.get(i).onUpSwipe(velocityY);
                    }
                    return true;
                }
            }
        }

        // This down swipe or up swipe was canceled if it reaches here
        mIsTrackingGesture = false;
        notifyDownSwipeCanceled(velocityY);
        notifyUpSwipeCanceled(velocityY);
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Screen y grows downward, so a positive deltaY is a downward move. The distance is
        // measured from the gesture's first event, not from the last scroll step.
        float deltaY = e2.getY() - e1.getY();
        if (mDownSwipeEnabled && mIsTrackingDownSwipe) {
            // Once a direction has started, each scroll only reports progress for it. The else
            // branch below can start a new swipe only when neither enabled direction is being
            // tracked.
            float distance = getDistanceMoved(deltaY);
            float curX = e2.getX();
            int count = mListeners.size();
            for (int i = 0; i < count; i++) {
                mListeners.get(i).onDownSwipeProgress(distance);
            }
        } else if (mUpSwipeEnabled && mIsTrackingUpSwipe) {
            float distance = getDistanceMoved(-deltaY);
            float curX = e2.getX();
            int count = mListeners.size();
            for (int i = 0; i < count; i++) {
                mListeners.get(i).onUpSwipeProgress(distance);
            }
        } else {
            float deltaX = Math.abs(e2.getX() - e1.getX());
            // Both conditions must hold. For example, with a slop of 16 px, a move of 30 px down
            // and 10 px across starts a down swipe, because 30 > 16 and 30 > 24.75.
            if (mDownSwipeEnabled && deltaY > mDownUpSwipeTouchSlop && deltaY > DOWN_FACTOR * deltaX) {
                mIsTrackingDownSwipe = true;
                float curX = e2.getX();
                int count = mListeners.size();
                for (int i = 0; i < count; i++) {
                    mListeners.get(i).onDownSwipeStarted();
                }
            } else if (mUpSwipeEnabled && deltaY < -mDownUpSwipeTouchSlop
                    && deltaY < -DOWN_FACTOR * deltaX) {
                mIsTrackingUpSwipe = true;
                float curX = e2.getX();
                int count = mListeners.size();
                for (int i = 0; i < count; i++) {
                    mListeners.get(i).onUpSwipeStarted();
                }
            }
        }
        // Never consumes scrolls, so onTouchEvent's result does not depend on swipe tracking.
        return false;
    }

    private float getDistanceMoved(float distanceY) {
        float distance = distanceY;
        // Progress counts from the point where the swipe started. With a 16 px slop, a 50 px move
        // reports 34, and anything under 16 reports 0, including movement back past the start.
        return Math.max(0, distance - mDownUpSwipeTouchSlop);
    }

    private void notifyDownSwipeCanceled(float velocityY) {
        // Clears the flag before notifying, so a second call does nothing and each listener sees
        // at most one cancel.
        if (mIsTrackingDownSwipe) {
            mIsTrackingDownSwipe = false;
            int count = mListeners.size();
            for (int i = 0; i < count; i++) {
                mListeners.get(i).onDownSwipeCanceled(velocityY);
            }
        }
    }

    private void notifyUpSwipeCanceled(float velocityY) {
        if (mIsTrackingUpSwipe) {
            mIsTrackingUpSwipe = false;
            int count = mListeners.size();
            for (int i = 0; i < count; i++) {
                mListeners.get(i).onUpSwipeCanceled(velocityY);
            }
        }
    }

}
