package com.velnenor.home.settings;

import android.content.ComponentName;
import android.content.Intent;

/**
 * The state that the system settings ask home to open. The wallpaper picker is asked for by the
 * action of the intent that starts the home activity, the other pickers by the activity alias
 * that the settings search launches (see SearchIndexablesProvider). A restarted home activity
 * keeps both the component and the action, but not the extras.
 */
public final class SystemSettingsRequestedState {

    /** No state is requested. */
    public static final int NONE = 0;
    /** The wallpaper picker is requested. */
    public static final int WALLPAPER_PICKER = 1;
    /** The grid size picker is requested. */
    public static final int GRID_SIZE_PICKER = 2;
    /** The page transition picker is requested. */
    public static final int TRANSITION_PICKER = 3;
    /** The widget picker is requested. */
    public static final int WIDGET_PICKER = 4;
    /** The shortcut picker is requested. */
    public static final int SHORTCUT_PICKER = 5;

    private SystemSettingsRequestedState() {
    }

    /**
     * @return the state that the intent requests, {@link #NONE} for a null intent or an intent
     *         that requests none.
     */
    public static int getRequestedStateFromIntent(Intent intent) {
        if (intent == null) {
            return NONE;
        }
        if (Intent.ACTION_SET_WALLPAPER.equals(intent.getAction())) {
            return WALLPAPER_PICKER;
        }
        ComponentName component = intent.getComponent();
        switch (component != null ? component.getClassName() : "") {
            case "com.velnenor.home.GridSizePicker":
                return GRID_SIZE_PICKER;
            case "com.velnenor.home.PaneTransitionPicker":
                return TRANSITION_PICKER;
            case "com.velnenor.home.WidgetPicker":
                return WIDGET_PICKER;
            case "com.velnenor.home.ShortcutPicker":
                return SHORTCUT_PICKER;
            default:
                return NONE;
        }
    }
}
