/*
 * A stage customization whose capacity comes from the max_stage_items resource, reading its
 * default and custom settings from the stage XML resources under the page view name "stage". Items
 * with an explicit position go straight into that slot; items at position -1 go into the first
 * empty slot, and adding fails when no slot is empty.
 */
package com.velnenor.home.stage;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.folder.FolderManager;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;

/**
 * Fixed stage customization.
 */
public final class StageFixedCustomization extends StageCustomization {
    /**
     * Constructor.
     *
     * @param context The context.
     * @param packageHandler The package handler.
     * @param folderManager The folder manager.
     * @param storage The storage object.
     */
    public StageFixedCustomization(
            Context context,
            PackageHandler packageHandler,
            FolderManager folderManager,
            Storage storage) {
        super(context, packageHandler, folderManager, storage,
                context.getResources().getInteger(R.integer.max_stage_items));
    }

    @Override
    public int getCustomizationIdentifier() {
        return mContext.getResources().getInteger(R.integer.stage_customization_id);
    }

    @Override
    protected XmlResourceParser getCustomSettingsResource() {
        return getXmlResource(R.xml.custom_settings_stage);
    }

    @Override
    protected XmlResourceParser getDefaultResource() {
        return getXmlResource(R.xml.default_settings_stage);
    }

    @Override
    public String getPageViewName() {
        return "stage";
    }

    @Override
    protected boolean onAddItem(Item item) {
        if (item.mLocation.position != -1) {
            // An explicit position is used as is, and the outcome is whatever the slot list's set
            // reports.
            return mSlotList.set(item.mLocation.position, item);
        }

        // Find the first free slot
        int at = -1;
        // Linear scan for the lowest empty slot; with slots [A, null, B] this stops at 1.
        for (int i = 0; i < mSlotList.mMaxSize; i++) {
            if (mSlotList.get(i) == null) {
                at = i;
                break;
            }
        }
        // When every slot is taken, at stays -1 and false is returned without calling set.
        return at != -1 && mSlotList.set(at, item);
    }
}
