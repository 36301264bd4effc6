package com.velnenor.home.cui;

import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;

import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.R;

/**
 * Grid item view that can be shown as the selected choice of its grid, with a backdrop of the
 * cell's size behind the icon and label.
 */
public abstract class HighlightGridItemView extends CuiGridItemView {

    /** If true, a highlighted item takes no touch, since it is already chosen. */
    protected boolean mDisableTouchOnHighlight = true;

    private boolean mHighlighted;

    private Rectangle mHighlightView;

    private final int mHighlightColor;

    public HighlightGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem gridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, gridItem, icon, label, labelBitmap);
        mHighlightColor = ContextCompat.getColor(scene.getContext(),
                R.color.cui_grid_item_highlight_color);
    }

    /**
     * Shows or hides the highlight. May be called before the item is laid out.
     *
     * @param highlight true to show this item as the chosen one.
     */
    public final void enableHighlight(boolean highlight) {
        mHighlighted = highlight;
        updateHighlight();
        invalidate();
    }

    public final boolean isHighlighted() {
        return mHighlighted;
    }

    @Override
    protected void setUpViews() {
        // Added first, so it is drawn behind the icon and the label.
        mHighlightView = new Rectangle(getScene());
        mHighlightView.setColor(mHighlightColor);
        mHighlightView.setSize(getWidth(), getHeight());
        addChild(mHighlightView);
        Layouter.place(mHighlightView, 0.5f, 0.5f, this, 0.5f, 0.5f);
        super.setUpViews();
        updateHighlight();
    }

    private void updateHighlight() {
        if (mHighlightView != null) {
            mHighlightView.setVisible(mHighlighted);
        }
        if (mButton != null) {
            mButton.setTouchEnabled(!(mHighlighted && mDisableTouchOnHighlight));
        }
    }
}
