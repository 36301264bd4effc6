package com.velnenor.home.util;

import android.graphics.Color;

/**
 * Color and drawing helpers.
 */
public final class GraphicsUtils {

    private GraphicsUtils() {
    }

    /**
     * Scales the alpha of a color. Example: alpha 200 and a factor of 0.5 give alpha 100. The
     * factor is limited to 0..1.
     *
     * @param color The color.
     * @param alphaFactor The factor to scale the alpha with.
     * @return The color with the scaled alpha.
     */
    public static int multiplyAlpha(int color, float alphaFactor) {
        float factor = MathUtil.clamp(alphaFactor, 0f, 1f);
        int alpha = Math.round(Color.alpha(color) * factor);
        return (color & 0x00FFFFFF) | (alpha << 24);
    }
}
