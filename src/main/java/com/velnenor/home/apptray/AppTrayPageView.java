/*
 * Builds an apptray page with up to two nine-patch backplates behind its content: a default one
 * and an edit-mode one that starts hidden. Each is created only when its drawable is not a null
 * resource and construction succeeds; otherwise its field stays null and every later step skips
 * it. updateConfiguration reads the paddings and top offset, and updateBackplateSizesIfNeeded
 * sizes the plates from the content size. The constructor runs them in that order because sizing
 * uses the paddings.
 */
package com.velnenor.home.apptray;

import android.content.res.Resources;
import android.graphics.Rect;

import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.home.DisplayData;
import com.velnenor.home.R;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.ui.pageview.PageView;

public final class AppTrayPageView extends PageView {

    /**
     * Null when the resource is a null resource or creation failed.
     */
    private NinePatchImage mDefaultBackplate;

    private NinePatchImage mEditModeBackplate;

    /**
     * Filled by updateConfiguration; zero until then.
     */
    private int mDefaultBackplateVerticalPadding;

    private int mEditBackplatePadding;

    /**
     * Creates the page and its backplates, sized to the given content size.
     */
    public AppTrayPageView(Scene scene, int index, float contentWidth, float contentHeight) {
        super(scene, index);
        boolean canCreateDefaultBackplate =
                !ResourceUtils.isNullResource(scene.getContext().getResources(),
                        R.drawable.apptray_pane_bg_v3);
        boolean canCreateEditModeBackplate =
                !ResourceUtils.isNullResource(scene.getContext().getResources(),
                        R.drawable.apptray_pane_edit_mode_bg);

        if (canCreateDefaultBackplate) {
            mDefaultBackplate = createBackplate(
                    scene, R.drawable.apptray_pane_bg_v3, "Apptray default backplate");

            if (mDefaultBackplate != null) {
                // Index 0 places the plate behind the page's other content.
                mContent.addChildAt(0, mDefaultBackplate);
            }
        }

        if (canCreateEditModeBackplate) {
            mEditModeBackplate = createBackplate(
                    scene, R.drawable.apptray_pane_edit_mode_bg, "Apptray edit mode backplate");

            if (mEditModeBackplate != null) {
                if (mDefaultBackplate != null) {
                    // Keeps the edit plate just above the default one and below the rest of the
                    // content.
                    mContent.addChildAfter(mDefaultBackplate, mEditModeBackplate);
                } else {
                    mContent.addChildAt(0, mEditModeBackplate);
                }
                // Starts hidden so only the default plate shows.
                mEditModeBackplate.setVisible(false);
            }
        }
        updateConfiguration();
        updateBackplateSizesIfNeeded(contentWidth, contentHeight);
    }

    private static NinePatchImage createBackplate(Scene scene, int resourceId, String name) {
        NinePatchImage newBackplate;
        try {
            // A failed decode is reported and turned into null, so the page still builds without
            // that plate.
            newBackplate = new NinePatchImage(scene, resourceId);
        } catch (IllegalArgumentException e) {
            // Only report it as a non-fatal and go on without the backplate.
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
            newBackplate = null;
        }
        if (newBackplate != null) {
            newBackplate.setName(name);
        }
        return newBackplate;
    }

    public void updateBackplateSizesIfNeeded(float contentWidth, float contentHeight) {
        if (mDefaultBackplate != null) {
            Rect insets = new Rect();
            mDefaultBackplate.getNinePatchPadding(insets);
            // Horizontal room left beside the content. Example: scene 1080, content 960, inset 0
            // give 120; insets of 40 each fit under 60, so width is 1040; with 70 each, width
            // becomes 1080, filling all the room.
            float widthDiff = mScene.getWidth() - contentWidth - DisplayData.getHorizontalInset();
            float width;
            if (insets.left < widthDiff / 2f &&
                    insets.right < widthDiff / 2f) {
                width = contentWidth + (insets.left + insets.right);
            } else {
                width = widthDiff + contentWidth;
            }
            mDefaultBackplate.setSize(
                    width, contentHeight + 2 * mDefaultBackplateVerticalPadding);
        }
        if (mEditModeBackplate != null) {
            // Padded equally on all sides, unlike the default plate.
            mEditModeBackplate.setSize(
                    contentWidth + 2 * mEditBackplatePadding,
                    contentHeight + 2 * mEditBackplatePadding);
        }
    }

    public void updateConfiguration() {
        Resources res = getScene().getContext().getResources();
        mDefaultBackplateVerticalPadding = res
                .getDimensionPixelSize(R.dimen.apptray_default_backplate_vertical_padding);
        mEditBackplatePadding = res
                .getDimensionPixelSize(R.dimen.apptray_edit_backplate_padding);
        // Both plates move up by this offset, so they start above the content's top.
        int topOffset = res.getDimensionPixelSize(R.dimen.apptray_backplate_top_offset);
        if (mDefaultBackplate != null) {
            mDefaultBackplate.setY(-topOffset);
        }
        if (mEditModeBackplate != null) {
            mEditModeBackplate.setY(-topOffset);
        }
    }
}
