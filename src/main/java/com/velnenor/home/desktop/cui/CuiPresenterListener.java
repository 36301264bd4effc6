package com.velnenor.home.desktop.cui;

/**
 * Listener told by {@link CuiPresenter} about user actions in the customization menus.
 */
public interface CuiPresenterListener {

    /**
     * An item of a customization grid was long pressed and is being dragged.
     */
    void onLongPressItem();
}
