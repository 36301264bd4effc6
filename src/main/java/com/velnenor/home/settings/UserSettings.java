package com.velnenor.home.settings;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.velnenor.grid.GridSpan;
import com.velnenor.grid.GridSpanUtils;
import com.velnenor.home.GoogleNowPage;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.LayoutUtils;
import com.velnenor.home.wallpaperprovider.WallpaperContentProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A utility for sharing settings values loaded from {@link SharedPreferences}
 * between all components that need access to them.
 * Changes to the settings is propagated to all listeners that have registered themselves through
 * {@link #addUserSettingsListener(UserSettingsListener)}.
 */
public final class UserSettings implements OnSharedPreferenceChangeListener {
    /** The different possible transition effects when paging in the desktop/apptray. */
    public enum PageTransition {
        /**
         * The constant names are what PAGE_TRANSITION stores and what valueOf parses back, so
         * renaming a constant makes values stored under the old name fall back to FLAT.
         */
        FLAT(R.drawable.cust_bar_transitions_flat, R.string.page_transition_flat_title),

        FLOW(R.drawable.cust_bar_transitions_flow, R.string.page_transition_flow_title),

        CONCAVE(R.drawable.cust_bar_transitions_concave, R.string.page_transition_concave_title),

        CONVEX(R.drawable.cust_bar_transitions_convex, R.string.page_transition_convex_title),

        WINDMILL(R.drawable.cust_bar_transitions_windmill, R.string.page_transition_windmill_title);

        /** The res ID of the icon to represent this transition in the UI */
        public final int mIconResId;

        /** The res ID of the title of this transition in the UI */
        public final int mTitleResId;

        /** @see #valueOf(String) */
        @SuppressWarnings("hiding")
        public static PageTransition valueOf(String name, PageTransition fallback) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for a null one; both cases return the fallback.
            try {
                return valueOf(name);
            } catch (IllegalArgumentException e) {
                return fallback;
            } catch (NullPointerException e) {
                return fallback;
            }
        }

        /** Simply provide the needed attribute values */
        private PageTransition(int iconResId, int titleResId) {
            mIconResId = iconResId;
            mTitleResId = titleResId;
        }
    }

    /** Listener for the changes you can make in the settings */
    public interface UserSettingsListener {

        /** Called when the user settings have been fully loaded. */
        void onUserSettingsLoaded();

        /** Called when the auto rotation setting changes */
        void onAllowRotateChanged();

        /** Called when the icon scaling has changed value */
        void onIconScalingChanged();

        /**
         * Called when the size of app icons in desktop changes.
         */
        void onIconSizeChanged();

        /**
         * Called when the theme values have been reloaded
         * and resources should be reloaded
         */
        void onResourcesChanged();

        /** Called when the auto-arrange items feature is turned on or off */
        void onAutoArrangeItemsChanged();

        /**
         * Called when the grid size for the apptray has been changed
         */
        void onGridSizeChanged();

        /*
         * Called when the option to hide the apptray icon from the stage is set.
         */
        void onHideAppTrayIconChanged(boolean hide);

        /**
         * Called when the setting to show labels in the stage has been changed.
         */
        void onShowLabelsInStageChanged();

        /**
         * Called when the page transition is changed.
         *
         * @param newTransition
         *            The new value of the page transition setting
         */
        void onPageTransitionChanged(PageTransition newTransition);

        /**
         * Called when values of the online suggestion setting has changed value.
         *
         * @param onlineSuggestionsOn True if online suggestions are enabled.
         */
        void onOnlineSuggestionsStatusChanged(boolean onlineSuggestionsOn);

        /**
         * Called when the active icon pack has changed.
         */
        void onIconPackChanged();

        /**
         * Called when icon back plate setting has been changed.
         */
        void onIconBackPlateChanged();

        /**
         * Called when the Google Now page on desktop setting has been changed.
         *
         * @param isEnabled {@code true} if page has been enabled,
         *                  {@code false} if the page is disabled.
         */
        void onGoogleNowPageOnDesktopChanged(boolean isEnabled, boolean delayed);
    }

    /**
     * This enum contains the meta data for each possible user setting.
     * Most of the time, you don't need to read the {@link #mValue} of a {@link Setting}
     * yourself, but instead rely on the most appropriate getter in {@link UserSettings}.
     */
    public enum Setting {
        /*
         * Bind a name, a preference key, a default value and a theme value to each setting.
         * The values are referenced when reading/writing shared preference values,
         * when the value is not explicitly set or is missing from the preferences.
         */

        /**
         * A boolean describing whether the device is to be allowed to be auto rotating or not.
         */
        AUTO_ROTATE_ALLOW(TYPE_BOOLEAN, R.bool.autoRotate, 0, R.string.key_auto_rotate_allow, "AllowAutoRotate"),

        /**
         * The size of the grid on homescreen/apptray, as a string.
         * The resolved grid size is held in mGridSizeSetting.
         */
        GRID_SIZE(TYPE_STRING, R.string.default_grid_size, 0, R.string.key_grid_size, "GridSize"),

        /**
         * The size of the icons, as one of the icon size strings.
         */
        ICON_SIZE(TYPE_STRING, R.string.icon_size_default, R.string.theme_icon_size, R.string.key_icon_size, null),

        /**
         * Whether or not borders should be rendered on cells, card cells and drop areas.
         */
        DEBUG_RENDER_BORDERS_ENABLED(TYPE_BOOLEAN, false, R.string.key_debug_render_borders_enabled, null),

        /**
         * Whether or not the Google Now page should be visible on desktop.
         */
        GOOGLE_NOW_PAGE_ON_DESKTOP(TYPE_BOOLEAN, R.bool.default_enable_google_now_page_on_desktop, 0, R.string.key_google_now_page_on_desktop, "GoogleNowPageOnDesktop"),

        /**
         * If the option is enabled Home will launch to centred desktop instead of stage
         */
        STRAIGHT_TO_DESKTOP_MODE(TYPE_BOOLEAN, R.bool.enable_straight_to_desktop_mode, 0, R.string.key_straight_to_desktop_mode, "StraightToDesktopMode"),

        /**
         * If the option is enabled Home will not display the apptray icon on the stage.
         */
        HIDE_APPTRAY_ICON(TYPE_BOOLEAN, R.bool.enable_hide_apptray_icon, 0, R.string.key_hide_apptray_icon, "HideApptrayIcon"),

        /**
         * If this option is enabled, Home will show the apptray label and desktop label below
         * their respective icons in the stage all the time.
         */
        SHOW_STAGE_LABELS(TYPE_BOOLEAN, R.bool.enable_stage_icon_labels, R.integer.theme_enable_stage_icon_labels, R.string.key_show_stage_labels, "ShowStageLabels"),

        /**
         * If this option is enabled, Home will try to move the desktop items around so that
         * there are no holes created in the desktop grid.
         */
        AUTO_PACK_ITEMS(TYPE_BOOLEAN, R.bool.default_auto_pack_desktop_items, 0, R.string.key_autopack_items, "AutoArrangeItems"),

        /**
         * The animation used for transitions when swiping the desktop pages etc..
         */
        PAGE_TRANSITION(TYPE_STRING, R.string.default_page_transition, R.string.theme_page_transition, R.string.key_page_transition, "PageTransition"),

        /**
         * If online suggestions are to be gotten or not.
         */
        GET_ONLINE_SUGGESTIONS(TYPE_BOOLEAN, false, R.string.key_get_online_suggestions, "OnlineSuggestionsFeatureEnabled"),

        /**
         * The package name of the currently applied theme package
         */
        CURRENT_THEME(TYPE_STRING, null, R.string.key_current_theme_package, null),

        /**
         * The package name of the currently applied icon pack
         */
        CURRENT_ICON_PACK(TYPE_STRING, R.string.default_icon_pack, R.string.theme_icon_pack, R.string.key_current_icon_pack, null),

        /**
         * Add back plate to icons.
         */
        ADD_ICON_BACK_PLATE(TYPE_BOOLEAN, R.bool.add_icon_back_plate, 0, R.string.key_add_icon_back_plate, "AddIconBackPlate"),

        /**
         * If this option is enabled Home will support double tap to sleep.
         */
        DOUBLE_TAP_TO_SLEEP(TYPE_BOOLEAN, R.bool.enable_double_tap_to_sleep, 0, R.string.key_double_tap_to_sleep, "DoubleTapToSleep"),

        /**
         * Config option for removing duplicates of an app when adding it to the desktop by
         * removing all the other desktop shortcuts/widgets of that app that are not resizable.
         */
        REMOVE_APP_DUPLICATES_FROM_DESKTOP(TYPE_BOOLEAN, R.bool.remove_duplicates_of_app_when_adding_it_to_desktop, 0, R.string.key_remove_duplicates_from_desktop, "RemoveAppDuplicatesFromDesktop");

        /**
         * This is a simple constructor for constructing a Setting enum member.
         * @param type The value type. Use the TYPE_* constants in this class.
         * @param resIdDefault The resource ID of the default value definition.
         *        Pass 0 if there isn't a default value for this setting.
         * @param resIdTheme The resource ID of the theme value definition.
         *        Pass 0 if there isn't a theme value for this setting.
         * @param resIdPreference The resource ID of the preference key.
         *        Pass 0 if there is no persistent preference for this setting.
         */
        Setting(int type, int resIdDefault, int resIdTheme, int resIdPreference, String trackingLabel) {
            // mValue starts null here; the UserSettings constructor then fills it from
            // mResIdDefault wherever that is nonzero.
            mType = type;
            mResIdDefault = resIdDefault;
            mResIdTheme = resIdTheme;
            mResIdPreference = resIdPreference;
            mTrackingLabel = trackingLabel;
            // The value lives on the enum constant, so it is process-wide state shared by every
            // UserSettings instance, which is what lets the static getters read it. It is written
            // from background tasks and read on the main thread, hence volatile.
            mValue = null;
        }

        /**
         * This is a simple constructor for constructing a Setting enum member
         * without any default or theme fallbacks/overrides.
         *
         * @param type The value type. Use the TYPE_* constants in this class.
         * @param value The value for this Setting
         * @param resIdPreference The resource ID of the preference key.
         *        Pass 0 if there is no persistent preference for this setting.
         */
        Setting(int type, Object value, int resIdPreference, String trackingLabel) {
            // Both resource IDs are 0 here, so hasDefaultValue() is false. When nothing is stored,
            // readValue() falls back to false or null, not to this value.
            this(type, 0, 0, resIdPreference, trackingLabel);
            mValue = value;
        }

        /**
         * The value type.
         * Use the {@link UserSettings#TYPE_BOOLEAN} and {@link UserSettings#TYPE_STRING} constants.
         */
        final int mType;

        /** The resource ID of the default value definition. */
        final int mResIdDefault;

        /** The resource ID of the theme value definition. */
        final int mResIdTheme;

        /** The resource ID of this setting's persistent preference key. */
        final int mResIdPreference;

        /** The value of this Setting. Should not be accessed before the settings have been loaded. */
        volatile Object mValue;

        /** An extra identifying string that can be sent in an extra related to an event for a certain setting */
        public final String mTrackingLabel;

        /** @return This Setting's value as a boolean. Not applicable for other types. */
        protected final boolean getBooleanValue() {
            // Only valid on boolean settings whose value is set. A null mValue fails when unboxed,
            // and a String fails the cast.
            return (Boolean) mValue;
        }

        /** @return true if this setting has a default value */
        public final boolean hasDefaultValue() {
            // False for constants built with the value constructor, even though they carry an
            // initial mValue.
            return (mResIdDefault != 0);
        }
    }

    /**
     * This enum describes the sources of the different values for each {@link Setting}.<br/>
     * For example, this enum is used by the
     * {@link UserSettings#writeValue(Context, Setting, Source, Object)} and
     * {@link UserSettings#readSource(Context, Setting)} methods.
     */
    public enum Source {
        /**
         * Labels are persisted in the "<key>_source" preference and matched back by fromLabel, so
         * changing a label makes values stored under the old label read as DEFAULT.
         */
        DEFAULT("Default", false),
        /** A source holding the value the user manually selected in SettingsActivity */
        USER("SettingsActivity", true),
        THEME("Theme", false),
        /** A source holding the value the user selected in the welcome screen */
        WELCOME_SCREEN("WelcomeScreen", true),
        XPERIA_SERVICES("XperiaServices", true),
        XPERIA_HOME("XperiaHome", false);

        /**
         * Creates a source constant.
         *
         * @param label The human identifying label of the source
         * @param isSetByUser do not let non-users overwrite values set by the user
         */
        Source(String label, boolean isSetByUser) {
            mLabel = label;
            mIsSetByUser = isSetByUser;
        }

        /**
         * @param label Get the source constant whose {@link #mLabel} is equal to this label
         * @return A source
         */
        public static Source fromLabel(String label) {
            // Unknown or null labels fall through to DEFAULT. The comparison calls equals on
            // mLabel, so a null argument does not throw.
            for (Source source : values()) {
                if (source.mLabel.equals(label)) {
                    return source;
                }
            }
            return DEFAULT;
        }

        /**
         * A human identifying label of the source.
         */
        public final String mLabel;

        /**
         * If this is true, we won't let non-users overwrite values set by the user.
         */
        final boolean mIsSetByUser;
    }

    /**
     * Callbacks iterate over the copy from getListeners(), so a listener may add or remove
     * listeners from inside a callback.
     */
    private final List<UserSettingsListener> mListeners = new ArrayList<UserSettingsListener>();

    /* Variables not part of the {@link Setting} constants */

    public final Context mContext;

    /**
     * Scale factor of icons/images; 0.8 for the small icon size.
     */
    public float mIconScaling = 1.0f;

    /**
     * The required size of each icon in pixels (assuming square icons).
     * This includes, the scaling defined in {@link #mIconScaling}.
     */
    public volatile int mIconBitmapSize;

    /**
     * Handler for posting to the main thread.
     */
    private final Handler mMainHandler;

    /**
     * Equal to mDefaultGridSizeSetting until the stored size is loaded, and null whenever the grid
     * size feature is disabled; readers check mIsGridSizeSettingEnabled first.
     */
    volatile GridSizeSetting mGridSizeSetting;

    public final boolean mIsGridSizeSettingEnabled;

    public final GridSizeSetting mDefaultGridSizeSetting;

    /**
     * Cached result of {@link GoogleNowPage#isGoogleNowFeatureEnabled(Context)}.
     */
    private final boolean mGoogleNowPageOnDesktopEnabled;

    /**
     * The icon size without any scaling applied.
     */
    volatile int mDefaultIconBitmapSize;

    /**
     * If the settings have been loaded from storage.
     */
    public volatile boolean mLoaded;

    /**
     * Null until updateIconSizesAndClearIconCacheIfNeededAsync runs; while it is null,
     * updateIconBitmapSize scales the default size instead.
     */
    public volatile GridData mDesktopGridData;

    /**
     * Sets up the default values of all settings.
     * @param context A {@link Context}
     */
    public UserSettings(Context context) {
        mContext = context;
        mMainHandler = new Handler(mContext.getMainLooper());
        // Must follow the mContext assignment, which it reads. Only mDefaultIconBitmapSize is set
        // here; mIconBitmapSize stays 0 until updateIconBitmapSize runs.
        updateConfiguration();
        Resources res = context.getResources();
        // Seeds mValue from the resource defaults so the static getters have a value before
        // LoadSettingsTask finishes. Constants without a default keep their current value. Because
        // values are shared, a second instance resets these to the defaults.
        for (Setting setting : Setting.values()) {
            if (setting.mResIdDefault != 0) {
                switch (setting.mType) {
                case TYPE_BOOLEAN:
                    setting.mValue = res.getBoolean(setting.mResIdDefault);
                    break;
                case TYPE_STRING:
                    setting.mValue = getResourceString(res, setting.mResIdDefault);
                    break;
                }
            }
        }
        // Read once and final; every grid getter branches on it.
        mIsGridSizeSettingEnabled = res.getBoolean(R.bool.allow_grid_size_change);
        if (mIsGridSizeSettingEnabled) {
            GridSpan defaultGridSpan = GridSpanUtils.getDefaultGridSpan(res);
            mDefaultGridSizeSetting = GridSizeSetting.fromColsAndRows(
                    defaultGridSpan.columns, defaultGridSpan.rows);
        } else {
            mDefaultGridSizeSetting = null;
        }
        // Until the stored grid size is loaded, the current grid is the default one.
        mGridSizeSetting = mDefaultGridSizeSetting;

        mGoogleNowPageOnDesktopEnabled =
                GoogleNowPage.isGoogleNowFeatureEnabled(context);
    }

    /** Enum constant for boolean values. */
    private static final int TYPE_BOOLEAN = 1;
    /** Enum constant for String values. */
    private static final int TYPE_STRING = 2;

    /** Special resource value for reading an override grid size instead of the default one. */
    private static final int RES_ID_DEFAULT_GRID_SIZE = R.string.default_grid_size;

    /**
     * Returns the contents of a resource string, but if the resId is {@link #RES_ID_DEFAULT_GRID_SIZE},
     * returns the string of the default grid size if the feature is enabled.
     * Used to avoid duplicating the logic of resolving the correct default grid size.
     * @param res Resources
     * @param resId A resId that may return {@link #RES_ID_DEFAULT_GRID_SIZE}, or a non-bool localized resource string.
     * @return A string
     */
    private static String getResourceString(Resources res, int resId) {
        // For the grid size default, the string is rebuilt with GridSizeSetting.getString(), the
        // same form setOverrideGridSize stores, instead of taking the raw resource string.
        if (res.getBoolean(R.bool.allow_grid_size_change)
                && resId == RES_ID_DEFAULT_GRID_SIZE) {
            GridSpan defaultGridSpan = GridSpanUtils.getDefaultGridSpan(res);
            GridSizeSetting setting = GridSizeSetting.fromColsAndRows(
                    defaultGridSpan.columns, defaultGridSpan.rows);
            return setting.getString(res);
        } else {
            return res.getString(resId);
        }
    }

    /**
     * Update the default icon size from the resources.
     */
    public final void updateConfiguration() {
        // Only the unscaled size is refreshed. mIconBitmapSize keeps its old value until
        // updateIconBitmapSize runs.
        mDefaultIconBitmapSize = mContext.getResources().getDimensionPixelSize(R.dimen.icon_image_size);
    }

    /**
     * Moves a legacy icon size preference to the {@link Setting#ICON_SIZE} preference,
     * unless that preference is already set.
     */
    static void migrateLegacyIconSize(UserSettings userSettings, SharedPreferences prefs) {
        Context context = userSettings.mContext;
        String legacyKey = context.getString(R.string.key_icon_size_mode_legacy);
        // Runs at most once, because the legacy key is removed after the move. An existing
        // ICON_SIZE preference wins, and in that case the legacy key is left in place.
        if (prefs.contains(legacyKey)
                && !prefs.contains(getSharedPreferenceKey(context, Setting.ICON_SIZE))) {
            String iconSize = prefs.getString(legacyKey, context.getString(R.string.icon_size_default));
            // Recorded as a user choice, so later theme writes without overwrite leave it alone.
            writeValue(context, Setting.ICON_SIZE, Source.USER, iconSize, true);
            Editor editor = prefs.edit();
            editor.remove(legacyKey);
            editor.apply();
        }
    }

    /**
     * Updates all {@link Setting} values given by the current theme.<br/>
     * If no value was provided for a certain setting, its earlier value is restored.
     *
     * @param resources
     *            Resources for the theme package or null for the app resources
     *            if no theme is used.
     *
     * @param themePackage Package name of the theme if one is in use.
     *
     * @param overwrite Set to true if all themed values should be reapplied.
     *
     */
    static void applyThemeValues(Context context, Resources resources, String themePackage, boolean overwrite) {
        // Null means no skinned resources are available, as where hasOreoOrHigher() is false; the
        // app's own resources are used instead.
        if (resources == null) {
            resources = context.getResources();
        }

        // Apply the theme value of each themable setting, or restore
        // its earlier value if the theme provides none.
        for (Setting setting : Setting.values()) {
            // Only settings with a theme resource take part: ICON_SIZE, SHOW_STAGE_LABELS,
            // PAGE_TRANSITION and CURRENT_ICON_PACK.
            if (setting.mResIdTheme == 0) {
                continue;
            } else if (overwrite && TextUtils.isEmpty(themePackage)) {
                restoreValue(context, resources, setting);
                continue;
            }
            int resId = setting.mResIdTheme;
            if (setting == Setting.CURRENT_ICON_PACK) {
                // Reads the in-memory value, so the stored settings must already be loaded.
                String currentIconPack = (String) Setting.CURRENT_ICON_PACK.mValue;
                if (!TextUtils.isEmpty(currentIconPack) && !PreferenceManager.getDefaultSharedPreferences(context)
                        .contains(getSharedPreferenceKey(context, Setting.CURRENT_ICON_PACK) + "_source")) {
                    // An icon pack without a stored source is kept as the user's choice.
                    writeValue(context, setting, Source.USER, currentIconPack);
                } else if (IconPack.themeHasIconPack(context, themePackage)) {
                    // The theme package name itself is stored as the icon pack; theme_icon_pack is
                    // never read for this setting.
                    writeValue(context, setting, Source.THEME, themePackage, overwrite);
                } else {
                    restoreValue(context, resources, setting);
                }
                continue;
            }

            // Try to read the theme value
            switch (setting.mType) {
            case TYPE_BOOLEAN: {
                // Boolean theme values are integers. -1 means the theme gives none and the setting
                // is restored; a positive value means true; 0 means false.
                int fraction = resources.getInteger(resId);
                if (fraction != -1) {
                    // With overwrite false, a value whose source is user-set is kept, so theme
                    // values only replace defaults and earlier theme values.
                    writeValue(context, setting, Source.THEME, fraction > 0, overwrite);
                } else {
                    restoreValue(context, resources, setting);
                }
                break;
            }
            case TYPE_STRING: {
                String value = resources.getString(resId);
                // An empty string means the theme gives no value.
                if (!TextUtils.isEmpty(value)) {
                    writeValue(context, setting, Source.THEME, value, overwrite);
                } else {
                    restoreValue(context, resources, setting);
                }
                break;
            }
            }
        }

        if (overwrite) {
            // Recording the package is what lets the next load recognise the same theme and pass
            // overwrite as false. CURRENT_THEME has no theme resource, so the loop above never
            // touches it.
            writeValue(context, Setting.CURRENT_THEME, Source.USER, themePackage);
        }
    }

    /**
     * Boolean settings reject null and non-Boolean values. String settings accept null; putString
     * with null removes the key, so later reads fall back to the default. Any other type throws.
     */
    private static void editorPutTypedValue(Editor editor, String key, int type, Object value) {
        switch (type) {
        case TYPE_BOOLEAN: {
            if (!(value instanceof Boolean)) {
                throw new IllegalArgumentException();
            }
            editor.putBoolean(key, (Boolean) value);
            break;
        }
        case TYPE_STRING: {
            if (value == null) {
                editor.putString(key, null);
            } else {
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException();
                }
                editor.putString(key, (String) value);
            }
            break;
        }
        default:
            throw new IllegalArgumentException();
        }
    }

    /** @return A list of the currently registered listeners to changes in the user settings. */
    final List<UserSettingsListener> getListeners() {
        return new ArrayList<UserSettingsListener>(mListeners);
    }

    /**
     * @return The currently chosen page transition
     */
    public static PageTransition getPageTransition() {
        // A null or unknown stored name gives FLAT.
        return PageTransition.valueOf((String) Setting.PAGE_TRANSITION.mValue, PageTransition.FLAT);
    }

    /**
     * Returns the shared preference key for a specified setting.
     * @return Key for the setting
     */
    static String getSharedPreferenceKey(Context context, Setting setting) {
        // Every Setting constant needs a nonzero preference key. onSharedPreferenceChanged
        // resolves the key without this check, and callers append "_source" and "_fallback" to the
        // result.
        if (setting.mResIdPreference == 0) {
            return null;
        }
        return context.getResources().getString(setting.mResIdPreference);
    }

    /** @return If desktop items should be auto packed. */
    public static boolean isAutoPackItemsEnabled() {
        return Setting.AUTO_PACK_ITEMS.getBooleanValue();
    }

    /** @return if the double tap to sleep feature is enabled. */
    public static boolean isDoubleTapToSleepEnabled() {
        return Setting.DOUBLE_TAP_TO_SLEEP.getBooleanValue();
    }

    /** @return If the current home setting should go straight to desktop. */
    public static boolean isInStraightToDesktopMode() {
        return Setting.STRAIGHT_TO_DESKTOP_MODE.getBooleanValue();
    }

    /**
     * Check if online suggestions are allowed.
     *
     * @return true if online suggestions are allowed or false if not
     */
    public static boolean isOnlineSuggestionsEnabled() {
        return Setting.GET_ONLINE_SUGGESTIONS.getBooleanValue();
    }

    /**
     * Processes a listed change in setting value.
     * @param setting The setting that has changed value.
     * @param trackAction Whether or not the change should be logged to Google Analytics.
     * Should be true for explicit setting changes, but false for fetches on startup.
     */
    final void notifyValueChanged(final Setting setting, boolean trackAction) {
        // setting.mValue must already hold the new value. Listeners are called on the calling
        // thread.
        switch (setting) {
        case GRID_SIZE:
            if (mIsGridSizeSettingEnabled) {
                String value = (String) setting.mValue;
                updateGridSizeSettingFromString(value);
                if (mIsGridSizeSettingEnabled) {
                    for (UserSettingsListener listener : getListeners()) {
                        listener.onGridSizeChanged();
                    }
                }
            }
            break;
        case ICON_SIZE:
            final String iconSize = (String) setting.mValue;
            // The small size string gives 0.8; anything else, null included, gives 1.0. For
            // example, a 96 px default icon becomes 76 px when small, because updateIconBitmapSize
            // truncates 76.8.
            if (iconSize != null && iconSize.equals(mContext.getResources().getString(R.string.icon_size_small))) {
                mIconScaling = 0.8f;
            } else {
                mIconScaling = 1.0f;
            }
            // Must come after the scaling change so mIconBitmapSize includes it.
            updateIconBitmapSize();
            for (UserSettingsListener listener : getListeners()) {
                listener.onIconScalingChanged();
            }
            break;
        case AUTO_ROTATE_ALLOW:
            setting.getBooleanValue();
            for (UserSettingsListener listener : getListeners()) {
                listener.onAllowRotateChanged();
            }
            break;
        case GOOGLE_NOW_PAGE_ON_DESKTOP:
            // Changes arriving through the preference always pass delayed as true.
            notifyGoogleNowPageOnDesktopChanged(setting.getBooleanValue(), true);
            break;
        case STRAIGHT_TO_DESKTOP_MODE:
            for (@SuppressWarnings("unused") UserSettingsListener listener : getListeners()) {
                // No listener callback exists for this setting.
            }
            break;
        case HIDE_APPTRAY_ICON:
            boolean hide = setting.getBooleanValue();
            for (UserSettingsListener listener : getListeners()) {
                listener.onHideAppTrayIconChanged(hide);
            }
            break;
        case SHOW_STAGE_LABELS:
            for (UserSettingsListener listener : getListeners()) {
                listener.onShowLabelsInStageChanged();
            }
            break;
        case AUTO_PACK_ITEMS:
            setting.getBooleanValue();
            for (UserSettingsListener listener : getListeners()) {
                listener.onAutoArrangeItemsChanged();
            }
            break;
        case PAGE_TRANSITION:
            // An unreadable stored name is reported as FLAT.
            PageTransition newTransition =
                            PageTransition.valueOf((String) setting.mValue, PageTransition.FLAT);

            for (UserSettingsListener listener : getListeners()) {
                listener.onPageTransitionChanged(newTransition);
            }
            break;
        case GET_ONLINE_SUGGESTIONS:
            boolean onlineSuggestionsEnabled = setting.getBooleanValue();
            for (UserSettingsListener listener : getListeners()) {
                listener.onOnlineSuggestionsStatusChanged(onlineSuggestionsEnabled);
            }
            break;
        case CURRENT_ICON_PACK:
            @SuppressWarnings("unused")
            Object activeIconPack = setting.mValue;
            for (UserSettingsListener listener : getListeners()) {
                listener.onIconPackChanged();
            }
            break;
        case ADD_ICON_BACK_PLATE:
            for (UserSettingsListener listener : getListeners()) {
                listener.onIconBackPlateChanged();
            }
            break;
        default:

        }
        // Only settings with a tracking label are sent. For example, PAGE_TRANSITION set from
        // SettingsActivity goes out as "PageTransition_SettingsActivity". The source is read from
        // preferences, so it must already be written; a null value is sent as "null".
        if (trackAction) {
            String key = setting.mTrackingLabel;
            if (!TextUtils.isEmpty(key)) {
                String source = readSource(mContext, setting).mLabel;
                String value = Objects.toString(setting.mValue);
                GaTracking.sendEvent("SettingsChanged", key + "_" + source, value, 0);
            }
        }
    }

    /**
     * Reads a boolean Setting. This returns the setting's stored value if found,
     * or else the default value.
     *
     * @param context
     *            Context used to read the shared preferences.
     *
     * @param setting
     *            The setting name id
     *
     * @return The read value
     */
    public static boolean readBoolean(Context context, Setting setting) {
        // The cast never meets null, because getBoolean returns a primitive that is boxed.
        if (setting.mType == TYPE_BOOLEAN) {
            return (Boolean) readValue(context, setting);
        } else {
            throw new IllegalArgumentException(setting.name() + " does not hold boolean value.");
        }
    }

    /**
     * @return A possible fallback value for the given setting, or null
     */
    private static Object readFallback(Context context, Setting setting) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Holds the user's value, saved by writeValue when a theme value replaced it.
        String key = getSharedPreferenceKey(context, setting) + "_fallback";
        if (!sharedPreferences.contains(key)) {
            return null;
        }

        Object value = null;
        switch (setting.mType) {
        case TYPE_BOOLEAN: {
            // The stored fallback may not be a boolean; then read it as an int.
            try {
                value = sharedPreferences.getBoolean(key, false);
            } catch (ClassCastException e) {
                // Follows the theme integer convention: positive is true, 0 or negative is false.
                value = sharedPreferences.getInt(key, -1) > 0;
            }
            break;
        }
        case TYPE_STRING:
            value = sharedPreferences.getString(key, null);
            break;
        }
        return value;
    }

    /**
     * Returns the source of a certain setting value.
     * @return The source of a certain setting
     */
    public static Source readSource(Context context, Setting setting) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A setting with no stored source reads as DEFAULT.
        String key = getSharedPreferenceKey(context, setting) + "_source";
        return Source.fromLabel(sharedPreferences.getString(key, Source.DEFAULT.mLabel));
    }

    /**
     * Reads a String Setting. This returns the setting's stored value if found,
     * or else the default value if provided.
     *
     * @param context Context used to read the shared preferences.
     * @param setting The setting name id
     * @return The read value
     */
    public static String readString(Context context, Setting setting) {
        if (setting.mType == TYPE_STRING) {
            return (String) readValue(context, setting);
        } else {
            throw new IllegalArgumentException(setting.name() + " does not hold String value.");
        }
    }

    /**
     * Reads the value of a given Setting, keeping the returned type in mind.</br>
     * May be used to collectively refresh all settings' values.
     *
     * @param context Context used to read the shared preferences.
     * @param setting The setting name id
     * @return The read settings value
     */
    public static Object readValue(Context context, Setting setting) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Resources resources = context.getResources();

        // Returns the stored value, else the resource default, else false for booleans and null
        // for strings. Theme values are stored under the same key, so an applied theme value is
        // what comes back; fallbacks are not consulted.
        String key = getSharedPreferenceKey(context, setting);
        Object value = null;
        switch (setting.mType) {
        case TYPE_BOOLEAN:
            value = sharedPreferences.getBoolean(key,
                    setting.mResIdDefault != 0 ? resources.getBoolean(setting.mResIdDefault) : false);
            break;
        case TYPE_STRING:
            value = sharedPreferences.getString(key,
                    setting.mResIdDefault != 0 ? getResourceString(resources, setting.mResIdDefault) : null);
            break;
        }
        return value;
    }

    /**
     * Tries to restore a setting from a fallback value or default value, if one exists.
     *
     * @param context A {@link Context}
     * @param resources The {@link Resources} to use for boolean default values.
     * @param setting The setting to restore
     */
    static void restoreValue(Context context, Resources resources, Setting setting) {
        // A saved fallback wins and is written back with its saved source, or USER if none was
        // stored. It is written without overwrite, so it only lands when the current source is not
        // user-set.
        Object fallback = readFallback(context, setting);
        if (fallback != null) {
            writeValue(context, setting,
                    Source.fromLabel(PreferenceManager.getDefaultSharedPreferences(context)
                            .getString(getSharedPreferenceKey(context, setting) + "_fallback_source", Source.USER.mLabel)),
                            fallback, false);
        } else if (readSource(context, setting) == Source.THEME && setting.hasDefaultValue()) {
            switch (setting.mType) {
            case TYPE_BOOLEAN:
                // Booleans come from the given resources; strings always come from the app's own
                // resources.
                writeValue(context, setting, Source.DEFAULT, resources.getBoolean(setting.mResIdDefault), true);
                break;
            case TYPE_STRING:
                writeValue(context, setting, Source.DEFAULT, getResourceString(context.getResources(), setting.mResIdDefault), true);
                break;
            }
        }
    }

    /**
     * returns whether to show icon's back plate or not.
     *
     * @return {@code true} if icon back plate should be rendered in desktop
     * and app tray.
     */
    public static boolean shouldAddBackPlate() {
        return Setting.ADD_ICON_BACK_PLATE.getBooleanValue();
    }

    /** @return true if apptray icon should be hidden */
    public static boolean shouldHideApptrayIcon() {
        return Setting.HIDE_APPTRAY_ICON.getBooleanValue();
    }

    /**
     * returns whether we should remove duplicates of an app when adding it to the desktop or not.
     */
    public static boolean shouldRemoveAppDuplicatesFromDesktop() {
        return Setting.REMOVE_APP_DUPLICATES_FROM_DESKTOP.getBooleanValue();
    }

    /** @return true if the two stages should show the labels at all times */
    public static boolean shouldShowLabelsInStage() {
        return Setting.SHOW_STAGE_LABELS.getBooleanValue();
    }

    /**
     * Updates using a localized string.
     * Does nothing if the feature is not enabled.
     * @return true if the grid size changed, false otherwise.
     */
    /*package*/ final boolean updateGridSizeSettingFromString(String gridSize) {
        if (mIsGridSizeSettingEnabled) {
            // fromString may return null for a string it cannot parse; the current grid then stays
            // as it is.
            GridSizeSetting possibleNewGridSize = GridSizeSetting.fromString(gridSize, mContext.getResources());
            if (possibleNewGridSize != null
                    && !possibleNewGridSize.equals(mGridSizeSetting)) {
                mGridSizeSetting = possibleNewGridSize;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the system setting for auto orientation should be used.
     *
     * @return A boolean describing whether the device is to be allowed
     *         to be auto rotating or not.
     */
    public static boolean useSystemAutoRotate() {
        return Setting.AUTO_ROTATE_ALLOW.getBooleanValue();
    }

    /**
     * Writes a value to a given Setting, overriding values set by the user.
     *
     * @param context Context used to write the shared preferences.
     * @param setting The target setting that should be updated
     * @param source The source of the value
     * @param value The value to be written
     */
    public static void writeValue(Context context, Setting setting, Source source, Object value) {
        // Always overwrites, including values the user set.
        writeValue(context, setting, source, value, true);
    }

    /**
     * Writes a value to a given Setting.
     *
     * @param context Context used to write the shared preferences.
     * @param setting The target setting that should be updated
     * @param value The value to be written
     * @param overwrite Whether to override settings written by the user
     */
    static void writeValue(Context context, Setting setting, Source source, Object value, boolean overwrite) {
        // Skipped when the current source is user-set and overwrite is false. The "_source" entry
        // is written even when the value is unchanged.
        Source currentSource = readSource(context, setting);
        if (!currentSource.mIsSetByUser || overwrite) {
            Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            String key = getSharedPreferenceKey(context, setting);
            editor.putString(key + "_source", source.mLabel);
            editorPutTypedValue(editor, key, setting.mType, value);
            if (source == Source.THEME && currentSource.mIsSetByUser) {
                // Keep the user's value so that it can be restored later.
                Object fallbackValue = readValue(context, setting);
                if (fallbackValue != null) {
                    editorPutTypedValue(editor, key + "_fallback", setting.mType, fallbackValue);
                    editor.putString(key + "_fallback_source", currentSource.mLabel);
                }
            }
            // Set before apply() so the getters see the new value at once. writeValue notifies no
            // listener itself; once LoadSettingsTask has registered the preference listener, the
            // change reaches listeners through onSharedPreferenceChanged.
            setting.mValue = value;
            editor.apply();
        }
    }

    /**
     * Set the UserSettingsListener that should be notified of changes in the settings.
     * @param listener A {@link UserSettingsListener} to register
     */
    public final void addUserSettingsListener(UserSettingsListener listener) {
        // Listeners added after loading get onUserSettingsLoaded at once; earlier ones get it from
        // LoadSettingsTask.onPostExecute.
        mListeners.add(listener);
        if (mLoaded) {
            listener.onUserSettingsLoaded();
        }
    }

    /**
     * Returns the number of columns displayed in the app tray
     * in the current orientation.
     * Returns the default number of columns if the feature is disabled.
     * @return Number of columns in the app tray
     */
    public final int getCurrentNumberOfAppTrayGridColumns() {
        if (mIsGridSizeSettingEnabled) {
            boolean landscape = LayoutUtils.isLandscapeOrientation(mContext);
            // The app tray swaps the axes in landscape: a grid of 4 columns and 5 rows shows as 5
            // columns and 4 rows.
            return (landscape ? mGridSizeSetting.mNumberOfRows
                    : mGridSizeSetting.mNumberOfColumns);
        } else {
            Resources res = mContext.getResources();
            return res.getInteger(R.integer.apptray_default_grid_columns);
        }
    }

    /**
     * Returns the number of rows displayed in the app tray
     * in the current orientation.
     * Returns the default number of rows if the feature is disabled.
     * @return Number of rows in the app tray
     */
    public final int getCurrentNumberOfAppTrayGridRows() {
        if (mIsGridSizeSettingEnabled) {
            boolean landscape = LayoutUtils.isLandscapeOrientation(mContext);
            return (landscape ? mGridSizeSetting.mNumberOfColumns
                    : mGridSizeSetting.mNumberOfRows);
        } else {
            Resources res = mContext.getResources();
            return res.getInteger(R.integer.apptray_default_grid_rows);
        }
    }

    /** @return The current {@link GridSizeSetting}, or null if the feature is disabled. */
    public final GridSizeSetting getGridSize() {
        if (mIsGridSizeSettingEnabled) {
            return mGridSizeSetting;
        } else {
            return null;
        }
    }

    /**
     * Returns the number of columns on the desktop.
     * Returns the default number if the feature is disabled.
     * @return Number of columns on the desktop
     */
    public final int getNumberOfDesktopGridColumns() {
        if (mIsGridSizeSettingEnabled) {
            // The desktop does not swap axes with orientation.
            return (mGridSizeSetting.mNumberOfColumns);
        } else {
            return mContext.getResources().getInteger(R.integer.desktop_default_grid_columns);
        }
    }

    /**
     * Returns the number of rows on the desktop.
     * Returns the default number if the feature is disabled.
     * @return Number of rows on desktop
     */
    public final int getNumberOfDesktopGridRows() {
        if (mIsGridSizeSettingEnabled) {
            return (mGridSizeSetting.mNumberOfRows);
        } else {
            return mContext.getResources().getInteger(R.integer.desktop_default_grid_rows);
        }
    }

    /**
     * Returns true if Google Now page on desktop is enabled.
     * This checks with both the feature flag and the user setting.
     */
    public final boolean isGoogleNowPageOnDesktopEnabled() {
        // Needs both the cached feature flag and the user setting.
        return mGoogleNowPageOnDesktopEnabled
                && Setting.GOOGLE_NOW_PAGE_ON_DESKTOP.getBooleanValue();
    }

    /**
     * Returns whether this instance of the device is actually capable
     * of displaying a given grid size set by calling {@link #setOverrideGridSize(GridSizeSetting)}.
     *
     * @param gridSize The grid size to verify
     * @return True if the given grid size may be set
     */
    public final boolean isGridSizeSettingPossible(GridSizeSetting gridSize) {
        if (mIsGridSizeSettingEnabled) {
            Resources res = mContext.getResources();
            String[] possibleGridSizes = res.getStringArray(R.array.possible_sorted_grid_sizes);
            // Must match an entry of possible_sorted_grid_sizes exactly, in the form getString()
            // produces.
            String sizeString = gridSize.getString(res);
            for (String possibleGridSize : possibleGridSizes) {
                if (possibleGridSize.equals(sizeString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Notify the preference change listeners that the enabled state
     * of the Google Now page on desktop has changed.
     *
     * @param isEnabled new page state
     */
    public final void notifyGoogleNowPageOnDesktopChanged(boolean isEnabled, boolean delayed) {
        if (!mGoogleNowPageOnDesktopEnabled) {
            // The setting is irrelevant if the feature is disabled.
            return;
        }

        Intent intent = new Intent("com.velnenor.home.action.WALLPAPER_OFFSET_CHANGED");
        intent.putExtra("WALLPAPER_OFFSET",
                WallpaperContentProvider.getWallpaperOffset(isEnabled ? 1 : 0));
        // The broadcast goes out before the listeners are called.
        mContext.sendBroadcast(intent);

        for (UserSettingsListener listener : getListeners()) {
            listener.onGoogleNowPageOnDesktopChanged(isEnabled, delayed);
        }
    }

    /**
     * Runs on the calling thread; updateIconSizesAndClearIconCacheIfNeededAsync posts it to the
     * main thread.
     */
    final void notifyIconSizeChanged() {
        for (UserSettingsListener listener : getListeners()) {
            listener.onIconSizeChanged();
        }
    }

    /**
     * Reacts on preference changes by checking if a given changed preference is
     * a homescreen setting.
     * If so, resolves and sets the new value of that setting.
     */
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
        Resources res = mContext.getResources();
        Setting setting = null;
        for (Setting currentSetting : Setting.values()) {
            // Keys such as "<key>_source" or "<key>_fallback" match no setting and are ignored.
            if (key.equals(res.getString(currentSetting.mResIdPreference))) {
                switch (currentSetting.mType) {
                case TYPE_BOOLEAN:
                    // Same default resolution as readValue: the resource default if there is one,
                    // else false or null.
                    currentSetting.mValue = sharedPreferences.getBoolean(key,
                    currentSetting.hasDefaultValue() && res.getBoolean(currentSetting.mResIdDefault));
                    break;
                case TYPE_STRING:
                    currentSetting.mValue = sharedPreferences.getString(key,
                            currentSetting.hasDefaultValue() ? getResourceString(res, currentSetting.mResIdDefault) : null);
                    break;
                }
                setting = currentSetting;
                break;
            }
        }

        // Tracking is on for every preference change, including changes written by themes or by
        // code.
        if (setting != null) {
            // Notify the new current value
            notifyValueChanged(setting, true);
        }
    }

    /**
     * Reloads relevant {@link Resources}, {@link Setting} values etc.
     * according to the newly applied theme.
     */
    public final void reloadThemeValues() {
        Context context = mContext;
        // Runs on the storage executor; onPostExecute returns to the main thread.
        new AsyncTask() {

            @Override
            protected Resources doInBackground(Object[] params) {
                Resources skinnedResources = null;
                if (CompatUtils.hasOreoOrHigher()) {
                    skinnedResources = ThemeUtils.createSkinnedResources(context);
                    HomeApplication.setSkinnedResources(skinnedResources);
                }
                String currentTheme = ThemeUtils.getCurrentThemePackageName(context);
                // Theme values are only forced over user choices when the applied theme package
                // differs from the one recorded last time.
                boolean overwrite = !Objects.equals(readString(context, Setting.CURRENT_THEME), currentTheme);
                // Null skinned resources make applyThemeValues use the app's own resources.
                applyThemeValues(context, skinnedResources, currentTheme, overwrite);
                return skinnedResources;
            }

            @Override
            protected void onPostExecute(Object skinnedResources) {
                for (UserSettingsListener listener : getListeners()) {
                    // Sent after every reload, whether or not any value changed.
                    listener.onResourcesChanged();
                }
            }

        }.executeOnExecutor(StorageManager.getStorageExecutor());
    }

    /**
     * Set the UserSettingsListener to be removed from the list of
     * registered listeners.
     * @param listener A {@link UserSettingsListener}
     */
    public final void removeUserSettingsListener(UserSettingsListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Updates the desktop grid size and the app tray grid size without telling
     * the user. Does nothing if the feature is disabled.
     *
     * @param newGridSize The new grid size to set; verify with
     *        {@link #isGridSizeSettingPossible(GridSizeSetting)}
     */
    public final void setOverrideGridSize(GridSizeSetting newGridSize) {
        if (mIsGridSizeSettingEnabled) {
            String newGridSizeString = newGridSize.getString(mContext.getResources());
            // Goes through the overwriting writeValue with Source.DEFAULT. It therefore replaces
            // even a user-chosen size, and later non-overwriting writes can replace it in turn.
            // mGridSizeSetting only follows once the preference listener calls notifyValueChanged.
            writeValue(mContext, Setting.GRID_SIZE, Source.DEFAULT, newGridSizeString);
        }
    }

    /**
     * If a new grid size is set in {@link #updateIconSizesAndClearIconCacheIfNeededAsync},
     * that function calls this one in order to update mIconBitmapSize.
     *
     * It may also call this function explicitly if the feature to override grid size is disabled.
     */
    public final void updateIconBitmapSize() {
        // The grid-derived size needs the feature, grid data and a grid setting. Otherwise the
        // default is scaled, so 96 px at 0.8 gives 76 px.
        if (mIsGridSizeSettingEnabled && mDesktopGridData != null && mGridSizeSetting != null) {
            // Takes the larger of the landscape and portrait sizes, so the bitmap is never smaller
            // than either orientation needs.
            int bitmapSize = Math.max(
                    mGridSizeSetting.getDesktopIconSizeInLandscapeFromCellHeight(mDesktopGridData.cellHeightLand, false),
                    mGridSizeSetting.getDesktopIconSizeInPortrait(mDesktopGridData.cellWidthPort, mDesktopGridData.cellHeightPort));

            ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            boolean isLowRamDevice = am != null && am.isLowRamDevice();
            if (isLowRamDevice) {
                // On low-RAM devices the size is capped at 1.25 times the default before scaling.
                // A 96 px default caps at 120, which becomes 96 when the small size is chosen.
                bitmapSize = Math.min(bitmapSize, (int) (mDefaultIconBitmapSize * 1.25f));
            }
            // The cast truncates toward zero.
            mIconBitmapSize = (int) (bitmapSize * mIconScaling);
        } else {
            mIconBitmapSize = (int) (mDefaultIconBitmapSize * mIconScaling);
        }
    }

    /**
     * Calls {@link #updateIconBitmapSize} with the
     * given {@code gridData} and notifies the listeners on the main thread
     * if the icon size changed.
     *
     * @param gridData A {@link GridData}
     */
    public final void updateIconSizesAndClearIconCacheIfNeededAsync(final GridData gridData) {
        int oldIconSize = mIconBitmapSize;
        // Stored first because updateIconBitmapSize reads it.
        mDesktopGridData = gridData;
        updateIconBitmapSize();
        // Listeners run on the main thread through the handler, and only when the size changed.
        // This method itself is called from LoadSettingsTask's background work.
        if (oldIconSize != mIconBitmapSize) {
            mMainHandler.post(this::notifyIconSizeChanged);
        }
    }
}
