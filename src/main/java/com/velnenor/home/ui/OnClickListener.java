package com.velnenor.home.ui;

/**
 * Listener for clicks on a scene component.
 */
public interface OnClickListener {

    /**
     * Called when the component has been clicked.
     */
    void onClick();
}
