/*
 * Holds the touch state of a horizontal drag and forwards integer gesture events to at most one
 * listener. The constructor derives both thresholds from the platform touch slop and starts in
 * RESTING. gestureEvent passes each event to the listener, and handleTouchEnd returns the state to
 * RESTING without emitting anything. GoogleNowPage reads mState to tell whether a drag is active
 * and uses mLastX minus mDragStartX as the drag distance.
 */
package com.velnenor.home;

import android.content.Context;
import android.view.ViewConfiguration;

public final class GoogleNowGestureDetector {

    /**
     * Events emitted by the GestureDetector.
     */
    public static final class GestureEvent {
        public static final int PRESSED = 1;
        public static final int RELEASED = 5;
        public static final int STARTED_DRAGGING = 2;
        public static final int STARTED_DISABLED_DRAG = 4;
        public static final int CANCELED = 6;
        public static final int DRAGGED = 3;

        private static final int[] VALUES = {PRESSED, STARTED_DRAGGING, DRAGGED,
                STARTED_DISABLED_DRAG, RELEASED, CANCELED};

        public static int[] values() {
            // A copy is returned so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected GestureEvent() {
        }
    }

    /**
     * The state of the gesture detector.
     */
    protected static final class TouchState {
        public static final int RESTING = 1;
        public static final int PRESSED = 2;
        public static final int DRAGGING = 3;
        public static final int DISABLED_DRAG = 4;
        public static final int DISABLED_DRAG_OUTSIDE_DRAG_SLOP = 5;

        private static final int[] VALUES = {RESTING, PRESSED, DRAGGING, DISABLED_DRAG,
                DISABLED_DRAG_OUTSIDE_DRAG_SLOP};

        protected TouchState() {
        }
    }

    // State
    int mState;
    float mLastX;
    float mDragStartX;
    boolean mDraggingOutsideDragSlop;
    float mPressX;
    float mPressY;
    int mTouchSlopSq;
    int mDragSlop;

    GoogleNowGestureEventListener mGestureEventListener;

    public GoogleNowGestureDetector(Context context) {
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // With a touch slop of 8 px, mTouchSlopSq becomes 64 and mDragSlop also becomes 64.
        mTouchSlopSq = touchSlop * touchSlop;
        mDragSlop = touchSlop * 8;
        mState = TouchState.RESTING;
    }

    final void gestureEvent(int event) {
        // Events are dropped while no listener is set; GoogleNowPage.doDetach clears it.
        if (mGestureEventListener != null) {
            mGestureEventListener.onGestureEvent(this, event);
        }
    }

    final void handleTouchEnd() {
        if (mState == TouchState.RESTING) {
            return;
        }
        mState = TouchState.RESTING;
    }

    /**
     * Listening for gesture changes on the GoogleNowGestureDetector.
     */
    public interface GoogleNowGestureEventListener {

        void onGestureEvent(GoogleNowGestureDetector detector, int event);
    }
}
