package com.velnenor.home.ui.widget;

import android.content.Context;

/**
 * Creates {@link HomeAdvWidget}s.
 */
final class HomeAdvWidgetFactory {

    private HomeAdvWidgetFactory() {
    }

    /**
     * @param context The application context.
     * @param exceptionHandler The handler that the widget reports its exceptions to.
     * @param info The provider of the widget.
     * @return A new, not yet initialized widget.
     */
    static HomeAdvWidget createInstance(Context context,
            AdvWidgetExceptionHandler exceptionHandler, AdvWidgetProviderInfo info) {
        return new HomeAdvWidget(context, exceptionHandler, info);
    }
}
