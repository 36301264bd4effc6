/*
 * Wraps a PageItemView as a Transferable for dragging. It reports the view as the component, along
 * with its item, depth and grid spans, and it holds a cancellable flag and a drop hint bitmap that
 * the transfer code sets. When the view is an IconLabelView that allows it, the transfer image is
 * that view's icon image with its icon scaling. Otherwise getBitmap and getImage return null and
 * the scaling is 1.
 */
package com.velnenor.home.ui.pageview;

import android.graphics.Bitmap;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.data.Item;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.Transferable;

public class PageItemViewTransferable implements Transferable {

    protected final PageItemView mPageItemView;
    protected boolean mCancellable = false;
    protected Bitmap mDropHintBitmap;

    public PageItemViewTransferable(PageItemView pageItemView) {
        mPageItemView = pageItemView;
    }

    @Override
    public final Component getComponent() {
        return mPageItemView;
    }

    @Override
    public final float getWorldZ() {
        return mPageItemView.getWorldZ();
    }

    @Override
    public final Item getItem() {
        return mPageItemView.mItem;
    }

    @Override
    public final void setIsCancellable() {
        mCancellable = true;
    }

    @Override
    public final boolean isCancellable() {
        return mCancellable;
    }

    @Override
    public final boolean bitmapContainsIconOnly() {
        return viewShouldUseAppIconAsTranferImage();
    }

    @Override
    public final boolean bitmapHasPadding() {
        // Only icon-label views report no padding, whether or not their icon is used as the
        // transfer image.
        return !(mPageItemView instanceof IconLabelView);
    }

    @Override
    public final Bitmap getBitmap() {
        if (viewShouldUseAppIconAsTranferImage()) {
            return ((IconLabelView) mPageItemView).getImage().getBitmap();
        }
        return null;
    }

    @Override
    public final Image getImage() {
        if (viewShouldUseAppIconAsTranferImage()) {
            return ((IconLabelView) mPageItemView).getImage();
        }
        return null;
    }

    @Override
    public final float getImageScaling() {
        if (viewShouldUseAppIconAsTranferImage()) {
            return ((IconLabelView) mPageItemView).getIconScaling();
        }
        return 1f;
    }

    @Override
    public final void setDropHintBitmap(Bitmap dropHintBitmap) {
        mDropHintBitmap = dropHintBitmap;
    }

    @Override
    public final Bitmap getDropHintBitmap() {
        return mDropHintBitmap;
    }

    @Override
    public final boolean supportsHinting() {
        return true;
    }

    /**
     * Both checks are needed: the casts in the getters are valid only for IconLabelView, and that
     * view can still refuse to lend its icon.
     */
    private boolean viewShouldUseAppIconAsTranferImage() {
        return mPageItemView instanceof IconLabelView
                && ((IconLabelView) mPageItemView).isAllowedToUseIconAsTransferImage();
    }

    @Override
    public int getColSpan() {
        // Spans come from the item's grid location, not from the view's size.
        return mPageItemView.mItem.mLocation.grid.colSpan;
    }

    @Override
    public int getRowSpan() {
        return mPageItemView.mItem.mLocation.grid.rowSpan;
    }
}
