package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws the blurred wallpaper as a window background, placed the way the home screen shows it:
 * the downscaled blurred bitmap is scaled back up by its blur scaling, and follows the
 * wallpaper's horizontal offset. On an axis where the wallpaper is smaller than the display it
 * is centred.
 */
public final class BlurredWallpaperDrawable extends Drawable {

    private final Point mDisplaySize;
    private final Bitmap mBitmap;
    private final float mScaling;
    private final float mXOffset;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    private final RectF mDestination = new RectF();

    /**
     * @param displaySize The size of the display, including the system bars.
     * @param bitmap      The blurred, downscaled wallpaper.
     * @param scaling     How much the bitmap was scaled down: its size times this is the
     *                    wallpaper size.
     * @param xOffset     The wallpaper's horizontal offset, 0 for its left edge and 1 for its
     *                    right edge.
     */
    public BlurredWallpaperDrawable(Point displaySize, Bitmap bitmap, float scaling,
            float xOffset) {
        mDisplaySize = new Point(displaySize);
        mBitmap = bitmap;
        mScaling = scaling;
        mXOffset = xOffset;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        Rect bounds = getBounds();
        float imageWidth = mBitmap.getWidth() * mScaling;
        float imageHeight = mBitmap.getHeight() * mScaling;
        float offsetX = imageWidth < mDisplaySize.x ? 0.5f : mXOffset;
        float left = bounds.left + offsetX * (mDisplaySize.x - imageWidth);
        float top = bounds.top + 0.5f * (mDisplaySize.y - imageHeight);
        mDestination.set(left, top, left + imageWidth, top + imageHeight);
        canvas.drawBitmap(mBitmap, null, mDestination, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDisplaySize.x;
    }

    @Override
    public int getIntrinsicHeight() {
        return mDisplaySize.y;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // A wallpaper smaller than the display leaves parts of it uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
