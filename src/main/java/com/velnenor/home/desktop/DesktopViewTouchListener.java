package com.velnenor.home.desktop;

/**
 * Told about the touches on the desktop background, outside the items.
 */
public interface DesktopViewTouchListener {

    /**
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
     * @return True if the double click was consumed.
     */
    boolean onDoubleClick();

    /**
     * @return True if the long press was consumed.
     */
    boolean onLongPress();
}
