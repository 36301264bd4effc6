package com.velnenor.home.cui;

import android.graphics.Bitmap;

/**
 * Bundle of an icon bitmap and a label bitmap.
 */
public final class BitmapLoaderItem {

    final Bitmap mIconBitmap;
    final Bitmap mLabelBitmap;

    /**
     * Creates a new BitmapLoaderItem to store the icon bitmap and the label bitmap.
     * @param iconBitmap the icon bitmap.
     * @param textBitmap the label bitmap.
     */
    public BitmapLoaderItem(Bitmap iconBitmap, Bitmap textBitmap) {
        // Either bitmap is stored as given; nothing here rejects null.
        mIconBitmap = iconBitmap;
        mLabelBitmap = textBitmap;
    }

    @Override
    public final String toString() {
        return getClass().getName() + "[IconBitmap = " + mIconBitmap + ", LabelBitmap = "
                + mLabelBitmap + "]";
    }
}
