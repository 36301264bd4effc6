package com.velnenor.home.ui.widget;

import android.content.Context;

/**
 * Creates the home screen's app widget host.
 */
public final class HomeAppWidgetHostFactory {

    /** The id under which the home screen hosts its app widgets. */
    public static final int APPWIDGET_HOST_ID = 1024;

    private HomeAppWidgetHostFactory() {
    }

    /**
     * @param context The context.
     * @return A new host with the home screen's host id.
     */
    public static HomeAppWidgetHost createInstance(Context context) {
        return new HomeAppWidgetHost(context, APPWIDGET_HOST_ID);
    }
}
