package com.velnenor.home.bitmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Builds an icon from a source picture and the layers of an icon theme, such as an icon pack or
 * the folder background:
 * <ul>
 * <li>the source is scaled by the theme's scale factor and centred,</li>
 * <li>the opaque parts of the mask are cut out of the source,</li>
 * <li>the back is drawn behind what is left,</li>
 * <li>the upon layer is drawn on top.</li>
 * </ul>
 * Every layer may be missing. The layers are stretched to the icon size.
 */
public final class IconGenerator {

    private final Paint mPaint;
    private final Paint mMaskPaint;
    private final Paint mBackPaint;

    public IconGenerator() {
        mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        mMaskPaint = new Paint(mPaint);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        mBackPaint = new Paint(mPaint);
        mBackPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
    }

    /**
     * Generates an icon.
     *
     * @param source    The picture of the item, or null.
     * @param back      Drawn behind the source, or null.
     * @param mask      Its opaque parts are cut out of the source, or null.
     * @param upon      Drawn over everything, or null.
     * @param size      Width and height of the icon in pixels.
     * @param scale     Size of the source relative to the icon, 1 to fill it.
     * @param paddingPx Empty border left around all layers, in pixels.
     * @return A new bitmap of size x size pixels.
     */
    public Bitmap generateIcon(Bitmap source, Bitmap back, Bitmap mask, Bitmap upon, int size,
            float scale, int paddingPx) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // A canvas per call, so one generator may be used from several loader threads.
        Canvas canvas = new Canvas(result);
        Rect layerRect = new Rect(paddingPx, paddingPx, size - paddingPx, size - paddingPx);
        if (layerRect.isEmpty()) {
            return result;
        }

        if (source != null && source.getWidth() > 0 && source.getHeight() > 0) {
            // The source keeps its aspect ratio inside the scaled square.
            float side = layerRect.width() * scale;
            float fit = Math.min(side / source.getWidth(), side / source.getHeight());
            float width = source.getWidth() * fit;
            float height = source.getHeight() * fit;
            RectF sourceRect = new RectF(layerRect.exactCenterX() - width / 2f,
                    layerRect.exactCenterY() - height / 2f,
                    layerRect.exactCenterX() + width / 2f,
                    layerRect.exactCenterY() + height / 2f);
            canvas.drawBitmap(source, null, sourceRect, mPaint);
        }
        if (mask != null) {
            canvas.drawBitmap(mask, null, layerRect, mMaskPaint);
        }
        if (back != null) {
            canvas.drawBitmap(back, null, layerRect, mBackPaint);
        }
        if (upon != null) {
            canvas.drawBitmap(upon, null, layerRect, mPaint);
        }
        canvas.setBitmap(null);
        return result;
    }
}
