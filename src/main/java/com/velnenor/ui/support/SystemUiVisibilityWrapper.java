package com.velnenor.ui.support;

import android.view.View;

/**
 * Holds system UI visibility flags for a view, including a platform flag for fully transparent
 * system bar backgrounds that only some platforms define. The flags to apply are collected in
 * {@link #mSystemUiVisibility}, and {@link #mChangedMask} marks which of them were changed.
 */
public final class SystemUiVisibilityWrapper {

    /**
     * The platform's flag for fully transparent system bar backgrounds, or 0 if the platform has
     * none.
     */
    public static final int SYSTEM_UI_FLAG_FULL_TRANSPARENCY =
            readPlatformFlag("SYSTEM_UI_FLAG_FULL_TRANSPARENCY");

    public final View mView;
    public int mSystemUiVisibility;
    public int mChangedMask;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mSystemUiVisibility = view.getSystemUiVisibility();
    }

    /**
     * @param view The view whose system UI visibility is handled.
     * @return A wrapper for the view.
     */
    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    /**
     * @return true if the platform can draw fully transparent system bar backgrounds.
     */
    public static boolean supportsTranslucentBackgroundOpacity() {
        return SYSTEM_UI_FLAG_FULL_TRANSPARENCY != 0;
    }

    private static int readPlatformFlag(String name) {
        try {
            return View.class.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return 0;
        }
    }
}
