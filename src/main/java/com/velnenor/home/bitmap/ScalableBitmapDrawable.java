package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Encapsulates the complexity of handling a BitmapDrawable that resizes properly during its lifecycle.
 */
public final class ScalableBitmapDrawable extends Drawable {

    /**
     * How the bitmap is fit into the bounds is controlled by the {@link android.graphics.Matrix.ScaleToFit}
     * passed to the constructor.
     */
    public ScalableBitmapDrawable(Bitmap bitmap, ScaleToFit scaleType) {
        mScaleType = scaleType;
        mBitmap = bitmap;

        // Width and height are read once here; every later scale maps from these values, and they
        // also serve as the intrinsic and minimum size.
        mWidth = mBitmap.getWidth();
        mHeight = mBitmap.getHeight();
    }

    public Bitmap mBitmap;

    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private ScaleToFit mScaleType;

    private Matrix mTargetMatrix;

    private int mWidth;
    private int mHeight;

    @Override
    public void draw(final Canvas canvas) {
        // The matrix exists only after the first onBoundsChange, so nothing is drawn until bounds
        // have been set.
        if (mTargetMatrix != null) {
            canvas.drawBitmap(mBitmap, mTargetMatrix, mPaint);
        }
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getMinimumHeight() {
        return mHeight;
    }

    @Override
    public int getMinimumWidth() {
        return mWidth;
    }

    @Override
    public int getOpacity() {
        // Translucent is always reported, whatever the bitmap's own alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        // The destination is the bounds rect itself, including bounds.left/top. For example, a 100x50 bitmap
        // in 200x200 bounds with CENTER scales by 2 and is offset 50 down.
        RectF src = new RectF(0, 0, mWidth, mHeight);
        RectF dst = new RectF(bounds);
        // One matrix is reused across bounds changes instead of allocating a new one each time.
        if (mTargetMatrix == null) {
            mTargetMatrix = new Matrix();
        }
        mTargetMatrix.setRectToRect(src, dst, mScaleType);
    }

    @Override
    public void setAlpha(final int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    /**
     * Enables or disables bitmap filtering when the bitmap is scaled.
     *
     * @param filter true to filter the bitmap when drawing it
     */
    public void setFilterBitmap(boolean filter) {
        mPaint.setFilterBitmap(filter);
        invalidateSelf();
    }
}
