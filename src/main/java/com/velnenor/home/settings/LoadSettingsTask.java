/*
 * Loads every Setting value from the default shared preferences on a background thread, then
 * resolves the grid and icon sizes and applies the current theme's values. Each setting that
 * changed is sent through publishProgress, so UserSettings.notifyValueChanged runs on the main
 * thread, and onPostExecute then marks the settings as loaded. Grid data is computed from the
 * resolved grid size before icon sizes are derived, and theme values are applied last.
 */
package com.velnenor.home.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.permissions.PermissionManager;
import com.velnenor.home.presenter.view.DesktopCellSizeCalculator;
import com.velnenor.home.runtimeskinning.ThemeUtils;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.UserSettings.Setting;
import com.velnenor.home.settings.UserSettings.Source;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.util.CompatUtils;

import java.util.Objects;

/**
*  Task that loads the settings and applies the theme values.
*/
public final class LoadSettingsTask extends AsyncTask<Object, Setting, Object> {
    /**
     * Shared with the rest of the app; the task writes its mLoaded flag and icon and grid fields.
     */
    final UserSettings userSettings;

    public LoadSettingsTask(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    @Override
    protected Object doInBackground(Object[] paramArrayOfParams) {
        // Stays null below Oreo, and applyThemeValues then falls back to the context's own
        // resources.
        Resources skinnedResources = null;

        if (CompatUtils.hasOreoOrHigher()) {
            skinnedResources = ThemeUtils.createSkinnedResources(userSettings.mContext);
            HomeApplication.setSkinnedResources(skinnedResources);
            // enable/disable Notification Access permission
            PermissionManager.enableNotificationAccessPermission(userSettings.mContext);
        }

        // This call gets all persisted Setting values.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(userSettings.mContext);
        // Registered before the migration and the loop, so writes made during loading also arrive
        // as tracked changes. SharedPreferences keeps only a weak reference to the listener, so the
        // UserSettings instance must stay referenced elsewhere.
        prefs.registerOnSharedPreferenceChangeListener(userSettings);
        userSettings.migrateLegacyIconSize(userSettings, prefs);
        Context context = userSettings.mContext;

        for (Setting setting : Setting.values()) {
            // Gives the stored preference, or the resource default when the key is absent, so null
            // appears only for string settings without a default.
            Object value = userSettings.readValue(context, setting);
            if (value != null) {
                boolean changed = false;
                if (!value.equals(setting.mValue)) {
                    setting.mValue = value;
                    changed = true;
                }
                // For GRID_SIZE the result is replaced by whether the parsed grid differs from
                // mGridSizeSetting. A new string that resolves to the same columns and rows is
                // therefore not published.
                if (setting == Setting.GRID_SIZE && userSettings.mIsGridSizeSettingEnabled) {
                    changed = userSettings.updateGridSizeSettingFromString((String) setting.mValue);
                }
                if (changed) {
                    publishProgress(new Setting[]{setting});
                }
            }
            if (setting == Setting.GET_ONLINE_SUGGESTIONS) {
                OnlineSuggestionsModel.updateFeatureEnabledState(userSettings.mContext);
                userSettings.writeValue(userSettings.mContext, setting, Source.DEFAULT, false);
                publishProgress(new Setting[]{setting});
                if (setting.getBooleanValue()) {
                    PrivacyPreferenceManager privacyPreferenceManager = PrivacyPreferenceManager.getInstance(
                            userSettings.mContext);
                    // Setup counts as completed when either accept version is above zero; an
                    // absent key reads as -1.
                    boolean hasCompletedSetup = privacyPreferenceManager.getPreferences().getInt(
                            "xperia_services_privacy_accept_version", -1) > 0;
                    if (!hasCompletedSetup) {
                        hasCompletedSetup = privacyPreferenceManager.getPreferences().getInt(
                                "home_privacy_accept_version", -1) > 0;
                    }
                    if (!hasCompletedSetup) {
                        userSettings.writeValue(userSettings.mContext, setting, Source.DEFAULT, false);
                        privacyPreferenceManager.getPreferences().edit().putBoolean(
                                "has_seen_welcome_screen", false).apply();
                        publishProgress(new Setting[]{setting});
                    }
                }
            }
        }

        // The cell size is computed from the resolved columns and rows.
        // updateIconSizesAndClearIconCacheIfNeededAsync stores it and recomputes mIconBitmapSize,
        // posting onIconSizeChanged to the main thread only if the size moved.
        if (userSettings.mIsGridSizeSettingEnabled) {
            GridData gridData = DesktopCellSizeCalculator.calculateSize(userSettings.mContext,
                    userSettings.mGridSizeSetting.mNumberOfColumns,
                    userSettings.mGridSizeSetting.mNumberOfRows);
            userSettings.updateIconSizesAndClearIconCacheIfNeededAsync(gridData);
        } else {
            // ICON_SIZE may have changed value. Update the mIconBitmapSize.
            userSettings.updateIconBitmapSize();
        }

        String themePackage = ThemeUtils.getCurrentThemePackageName(context);
        // True when the stored theme package differs from the active one. For example, stored "a"
        // and active "b" make theme values replace even user-set values, and CURRENT_THEME is
        // rewritten.
        boolean overwrite = !Objects.equals(Setting.CURRENT_THEME.mValue, themePackage);

        userSettings.applyThemeValues(context, skinnedResources, themePackage, overwrite);

        return skinnedResources;
    }

    @Override
    protected void onPostExecute(Object skinnedResources) {
        // Set before the callbacks, so a listener added afterwards is told at once by
        // addUserSettingsListener. getListeners returns a copy, so listeners may unregister while
        // being notified.
        userSettings.mLoaded = true;
        for (UserSettings.UserSettingsListener listener : userSettings.getListeners()) {
            listener.onUserSettingsLoaded();
        }
        // Compares against the unscaled default size. For example, small icons at 0.8 scaling with
        // a 100 px default give 80, which triggers the notice.
        if (userSettings.mIconBitmapSize != userSettings.mDefaultIconBitmapSize) {
            userSettings.notifyIconSizeChanged();
        }
    }

    @Override
    protected void onProgressUpdate(Setting[] values) {
        // publishProgress always sends a single setting, so only values[0] is read. Passing false
        // means no analytics event is sent for values loaded at startup.
        if (values[0] != Setting.CURRENT_ICON_PACK) {
            // Icon pack changes are not notified from here.
            userSettings.notifyValueChanged(values[0], false);
        }
    }
};
