package com.velnenor.home.folder;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.velnenor.home.R;

/**
 * Static utility class for item folders.
 */
public final class FolderUtil {

    /**
     * Checks if all resources for using the v1 folder assets are available.
     *
     * @param resources A resource instance
     * @return True if all up-to-date drawables are available, false otherwise
     */
    public static boolean hasAllFolderResourcesVersion1(Resources resources) {
        // True only if all seven drawables are non-empty; checking stops at the first empty one.
        return !isEmptyDrawable(resources, R.drawable.home_folder_popup_body)
                && !isEmptyDrawable(resources, R.drawable.home_folder_popup_header_left)
                && !isEmptyDrawable(resources, R.drawable.home_folder_popup_header_left_pressed)
                && !isEmptyDrawable(resources, R.drawable.home_folder_popup_header_right)
                && !isEmptyDrawable(resources, R.drawable.home_folder_popup_header_right_pressed)
                && !isEmptyDrawable(resources, R.drawable.home_folder_popup_body_top_fade)
                && !isEmptyDrawable(resources, R.drawable.home_folder_popup_body_bottom_fade);
    }

    /**
     * Checks if the drawable for the v2 folder background is available.
     *
     * @param resources a resource instance
     * @return true if v2 folder is available
     */
    public static boolean hasFolderBackgroundV2(Resources resources) {
        // The v2 background counts as available unless its drawable is a fully transparent
        // ColorDrawable.
        return !isEmptyDrawable(resources, R.drawable.home_folder_folder_v2);
    }

    /**
     * A drawable counts as empty only if it is a ColorDrawable with alpha 0; any other drawable
     * type counts as present.
     */
    private static boolean isEmptyDrawable(Resources resources, int id) {
        Drawable drawable = resources.getDrawable(id);
        return drawable instanceof ColorDrawable
                && ((ColorDrawable) drawable).getAlpha() == 0;
    }
}
