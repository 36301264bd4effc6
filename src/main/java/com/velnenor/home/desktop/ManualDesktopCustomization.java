package com.velnenor.home.desktop;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.velnenor.home.R;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;

/**
 * The manual implementation of desktop customization.
 */
public final class ManualDesktopCustomization extends DesktopCustomization {

    /**
     * Create a manual desktop customization.
     * @param context The context.
     * @param packageHandler Package handler.
     * @param folderManager Folder manager.
     * @param storage Storage.
     * @param useXmlBasedStorage Tells whether XML based storage should be used.
     */
    public ManualDesktopCustomization(Context context, final PackageHandler packageHandler,
            final FolderManager folderManager, final Storage storage,
            final boolean useXmlBasedStorage) {

        // The page count and default home page come from integer resources, so they follow the
        // resource configuration.
        super(context, packageHandler, folderManager, storage,
                context.getResources().getInteger(R.integer.desktop_number_of_pages),
                context.getResources().getInteger(R.integer.desktop_default_home_page),
                "desktop",
                new ManualDesktopPreferenceManager(context),
                useXmlBasedStorage);

    }

    @Override
    protected XmlResourceParser getCustomSettingsResource() {
        // Custom and default settings are read from two separate XML resources.
        return getXmlResource(R.xml.custom_settings_desktop);
    }

    @Override
    public int getCustomizationIdentifier() {
        // Read from resources on every call; the value is not cached.
        return mContext.getResources().getInteger(R.integer.desktop_customization_id);
    }

    @Override
    protected XmlResourceParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_desktop);
    }

}
