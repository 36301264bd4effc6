package com.velnenor.home;

import com.velnenor.flix.components.Component;

/**
 * Implemented by containers that want to know when a component below them gets the keyboard
 * focus, for example to scroll it into view.
 */
public interface ComponentFocusListener {

    /**
     * Called when a component below this one gets the keyboard focus.
     *
     * @param component the focused component.
     */
    void onComponentFocused(Component component);
}
