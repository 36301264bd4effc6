package com.velnenor.home.ui.widget;

import java.util.UUID;

/**
 * Told about exceptions thrown by advanced widgets.
 */
public interface AdvWidgetExceptionObserver {

    /**
     * Called when a call into an advanced widget threw and the host caught it.
     *
     * @param exception The exception.
     * @param widgetUuid The id of the widget that threw.
     */
    void onCaughtException(Throwable exception, UUID widgetUuid);

    /**
     * Called when an exception from an advanced widget's code was not caught on the main thread.
     *
     * @param exception The exception.
     */
    void onUncaughtException(Throwable exception);
}
