package com.velnenor.flix.components;

import android.view.MotionEvent;

/**
 * Contains all relevant data of a "touch". The events are pooled to avoid excessive GC thrashing.
 *
 * <p>
 * This class wraps a {@link android.view.MotionEvent} and mirrors some of its methods.
 * </p>
 *
 */
public final class TouchEvent {

    /**
     * Number of pooled events; they sit in sPool[0] to sPool[sPoolSize - 1].
     */
    private static int sPoolSize = 0;
    private static final TouchEvent[] sPool = new TouchEvent[4];

    public MotionEvent mMotionEvent;

    public int mAction;
    public float mX;
    public float mY;

    /**
     * Init with native motion event
     */
    private TouchEvent(MotionEvent motionEvent) {
        init(motionEvent);
    }

    /**
     * Initializes the event from a motion event
     */
    private void init(MotionEvent motionEvent) {
        mMotionEvent = motionEvent;
        // Both the action and the position come from the first pointer. The action keeps its
        // pointer index bits; getActionMasked strips them.
        mAction = motionEvent.getAction();
        mX = motionEvent.getX();
        mY = motionEvent.getY();
    }

    /**
     * Returns a pooled event if available, otherwise a new one
     */
    public static TouchEvent obtain(MotionEvent motionEvent) {
        // Takes the most recently recycled event. The slot is cleared so the pool holds no extra
        // reference.
        if (sPoolSize > 0) {
            TouchEvent event = sPool[--sPoolSize];
            sPool[sPoolSize] = null;
            event.init(motionEvent);
            return event;
        } else {
            return new TouchEvent(motionEvent);
        }
    }

    public final int findPointerIndex(int pointerId) {
        return mMotionEvent.findPointerIndex(pointerId);
    }

    /**
     * Example: ACTION_POINTER_DOWN with pointer index 1 becomes plain ACTION_POINTER_DOWN.
     */
    public final int getActionMasked() {
        return mAction & MotionEvent.ACTION_MASK;
    }

    public final int getPointerId(int pointerIndex) {
        return mMotionEvent.getPointerId(pointerIndex);
    }

    public final float getX(int pointerIndex) {
        return mMotionEvent.getX(pointerIndex);
    }

    public final float getY(int pointerIndex) {
        return mMotionEvent.getY(pointerIndex);
    }

    /**
     * Returns the event to the pool if there is room
     */
    public final void recycle() {
        // When the four slots are full, the event is not pooled and is left for the garbage
        // collector. After recycle, the pointer accessors have no motion event to read from.
        if (sPoolSize < sPool.length) {
            // Clear touch event inner values.
            mMotionEvent = null;
            // A recycled event reads as a cancel at 0,0.
            mAction = MotionEvent.ACTION_CANCEL;
            mX = 0.0f;
            mY = 0.0f;

            sPool[sPoolSize++] = this;
        }
    }

}
