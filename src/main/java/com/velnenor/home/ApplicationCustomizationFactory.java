/*
 * Builds the list of customizations the application applies: one each for the desktop, the stage
 * and the app tray. Each one gets the same context, package handler, folder manager and storage
 * that the constructor keeps.
 */
package com.velnenor.home;

import android.content.Context;

import com.velnenor.home.apptray.AppTrayCustomization;
import com.velnenor.home.customization.Customization;
import com.velnenor.home.customization.CustomizationFactory;
import com.velnenor.home.desktop.ManualDesktopCustomization;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.stage.StageFixedCustomization;
import com.velnenor.home.storage.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * The application's customization: the default desktop, stage and app tray, read from the
 * default_settings_* and custom_settings_* XML files.
 */
public final class ApplicationCustomizationFactory implements CustomizationFactory {

    private final Context mContext;
    private final PackageHandler mPackageHandler;
    private final FolderManager mFolderManager;
    private final Storage mStorage;

    public ApplicationCustomizationFactory(Context context, PackageHandler packageHandler,
            FolderManager folderManager, Storage storage) {
        // The constructor only stores its arguments, and getCustomizations passes them unchanged
        // to every customization it builds.
        mContext = context;
        mPackageHandler = packageHandler;
        mFolderManager = folderManager;
        mStorage = storage;
    }

    @Override
    public List<Customization> getCustomizations() {
        // The capacity fits the three entries added below, which are returned in this order:
        // desktop, then stage, then app tray.
        List<Customization> customizations = new ArrayList<>(3);
        // A customized desktop replaces the old one, so the widgets of the old one are removed.
        customizations.add(new ManualDesktopCustomization(mContext, mPackageHandler,
                mFolderManager, mStorage, true));
        customizations.add(new StageFixedCustomization(mContext, mPackageHandler, mFolderManager,
                mStorage));
        customizations.add(new AppTrayCustomization(mContext, mPackageHandler, mFolderManager,
                mStorage));
        // Every call builds new customization objects, so each caller gets a fresh list.
        return customizations;
    }
}
