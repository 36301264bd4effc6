package com.velnenor.home.cui;

import android.graphics.Bitmap;

/**
 * A pair of text and/or a graphic.
 */
public final class CuiGridLabelAndIconResource implements CuiGridResource {

    /**
     * The getters return these stored bitmaps, so every holder shares the same instances.
     */
    private final Bitmap mLabelBitmap;
    private final String mLabel;
    private final Bitmap mBitmap1;
    private Bitmap mBitmap2;

    /**
     * Creates a new label and icon resource with a fixed bitmap.
     * @param labelBitmap The label bitmap.
     * @param label the label text
     * @param bitmap1 the icon bitmap.
     * @param bitmap2 the secondary bitmap.
     */
    public CuiGridLabelAndIconResource(Bitmap labelBitmap, String label, Bitmap bitmap1,
            Bitmap bitmap2) {
        // Any argument may be null. Both menu models shown pass null for bitmap2.
        mLabelBitmap = labelBitmap;
        mLabel = label;
        mBitmap1 = bitmap1;
        mBitmap2 = bitmap2;
    }

    @Override
    public Bitmap getBitmap1() {
        return mBitmap1;
    }

    @Override
    public Bitmap getBitmap2() {
        return mBitmap2;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public Bitmap getLabelBitmap() {
        return mLabelBitmap;
    }
}
