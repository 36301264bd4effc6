package com.velnenor.home.presenter.view;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * The colour filters that darken a pressed view, one per click alpha, made once and shared.
 */
public final class ClickColorFilterCache {

    private static final ColorFilter[] sColorFilters = new ColorFilter[256];

    private ClickColorFilterCache() {
    }

    /**
     * Gets the filter that lays black at the given alpha over the non-transparent pixels.
     *
     * @param alpha The click alpha, 0 to 255; values outside are clamped.
     * @return The colour filter.
     */
    public static ColorFilter getColorFilter(int alpha) {
        int index = Math.max(0, Math.min(255, alpha));
        synchronized (sColorFilters) {
            ColorFilter filter = sColorFilters[index];
            if (filter == null) {
                filter = new PorterDuffColorFilter(Color.argb(index, 0, 0, 0),
                        PorterDuff.Mode.SRC_ATOP);
                sColorFilters[index] = filter;
            }
            return filter;
        }
    }
}
