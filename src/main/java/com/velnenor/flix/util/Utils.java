package com.velnenor.flix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.util.Random;

/**
 * A class containing various utility methods.
 */
public final class Utils {
    /**
     * A 4x5 row-major colour matrix. The R, G and B outputs are zero, and the alpha output is the
     * mean of the input R, G and B.
     */
    private static final float[] RGB_TO_ALPHA = {
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0, 0, 0, 0, 0,
        0.33333334f, 0.33333334f, 0.33333334f, 0, 0
    };

    /**
     * One instance is shared by every view measured without params, so it must never be modified.
     */
    private static final ViewGroup.LayoutParams sLayoutParamsWrapContent = new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private static final Random sRandom = new Random();

    /**
     * Calculates the sample size to get to a specific destination area.
     * @param originW The width of the original image.
     * @param originH The height of the original image.
     * @param targetW The target width.
     * @param targetH The target height.
     * @return The sample size to down scale the original image with.
     */
    public static int calculateSampleSizeToFit(int originW, int originH, int targetW, int targetH) {
        float scale = calculateScalingToFit(originW, originH, targetW, targetH, true);

        if (scale < 1) {
            // Truncates toward zero. For example, a scale of 0.4 gives 1/0.4 = 2.5, which becomes
            // 2.
            return (int) (1 / scale);
        }

        return 1;
    }

    /**
     * Calculates the scaling required to fit a specific origin area into a target area.
     * @param originW The origin width.
     * @param originH The origin height.
     * @param targetW The target width.
     * @param targetH The target height.
     * @param cover if true will cover area with image, otherwise fit image to area
     * @return The scaling, greater than 1 if scaling up, less than 1 if scaling down.
     */
    public static float calculateScalingToFit(float originW,
                                              float originH,
                                              float targetW,
                                              float targetH,
                                              boolean cover) {
        float scaleW = targetW / originW;
        float scaleH = targetH / originH;

        if (cover) {
            return Math.max(scaleW, scaleH);
        } else {
            return Math.min(scaleW, scaleH);
        }
    }

    /**
     * Calculates the scaling from an origin size to a target size.
     *
     * @param origin The origin size.
     * @param target The target size.
     * @return The scaling.
     */
    public static float calculateScalingToFit(float origin, float target) {
        // For example, an origin of 200 and a target of 50 give 0.25.
        return target / origin;
    }

    /**
     * Clamps a value between the specified min and max values.
     *
     * @param value The value to clamp.
     * @param min The minimum value.
     * @param max The maximum value.
     * @return The clamped value.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static float clamp(float value, float min, float max) {
        // max is checked first, so if min is greater than max, values above max still return max.
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Clamps a value between the specified min and max values.
     *
     * @param value The value to clamp.
     * @param min The minimum value.
     * @param max The maximum value.
     * @return The clamped value.
     */
    @SuppressWarnings({"UnusedDeclaration"})
    public static int clamp(int value, int min, int max) {
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Creates a texture from a view.
     *
     * @param view The view that will be used when generating the texture.
     * @param maxWidth The maximum width for the texture.
     * @param maxHeight The maximum height for the texture.
     * @param config The texture format.
     * @return A new texture generated from the View.
     */
    public static Bitmap createBitmapFromView(View view,
                                              int maxWidth,
                                              int maxHeight,
                                              Bitmap.Config config) {
        Utils.measureView(view, maxWidth, maxHeight, false);

        // Sizes are rounded up to even numbers and the bitmap gets a 1 px border on each side. For
        // example, a measured width of 101 becomes 102, giving a bitmap 104 wide.
        int w = roundUpToNearest(view.getMeasuredWidth());
        int h = roundUpToNearest(view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(w + 2, h + 2, config);
        Canvas canvas = new Canvas(bitmap);
        // Shifts drawing into the border so the view's edge pixels sit one pixel inside the
        // bitmap.
        canvas.translate(1, 1);

        view.layout(0, 0, w, h);
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Checks if values are equal or not.
     *
     * @param v1 Value 1.
     * @param v2 Value 2.
     * @return true if the values are "equal", false otherwise.
     */
    public static boolean equals(float v1, float v2) {
        // An absolute tolerance, so the test gets stricter relative to the values as their
        // magnitude grows.
        return Math.abs(v1 - v2) < 0.0001f;
    }

    /**
     * Checks if two object are equal or not.
     *
     * @param lhs First object.
     * @param rhs Second object.
     * @return True if equal or both are null, false otherwise.
     */
    public static boolean equals(Object lhs, Object rhs) {
        if (lhs == rhs) {
            return true;
        }

        if (lhs == null || rhs == null) {
            return false;
        }

        Class<?> lhsClass = lhs.getClass();
        Class<?> rhsClass = rhs.getClass();
        // Objects of different classes are never equal, even if equals() would say so. This keeps
        // the result symmetric across subclasses.
        if (lhsClass != rhsClass) {
            return false;
        }

        return lhs.equals(rhs);
    }

    /**
     * Decelerating curve from 0 to 1: the start is fast and the end slow. A factor of 1 gives
     * 1 - (1 - t)^2, and higher factors decelerate more. Example: t 0.5 with factor 2 gives
     * 1 - 0.5^4 = 0.9375.
     */
    public static float decelerate(float input, float factor) {
        return (float) (1.0 - Math.pow(1.0 - input, 2.0 * factor));
    }

    public static float linear(float from, float to, float pos) {
        // Not clamped. pos 0 gives from, pos 1 gives to, and linear(10, 20, 0.25) gives 12.5.
        return from + pos * (to - from);
    }

    /**
     * Measures a view. A size greater than 0 is used as the maximum size, or as the exact size if
     * fixedSize is true. If size is -1 and the layout params has a fixed size, that size is used,
     * otherwise the size is unspecified.
     *
     * @param view The view to measure
     * @param wWidth the size to measure with
     * @param wHeight the size to measure with
     * @param fixedSize true to measure with exactly the given size
     */
    public static void measureView(View view, int wWidth, int wHeight, boolean fixedSize) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = sLayoutParamsWrapContent;
            // Stored on the view, so later layout passes also see wrap-content params.
            view.setLayoutParams(lp);
        }
        int widthSpec;
        int heightSpec;
        // Any size above 0 is a limit, or exact when fixedSize is set. -1 uses lp.width only when
        // it is a real size: MATCH_PARENT and WRAP_CONTENT are negative. Everything else is
        // UNSPECIFIED.
        if (wWidth > 0) {
            if (fixedSize) {
                widthSpec = View.MeasureSpec.makeMeasureSpec(wWidth, View.MeasureSpec.EXACTLY);
            } else {
                widthSpec = View.MeasureSpec.makeMeasureSpec(wWidth, View.MeasureSpec.AT_MOST);
            }
        } else if (wWidth == -1 && lp.width >= 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY);
        } else {
            widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        if (wHeight > 0) {
            if (fixedSize) {
                heightSpec = View.MeasureSpec.makeMeasureSpec(wHeight, View.MeasureSpec.EXACTLY);
            } else {
                heightSpec = View.MeasureSpec.makeMeasureSpec(wHeight, View.MeasureSpec.AT_MOST);
            }
        } else if (wHeight == -1 && lp.height >= 0) {
            heightSpec = View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY);
        } else {
            heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        view.measure(widthSpec, heightSpec);
    }

    /**
     * Measures a view.
     * This is the same as calling measureView(view, wWidth, -1, false)
     *
     * @param view The view to measure
     * @param wWidth the size to measure with
     */
    public static void measureView(View view, int wWidth) {
        measureView(view, wWidth, -1, false);
    }

    /**
     * Rounds up to an even integer. For example, 7 gives 3.5, then 4, then 8, while 8 stays 8.
     * Zero or negative input truncates toward zero instead, so -3 gives -1.5, then -1, then -2.
     */
    private static int roundUpToNearest(float value) {
        float valD2 = value / 2f;
        int rounded = (int) valD2;
        if (valD2 > 0) {
            rounded = (int) (valD2 + 0.9999999);
        }
        return 2 * rounded;
    }
}
