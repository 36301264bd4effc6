package com.velnenor.home.ui.widget;

/**
 * Exception type thrown by the launcher when it detects a broken advanced widget. The exception
 * doesn't have to be thrown on the same thread as the actual error.
 */
public final class AdvWidgetException extends RuntimeException {

    /**
     * This is unchecked, so it needs no throws clause. The cause-taking forms keep the original
     * error attached.
     */
    public AdvWidgetException() {
    }
    public AdvWidgetException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    public AdvWidgetException(String detailMessage) {
        super(detailMessage);
    }
    public AdvWidgetException(Throwable throwable) {
        super(throwable);
    }

}
