package com.velnenor.home.desktop;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.ui.pageview.PageView;

/**
 * A PageView showing a backplate.
 */
public class BackplatePageView extends PageView {

    /**
     * Supplied by the caller and shared through the constructor.
     */
    final NinePatchImage mBackplate;

    private boolean mHasColorFilter = false;

    /**
     * Instantiate a new (backplate) PageView for a specific page index
     *
     * @param scene The scene
     * @param pageIndex The page index
     * @param backplate The backplate, used to set alpha
     */
    public BackplatePageView(Scene scene, int pageIndex, NinePatchImage backplate) {
        super(scene, pageIndex);
        mBackplate = backplate;
        // Inserted at index 0 so it is drawn behind the rest of the page content.
        mContent.addChildAt(0, mBackplate);
    }

    /**
     * Resets the nudge color of the backplate (removes the color filter)
     */
    public final void resetNudgeColor() {
        // The flag makes set and reset idempotent, and the scene is invalidated only on a real
        // change.
        if (mHasColorFilter) {
            Paint paint = mBackplate.getPaint();
            paint.setColorFilter(null);
            // The paint is set back and the scene invalidated so the filter change is redrawn.
            mBackplate.setPaint(paint);
            mScene.invalidate();
            mHasColorFilter = false;
        }
    }

    /**
     * Sets the alpha value of the backplate
     *
     * @param backplateAlpha The alpha value for the backplate
     */
    public void setBackplateAlpha(float backplateAlpha) {
        mBackplate.setAlpha(backplateAlpha);
        mBackplate.setDescendantAlpha(backplateAlpha);
        // At or below 1/512 the backplate is hidden instead of drawn nearly transparent.
        if (backplateAlpha <= 0.001953125f) {
            mBackplate.setVisible(false);
        } else {
            mBackplate.setVisible(true);
        }
    }

    /**
     * Sets the nudge color of the backplate (sets a color filter)
     */
    public final void setNudgeColor() {
        if (!mHasColorFilter) {
            Paint paint = mBackplate.getPaint();
            int newColorFilterColor = 0xF0D1FF27;

            // LightingColorFilter multiplies each RGB channel and adds 0. The alpha byte of the
            // multiplier is ignored.
            LightingColorFilter newColorFilter = new LightingColorFilter(
                    newColorFilterColor, 0);
            paint.setColorFilter(newColorFilter);
            mBackplate.setPaint(paint);
            mScene.invalidate();
            mHasColorFilter = true;
        }
    }
}
