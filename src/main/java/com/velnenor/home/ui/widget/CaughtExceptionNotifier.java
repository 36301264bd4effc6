/*
 * Delivers one already-caught exception, tagged with a UUID, to each observer registered on an
 * AdvWidgetExceptionHandler when run.
 */
package com.velnenor.home.ui.widget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Executes the actual notification of the exception.
 */
final class CaughtExceptionNotifier implements Runnable {
    private final Exception exception;
    private final UUID uuid;
    private final AdvWidgetExceptionHandler handler;

    CaughtExceptionNotifier(AdvWidgetExceptionHandler handler, Exception exception, UUID uuid) {
        this.handler = handler;
        this.exception = exception;
        this.uuid = uuid;
    }

    @Override
    public void run() {
        // The list is copied when run rather than at construction, so observers added in between
        // are included, and changes made during callbacks don't affect this pass.
        ArrayList<AdvWidgetExceptionObserver> clone = new ArrayList<AdvWidgetExceptionObserver>(handler.mAdvWidgetExceptionObservers);
        Iterator<AdvWidgetExceptionObserver> iterator = clone.iterator();
        while (iterator.hasNext()) {
            AdvWidgetExceptionObserver observer = iterator.next();
            observer.onCaughtException(exception, uuid);
        }
    }
}
