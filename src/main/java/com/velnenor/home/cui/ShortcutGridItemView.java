package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.R;

/**
 * Grid item view of an app shortcut source: the icon over its label. A long press drags the
 * shortcut to the desktop.
 */
public final class ShortcutGridItemView extends CuiGridItemView {

    /** The offset between label and bottom of this item, relative to item height */
    private final float mLabelOffset;

    public ShortcutGridItemView(Scene scene, CuiGridItemEventListener gridItemEventListener,
            CuiGridItem gridItem, Bitmap icon, String label, Bitmap labelBitmap) {
        super(scene, gridItemEventListener, gridItem, icon, label, labelBitmap);

        mButton.setLongPressEnabled(true);

        Resources res = scene.getContext().getResources();
        TypedValue typed = new TypedValue();
        // Read as a plain float, a fraction of the item height, as the widget items do.
        res.getValue(R.dimen.cui_shortcuts_and_widgets_text_offset, typed, true);
        mLabelOffset = typed.getFloat();
    }

    @Override
    protected void onLayout(int width, int height) {
        // The label top goes to 1 - offset of the item height, and the icon stands on the label.
        Layouter.place(mLabelView, 0.5f, 0f, this, 0.5f, 1f - mLabelOffset);
        Layouter.place(mIconView, 0.5f, 1f, mLabelView, 0.5f, 0f);
    }
}
