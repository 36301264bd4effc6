package com.velnenor.home.desktop.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Utils;

/**
 * RotatableImage is an image view that can rotate the bitmap by a certain amount of degrees.
 */
public final class RotatableImage extends Image {

    /**
     * Writing this field directly does not clear the cached matrix. setImageRotation does clear
     * it.
     */
    public int mDegreesRotation = 0;

    /**
     * Cached draw transform that onDraw builds lazily. Null means stale, so every change to the
     * bitmap, size or rotation must reset it.
     */
    private Matrix mBitmapTransformMatrix;
    /**
     * Picks whether onDraw fits the rotated height to the component height or the rotated width to
     * its width. It is set by setSizeToFit.
     */
    private boolean mEnableBitmapScaledToHeight = true;

    /**
     * Constructor.
     * @param scene The scene the component belongs to.
     * @param degreesRotation The amount of degrees to rotate the bitmap with.
     */
    public RotatableImage(Scene scene, int degreesRotation) {
        super(scene);
        mDegreesRotation = degreesRotation;
    }

    /**
     * Check if the image should be rotated.
     * @return If the rotation of the image differs from 0 degrees.
     */
    public boolean hasImageRotation() {
        return mDegreesRotation != 0;
    }

    /**
     * Check if the height of the bitmap is larger than the width.
     * @return True if the height of the bitmap is larger than the width, otherwise false.
     */
    public boolean isHeightOfBitmapLargerThanWidth() {
        return mBitmap != null && mBitmap.getHeight() > mBitmap.getWidth();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With no rotation, the base drawing is used and the cached matrix is ignored.
        if (mDegreesRotation == 0) {
            super.onDraw(canvas);
            return;
        }
        if (mBitmap == null) {
            return;
        }
        // Built once and reused until a setter resets it to null.
        if (mBitmapTransformMatrix == null) {
            // Calculate the rotated size of the bitmap
            float[] dst = new float[2];
            Matrix dryMatrix = new Matrix();
            dryMatrix.setRotate(mDegreesRotation);
            dst[0] = mBitmap.getWidth();
            dst[1] = mBitmap.getHeight();
            // The vector (width, height) is rotated about the origin, and abs gives its size. For
            // example, 100x50 at 90 degrees maps to (-50, 100), giving 50x100.
            dryMatrix.mapPoints(dst);
            dst[0] = Math.abs(dst[0]);
            dst[1] = Math.abs(dst[1]);

            // Calculate the scale that fits the rotated size into the component
            float scale;
            if (mEnableBitmapScaledToHeight) {
                scale = Utils.calculateScalingToFit(dst[1], getHeight());
            } else {
                scale = Utils.calculateScalingToFit(dst[0], getWidth());
            }

            // Calculate the transforms to use
            Matrix matrix = dryMatrix; //Reuse
            matrix.reset();
            // Pre-operations apply to points first: the bitmap centre moves to the origin, the
            // bitmap rotates, it moves to the centre of the rotated box, and only then is it
            // scaled. For example, 100x50 at 90 degrees ends up spanning 0..50 by 0..100 before
            // scaling.
            matrix.setScale(scale, scale);
            matrix.preTranslate(dst[0] / 2, dst[1] / 2);
            matrix.preRotate(mDegreesRotation);
            matrix.preTranslate(-mBitmap.getWidth() / 2f, -mBitmap.getHeight() / 2f);
            mBitmapTransformMatrix = matrix;
        }
        canvas.drawBitmap(mBitmap, mBitmapTransformMatrix, mPaint);
    }

    @Override
    public void setBitmap(int resId) {
        super.setBitmap(resId);
        // The new bitmap may have a different size, so the cached transform is reset.
        mBitmapTransformMatrix = null;
    }

    @Override
    public void setBitmap(int resId, BitmapFactory.Options bitmapOptions) {
        super.setBitmap(resId, bitmapOptions);
        mBitmapTransformMatrix = null;
    }

    @Override
    public void setBitmap(Bitmap bitmap) {
        super.setBitmap(bitmap);
        mBitmapTransformMatrix = null;
    }

    /**
     * Sets the rotation of the image in degrees.
     * @param degreesRotation The rotation degrees to use.
     */
    public void setImageRotation(int degreesRotation) {
        mDegreesRotation = degreesRotation;
        mBitmapTransformMatrix = null;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        mBitmapTransformMatrix = null;
    }

    @Override
    public void setSizeToFit(float width, float height, boolean max) {
        // && binds tighter than ||. The base sizing applies when there is no bitmap, or when there
        // is no rotation and the bitmap is not taller than it is wide.
        if (!hasImageRotation() && !isHeightOfBitmapLargerThanWidth() || getBitmap() == null) {
            super.setSizeToFit(width, height, max);
        } else {
            Bitmap bitmap = getBitmap();

            // Get the width and height to scale for
            boolean rotatedBitmap = mDegreesRotation == 90 || mDegreesRotation == 270;
            float bitmapWidth = rotatedBitmap ? bitmap.getHeight() : bitmap.getWidth();
            float bitmapHeight = rotatedBitmap ? bitmap.getWidth() : bitmap.getHeight();

            // Scale to fit against the height of the bitmap
            float scaling = height / bitmapHeight;
            // The larger scale factor wins. For example, a 50x100 bitmap in 200x300 gives factors
            // 3 and 4 and a size of 200x400.
            if (scaling > width / bitmapWidth) {
                setSize(bitmapWidth * height / bitmapHeight, height);
                mEnableBitmapScaledToHeight = true;

            // Scale to fit against the width of the bitmap
            } else {
                setSize(width, bitmapHeight * width / bitmapWidth);
                mEnableBitmapScaledToHeight = false;
            }
        }
        // Reset on both paths, because the base sizing may also change the size.
        mBitmapTransformMatrix = null;
    }
}
