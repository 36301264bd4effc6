package com.velnenor.home.ui.pageview;

/**
 * Receives the gestures that a {@link PageViewTouchArea} detects.
 */
public interface PageViewTouchAreaListener {

    /**
     * Called on a click.
     *
     * @param x The x position of the click in the scene.
     * @param y The y position of the click in the scene.
     */
    void onClick(float x, float y);

    /**
     * Called on a click with the secondary button, e.g. a right mouse click.
     *
     * @param x The x position of the click in the scene.
     * @param y The y position of the click in the scene.
     */
    void onSecondaryClick(float x, float y);

    /**
     * Called on the second click of a double click.
     *
     * @return True if the double click was consumed. If not, it is reported as a click.
     */
    boolean onDoubleClick();

    /**
     * Called on a long press.
     *
     * @return True if the long press was consumed.
     */
    boolean onLongPress();
}
