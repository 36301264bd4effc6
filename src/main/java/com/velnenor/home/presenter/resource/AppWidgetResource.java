package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.ui.widget.AppWidget;

/**
 * An appwidget hosted by our widget manager.
 */
public final class AppWidgetResource implements ResourceItem {
    /** The label, the class name of the app widget. */
    private final String mLabel;

    /** The content description. */
    public final String mContentDescription;
    /** The appwidget. */
    public final AppWidget mWidget;
    /** If the loaded widget is the default widget, this is true, otherwise false. */
    public final boolean mIsDefault;

    /**
     * Constructor for default resource.
     */
    public AppWidgetResource() {
        // The default resource has no widget and empty strings, so users of mWidget must handle
        // null.
        mLabel = "";
        mContentDescription = "";
        mWidget = null;
        mIsDefault = true;
    }

    /**
     * Constructor.
     *
     * @param appWidget The widget.
     * @param label The widget ClassName.
     * @param contentDescription The widget label.
     */
    public AppWidgetResource(AppWidget appWidget, String label,
            String contentDescription) {
        // label receives the widget class name and contentDescription receives the readable label,
        // as AppWidgetResourceLoader passes them.
        mLabel = label;
        mWidget = appWidget;
        mIsDefault = false;
        mContentDescription = contentDescription;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}
