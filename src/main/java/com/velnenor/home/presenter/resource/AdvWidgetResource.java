package com.velnenor.home.presenter.resource;

import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.ui.widget.HomeAdvWidget;

/**
 * An advwidget hosted by our widget manager.
 */
public final class AdvWidgetResource implements ResourceItem {
    /** The advanced widget. */
    public final HomeAdvWidget mWidget;
    /** The label for the application that holds the activity of the advanced widget. */
    private final String mLabel;
    /** If the loaded widget is the default widget, this is true, otherwise false. */
    public final boolean mIsDefault;

    /**
     * Constructor.
     * @param widget The advanced widget.
     * @param label The advanced widget label.
     * @param isDefault If the advanced widget resource is default.
     */
    public AdvWidgetResource(HomeAdvWidget widget, String label, boolean isDefault) {
        // widget is null for the default resource.
        mWidget = widget;
        // A null label is stored as empty, so getLabel and getContentDescription never return
        // null.
        if (label != null) {
            mLabel = label;
        } else {
            mLabel = "";
        }
        mIsDefault = isDefault;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public String getContentDescription() {
        // The label doubles as the content description.
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }
}
