package com.velnenor.home.cui;

import android.graphics.Bitmap;

/**
 * Graphic and textual pair shown by a grid item: an icon, a secondary bitmap, the label text and
 * the label rendered as a bitmap. Any of them may be null.
 */
public interface CuiGridResource {

    /**
     * @return the icon bitmap.
     */
    Bitmap getBitmap1();

    /**
     * @return the secondary bitmap.
     */
    Bitmap getBitmap2();

    /**
     * @return the label text.
     */
    String getLabel();

    /**
     * @return the label rendered as a bitmap.
     */
    Bitmap getLabelBitmap();
}
