package com.velnenor.home.desktop;

/**
 * The state of a desktop page that the page transitions set: position, rotation, alpha and
 * whether it is on screen.
 */
public final class PageProperties {

    public float mX;
    public float mY;
    public float mZ;
    public float mRotationX;
    public float mRotationY;
    public float mRotationZ;
    public float mAlpha = 1.0f;

    /** Whether the page is drawn at all. */
    public boolean mOnScreen = true;

    /**
     * False when only {@link #mOnScreen} is meaningful, e.g. for a page far off screen that is
     * not moved.
     */
    public boolean mValid = true;

    public void setRotation(float rotationX, float rotationY, float rotationZ) {
        mRotationX = rotationX;
        mRotationY = rotationY;
        mRotationZ = rotationZ;
    }

    /**
     * Back to a flat, fully opaque page at the origin.
     */
    public void reset() {
        mX = 0.0f;
        mY = 0.0f;
        mZ = 0.0f;
        setRotation(0.0f, 0.0f, 0.0f);
        mAlpha = 1.0f;
        mOnScreen = true;
        mValid = true;
    }
}
