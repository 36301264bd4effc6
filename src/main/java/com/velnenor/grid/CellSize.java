/*
 * Holds an unchanging pixel width and height with value equality, so equal sizes compare and hash
 * alike.
 */
package com.velnenor.grid;

/**
 * The size of one grid cell in pixels.
 */
public final class CellSize {

    public final int mWidth;

    public final int mHeight;

    public CellSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CellSize other = (CellSize) o;
        return mWidth == other.mWidth && mHeight == other.mHeight;
    }

    @Override
    public final int hashCode() {
        // For example 2 by 3 gives 65; unequal sizes can collide, as 1 by 0 and 0 by 31 both give
        // 31.
        return 31 * mWidth + mHeight;
    }

    @Override
    public final String toString() {
        return "CellSize{width=" + mWidth + ", height=" + mHeight + '}';
    }
}
