package com.velnenor.home.util;

/**
 * Small math helpers.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Limits a value to a range. The lower bound wins if the range is empty.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Limits a value to a range. The lower bound wins if the range is empty.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * The smallest of three values.
     */
    public static float min(float a, float b, float c) {
        return Math.min(a, Math.min(b, c));
    }

    /**
     * Linear interpolation: {@code from} at 0 and {@code to} at 1. Example: 10, 20 and 0.25 give
     * 12.5.
     */
    public static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }
}
