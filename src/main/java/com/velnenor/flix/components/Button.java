package com.velnenor.flix.components;

import java.util.ArrayList;

/**
 * A {@code Button} is a special {@link TouchArea} that can perform something during separate
 * phases of a click action. A {@link ButtonListener} is similar to a {@link TouchListener}.
 * <p>
 * By extending and overriding {@link #onTouch(int, boolean, float, float, TouchEvent)} it is also
 * possible to handle each touch event individually, but that is not recommended, instead, use the
 * specialized methods {@link #onPress(float, float)}, {@link #onRelease(float, float)} and
 * {@link #onClick(float, float)}.
 *
 */
public class Button extends TouchArea {

    /**
     * The list of listeners of this Button.
     */
    protected ArrayList<ButtonListener> mButtonListeners;

    /**
     * Boolean that tells if this Button consumes touch events. If this is true (default) touches
     * inside the button will not trigger the touch listeners of any components on lower z-order.
     * @see #setConsumeTouchEvents(boolean)
     */
    protected boolean mConsumeEvents;

    /**
     * True while dragging a Button
     */
    protected boolean mDragged;

    /**
     * True when a Button is pressed
     */
    protected boolean mPressed;

    /**
     * Whether pressed should be released when a click occurs.
     */
    protected boolean mReleaseOnClick;
    /**
     * Whether pressed should be released when a long press occurs.
     */
    protected boolean mReleaseOnLongPress;
    /**
     * Whether pressed should be released when a long long press occurs.
     */
    protected boolean mReleaseOnLongLongPress;
    /**
     * States how pressed should be released when the finger drags over the Button.
     * 0 - on any drag, 1 - when moving out of the touch slop.
     */
    protected int mReleaseOnDrag;
    /**
     * The TouchEvent instance currently being dispatched.
     */
    protected TouchEvent mSourceEvent;

    /**
     * Creates a {@code Button} associated with a specific {@link Scene}.
     * @param scene the scene to draw on
     */
    public Button(Scene scene) {
        super(scene);
        init();
    }

    /**
     * Creates a {@code Button} associated with a specific {@link Scene}.
     * @param scene the scene to draw on
     * @param width the width of the button
     * @param height the height of the button
     */
    public Button(Scene scene, float width, float height) {
        super(scene);
        setSize(width, height);
        init();
    }

    /**
     * Initializes this button with default values.
     */
    private void init() {
        setTouchSlop(-1);
        mReleaseOnClick = true;
        mReleaseOnLongPress = true;
        mReleaseOnLongLongPress = true;
        mReleaseOnDrag = 0;
        mConsumeEvents = true;
    }

    /**
     * Call back into this button, releasing the pressing action.
     * @param x x-coordinate of touch event
     * @param y y-coordinate of touch event
     */
    private void release(float x, float y) {
        // This is cleared before onRelease and the listeners run, so they see isPressed() as
        // false.
        mPressed = false;
        onRelease(x, y);
        int count = mButtonListeners != null ? mButtonListeners.size() : 0;
        for (int i = 0; i < count; i++) {
            ButtonListener listener = mButtonListeners.get(i);
            listener.onRelease();
        }
    }

    /**
     * Add a ButtonListener.
     * @param listener listening for touch events
     */
    public final void addButtonListener(ButtonListener listener) {
        if (mButtonListeners == null) {
            mButtonListeners = new ArrayList<ButtonListener>();
        }
        // Duplicates are allowed, so a listener added twice is called twice. removeButtonListener
        // removes one occurrence per call.
        mButtonListeners.add(listener);
    }

    /**
     * Called when a Button is clicked.
     * @param x x-coordinate of touch event
     * @param y y-coordinate of touch event
     */
    public void click(float x, float y) {
        onClick(x, y);
        int count = mButtonListeners != null ? mButtonListeners.size() : 0;
        for (int i = 0; i < count; i++) {
            ButtonListener listener = mButtonListeners.get(i);
            listener.onClick();
        }
    }

    /**
     * Called when a Hover moved onto the Button.
     */
    public void hoverEnter() {
        int count = mButtonListeners != null ? mButtonListeners.size() : 0;
        for (int i = 0; i < count; i++) {
            mButtonListeners.get(i);
        }
    }

    /**
     * Query if Button is being pressed.
     * @return if Button is being pressed
     */
    public final boolean isPressed() {
        return mPressed;
    }

    public void onClick(float x, float y) {
        // empty
    }

    @Override
    public final boolean onHover(int action, boolean inside, float x, float y, TouchEvent event) {
        mSourceEvent = event;
        switch (action) {
        case 11:
            hoverEnter();
            break;
        case 10:
            int count = mButtonListeners != null ? mButtonListeners.size() : 0;
            for (int i = 0; i < count; i++) {
                mButtonListeners.get(i);
            }
        }
        mSourceEvent = null;
        // The event counts as consumed only when it is inside the button and consuming is enabled.
        // Outside events always pass through.
        return inside && mConsumeEvents;
    }

    public void onLongPress(float x, float y) {
        // empty
    }

    public void onPress(float x, float y) {
        // empty
    }

    public void onRelease(float x, float y) {
        // empty
    }

    @Override
    public boolean onTouch(int action, boolean inside, float x, float y, TouchEvent event) {
        // mSourceEvent is set only for the duration of this dispatch and is null afterwards.
        mSourceEvent = event;
        switch (action) {
        case 0:
            // With mReleaseOnClick set, onRelease and the listener releases come before onClick.
            if (mReleaseOnClick) {
                release(mLocalLatest[0], mLocalLatest[1]);
            }
            click(mLocalLatest[0], mLocalLatest[1]);
            break;
        case 1:
        case 2:
            // These two actions release unconditionally, even if the button was never pressed.
            release(mLocalLatest[0], mLocalLatest[1]);
            break;
        case 3:
            // A press is registered only inside the button. It also resets mDragged for the new
            // gesture.
            if (inside) {
                float x2 = mLocalLatest[0];
                float y2 = mLocalLatest[1];
                mPressed = true;
                mDragged = false;
                onPress(x2, y2);
                int count = mButtonListeners != null ? mButtonListeners.size() : 0;
                for (int i = 0; i < count; i++) {
                    ButtonListener listener = mButtonListeners.get(i);
                    listener.onPress();
                }
            }
            break;
        case 4:
            // mDragged marks only the first drag event of a gesture. In mode 0, every drag event
            // releases the button and aborts the gesture.
            if (!mDragged) {
                mDragged = true;
                int count = mButtonListeners != null ? mButtonListeners.size() : 0;
                for (int i = 0; i < count; i++) {
                    mButtonListeners.get(i);
                }
            }
            if (mReleaseOnDrag == 0) {
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            break;
        case 8:
            // Mode 1 waits until the finger leaves the touch slop before releasing and aborting.
            if (mReleaseOnDrag == 1 && !isWithinTouchSlop()) {
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            break;
        case 6:
            // Release and abort, if enabled, happen before onLongPress, so the override sees
            // isPressed() as false. Listeners are notified either way.
            if (mReleaseOnLongPress) {
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            onLongPress(mLocalLatest[0], mLocalLatest[1]);
            {
                int count = mButtonListeners != null ? mButtonListeners.size() : 0;
                for (int i = 0; i < count; i++) {
                    ButtonListener listener = mButtonListeners.get(i);
                    listener.onLongPress();
                }
            }
            break;
        case 7:
            // This action has no overridable method; only listeners hear of it.
            if (mReleaseOnLongLongPress) {
                release(mLocalLatest[0], mLocalLatest[1]);
                abortTouchGesture();
            }
            {
                int count = mButtonListeners != null ? mButtonListeners.size() : 0;
                for (int i = 0; i < count; i++) {
                    ButtonListener listener = mButtonListeners.get(i);
                    listener.onLongLongPress();
                }
            }
            break;
        case 13:
            // The mPressed guard means a button that was not pressed gets no onRelease.
            if (mPressed) {
                release(mLocalLatest[0], mLocalLatest[1]);
            }
            break;
        }
        mSourceEvent = null;
        return inside && mConsumeEvents;
    }

    /**
     * Remove button listener
     * @param listener to remove from list of listeners
     */
    public final void removeButtonListener(ButtonListener listener) {
        if (mButtonListeners != null) {
            mButtonListeners.remove(listener);
        }
    }

    /**
     * Set if the button should consume touch events. If true (default) it won't be possible to
     * click on a button that is below this one on z-order.
     *
     * @param value {@code true} if this button should consume events; {@code false} if it should
     *            not
     */
    public final void setConsumeTouchEvents(boolean value) {
        mConsumeEvents = value;
    }

    /**
     * Set whether pressed should be released when a click occurs.
     * @param releaseOnClick {@code true} for calling onRelease before onClick
     */
    public final void setReleaseOnClick(boolean releaseOnClick) {
        mReleaseOnClick = releaseOnClick;
    }

    /**
     * Set whether pressed should be released when a long press occurs.
     * @param releaseOnLongPress {@code true} for calling onRelease on long press
     */
    public final void setReleaseOnLongPress(boolean releaseOnLongPress) {
        mReleaseOnLongPress = releaseOnLongPress;
    }

}
