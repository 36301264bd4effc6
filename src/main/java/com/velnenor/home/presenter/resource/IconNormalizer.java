package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Works out how much an icon is to be scaled so that icons of different shapes look equally big.
 * The icon is drawn into a square bitmap of the icon size; the area that its outline encloses and
 * its visible bounds decide the scale. An icon that fills its square is made smaller than a round
 * one, and a small icon with a wide transparent margin larger, as far as it fits.
 */
public final class IconNormalizer {

    /**
     * The share of the square that a normalized icon covers: that of a circle whose diameter is
     * 92 % of the square's side.
     */
    private static final float TARGET_AREA_FRACTION = (float) (Math.PI / 4 * 0.92 * 0.92);

    /** Pixels with a smaller alpha count as transparent. */
    private static final int ALPHA_THRESHOLD = 40;

    /**
     * Share of the pixels that may differ between icon and mask for the icon to still count as
     * having the mask's shape; it allows for the edges.
     */
    private static final float SHAPE_TOLERANCE = 0.02f;

    private final int mSize;
    private final Bitmap mBitmap;
    private final Canvas mCanvas;
    private final int[] mPixels;
    private final Bitmap mMaskBitmap;
    private final Canvas mMaskCanvas;
    private final int[] mMaskPixels;
    private final Paint mMaskPaint;
    private final Matrix mMatrix = new Matrix();
    private final Path mScaledMask = new Path();
    private final Rect mOldBounds = new Rect();

    /**
     * @param context The context.
     * @param iconBitmapSize The size, in pixels, of the icon bitmaps.
     */
    public IconNormalizer(Context context, int iconBitmapSize) {
        mSize = Math.max(1, iconBitmapSize);
        mBitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mPixels = new int[mSize * mSize];
        mMaskBitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.ARGB_8888);
        mMaskCanvas = new Canvas(mMaskBitmap);
        mMaskPixels = new int[mSize * mSize];
        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(Color.BLACK);
    }

    /**
     * Gets the scale at which the icon is to be drawn, around the centre of its square.
     *
     * @param icon The icon.
     * @param mask The shape of an adaptive icon, in a 1 x 1 square, or null.
     * @param outShape If not null, its first element is set to true when the icon has the shape
     *            of the mask, so that it needs no back plate.
     * @return The scale, 1 for an icon that cannot be measured.
     */
    public synchronized float getScale(Drawable icon, Path mask, boolean[] outShape) {
        if (outShape != null) {
            outShape[0] = false;
        }
        if (icon == null) {
            return 1.0f;
        }
        drawIcon(icon);
        mBitmap.getPixels(mPixels, 0, mSize, 0, 0, mSize, mSize);

        int top = -1;
        int bottom = -1;
        int left = mSize;
        int right = -1;
        long area = 0;
        for (int y = 0; y < mSize; y++) {
            int rowLeft = -1;
            int rowRight = -1;
            int offset = y * mSize;
            for (int x = 0; x < mSize; x++) {
                if (Color.alpha(mPixels[offset + x]) > ALPHA_THRESHOLD) {
                    if (rowLeft == -1) {
                        rowLeft = x;
                    }
                    rowRight = x;
                }
            }
            if (rowLeft != -1) {
                // The outline's inside counts as covered, holes included.
                area += rowRight - rowLeft + 1;
                left = Math.min(left, rowLeft);
                right = Math.max(right, rowRight);
                if (top == -1) {
                    top = y;
                }
                bottom = y;
            }
        }
        if (area == 0) {
            return 1.0f;
        }

        if (mask != null && outShape != null) {
            outShape[0] = hasShape(mask, left, top, right + 1, bottom + 1);
        }

        float areaFraction = (float) area / ((float) mSize * mSize);
        float scale = (float) Math.sqrt(TARGET_AREA_FRACTION / areaFraction);
        // The icon is scaled around the centre; a larger scale would push its visible part out of
        // the square.
        float half = mSize / 2.0f;
        float reach = Math.max(Math.max(half - left, right + 1 - half),
                Math.max(half - top, bottom + 1 - half));
        return Math.min(scale, half / reach);
    }

    /**
     * Draws the icon centred into the analysis bitmap, keeping its aspect ratio.
     */
    private void drawIcon(Drawable icon) {
        mBitmap.eraseColor(Color.TRANSPARENT);
        int width = mSize;
        int height = mSize;
        int intrinsicWidth = icon.getIntrinsicWidth();
        int intrinsicHeight = icon.getIntrinsicHeight();
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            if (intrinsicWidth > intrinsicHeight) {
                height = Math.max(1, mSize * intrinsicHeight / intrinsicWidth);
            } else if (intrinsicHeight > intrinsicWidth) {
                width = Math.max(1, mSize * intrinsicWidth / intrinsicHeight);
            }
        }
        int x = (mSize - width) / 2;
        int y = (mSize - height) / 2;
        mOldBounds.set(icon.getBounds());
        icon.setBounds(x, y, x + width, y + height);
        icon.draw(mCanvas);
        icon.setBounds(mOldBounds);
    }

    /**
     * Compares the icon in the analysis bitmap with the mask stretched over the icon's visible
     * bounds.
     *
     * @return True if the icon covers the mask and nothing outside it.
     */
    private boolean hasShape(Path mask, int left, int top, int right, int bottom) {
        mMaskBitmap.eraseColor(Color.TRANSPARENT);
        mMatrix.setScale(right - left, bottom - top);
        mMatrix.postTranslate(left, top);
        mask.transform(mMatrix, mScaledMask);
        mMaskCanvas.drawPath(mScaledMask, mMaskPaint);
        mMaskBitmap.getPixels(mMaskPixels, 0, mSize, 0, 0, mSize, mSize);

        int differing = 0;
        int count = mSize * mSize;
        for (int i = 0; i < count; i++) {
            boolean inIcon = Color.alpha(mPixels[i]) > ALPHA_THRESHOLD;
            boolean inMask = Color.alpha(mMaskPixels[i]) > ALPHA_THRESHOLD;
            if (inIcon != inMask) {
                differing++;
            }
        }
        return differing <= count * SHAPE_TOLERANCE;
    }
}
