package com.velnenor.home.transfer;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.data.Item;

/**
 * What is carried during a transfer: an item, the component it was picked up from and the picture
 * that is dragged.
 */
public interface Transferable {

    /** The component the transfer started from. */
    Component getComponent();

    /** The item that is transferred. */
    Item getItem();

    /** The depth in the scene at which the transfer image is drawn. */
    float getWorldZ();

    /**
     * The picture to drag, or null to take a picture of {@link #getComponent()}.
     */
    Bitmap getBitmap();

    /**
     * The image whose position the transfer image starts from, or null to use the component.
     */
    Image getImage();

    /** Scaling of the transfer image. */
    float getImageScaling();

    /** True if the picture shows only the icon, without a label. */
    boolean bitmapContainsIconOnly();

    /** True if the picture already has room around it for the drop hint glow. */
    boolean bitmapHasPadding();

    /** True if a drop hint (an outline of the item) should be made for this transfer. */
    boolean supportsHinting();

    void setDropHintBitmap(Bitmap dropHintBitmap);

    Bitmap getDropHintBitmap();

    /** Marks the transfer as one that may be cancelled. */
    void setIsCancellable();

    boolean isCancellable();

    /** Number of grid columns the item takes. */
    int getColSpan();

    /** Number of grid rows the item takes. */
    int getRowSpan();
}
