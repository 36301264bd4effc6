package com.velnenor.flix.util;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.TouchEvent;

import java.util.ArrayList;

/**
 * Turns the touch events of one pointer into gestures: press, click, secondary click, long press,
 * dragging with its deltas, and a swipe with the velocity at release. The gestures go to the
 * {@link GestureListener GestureListeners}, and the way a gesture ended goes to the
 * {@link GestureEventListener}.
 */
public final class GestureDetector {

    /**
     * Receives the gestures. Extend the {@link GestureAdapter} to override only some of them.
     */
    public interface GestureListener {
        /**
         * Called on a click, that is a release within the touch slop that was not a long press.
         *
         * @param x The x position of the release.
         * @param y The y position of the release.
         * @param event The release event.
         */
        void onClick(float x, float y, TouchEvent event);

        /**
         * Called for every move while dragging.
         *
         * @param x The horizontal distance moved since the previous event, in pixels.
         * @param y The vertical distance moved since the previous event, in pixels.
         */
        void onDrag(float x, float y);

        /**
         * Called when the pointer has left the touch slop in a direction that may be dragged.
         */
        void onDraggingStarted();

        /**
         * Called when the pointer has been held down within the touch slop for the long press
         * time, if long press is enabled.
         *
         * @return true if the long press was consumed, then no click follows.
         */
        boolean onLongPress();

        /**
         * Called when the pointer goes down.
         */
        void onPress();

        /**
         * Called when the pointer goes up, after any click or swipe.
         */
        void onReleased();

        /**
         * Called instead of {@link #onClick(float, float, TouchEvent)} when the click was made
         * with the secondary button, for example a right mouse click.
         *
         * @param event The release event.
         */
        void onSecondaryClick(TouchEvent event);

        /**
         * Called when a drag ends with the pointer still moving.
         *
         * @param velX The horizontal velocity in pixels per second.
         * @param velY The vertical velocity in pixels per second.
         */
        void onSwipe(float velX, float velY);
    }

    /**
     * Empty implementation of the {@link GestureListener}.
     */
    public abstract static class GestureAdapter implements GestureListener {
        @Override
        public void onClick(float x, float y, TouchEvent event) {
        }

        @Override
        public void onDrag(float x, float y) {
        }

        @Override
        public void onDraggingStarted() {
        }

        @Override
        public boolean onLongPress() {
            return false;
        }

        @Override
        public void onPress() {
        }

        @Override
        public void onReleased() {
        }

        @Override
        public void onSecondaryClick(TouchEvent event) {
        }

        @Override
        public void onSwipe(float velX, float velY) {
        }
    }

    /**
     * How a gesture ended. It is passed to {@link GestureEventListener#onGestureEvent(int)} as
     * its ordinal plus one.
     */
    public enum GestureEvent {
        /**
         * The pointer went up without swiping.
         */
        STOPPED,
        /**
         * The gesture was cancelled before the pointer went up.
         */
        CANCELED
    }

    /**
     * Receives the way each gesture ended.
     */
    public interface GestureEventListener {
        /**
         * @param event The {@link GestureEvent}, as its ordinal plus one.
         */
        void onGestureEvent(int event);
    }

    /**
     * Velocity is measured over the moves of this last period.
     */
    private static final long VELOCITY_WINDOW_MS = 100;
    private static final int MAX_SAMPLES = 20;

    private final ArrayList<GestureListener> mListeners = new ArrayList<GestureListener>();
    private GestureEventListener mGestureEventListener;
    private final Handler mHandler;
    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchLongPress();
        }
    };

    private boolean mHorizontalDraggingEnabled = true;
    private boolean mVerticalDraggingEnabled = true;
    private boolean mLongPressEnabled;
    private int mTouchSlopSq;
    private final float mMinSwipeVelocity;

    private boolean mTracking;
    private boolean mWithinTouchSlop;
    private boolean mDragging;
    private boolean mLongPressed;
    private boolean mSecondaryButton;
    private float mDownX, mDownY;
    private float mLastX, mLastY;

    private final long[] mSampleTimes = new long[MAX_SAMPLES];
    private final float[] mSampleX = new float[MAX_SAMPLES];
    private final float[] mSampleY = new float[MAX_SAMPLES];
    private int mSampleStart;
    private int mNbrSamples;

    public GestureDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int touchSlop = configuration.getScaledTouchSlop();
        mTouchSlopSq = touchSlop * touchSlop;
        mMinSwipeVelocity = configuration.getScaledMinimumFlingVelocity();
        mHandler = new Handler(context.getMainLooper());
    }

    public final void addGestureListener(GestureListener listener) {
        mListeners.add(listener);
    }

    public final void removeGestureListener(GestureListener listener) {
        mListeners.remove(listener);
    }

    /**
     * @param listener The listener to tell how gestures end, or null to remove it.
     */
    public final void setGestureEventListener(GestureEventListener listener) {
        mGestureEventListener = listener;
    }

    /**
     * Sets whether horizontal moves out of the touch slop start dragging. Enabled by default.
     */
    public final void setHorizontalDraggingEnabled(boolean enabled) {
        mHorizontalDraggingEnabled = enabled;
    }

    /**
     * Sets whether vertical moves out of the touch slop start dragging. Enabled by default.
     */
    public final void setVerticalDraggingEnabled(boolean enabled) {
        mVerticalDraggingEnabled = enabled;
    }

    /**
     * Sets whether holding the pointer down gives a long press. Disabled by default.
     */
    public final void setLongPressEnabled(boolean enabled) {
        mLongPressEnabled = enabled;
        if (!enabled) {
            mHandler.removeCallbacks(mLongPressRunnable);
        }
    }

    /**
     * Sets how far in pixels the pointer may move before the press becomes a drag. The default is
     * the platform touch slop.
     */
    public final void setTouchSlop(int touchSlop) {
        mTouchSlopSq = touchSlop < 0 ? 0 : touchSlop * touchSlop;
    }

    /**
     * Forgets the moves so far, so a release right after gives no swipe.
     */
    public final void resetVelocity() {
        mNbrSamples = 0;
        mSampleStart = 0;
    }

    /**
     * Ends the ongoing gesture as cancelled. The listeners get nothing more of it.
     */
    public final void cancelTouch() {
        if (mTracking) {
            cancel();
        }
    }

    /**
     * Feeds a touch event. Only the first pointer is followed.
     *
     * @param event The event.
     */
    public final void onTouchEvent(TouchEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mTracking) {
                    onMove(event);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mTracking) {
                    onUp(event);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mTracking) {
                    cancel();
                }
                break;
            default:
                break;
        }
    }

    private void onDown(TouchEvent event) {
        if (mTracking) {
            // A new down without an up: the old gesture is over.
            cancel();
        }
        mTracking = true;
        mWithinTouchSlop = true;
        mDragging = false;
        mLongPressed = false;
        mSecondaryButton =
                (event.mMotionEvent.getButtonState() & MotionEvent.BUTTON_SECONDARY) != 0;
        mDownX = mLastX = event.mX;
        mDownY = mLastY = event.mY;
        resetVelocity();
        addSample(event);

        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onPress();
        }

        if (mLongPressEnabled) {
            mHandler.removeCallbacks(mLongPressRunnable);
            mHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
        }
    }

    private void onMove(TouchEvent event) {
        addSample(event);
        float x = event.mX;
        float y = event.mY;

        if (mWithinTouchSlop) {
            float dx = x - mDownX;
            float dy = y - mDownY;
            if (dx * dx + dy * dy > mTouchSlopSq) {
                mWithinTouchSlop = false;
                mHandler.removeCallbacks(mLongPressRunnable);
                // The direction of the first move out of the slop decides whether this gesture
                // drags at all.
                boolean horizontal = Math.abs(dx) > Math.abs(dy);
                if (!mLongPressed && (horizontal ? mHorizontalDraggingEnabled
                        : mVerticalDraggingEnabled)) {
                    mDragging = true;
                    for (int i = 0; i < mListeners.size(); i++) {
                        mListeners.get(i).onDraggingStarted();
                    }
                }
            }
        }

        if (mDragging) {
            float dx = x - mLastX;
            float dy = y - mLastY;
            for (int i = 0; i < mListeners.size(); i++) {
                mListeners.get(i).onDrag(dx, dy);
            }
        }
        mLastX = x;
        mLastY = y;
    }

    private void onUp(TouchEvent event) {
        mHandler.removeCallbacks(mLongPressRunnable);
        addSample(event);
        mTracking = false;

        boolean swiped = false;
        if (mDragging) {
            float[] velocity = computeVelocity();
            if (Math.hypot(velocity[0], velocity[1]) >= mMinSwipeVelocity) {
                swiped = true;
                for (int i = 0; i < mListeners.size(); i++) {
                    mListeners.get(i).onSwipe(velocity[0], velocity[1]);
                }
            }
        } else if (mWithinTouchSlop && !mLongPressed) {
            for (int i = 0; i < mListeners.size(); i++) {
                if (mSecondaryButton) {
                    mListeners.get(i).onSecondaryClick(event);
                } else {
                    mListeners.get(i).onClick(event.mX, event.mY, event);
                }
            }
        }

        for (int i = 0; i < mListeners.size(); i++) {
            mListeners.get(i).onReleased();
        }
        mDragging = false;

        if (!swiped) {
            notifyGestureEvent(GestureEvent.STOPPED);
        }
    }

    private void cancel() {
        mHandler.removeCallbacks(mLongPressRunnable);
        mTracking = false;
        mDragging = false;
        resetVelocity();
        notifyGestureEvent(GestureEvent.CANCELED);
    }

    private void dispatchLongPress() {
        if (!mTracking || !mWithinTouchSlop || mDragging) {
            return;
        }
        boolean consumed = false;
        for (int i = 0; i < mListeners.size(); i++) {
            consumed |= mListeners.get(i).onLongPress();
        }
        // A consumed long press takes the place of the click.
        mLongPressed = consumed;
    }

    private void notifyGestureEvent(GestureEvent event) {
        if (mGestureEventListener != null) {
            mGestureEventListener.onGestureEvent(event.ordinal() + 1);
        }
    }

    private void addSample(TouchEvent event) {
        long time = event.mMotionEvent.getEventTime();
        int index = (mSampleStart + mNbrSamples) % MAX_SAMPLES;
        if (mNbrSamples == MAX_SAMPLES) {
            mSampleStart = (mSampleStart + 1) % MAX_SAMPLES;
        } else {
            mNbrSamples++;
        }
        mSampleTimes[index] = time;
        mSampleX[index] = event.mX;
        mSampleY[index] = event.mY;
    }

    /**
     * The velocity from the oldest to the newest sample within the window, in pixels per second.
     * Example: 30 pixels in 50 ms gives 600.
     */
    private float[] computeVelocity() {
        float[] velocity = new float[2];
        if (mNbrSamples < 2) {
            return velocity;
        }
        int last = (mSampleStart + mNbrSamples - 1) % MAX_SAMPLES;
        int first = last;
        for (int n = 1; n < mNbrSamples; n++) {
            int index = (last - n + MAX_SAMPLES) % MAX_SAMPLES;
            if (mSampleTimes[last] - mSampleTimes[index] > VELOCITY_WINDOW_MS) {
                break;
            }
            first = index;
        }
        long dt = mSampleTimes[last] - mSampleTimes[first];
        if (dt > 0) {
            velocity[0] = (mSampleX[last] - mSampleX[first]) * 1000f / dt;
            velocity[1] = (mSampleY[last] - mSampleY[first]) * 1000f / dt;
        }
        return velocity;
    }
}
