package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;

/**
 * An Android app widget that the home screen has registered: its provider, its id and, once made,
 * the view that shows it.
 */
public final class AppWidget {

    public final String mPackageName;
    public final String mClassName;
    public int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /** The view of the widget, made when the widget is first shown; null until then. */
    public AppWidgetHostView mAppWidgetHostView;

    public AppWidget(String packageName, String className) {
        mPackageName = packageName;
        mClassName = className;
    }

    @Override
    public String toString() {
        return "AppWidget[" + mPackageName + "/" + mClassName + ", id " + mAppWidgetId + "]";
    }
}
