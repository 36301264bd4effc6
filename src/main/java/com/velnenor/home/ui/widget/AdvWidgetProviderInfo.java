package com.velnenor.home.ui.widget;

import android.content.ComponentName;

/**
 * Describes an advanced widget provider, as read from the meta-data of its activity.
 */
public final class AdvWidgetProviderInfo {

    /** The activity that provides the widget. */
    public ComponentName provider;

    /** The readable name of the widget, or null. */
    public String label;

    /** The number of grid columns the widget takes when added. */
    public int minSpanX = 1;

    /** The number of grid rows the widget takes when added. */
    public int minSpanY = 1;

    /**
     * The directions in which the widget may be resized: bit 1 horizontal, bit 2 vertical, the
     * same bits as AppWidgetProviderInfo's RESIZE_HORIZONTAL and RESIZE_VERTICAL. 0 if it may
     * not be resized.
     */
    public int resizeMode;

    /** The fewest columns the widget may be resized to. */
    public int minResizeSpanX = 1;

    /** The fewest rows the widget may be resized to. */
    public int minResizeSpanY = 1;

    /** True if the widget's view is drawn through a hardware layer while it has no focus. */
    public boolean useHardwareLayer;

    /** True if the widget's view scrolls, so that it keeps the touches it consumes. */
    public boolean isScrollable;

    @Override
    public String toString() {
        return "AdvWidgetProviderInfo[" + provider + ", " + label + ", span " + minSpanX + "x"
                + minSpanY + ", resizeMode " + resizeMode + "]";
    }
}
