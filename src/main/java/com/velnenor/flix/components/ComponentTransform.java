package com.velnenor.flix.components;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Transformation utilities for components.
 */
public final class ComponentTransform {

    /**
     * These are shared scratch buffers, each guarded by synchronizing on the array itself. Locks
     * are taken as TEMP_FLOATS_8, then TEMP_FLOATS_9 or TEMP_FLOATS_2. Taking them in the reverse
     * order elsewhere could deadlock.
     */
    private static float[] TEMP_FLOATS_8 = new float[8];
    private static float[] TEMP_FLOATS_9 = new float[9];
    private static float[] TEMP_FLOATS_2 = new float[2];
    private static RectF TEMP_RECT1 = new RectF();
    private static RectF TEMP_RECT2 = new RectF();

    /**
     * Calculate the combined axis-aligned bounding rectangle of a component
     * after its transformation on the screen (including rotation).
     * @param component The component
     * @return A new RectF to store the result
     */
    public static RectF calculateComponentBoundingRectOnScreen(Component component) {
        RectF result = new RectF();
        calculateComponentBoundingRectOnScreen(component, result);
        return result;
    }

    /**
     * Calculate the combined axis-aligned bounding rectangle of a component
     * after its transformation on the screen (including rotation).
     * @param component The component
     * @param result The rect where the result will be stored
     */
    public static void calculateComponentBoundingRectOnScreen(Component component, RectF result) {
        Matrix m = component.getTransformMatrix();
        if (m == null) {
            // A drawn left of Integer.MIN_VALUE yields an empty rect instead of a rect offset by
            // that value.
            if (component.mDrawnLeft == Integer.MIN_VALUE) {
                result.setEmpty();
            } else {
                result.left = component.mDrawnLeft;
                result.top = component.mDrawnTop;
                result.right = result.left + component.mWidth;
                result.bottom = result.top + component.mHeight;
            }
        } else {
            synchronized (TEMP_FLOATS_8) {
                float[] rect = TEMP_FLOATS_8;
                transformRectangle(0, 0, component.mWidth, component.mHeight, m, rect);
                // Starting from the opposite infinities lets the first corner set all four edges.
                float resultRight = Float.NEGATIVE_INFINITY;
                float resultTop = Float.POSITIVE_INFINITY;
                float resultBottom = Float.NEGATIVE_INFINITY;
                float resultLeft = Float.POSITIVE_INFINITY;
                // loop over x and y for each corner
                for (int i = 0; i < 8; i += 2) {
                    float x = rect[i];
                    float y = rect[i + 1];
                    // pick min and max position
                    if (x < resultLeft) {
                        resultLeft = x;
                    }
                    if (x > resultRight) {
                        resultRight = x;
                    }
                    if (y < resultTop) {
                        resultTop = y;
                    }
                    if (y > resultBottom) {
                        resultBottom = y;
                    }
                }
                result.left = resultLeft;
                result.top = resultTop;
                result.right = resultRight;
                result.bottom = resultBottom;
            }
        }
    }

    /**
     * quad holds four (x, y) corners in 8 floats. The test uses their axis-aligned bounds with
     * inclusive edges, so it is only a coarse pre-check.
     */
    public static boolean intersectPointWithBoundingRect(float x, float y, float[] quad) {
        float minx = Float.POSITIVE_INFINITY;
        float maxx = Float.NEGATIVE_INFINITY;
        float miny = Float.POSITIVE_INFINITY;
        float maxy = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < 8; i += 2) {
            float xx = quad[i];
            float yy = quad[i + 1];
            if (xx < minx) {
                minx = xx;
            }
            if (xx > maxx) {
                maxx = xx;
            }
            if (yy < miny) {
                miny = yy;
            }
            if (yy > maxy) {
                maxy = yy;
            }
        }
        return x >= minx && x <= maxx && y >= miny && y <= maxy;
    }

    /**
     * Project a point of the component, horizontally centered, onto the screen.
     *
     * @param component The component where the point is computed
     * @param normalizedY The vertical position of the point on the component (between 0 and 1)
     * @param screenPoint Out variable with the screen coordinates of the point
     * (array with values entered as x then y)
     */
    public static void projectComponentPointOnScreen(Component component, float normalizedY,
            float[] screenPoint) {
        Matrix transform = component.getTransformMatrix();
        // if the matrix is null, then the component cannot be transformed
        if (transform == null) {
            // step 1: take the horizontal center of the component
            final float u = component.mWidth * 0.5f;
            // A normalizedY of 0 is the top edge and 1 the bottom. For example, a 200x100
            // component at 0.25 gives (100, 25) plus the drawn position.
            final float v = component.mHeight * normalizedY;
            // step 2: add the screen position
            screenPoint[0] = component.mDrawnLeft + u;
            screenPoint[1] = component.mDrawnTop + v;
        } else {
            // step 1: take the coordinate of the point,
            // in the component's coordinates
            final float u = component.mWidth * 0.5f;
            final float v = component.mHeight * normalizedY;
            screenPoint[0] = u;
            screenPoint[1] = v;
            // step 2: transform them with the component's matrix
            transformPoints(screenPoint, 1, transform, screenPoint);
        }
    }

    /**
     * Solves c = u*a + v*b, where a = p2 - p0 and b = p1 - p0. uv[0] is measured along p0→p2 and
     * uv[1] along p0→p1. The lower edges are inclusive and the upper edges exclusive. For example,
     * p0=(0,0), p1=(0,100), p2=(200,0) and the point (50,25) give u = v = 0.25.
     */
    public static boolean projectPointOnRectangle(float x, float y,
            float p0x, float p0y, float p1x, float p1y, float p2x, float p2y,
            float[] uv) {
        // Compute vectors
        float ax = p2x - p0x;
        float ay = p2y - p0y;
        float bx = p1x - p0x;
        float by = p1y - p0y;
        float cx = x - p0x;
        float cy = y - p0y;

        // Compute dot products
        float aa = ax * ax + ay * ay;
        float ab = ax * bx + ay * by;
        float ac = ax * cx + ay * cy;
        float bb = bx * bx + by * by;
        float bc = bx * cx + by * cy;

        // Compute the coordinates relative to the rectangle's edges
        synchronized (TEMP_FLOATS_2) {
            // With a null uv, the scratch array receives the result so the hit test still works.
            if (uv == null) {
                uv = TEMP_FLOATS_2;
            }
            // Collinear corners make the denominator 0. The resulting infinite or NaN coordinates
            // fail the range test, so the method returns false.
            float invDenom = 1 / (aa * bb - ab * ab);
            uv[0] = (bb * ac - ab * bc) * invDenom;
            uv[1] = (aa * bc - ab * ac) * invDenom;
        }

        // Check if point is in rectangle
        float uu = uv[0];
        float vv = uv[1];
        return uu >= 0 && vv >= 0 && uu < 1 && vv < 1;
    }

    public static boolean projectScreenPointOnComponent(
            Component component,
            float x,
            float y,
            boolean allowOutside,
            float[] uv) {
        return projectScreenPoint(component, x, y, allowOutside, uv);
    }

    public static boolean projectScreenPointOnComponent(Component component, float x, float y, float[] uv) {
        return projectScreenPoint(component, x, y, true, uv);
    }

    /**
     * When forceComputation is set and uv is given, uv is filled even on a miss. Without a matrix,
     * uv is the pixel offset from the drawn top-left and every edge counts as a hit.
     */
    private static boolean projectScreenPoint(Component component, float x, float y, boolean forceComputation,
            float[] uv) {
        float w = component.mWidth;
        float h = component.mHeight;
        Matrix matrix = component.getTransformMatrix();
        if (matrix == null) {
            float left = 0 + component.mDrawnLeft;
            float top = 0 + component.mDrawnTop;
            float right = left + w;
            float bottom = top + h;
            boolean hit = x >= left && y >= top && x <= right && y <= bottom;
            if (uv != null && (forceComputation || hit)) {
                uv[0] = x - left;
                uv[1] = y - top;
            }
            return hit;
        } else {
            boolean hit;
            synchronized (TEMP_FLOATS_8) {
                float[] rect = TEMP_FLOATS_8;
                transformRectangle(0, 0, w, h, matrix, rect);
                // & binds tighter than ||. Unless forced with a uv, points outside the bounding
                // rect skip the projection.
                if (forceComputation & uv != null || intersectPointWithBoundingRect(x, y, rect)) {
                    hit = projectPointOnRectangle(x, y,
                            rect[0], rect[1], rect[2], rect[3], rect[4], rect[5],
                            uv);
                    if (uv != null && (forceComputation || hit)) {
                        // Scales the normalized result to pixels. For example, 0.25 on a width of
                        // 200 gives 50.
                        uv[0] *= component.mWidth;
                        uv[1] *= component.mHeight;
                    }
                } else {
                    // Returns a miss without writing to uv.
                    return false;
                }
            }
            return hit;
        }
    }

    /**
     * Transform multiple points of an array.
     * @param pointsInOut The initial points. The values can be overwritten by
     * this method.
     * @param numberOfPoints The number of points (or half the length of the
     * array)
     * @param matrix The matrix used for the transform
     * @param pointsOut The destination array. Can be pointsIn again.
     */
    private static void transformPoints(
            float[] pointsInOut,
            final int numberOfPoints,
            Matrix matrix,
            float[] pointsOut) {
        // Applies the full 3x3 matrix in the getValues order: scale/skew/translate rows, then
        // perspective. When z2 is 0 the divide is skipped and the values stay unnormalized.
        synchronized (TEMP_FLOATS_9) {
            // Store the matrix values in a local array
            float[] v = TEMP_FLOATS_9;
            matrix.getValues(v);

            // Transform the given points
            int i0 = 0;
            // Reads and writes numberOfPoints * 2 floats, so both arrays need at least that
            // length.
            int iMax = numberOfPoints * 2 + i0;
            for (int i = i0; i < iMax; i += 2) {
                // Both coordinates are read before either is written, which allows pointsOut to be
                // the same array as pointsInOut.
                float x1 = pointsInOut[i];
                float y1 = pointsInOut[i + 1];

                float x2 = v[0] * x1 + v[1] * y1 + v[2];
                float y2 = v[3] * x1 + v[4] * y1 + v[5];
                float z2 = v[6] * x1 + v[7] * y1 + v[8];
                if (z2 != 0) {
                    float z2Inv = 1 / z2;
                    x2 *= z2Inv;
                    y2 *= z2Inv;
                }

                pointsOut[i] = x2;
                pointsOut[i + 1] = y2;
            }
        }
    }

    /**
     * The corner order is top-left, bottom-left, top-right, bottom-right, and points needs length
     * 8 or more. projectScreenPoint relies on the first three being p0, p1 and p2 in that order.
     */
    public static void transformRectangle(float left, float top, float right, float bottom, Matrix matrix, float[] points) {
        // Store the corner points in an array
        points[0] = left;
        points[1] = top;
        points[2] = left;
        points[3] = bottom;
        points[4] = right;
        points[5] = top;
        points[6] = right;
        points[7] = bottom;

        // Transform the points
        transformPoints(points, 4, matrix, points);

    }

}
