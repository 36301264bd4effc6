/*
 * Turns raw touches on a scene area into click, double-click, long-press and secondary-click
 * callbacks. Every touch goes to a GestureDetector with long press on and both drag directions
 * off. A private adapter registered on the detector remembers the previous click's time and
 * position to decide whether the current click completes a double click. It then forwards the
 * result to the listener given to setTouchListener, which replaces any adapter registered before.
 */
package com.velnenor.home.ui.pageview;

import android.content.Context;
import android.view.ViewConfiguration;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.util.GestureDetector;

/**
 * A touch area which has gesture detection.
 */
public final class PageViewTouchArea extends TouchArea {

    /**
     * Upper bound, in milliseconds, of the gap between two clicks that still counts as a double
     * click.
     */
    static final int DOUBLE_CLICK_MAX_TIME_MS = ViewConfiguration.getDoubleTapTimeout();

    private final GestureDetector mGestureDetector;
    private TouchListener mTouchListener;
    /**
     * Squared distance limit, compared against squared offsets so no square root is needed; it is
     * set once in each constructor from the scaled double-tap slop.
     */
    int mDoubleClickTouchSlopSquare;

    private final class TouchListener extends GestureDetector.GestureAdapter {
        private final PageViewTouchAreaListener mListener;
        /**
         * -1 means no click has been seen yet, so the first click can never complete a double
         * click.
         */
        private long mLastClickTime = -1;
        private float mLastClickX;
        private float mLastClickY;

        public TouchListener(PageViewTouchAreaListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(float x, float y, TouchEvent event) {
            boolean isDoubleClickTime = false;
            boolean isNearPosition = false;
            long eventTime = event.mMotionEvent.getEventTime();
            if (mLastClickTime != -1) {
                long diff = eventTime - mLastClickTime;
                // The gap must lie between 40 ms and the system timeout, both ends included. With
                // a 300 ms timeout, clicks at 1000 and 1200 ms qualify, while clicks 30 ms or 350
                // ms apart are reported as single clicks.
                if (diff >= 40 && diff <= DOUBLE_CLICK_MAX_TIME_MS) {
                    isDoubleClickTime = true;
                }
                if (isDoubleClickTime) {
                    float dx = mLastClickX - x;
                    float dy = mLastClickY - y;
                    // Nearness is measured with the x and y arguments, while the listener is
                    // handed event.mX and event.mY.
                    isNearPosition = dx * dx + dy * dy < mDoubleClickTouchSlopSquare;
                }
            }
            if (isDoubleClickTime && isNearPosition) {
                if (mListener != null) {
                    // A listener that returns false from onDoubleClick declines it, and the second
                    // click is then reported as an ordinary click.
                    if (!mListener.onDoubleClick()) {
                        mListener.onClick(event.mX, event.mY);
                    }
                }
                // The time is stored even after a double click, so a third quick click near the
                // second one counts as another double click.
                mLastClickTime = eventTime;
                mLastClickX = x;
                mLastClickY = y;
            } else {
                if (mListener != null) {
                    mListener.onClick(event.mX, event.mY);
                }
                mLastClickTime = eventTime;
                mLastClickX = x;
                mLastClickY = y;
            }
        }

        @Override
        public boolean onLongPress() {
            if (mListener != null) {
                mListener.onLongPress();
                // The long press counts as consumed only when a listener exists.
                return true;
            }
            return false;
        }

        @Override
        public void onSecondaryClick(TouchEvent event) {
            if (mListener != null) {
                mListener.onSecondaryClick(event.mX, event.mY);
            }
        }
    }

    public PageViewTouchArea(Scene scene) {
        super(scene, (byte) 0);
        mGestureDetector = createGestureDetector(scene.getContext());
        initDoubleClickTouchSlop();
    }

    public PageViewTouchArea(Scene scene, byte ignored) {
        super(scene);
        mGestureDetector = createGestureDetector(scene.getContext());
        initDoubleClickTouchSlop();
    }

    private static GestureDetector createGestureDetector(Context context) {
        GestureDetector gestureDetector = new GestureDetector(context);
        gestureDetector.setLongPressEnabled(true);
        gestureDetector.setVerticalDraggingEnabled(false);
        gestureDetector.setHorizontalDraggingEnabled(false);
        return gestureDetector;
    }

    private void initDoubleClickTouchSlop() {
        Context context = mScene.getContext();
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        int touchSlop = viewConfiguration.getScaledDoubleTapSlop();

        mDoubleClickTouchSlopSquare = touchSlop * touchSlop;
    }

    @Override
    public boolean onHover(int action, boolean isOnArea, float x, float y, TouchEvent event) {
        return false;
    }

    @Override
    public boolean onTouch(int action, boolean isOnArea, float x, float y, TouchEvent event) {
        // Returns true for every action, so this area consumes all touches whether or not a
        // listener is set.
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    public void setTouchListener(PageViewTouchAreaListener listener) {
        // Removing the old adapter first keeps at most one adapter registered on the detector;
        // passing null only clears it.
        if (mTouchListener != null) {
            mGestureDetector.removeGestureListener(mTouchListener);
        }
        if (listener != null) {
            mTouchListener = new TouchListener(listener);
            mGestureDetector.addGestureListener(mTouchListener);
        } else {
            mTouchListener = null;
        }
    }
}
