package com.velnenor.home;

import android.graphics.Camera;
import android.graphics.Matrix;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;

/**
 * The host's part of the 3D camera that the scenes draw with. Robolectric leaves the native
 * android.graphics.Camera empty, so every matrix it gives is the identity and the desktop's
 * 3D pages are drawn nowhere. This stand-in projects a plane moved and turned in 3D onto the
 * screen, seen from a camera in front of it, as the platform's camera does.
 */
@Implements(Camera.class)
public class ShadowPerspectiveCamera {
    /** Points per inch of the camera's location. */
    private static final float POINTS_PER_INCH = 72f;

    /** The 4x4 transform, row-major. */
    private float[] mMatrix = identity();
    private final ArrayDeque<float[]> mSaved = new ArrayDeque<>();
    private float mLocationZ = -8f;

    private static float[] identity() {
        return new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    /** mMatrix = mMatrix * m. */
    private void concat(float[] m) {
        float[] r = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                float sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += mMatrix[row * 4 + k] * m[k * 4 + col];
                }
                r[row * 4 + col] = sum;
            }
        }
        mMatrix = r;
    }

    @Implementation
    protected void save() {
        mSaved.push(mMatrix.clone());
    }

    @Implementation
    protected void restore() {
        mMatrix = mSaved.pop();
    }

    @Implementation
    protected void translate(float x, float y, float z) {
        concat(new float[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1});
    }

    @Implementation
    protected void rotateX(float degrees) {
        float c = (float) Math.cos(Math.toRadians(degrees));
        float s = (float) Math.sin(Math.toRadians(degrees));
        concat(new float[] {1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1});
    }

    @Implementation
    protected void rotateY(float degrees) {
        float c = (float) Math.cos(Math.toRadians(degrees));
        float s = (float) Math.sin(Math.toRadians(degrees));
        concat(new float[] {c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0, 0, 0, 0, 1});
    }

    @Implementation
    protected void rotateZ(float degrees) {
        float c = (float) Math.cos(Math.toRadians(degrees));
        float s = (float) Math.sin(Math.toRadians(degrees));
        concat(new float[] {c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1});
    }

    @Implementation
    protected void setLocation(float x, float y, float z) {
        mLocationZ = z;
    }

    /**
     * A screen point (u, v), y down, is the 3D point M * (u, -v, 0); the camera at distance d in
     * front of the screen shows it scaled by d / (d + z).
     */
    @Implementation
    protected void getMatrix(Matrix matrix) {
        float d = Math.abs(mLocationZ) * POINTS_PER_INCH;
        float[] m = mMatrix;
        matrix.setValues(new float[] {
            m[0], -m[1], m[3],
            -m[4], m[5], -m[7],
            m[8] / d, -m[9] / d, 1 + m[11] / d});
    }
}
