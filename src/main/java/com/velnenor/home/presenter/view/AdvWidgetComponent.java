package com.velnenor.home.presenter.view;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.ui.widget.HomeAdvWidget;

/**
 * A wrapper of the {@link HomeAdvWidget}'s host view so it can be rendered in a Scene.
 */
public final class AdvWidgetComponent extends TouchListeningViewWrapper {

    HomeAdvWidget mHomeAdvWidget;

    /**
     * Create a AdvWidgetComponent which wraps the AdvWidgetHostView.
     * @param scene                 The Scene the component is added to.
     * @param advWidget             The AdvWidget containing the AdvWidgetHostView.
     * @param viewWrapperContainer The container in which the view wrapper is displayed.
     */
    public AdvWidgetComponent(final Scene scene, final HomeAdvWidget advWidget,
            final ViewWrapper.ViewWrapperContainer viewWrapperContainer) {
        // advWidget must not be null; its host view is the view this component wraps.
        super(scene, advWidget.mHostView, viewWrapperContainer);
        mHomeAdvWidget = advWidget;
        setSizeOnAdd();
    }

    @Override
    public void onRemovedFrom(final Component parent) {
        super.onRemovedFrom(parent);
        // The widget reference is cleared on removal, so code that reads mHomeAdvWidget after this
        // point sees null.
        mHomeAdvWidget = null;
    }

}
