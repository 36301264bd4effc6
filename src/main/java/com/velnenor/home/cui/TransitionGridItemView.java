package com.velnenor.home.cui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.R;

/**
 * Customized grid item renderer for the grid items on the transition screen.
 */
public final class TransitionGridItemView extends HighlightGridItemView {

    /** The offset between label and icon bottom, relative to icon height */
    private final float mLabelOffset;

    /** The offset between icon and top of this item, relative to icon height */
    private final float mIconOffset;

    /**
     * Constructor.
     *
     * @param scene The scene to render to.
     * @param cuiGridItemEventListener A cui grid item event listener that listens to grid item
     * actions and dispatches it to interested receivers.
     * @param cuiGridItem The object holding the shortcut information.
     * @param labelTexture The text to display under the icon.
     * @param iconTexture The material with the icon texture.
     */
    public TransitionGridItemView(Scene scene,
            CuiGridItemEventListener cuiGridItemEventListener, CuiGridItem cuiGridItem,
            Bitmap labelTexture, String labelContrastTexture, Bitmap iconTexture) {
        // Passes labelContrastTexture through unchanged; this class only changes where the icon
        // and label are placed.
        super(scene, cuiGridItemEventListener, cuiGridItem, labelTexture, labelContrastTexture,
                iconTexture);

        // find label offset from theme
        Resources res = scene.getContext().getResources();
        TypedValue typed = new TypedValue();
        // The resource is read as a raw float, a fraction of icon height, not as a pixel
        // dimension.
        res.getValue(R.dimen.cui_transition_icon_text_offset, typed, true);
        mLabelOffset = typed.getFloat();

        // find icon offset from theme
        TypedValue typed2 = new TypedValue();
        res.getValue(R.dimen.cui_transition_icon_offset, typed2, true);
        mIconOffset = typed2.getFloat();

        // Keep touch enabled while the item is highlighted.
        mDisableTouchOnHighlight = false;
        setId(R.id.cui_transition_item);
    }

    @Override
    protected final void onLayout(int width, int height) {
        float shortcutHeight = mIconView.getHeight() + mLabelView.getHeight();
        // Skip layout until the icon or label has a height.
        if (shortcutHeight > 0f) {
            // Example: icon 100, label 20, icon offset 1.5 gives 120 / 150 = 0.8, so the point 80%
            // down the icon sits at the item centre.
            float pivotY = shortcutHeight / (mIconOffset * mIconView.getHeight());
            Layouter.place(mIconView, 0.5f, pivotY, this, 0.5f, 0.5f);
            // The label top sits offset × icon height below the icon bottom, e.g. offset 0.1 on a
            // 100 px icon leaves 10 px.
            Layouter.place(mLabelView, 0.5f, 0.0f, mIconView, 0.5f, mLabelOffset + 1.0f);
        }
    }
}
