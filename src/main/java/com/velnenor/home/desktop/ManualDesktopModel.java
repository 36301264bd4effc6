package com.velnenor.home.desktop;

import android.content.Context;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.customization.LateCustomizationHandler;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AppUpdateChecker;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.storage.UpgradePreferenceManager;
import com.velnenor.home.storage.UpgradePreferences;
import com.velnenor.home.tip.TipManager;

/**
 * The desktop model of the home screen. Its layout comes from the manual desktop customization,
 * it is stored under the "desktop" page view name and its pages are kept in the
 * {@link ManualDesktopPreferenceManager}.
 */
public class ManualDesktopModel extends DesktopModel {

    /**
     * Creates the model of the home screen. The resource handler is set later, by the desktop
     * that shows the model.
     */
    public ManualDesktopModel(Context context, Storage storage, PackageHandler packageHandler,
            BadgeManager badgeManager, FolderManager folderManager, TipManager tipManager,
            ItemCreator itemCreator, UserSettings userSettings, AppUpdateChecker appUpdateChecker,
            LateCustomizationHandler lateCustomizationHandler) {
        this(context, storage, packageHandler, null, badgeManager, folderManager, tipManager,
                itemCreator, userSettings, appUpdateChecker, lateCustomizationHandler,
                new ManualDesktopPreferenceManager(context),
                UpgradePreferenceManager.getInstance(context));
    }

    /**
     * Creates a model with its own preferences, e.g. one that must not touch the stored ones.
     */
    public ManualDesktopModel(Context context, Storage storage, PackageHandler packageHandler,
            ResourceHandler resourceHandler, BadgeManager badgeManager,
            FolderManager folderManager, TipManager tipManager, ItemCreator itemCreator,
            UserSettings userSettings, AppUpdateChecker appUpdateChecker,
            LateCustomizationHandler lateCustomizationHandler,
            DesktopPreferenceManager preferences, UpgradePreferences upgradePreferences) {
        super(context, storage, packageHandler, resourceHandler, badgeManager, folderManager,
                tipManager, itemCreator, "desktop", preferences, userSettings, appUpdateChecker,
                upgradePreferences, lateCustomizationHandler);
    }
}
