package com.velnenor.home.stage;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.util.LayoutUtils;

/**
 * Helpers for the stage.
 */
public final class StageUtils {

    /** The stage runs top to bottom along the side of the screen. */
    public static final int STAGE_ORIENTATION_VERTICAL = 0;

    /** The stage runs left to right along the bottom of the screen. */
    public static final int STAGE_ORIENTATION_HORIZONTAL = 1;

    private StageUtils() {
    }

    /**
     * The stage is vertical when the landscape layout is used, as the stage view's mIsVertical,
     * and horizontal otherwise.
     *
     * @param scene The current scene.
     * @return {@link #STAGE_ORIENTATION_VERTICAL} or {@link #STAGE_ORIENTATION_HORIZONTAL}.
     */
    public static int getCurrentStageOrientation(Scene scene) {
        return LayoutUtils.useLandscapeLayout(scene)
                ? STAGE_ORIENTATION_VERTICAL
                : STAGE_ORIENTATION_HORIZONTAL;
    }
}
