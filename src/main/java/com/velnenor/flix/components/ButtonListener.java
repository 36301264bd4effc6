package com.velnenor.flix.components;

/**
 * Listener for the phases of a {@link Button} click: press, release, click, long press and long
 * long press. Extend the {@link Adapter} to override only the callbacks of interest.
 */
public interface ButtonListener {

    /**
     * Empty implementation of all callbacks.
     */
    public static class Adapter implements ButtonListener {
        @Override
        public void onClick() {
        }

        @Override
        public void onLongLongPress() {
        }

        @Override
        public void onLongPress() {
        }

        @Override
        public void onPress() {
        }

        @Override
        public void onRelease() {
        }
    }

    /**
     * Called when the button is clicked.
     */
    public void onClick();

    /**
     * Called when the button has been held down twice the long press time.
     */
    public void onLongLongPress();

    /**
     * Called when the button has been held down the long press time.
     */
    public void onLongPress();

    /**
     * Called when the button is pressed.
     */
    public void onPress();

    /**
     * Called when the pressed state of the button is released.
     */
    public void onRelease();
}
