package com.velnenor.home.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

/**
 * Bitmaps decoded from resources once and shared for the life of the process, by every scene
 * that shows them. {@link #clearAll()} lets them go, for example when the home screen is
 * destroyed, so that they are decoded again from the resources of the next configuration.
 */
public final class StaticBitmaps {

    private static final SparseArray<Bitmap> sBitmaps = new SparseArray<Bitmap>();

    private StaticBitmaps() {
    }

    /**
     * Gets the bitmap of a drawable resource, decoding it the first time it is asked for.
     *
     * @return The bitmap, or null if the resource is no bitmap.
     */
    public static synchronized Bitmap getBitmap(Resources resources, int resId) {
        Bitmap bitmap = sBitmaps.get(resId);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(resources, resId);
            if (bitmap != null) {
                sBitmaps.put(resId, bitmap);
            }
        }
        return bitmap;
    }

    /**
     * Lets go of all shared bitmaps. Bitmaps still shown keep their pixels; they are not recycled.
     */
    public static synchronized void clearAll() {
        sBitmaps.clear();
    }
}
