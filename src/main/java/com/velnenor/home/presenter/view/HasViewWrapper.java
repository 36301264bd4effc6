package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.viewwrapper.ViewWrapper;

/**
 * A component that shows an Android view through a {@link ViewWrapper}, so keyboard focus can be
 * passed into the wrapped view.
 */
public interface HasViewWrapper {

    /**
     * @return The view wrapper, or null if the component has none at the moment.
     */
    ViewWrapper getViewWrapper();
}
