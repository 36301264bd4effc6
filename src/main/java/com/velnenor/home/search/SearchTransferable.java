package com.velnenor.home.search;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.data.Item;
import com.velnenor.home.transfer.Transferable;

/**
 * Data class holding a Transferable for the dragging bitmap.
 */
public final class SearchTransferable implements Transferable {

    private final Item mItem;
    private final Bitmap mBitmap;
    private final Component mComponent;
    private final float mImageScaling;
    private Bitmap mDropHintBitmap;

    /**
     * @param item
     *            The item associated with the bitmap.
     * @param bitmap
     *            The bitmap to be used when dragging the item.
     * @param component
     *            The component associated with the transferable.
     * @param imageScaling
     *            The image scaling to be used when dragging the item.
     */
    public SearchTransferable(Item item, Bitmap bitmap, Component component, float imageScaling) {
        mItem = item;
        mBitmap = bitmap;
        mComponent = component;
        mImageScaling = imageScaling;
    }

    /**
     * The drag bitmap is used edge to edge.
     */
    @Override
    public boolean bitmapHasPadding() {
        return false;
    }

    @Override
    public Item getItem() {
        return mItem;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public Component getComponent() {
        return mComponent;
    }

    @Override
    public float getWorldZ() {
        return 0f;
    }

    @Override
    public Image getImage() {
        // There is no Image, so the drag is drawn from getBitmap().
        return null;
    }

    @Override
    public float getImageScaling() {
        return mImageScaling;
    }

    @Override
    public boolean bitmapContainsIconOnly() {
        return true;
    }

    /**
     * No-op, because isCancellable always returns true.
     */
    @Override
    public void setIsCancellable() {
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    /**
     * A search result always occupies a single grid cell.
     */
    @Override
    public int getColSpan() {
        return 1;
    }

    @Override
    public int getRowSpan() {
        return 1;
    }

    @Override
    public boolean supportsHinting() {
        return true;
    }

    @Override
    public Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    /**
     * The only mutable state. It stays null until a drop hint is set.
     */
    @Override
    public void setDropHintBitmap(Bitmap dropHintBitmap) {
        mDropHintBitmap = dropHintBitmap;
    }
}
