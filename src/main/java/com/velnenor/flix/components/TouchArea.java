package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.Logx;

import java.util.ArrayList;

/**
 * Turns scene touch and hover events into numbered actions for onTouch/onHover and the listeners.
 * It adds long press, long long press, touch slop and drag tracking on top. The hit area is the
 * component bounds grown or shrunk by the touch padding.
 */
public class TouchArea extends Component implements Scene.Touchable {

    public interface Listener {
        public boolean onTouch();

        public boolean onHover();
    }

    /**
     * Padding is added outside each edge, so a negative value shrinks the hit area. For example, a
     * width of 100 with left and right padding of 10 gives a hit width of 120.
     */
    protected float mPadLeft, mPadTop, mPadRight, mPadBottom;

    /**
     * These runnables are non-null only while the matching long press is enabled; the UP branch
     * checks them for null as well as the enabled flags.
     */
    protected TouchEventRunnable mLongLongPressRunnable;
    protected TouchEventRunnable mLongPressRunnable;

    /**
     * A delay of -1 means the platform long press timeout is used, doubled for the long long
     * press.
     */
    protected long mLongLongPressDelay;
    protected long mLongPressDelay;
    /**
     * Kept squared so the slop test can compare squared distances without a square root. For
     * example, a slop of 8 is stored as 64.
     */
    protected int mTouchSlopSq;

    protected float mCurrentX, mCurrentY;
    protected float mPreviousX, mPreviousY;
    protected float mPressedX, mPressedY;

    protected boolean mHandlingEvents;
    protected boolean mTouchEnabled;
    protected boolean mTrackTouchFromOutside;
    protected boolean mTrackDragging;
    protected boolean mTouchingInside;
    protected boolean mHoveringInside;

    protected boolean mLongPressing;
    protected boolean mLongPressEnabled;
    protected boolean mLongLongPressing;
    protected boolean mLongLongPressEnabled;

    protected boolean mWithinTouchSlop;

    /**
     * Local position of the latest hit test, handed to every callback. Callbacks without a fresh
     * hit test reuse it: long press runnables, and moves without drag tracking.
     */
    protected float[] mLocalLatest;

    // Temporary for calculations.
    protected float[] mTempFloats;

    /**
     * A null list counts as no listeners.
     */
    protected ArrayList<Listener> mTouchAreaListeners;

    /**
     * Constructs a new area used for touch events.
     *
     * @param scene the {@link Scene} this TouchArea is part of.
     */
    public TouchArea(Scene scene) {
        super(scene);
        init();
    }

    /**
     * Constructs a new blank area used for touch events.
     *
     * @param scene The {@link Scene} this TouchArea is part of.
     * @param foo Not used.
     */
    public TouchArea(Scene scene, byte foo) {
        // With zero size the hit area comes only from the touch padding.
        super(scene);
        setSize(0, 0);
        init();
    }

    @Override
    protected final void drawSelf(Canvas canvas, DrawingState drawingState) {
        super.drawSelf(canvas, drawingState);

        if (FlixConfiguration.isDebugEnabled() && (ComponentDebug.sDebugRenderAllBorders || mDebug != null && mDebug.mRenderBorders)) {
            ComponentDebug.renderFilledBorder(canvas, mWidth, mHeight, -mPadLeft, -mPadTop, mWidth + mPadRight,
                    mHeight + mPadBottom, 0x7F00FFFF);

            if (mTouchingInside) {
                ComponentDebug.renderFilledRect(canvas, 0, 0, mWidth, mHeight, 0x7FFFFF7F);
            }
        }
    }

    /* Cancel a pending long long press */
    private void cancelLongLongPress() {
        if (mLongLongPressing == true) {
            mLongLongPressing = false;
            mScene.getHandler().removeCallbacks(mLongLongPressRunnable);
        }
    }

    /* Cancel a pending long press */
    private void cancelLongPress() {
        if (mLongPressing == true) {
            mLongPressing = false;
            mScene.getHandler().removeCallbacks(mLongPressRunnable);
        }
    }

    /**
     * Touch starts enabled. Nothing is notified here because no gesture can be in progress yet.
     */
    private void init() {
        mLocalLatest = new float[2];
        setTouchEnabled(true);
        // Uses the scaled platform slop when the scene has a context, otherwise 0.
        setTouchSlop(-1);
        mLongPressDelay = -1;
        mLongLongPressDelay = -1;
        setKeepUpdatedTransformMatrix(true);
        prepareForDrawing();
    }

    /**
     * Calls the area's own onTouch first, then every listener. The results are combined with the
     * non-short-circuit |=, so all listeners run even after one has returned true.
     */
    private boolean memberTouchEvent(int localAction, boolean isTouchingMember, TouchEvent event, float x, float y) {
        boolean resolved = onTouch(localAction, isTouchingMember, x, y, event);

        int member = mTouchAreaListeners == null ? 0 : mTouchAreaListeners.size();
        for (int i = 0; i < member; i++) {
            Listener l = mTouchAreaListeners.get(i);
            // Listeners get no action or position; they learn nothing but that an event happened.
            resolved |= l.onTouch();
        }
        return resolved;
    }

    /**
     * Same ordering and result combination as memberTouchEvent, for hover.
     */
    private boolean memberHoverEvent(int localAction, boolean isHoveringMember, TouchEvent event, float x, float y) {
        boolean resolved = onHover(localAction, isHoveringMember, x, y, event);

        int member = mTouchAreaListeners == null ? 0 : mTouchAreaListeners.size();
        for (int i = 0; i < member; i++) {
            Listener l = mTouchAreaListeners.get(i);
            resolved |= l.onHover();
        }
        return resolved;
    }

    /* Determines if a point lies within the padded touch area. Optionally writes the local
     * coordinates of the point into outLocal, also for points outside if allowOutside is set. */
    private boolean transformToLocalCoordinates(float pickX, float pickY, boolean allowOutside, float[] outLocal) {
        float x = pickX;
        float y = pickY;

        // Transformed path: the padded rectangle is mapped through the matrix and the point is
        // projected onto it.
        if (mTransformMatrix != null) {

            float l = (float)-mPadLeft;
            float t =  (float)-mPadTop;
            float r =  (float)(mWidth + mPadRight);
            float b =  (float)(mHeight + mPadBottom);

            // Allocated lazily and reused, so repeated hit tests do not allocate.
            if (mTempFloats == null) {
                mTempFloats = new float[8];
            }

            // The padded local rectangle is transformed into the eight values of mTempFloats.
            ComponentTransform.transformRectangle(l, t, r, b, mTransformMatrix, mTempFloats);

            // Guard calls to projectPoint.
            if ((allowOutside && outLocal != null) ||
                    ComponentTransform.intersectPointWithBoundingRect(x,y,mTempFloats)) {
                // The arguments are read before the call, so mTempFloats can also serve as the
                // output buffer. On return, [0] and [1] hold fractions of the padded width and
                // height.
                boolean projected = ComponentTransform.projectPointOnRectangle(x, y,
                        mTempFloats[0], mTempFloats[1], mTempFloats[2], mTempFloats[3],
                        mTempFloats[4], mTempFloats[5], mTempFloats);

                if (outLocal != null && (allowOutside || projected)) {
                    // The fractions are scaled back to local units measured from the padded
                    // top-left corner. For example, 0.25 of a padded width of 120 gives 30.
                    outLocal[0] = mTempFloats[0] * (r - l);
                    outLocal[1] = mTempFloats[1] * (b - t);
                }

                return projected;
            } else {
                return false;
            }
        } else {

            // Untransformed path: a plain axis-aligned test against the drawn position, with
            // inclusive edges.
            boolean inside = false;
            if (mScaled) {
                // Padding is scaled along with the size. For example, drawnLeft 100, padLeft 10
                // and scalingX 2 give l = 80, and x = 90 maps to local (90 - 80) / 2 = 5.
                float l = mDrawnLeft - mPadLeft * mScalingX;
                float t = mDrawnTop - mPadTop * mScalingY;
                float r = mDrawnLeft + (mWidth + mPadRight) * mScalingX;
                float b = mDrawnTop + (mHeight + mPadBottom) * mScalingY;

                if (x >= l && y >= t && x <= r && y <= b) {
                    inside = true;
                }
                if (outLocal != null && (allowOutside || inside)) {
                    outLocal[0] = (x - l) / mScalingX;
                    outLocal[1] = (y - t) / mScalingY;
                }
            } else {
                // Local coordinates are measured from the padded corner. For example, drawnLeft
                // 100 and padLeft 10 give l = 90, so x = 105 maps to 15.
                float l = mDrawnLeft - mPadLeft;
                float t = mDrawnTop - mPadTop ;
                float r = mDrawnLeft + mWidth + mPadRight;
                float b = mDrawnTop + mHeight + mPadBottom;

                if (x >= l && y >= t && x <= r && y <= b) {
                    inside = true;
                }

                if (outLocal != null && (allowOutside || inside)) {
                    outLocal[0] = x - l;
                    outLocal[1] = y - t;
                }
            }

            return inside;
        }
    }

    /**
     * Aborts the current touch gesture which makes new touch events begin anew.
     */
    public final void abortTouchGesture() {
        // Abort all potential long tap operations
        cancelLongPress();
        cancelLongLongPress();

        // Until the next ACTION_DOWN, onTouchEvent ignores the rest of this gesture. No callback
        // is sent here.
        mHandlingEvents = false;
        mTouchingInside = false;
    }

    /**
     * Returns if the coordinates are contained by the touch area. The coordinates must be in
     * "parent coordinates".
     *
     * @param pointX the x position of the point
     * @param pointY the y position of the point
     * @return if the point lies inside the touch area
     */
    public final boolean contains(float pointX, float pointY) {
        return transformToLocalCoordinates(pointX, pointY, false, null);
    }

    /**
     * Check if touch is within the touch slop.
     *
     * A touch is defined as being inside the touch slop until movement occurs outside of the touch
     * slop area. The initial touch point is relative to "where" you started the touch.
     *
     * @return true if touch is within the touch slop, false otherwise
     */
    public final boolean isWithinTouchSlop() {
        return mWithinTouchSlop;
    }

    /**
     * Sets whether a long press is enabled or not.
     *
     * The associated long press event can be captured by adding a {@link Listener} or by
     * overriding {@link #onTouch(int, boolean, float, float, TouchEvent)}.
     * <p>
     * Unless a long press delay is set, Android's long press timeout is used.
     *
     * @param enabled <code>true</code> if long press should be enabled
     */
    public final void setLongPressEnabled(boolean enabled) {
        // Disabling cancels a pending long press and drops the runnable. Re-enabling creates a
        // fresh one, so its executed flag starts out false.
        if (enabled != mLongPressEnabled) {
            if (enabled == false) {
                cancelLongPress();
            }

            mLongPressEnabled = enabled;
            mLongPressRunnable = enabled ? new TouchEventRunnable(6) : null;
        }
    }

    /**
     * Sets whether a long long press is enabled or not.
     *
     * The associated long long press event can be captured by adding a {@link Listener} or by
     * overriding {@link #onTouch(int, boolean, float, float, TouchEvent)}.
     * <p>
     * Unless a long long press delay is set, twice Android's long press timeout is used.
     *
     * @param enabled <code>true</code> if long long press should be enabled
     */
    public final void setLongLongPressEnabled(boolean enabled) {
        // Same as setLongPressEnabled: disabling cancels a pending long long press.
        if (enabled != mLongLongPressEnabled) {
            if (enabled == false) {
                cancelLongLongPress();
            }

            mLongLongPressEnabled = enabled;
            mLongLongPressRunnable = enabled ? new TouchEventRunnable(7) : null;
        }
    }

    /**
     * Enables or disables touch events and clears all triggered events.
     *
     * @param enabled <code>true</code> if TouchArea should handle touch events; {@code false}
     *                otherwise
     */
    public final void setTouchEnabled(boolean enabled) {
        if (mTouchEnabled != enabled) {
            // Disabling in the middle of a gesture ends it with action 13 and a null event, the
            // same action ACTION_CANCEL produces.
            if (enabled == false && mHandlingEvents == true) {
                abortTouchGesture();
                notifyTouch(13, false, null);
            }

            mTouchEnabled = enabled;
        }
    }

    /**
     * Sets the touch padding for the TouchArea.
     *
     * This method can be used to increase or shrink the TouchArea size. A negative value will shrink
     * the touch area, while a positive will enlarge it.
     *
     * @param left padding for left edge
     * @param top padding for top edge
     * @param right padding for right edge
     * @param bottom padding for bottom edge
     */
    public final void setTouchPadding(float left, float top, float right, float bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

    /**
     * Sets the maximum distance of pointer movement before long presses are canceled.
     *
     * If the scene has a context, Android's scaled touch slop is used instead of the given value.
     * Otherwise a negative value sets the touch slop to 0.
     *
     * @param touchSlop the distance in pixels.
     */
    public final void setTouchSlop(int touchSlop) {
        int realTouchSlop = touchSlop;

        // When the scene has a context, the argument is ignored. A negative result becomes 0, so
        // any movement at all leaves the slop.
        if (mScene != null && mScene.getContext() != null) {
            realTouchSlop = ViewConfiguration.get(mScene.getContext()).getScaledTouchSlop();
        }

        // Set to squared touch slop to use squared distances.
        mTouchSlopSq = realTouchSlop < 0 ? 0 : realTouchSlop * realTouchSlop;
    }

    /**
     * Enables tracking of drags into and out of the touch area.
     */
    public final void setTrackTouchDragging() {
        // One-way switch. It enables the drag enter (9) and drag leave (8) notifications and
        // refreshes the local position on each move.
        mTrackDragging = true;
    }

    /**
     * Sets whether touch area tracks events from outside the area. If true, a touch that starts
     * outside the TouchArea will still result in touch events.
     *
     * @param singleMemberForParentGroup whether touch area tracks events from outside the area
     */
    public final void setTrackTouchFromOutside(boolean singleMemberForParentGroup) {
        // When set, a DOWN outside the area still starts a gesture, reported with insideObject
        // false.
        mTrackTouchFromOutside = singleMemberForParentGroup;
    }

    /**
     * Called when a hover event occurs. The local x/y values are relative coordinates from the
     * origin of the touch area.
     *
     * @param localAction the hover event type
     * @param localOverridableForParentGroup whether the pointer hovers inside the area
     * @param localX event local x position
     * @param localY event local y position
     * @param motionEvent the hover event, may be null
     * @return true if the hover is handled, false otherwise
     */
    public boolean onHover(int localAction, boolean localOverridableForParentGroup, float localX, float localY,
            TouchEvent motionEvent) {
        return false;
    }

    /**
     * Called when a touch event occurs.
     *
     * Override this method to manually handle touch events on the TouchArea. The local x/y values
     * are relative coordinates from the origin of the touch area.
     *
     * @param localAction the touch event type
     * @param localOverridableForParentGroup whether the touch is inside the area
     * @param localX event local x position
     * @param localY event local y position
     * @param event the touch event, may be null
     * @return true if the touch is handled, false otherwise
     */
    public boolean onTouch(int localAction, boolean localOverridableForParentGroup, float localX, float localY,
            TouchEvent event) {
        return false;
    }

    private boolean notifyHover(int action, boolean insideObject, TouchEvent event) {
        return memberHoverEvent(action, insideObject, event, mLocalLatest[0], mLocalLatest[1]);
    }

    protected final boolean notifyTouch(int action, boolean insideObject, TouchEvent event) {
        return memberTouchEvent(action, insideObject, event, mLocalLatest[0], mLocalLatest[1]);
    }

    /**
     * Handles a hover event and notifies about entering, leaving and moving within the area.
     */
    @Override
    public final boolean onHoverEvent(TouchEvent event) {
        // A disabled area ignores hover entirely and reports it as unhandled.
        if (mTouchEnabled == false) {
            return false;
        }
        int action = event.mAction;

        // Get local x/y for hover
        boolean isTouching = transformToLocalCoordinates(event.mX, event.mY, true, mLocalLatest);

        // Determine position where event occurred
        boolean event_occurred = false;
        // Entering sends 11 once. A HOVER_MOVE that crosses into the area counts as entering and
        // is sent with a null event.
        if (mHoveringInside == false) {
            if (isTouching == true) {
                if (action == MotionEvent.ACTION_HOVER_MOVE) {
                    mHoveringInside = true;
                    event_occurred = notifyHover(11, true, null);
                } else if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    mHoveringInside = true;
                    event_occurred = notifyHover(11, true, event);
                }
            }
        } else {
            // Leaving sends 10, always with insideObject true. Moving out passes a null event,
            // while HOVER_EXIT passes the event itself.
            if (isTouching == false && action == MotionEvent.ACTION_HOVER_MOVE) {
                mHoveringInside = false;
                event_occurred = notifyHover(10, true, null);
            } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                mHoveringInside = false;
                event_occurred = notifyHover(10, true, event);
            }
        }

        // Every HOVER_MOVE also sends 12. Its result replaces the enter or leave result as the
        // return value.
        if (action == MotionEvent.ACTION_HOVER_MOVE) {
            return notifyHover(12, mHoveringInside, event);
        }

        return event_occurred;
    }

    /**
     * Handles a touch event, including long presses, touch slop and drag tracking.
     */
    @Override
    public final boolean onTouchEvent(TouchEvent event) {
        if (mTouchEnabled == false) {
            return false;
        }

        int action = event.mAction;
        // mAction is the raw getAction value, so pointer actions carrying index bits fall through
        // to the default branch.
        boolean isTouchStarting = action == MotionEvent.ACTION_DOWN;

        // We still need to run if we're handling events, or when we get a new ACTION_DOWN event
        if (mHandlingEvents == false && isTouchStarting == false) {
            return false;
        }

        // The previous position is shifted on every handled event. On DOWN it is then reset to the
        // press point, so a gesture starts with previous equal to current.
        float peekX = event.mX;
        float peekY = event.mY;

        // Track the previous and current position of the touch.
        mPreviousX = mCurrentX;
        mPreviousY = mCurrentY;
        mCurrentX = peekX;
        mCurrentY = peekY;

        boolean eventOccurred = false;
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // The hit test samples half a pixel right of and below the reported position. With
            // from-outside tracking, the local position is stored even for a miss.
            if (mTrackTouchFromOutside) {
                mTouchingInside = transformToLocalCoordinates(peekX + 0.5f, peekY + 0.5f, true, mLocalLatest);
                mHandlingEvents = true;
            } else {
                mTouchingInside = transformToLocalCoordinates(peekX + 0.5f, peekY + 0.5f, false, mLocalLatest);
                mHandlingEvents = mTouchingInside;
            }

            // A DOWN outside the area, without from-outside tracking, leaves the area idle. The
            // rest of that gesture is then ignored.
            if (mHandlingEvents) {
                // Set previous and current, potentially used by gestures.
                mPressedX = peekX;
                mPressedY = peekY;
                mPreviousX = peekX;
                mPreviousY = peekY;
                mWithinTouchSlop = true;

                // Dispatch a long press event ?
                if (mLongPressEnabled == true) {
                    mLongPressing = true;
                    long delay = mLongPressDelay != -1 ? mLongPressDelay : ViewConfiguration.getLongPressTimeout();
                    // Cleared before posting, so an earlier gesture's long press cannot turn this
                    // gesture's UP into a long up.
                    mLongPressRunnable.hasBeenExecuted = false;
                    mScene.getHandler().postDelayed(mLongPressRunnable, delay);
                }

                // Dispatch a long long press event ?
                if (mLongLongPressEnabled == true) {
                    mLongLongPressing = true;
                    // Example: with a platform timeout of 500 ms, the long long press fires after
                    // 1000 ms.
                    long delay = mLongLongPressDelay != -1 ? mLongLongPressDelay : ViewConfiguration.getLongPressTimeout() * 2;
                    mLongLongPressRunnable.hasBeenExecuted = false;
                    mScene.getHandler().postDelayed(mLongLongPressRunnable, delay);
                }


                eventOccurred = notifyTouch(3, mTouchingInside, event);

                if (FlixConfiguration.isDebugEnabled() &&
                        (ComponentDebug.sDebugRenderAllBorders || mDebug != null && mDebug.mRenderBorders) &&
                        eventOccurred) {
                    Logx.d("ComponentDebug: Touched: " + this);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            // Kill all potential long press operations
            cancelLongPress();
            // Cancelling only removes pending callbacks; the executed flags still tell whether a
            // long press fired during this gesture.
            cancelLongLongPress();

            // Up actions in order of precedence: 2 after a long long press, 1 after a long press,
            // otherwise 0.
            boolean wasInside = mTouchingInside;
            mTouchingInside = false;

            // The touch is over. Send either up event, long up event, or long long up event.
            if (mLongLongPressEnabled == true && mLongLongPressRunnable != null && mLongLongPressRunnable.hasBeenExecuted == true) {
                eventOccurred = notifyTouch(2, wasInside, event);
            } else if (mLongPressEnabled == true && mLongPressRunnable != null && mLongPressRunnable.hasBeenExecuted == true) {
                eventOccurred = notifyTouch(1, wasInside, event);
            } else {
                eventOccurred = notifyTouch(0, wasInside, event);
            }

            mHandlingEvents = false;
            break;

        case MotionEvent.ACTION_MOVE:
            // Distance is measured from the press point, not the previous point. Once the touch
            // leaves the slop, it stays out for the rest of the gesture. For example, with a slop
            // of 8, dx = 6 and dy = 6 gives 72 > 64.
            if (mWithinTouchSlop) {
                float dx = peekX - mPressedX;
                float dy = peekY - mPressedY;
                if ((dx * dx) + (dy * dy) > mTouchSlopSq) {
                    cancelLongPress();
                    cancelLongLongPress();
                    mWithinTouchSlop = false;
                }
            }

            // Drag enter and leave go out with a null event and their results are ignored. Without
            // drag tracking, mTouchingInside keeps its value from DOWN.
            if (mTrackDragging) {
                boolean isInside = transformToLocalCoordinates(peekX + 0.5f, peekY + 0.5f, true, mLocalLatest);
                if (mTouchingInside == false) {
                    if (isInside == true) {
                        mTouchingInside = true;
                        notifyTouch(9, true, null);
                    }
                } else if (isInside == false) {
                    mTouchingInside = false;
                    notifyTouch(8, true, null);
                }
            }


            // A move inside the slop is reported as 5, a move beyond it as 4.
            if (mWithinTouchSlop) {
                eventOccurred = notifyTouch(5, mTouchingInside, event);
            } else {
                eventOccurred = notifyTouch(4, mTouchingInside, event);
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // Cancel any potential long (long) press operations
            cancelLongPress();
            cancelLongLongPress();

            wasInside = mTouchingInside;
            mTouchingInside = false;

            eventOccurred = notifyTouch(13, wasInside, event);
            mHandlingEvents = false;
            break;
        // Unhandled actions, including raw pointer actions, report false.
        default:
            break;
        }

        return eventOccurred;
    }

    /**
     * Runnable class used to account for long press logic
     */
    protected final class TouchEventRunnable implements Runnable {
        /**
         * Set only after the notification has run. UP reads it to choose the up action.
         */
        volatile boolean hasBeenExecuted = false;
        final int mEvent;

        public TouchEventRunnable(int event) {
            mEvent = event;
        }

        /**
         * Runs on the scene handler with a null event, the current inside flag and the last stored
         * local position.
         */
        @Override
        public final void run() {
            notifyTouch(mEvent, mTouchingInside, null);
            hasBeenExecuted = true;
        }
    }
}
