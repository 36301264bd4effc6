/*
 * Stand-in for the advanced widget framework's AdvWidgetHost
 * (com.sonyericsson.advancedwidget.framework), outside code that no registry serves. Written from
 * its callers: the host side that a widget reports back to.
 */
package com.sonyericsson.advancedwidget.framework;

import java.util.UUID;

/**
 * The host of one advanced widget. The widget gets it through {@link AdvWidgetProxy#init} and
 * tells it when a configuration it started has finished.
 */
public abstract class AdvWidgetHost {

    /** The id of the hosted widget, set when the host is handed to the widget. */
    protected UUID mId;

    /**
     * Called by the widget when the configuration that its configure call started has finished.
     *
     * @param result 1 if the widget was configured, any other value if not.
     */
    public abstract void onConfigured(int result);
}
