package com.velnenor.home.cui;

import android.content.ComponentName;
import android.os.UserHandle;

import com.velnenor.grid.GridSpan;

/**
 * A single widget.
 */
public class CuiGridWidgetLeafItem extends CuiGridWidgetBaseItem {

    /**
     * Type of widget.
     */
    public final int mWidgetType;

    /**
     * Order used to sort widgets. Lower order means more prioritized.
     */
    int mOrder = 50;

    /**
     * Localized label of the widget.
     */
    final String mLabel;

    /**
     * Widget preview image.
     */
    private final int mPreviewImage;

    /** Width of the widget */
    public int mSpanX;

    /** Height of the widget */
    public int mSpanY;

    /**
     * @param widgetType The type of widget.
     * @param componentName The component name of the widget.
     * @param user The user to which the widget belongs.
     * @param label The localized label of the widget.
     * @param previewImage The preview image of the widget.
     *
     * @see #mWidgetType
     */
    public CuiGridWidgetLeafItem(int widgetType, ComponentName componentName, UserHandle user,
            String label, int previewImage) {
        // componentName must not be null. Its package and class, with the user, form the base
        // identity.
        super(componentName.getPackageName(), componentName.getClassName(), user);
        mLabel = label;
        mPreviewImage = previewImage;
        mWidgetType = widgetType;
    }

    /**
     * Sets the width and height spans of this widget.
     *
     * @param wh the span width and height.
     */
    public final void setSpan(GridSpan wh) {
        // Columns map to mSpanX and rows to mSpanY. Both stay 0 until this is called.
        mSpanX = wh.columns;
        mSpanY = wh.rows;
    }

    @Override
    public final String getLabel() {
        return mLabel;
    }

    @Override
    public final String getIconPackageName() {
        // The preview resource id is resolved in the widget's own package.
        return mPackageName;
    }

    @Override
    public final int getIconResourceId() {
        return mPreviewImage;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        if (!super.equals(other)) return false;

        CuiGridWidgetLeafItem that = (CuiGridWidgetLeafItem)other;
        // Equal if the base fields match and the widget type is the same. The label, order,
        // preview and spans are ignored.
        return mWidgetType == that.mWidgetType;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Uses the same fields as equals, so equal items hash alike.
        result = 31 * result + mWidgetType;
        return result;
    }
}
