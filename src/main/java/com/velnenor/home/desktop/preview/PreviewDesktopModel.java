package com.velnenor.home.desktop.preview;

import android.content.Context;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.customization.LateCustomizationHandler;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemCreator;
import com.velnenor.home.desktop.DesktopPreferences;
import com.velnenor.home.desktop.ManualDesktopModel;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.AppUpdateChecker;
import com.velnenor.home.model.Model;
import com.velnenor.home.model.OnConfigCompletedCallback;
import com.velnenor.home.model.OnPackageChangeListener;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.ResourceHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.GridData;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.tip.TipManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The wallpaper preview's version of a desktop model.
 * This is a pure memory desktop model. It does not modify the underlying database.
 */
public final class PreviewDesktopModel extends ManualDesktopModel {

    /**
     * Starts as the user's grid size from settings and is replaced by loadPreviewModel, so
     * getGridSizeSetting reports the grid of the desktop being mimicked.
     */
    private GridSizeSetting mGridSizeSetting;

    public PreviewDesktopModel(Context context, UserSettings settings,
            PackageHandler packageHandler, ResourceHandler resourceHandler,
            FolderManager folderManager, ItemCreator itemCreator, AppUpdateChecker updateChecker,
            LateCustomizationHandler lateCustomizationHandler) {
        // The base model gets a storage and preference managers that persist nothing, so its load
        // and store paths cannot touch the real desktop data.
        super(context,
                new PreviewDesktopStorage(),
                packageHandler,
                resourceHandler,
                StorageManager.getBadgeManager(context),
                folderManager,
                TipManager.getInstance(),
                itemCreator,
                settings,
                updateChecker,
                lateCustomizationHandler,
                new PreviewDesktopPreferenceManager(context),
                new PreviewUpgradePreferenceManager(context));
        // Re-register the resource loaded callback so that it is delivered on the main thread
        // handler.
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);
        // The remove above comes first so that only this registration, delivered on the main
        // thread handler, remains.
        mResourceHandler.addOnResourceLoadedCallback(mOnResourceLoadedCallback,
                mMainThreadHandler);
        // Used until loadPreviewModel supplies the grid size of the desktop being mimicked.
        mGridSizeSetting = settings.getGridSize();
    }

    /**
     * The config is ignored, and onCompleted is never invoked here.
     */
    @Override
    public void configureModel(Config config, OnConfigCompletedCallback onCompleted)
            throws ConfigException {
        // Do not configure anything in this model based on a config
    }

    /**
     * onCompleted is never invoked here either.
     */
    @Override
    protected void configureModel(List<Item> widgets, Model.ModelConfigurator configurator,
            OnConfigCompletedCallback onCompleted) {
        // Do not configure anything in this model
    }

    /**
     * Badge changes are ignored, so the preview keeps the items exactly as loaded.
     */
    @Override
    protected void createBadgeListener() {
        mOnBadgeChangeListener = new BadgeManager.OnBadgeChangeListener() {
            @Override
            public void onDotBadgeChanged(UserPackage userPackage) {
                // Don't care
            }

            @Override
            public void onSonyBadgeChanged(Item item) {
                // Don't care
            }
        };
    }

    /**
     * Folder changes are ignored, so the preview contents change only through loadPreviewModel.
     */
    @Override
    protected void createFolderChangeListener() {
        mFolderChangeListener = new FolderManager.FolderChangeListener() {
            @Override
            public void onFolderNameChanged(long id, String name) {
                // Don't care
            }

            @Override
            public void onFolderItemsReplaced(long id) {
                // Don't care
            }

            @Override
            public void onFolderAdded(String fileName) {
                // Don't care
            }

            @Override
            public void onFolderChanged(long id) {
                // Don't care
            }
        };
    }

    /**
     * Package installs, removals and suspensions are ignored, so the items keep the state they had
     * when loadPreviewModel ran.
     */
    @Override
    protected OnPackageChangeListener createOnPackageChangeListener() {
        return new OnPackageChangeListener() {
            @Override
            public void onPackageAdded(String packageName, UserHandle userHandle) {
                // Don't care
            }

            @Override
            public void onWidgetsAdded(String packageName, UserHandle userHandle) {
                // Don't care
            }

            @Override
            public void onPackagesAvailable(String[] packages, UserHandle userHandle) {
                // Don't care
            }

            @Override
            public void onPackagesUnavailable(String[] packages, UserHandle userHandle) {
                // Don't care
            }

            @Override
            public void onPackageChanged(String packageName, UserHandle userHandle) {
                // Don't care
            }

            @Override
            public void onPackageRemoved(String packageName, UserHandle userHandle) {
                // Don't care
            }

            @Override
            public void onPackagesSuspended(String[] packages, UserHandle userHandle) {
                // Don't care
            }

            @Override
            public void onPackagesUnsuspended(String[] packages, UserHandle userHandle) {
                // Don't care
            }

            @Override
            public void onShortcutsDeleted(ArrayList shortcuts) {
                // Don't care
            }
        };
    }

    @Override
    protected PackageHandler.OnPackagesLoadedListener createOnPackagesLoadedListener() {
        return new PackageHandler.OnPackagesLoadedListener() {
            @Override
            public void onPackagesLoaded() {
                // noop
            }
        };
    }

    /**
     * The preview never loads from storage, so this always yields no items.
     */
    @Override
    protected List<Item> doLoadModel() {
        return Collections.emptyList();
    }

    /**
     * mIsLoaded becomes true only through loadPreviewModel.
     */
    @Override
    public void load() {
        // Load no items
    }

    /**
     * Initializes the model with preview items from the actual desktop model, as well as other
     * various data from the desktop model so this model can mimic the actual model.
     * @param items the items to mimic in the preview model
     * @param preferences the desktop preferences associated with the current desktop
     * @param gridData the grid data associated with the current desktop
     * @param gridSizeSetting the grid size setting associated with the current desktop
     */
    public void loadPreviewModel(List<Item> items, DesktopPreferences preferences,
            GridData gridData, GridSizeSetting gridSizeSetting) {
        // Cleared first so that a repeated call replaces the previous preview items instead of
        // appending to them.
        mItems.clear();
        for (Item item : items) {
            mItems.add(mItemCreator.copyItem(item));
        }
        // Only the home page, left page and page count are taken from the given preferences.
        mPreferences.setHomePagePosition(preferences.getHomePagePosition());
        mPreferences.setLeftPagePosition(preferences.getLeftPagePosition());
        mPreferences.setNumberOfPages(preferences.getNumberOfPages());
        // Stored as given; the grid data is not copied.
        mGridData = gridData;
        mGridSizeSetting = gridSizeSetting;
        // Marked loaded only after the items and layout data are in place.
        mIsLoaded.set(true);
    }

    @Override
    protected void removeCachedFolders(List<Item> removedIds) {
    }

    /**
     * Nothing is written, so changes made in the preview are lost when it is destroyed.
     */
    @Override
    protected void doStoreModel(List<Item> itemsFullyRemoved,
            List<Item> itemsLeftOutsideOfValidPages) {
        // Do not modify the databases
    }

    @Override
    protected void readPreferences() {
        // Do not read any preferences.
    }

    @Override
    protected void storePreferences() {
        // Do not store any preferences.
    }

    @Override
    public void storePreferencesAsync() {
        // Do not store anything in preferences
    }

    /**
     * Items are cleared and the model is marked unloaded before the base cleanup runs.
     */
    @Override
    public void onDestroy() {
        mItems.clear();
        mIsLoaded.set(false);

        // Remove our resource loaded callback.
        mResourceHandler.removeOnResourceLoadedCallback(mOnResourceLoadedCallback);

        super.onDestroy();
    }

    /**
     * Returns the setting passed to loadPreviewModel, or the user's setting if that was never
     * called.
     */
    @Override
    public GridSizeSetting getGridSizeSetting() {
        return mGridSizeSetting;
    }
}
