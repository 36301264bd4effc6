package com.velnenor.home.ui;

/**
 * A point in three dimensions, with public coordinates.
 */
public final class Point3D {
    public float x;
    public float y;
    public float z;

    /**
     * Creates a point at the origin.
     */
    public Point3D() {
    }

    public Point3D(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "Point3D(" + x + ", " + y + ", " + z + ")";
    }
}
