package com.velnenor.flix.test;

import com.velnenor.flix.components.Component;

/**
 * A view that stands for a {@link Component} in a {@link ProxyViewRoot}, so that view based
 * tools can find the component.
 */
public interface TestProxy {

    /**
     * @return The component this proxy stands for.
     */
    public Component getComponent();

    /**
     * Called when the proxy has been created for the component and is about to be added to the
     * root.
     *
     * @param component The component the proxy stands for.
     */
    public void onAddedForComponent(Component component);

    /**
     * Called when the component has left the scene and the proxy is about to be removed.
     *
     * @param component The component the proxy stands for.
     */
    public void onRemovedForComponent(Component component);
}
