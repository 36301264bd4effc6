package com.velnenor.flix.components.modifiers;

import com.velnenor.flix.components.Component;

/**
 * Changes how a {@link Component} is drawn, for example by tinting its paint. The owner keeps the
 * modifier in its modifier list and calls {@link #addTo(Component)}.
 */
public abstract class ComponentModifier {

    /**
     * Attaches this modifier to a component and applies it.
     *
     * @param component The component to modify.
     */
    public void addTo(Component component) {
        onAddedTo();
    }

    /**
     * Called when the modifier has been attached to a component. Applies the modification.
     */
    protected void onAddedTo() {
    }
}
