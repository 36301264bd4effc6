/*
 * Draws a horizontal progress bar from two copies of one nine-patch drawable: a background at 75%
 * alpha with a multiply lighting modifier, and a foreground whose width is the progress fraction
 * of the background width. Neither side is ever sized below the bitmap's own size. A new mProgress
 * value only takes effect the next time setSize runs.
 */
package com.velnenor.home.ui.promiseicon;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.modifiers.ComponentModifier;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.home.R;

import java.util.ArrayList;

/**
 * The length is based on the progress. The thickness stays the same.
 */
public final class PromiseIconProgressBar extends Component {
    private final NinePatchImage mBackground;
    public float mProgress;
    public final int mMinWidth;
    private final int mMinHeight;
    public final NinePatchImage mProgressBar;

    public PromiseIconProgressBar(Scene scene) {
        super(scene);
        mBackground = new NinePatchImage(scene, R.drawable.download_progress);
        Component background = mBackground;
        ComponentModifier modifier = new LightingModifier().setMultiply();
        if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.assertLegalAccess(background);
        }
        // The modifier list is created on first use, then the modifier is both added to it and
        // attached through addTo.
        if (background.mModifiers == null) {
            background.mModifiers = new ArrayList<>(2);
        }
        background.mModifiers.add(modifier);
        modifier.addTo(background);
        mBackground.setAlpha(0.75f);
        addChild(mBackground);
        mMinWidth = mBackground.getBitmap().getWidth();
        mMinHeight = mBackground.getBitmap().getHeight();

        mProgressBar = new NinePatchImage(scene, R.drawable.download_progress);
        // The pivot sits at the left middle, so the bar grows from the left edge.
        mProgressBar.setPivotPoint(0.0f, 0.5f);
        mProgressBar.setVisible(false);
        addChild(mProgressBar);
        // mProgress is still 0 here, so the bar starts at zero width and hidden.
        setSize(mBackground.getWidth(), mBackground.getHeight());
    }

    @Override
    public void setSize(float width, float height) {
        float h = Math.max(mMinHeight, height);
        float backgroundWidth = Math.max(mMinWidth, width);
        float w = mProgress * backgroundWidth;
        mBackground.setSize(backgroundWidth, h);
        mProgressBar.setSize(w, h);
        // With mMinWidth 20 and a background 100 wide, progress 0.1 gives a width of 10 and hides
        // the bar, while 0.5 gives 50 and shows it.
        mProgressBar.setVisible(w >= mMinWidth);
        Layouter.place(mProgressBar, 0, 0.5f, mBackground, 0, 0.5f);
        super.setSize(backgroundWidth, h);
    }
}
