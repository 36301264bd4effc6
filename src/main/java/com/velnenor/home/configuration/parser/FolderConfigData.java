/*
 * Holds the parsed config for a folder: its name, an optional category and the items it contains,
 * on top of the base location and layer. A folder is built with no intent and no user handle. For
 * that reason isItemConfigDataValid replaces the base intent check with a check of the location
 * and the name, and it also requires the category when mIsCategorySet is true. equals and hashCode
 * cover the four folder fields together with the base fields.
 */
package com.velnenor.home.configuration.parser;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.List;

/**
 * Container class for Config data parsed for a folder.
 * @see ItemConfigData
 */
public final class FolderConfigData extends ItemConfigData {

    /**
     * The name of the folder.
     */
    public final String mName;
    /**
     * The category of the folder.
     */
    public final String mCategory;
    /**
     * Determines whether mCategory is set or not.
     */
    public final boolean mIsCategorySet;
    /**
     * The items inside the folder.
     */
    public final List<Item> mFolderItems;

    public FolderConfigData(ItemLocation itemLocation, String layerName, String name, String
            category, boolean isCategorySet, List<Item> folderItems) {
        super(itemLocation, layerName, null, null);
        mName = name;
        mCategory = category;
        mIsCategorySet = isCategorySet;
        mFolderItems = folderItems;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FolderConfigData)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final FolderConfigData that = (FolderConfigData) o;

        // The flag is compared on its own, so a folder with the flag set and a null category
        // differs from one that has the flag clear.
        if (mIsCategorySet != that.mIsCategorySet) {
            return false;
        }
        if (mCategory != null ? !mCategory.equals(that.mCategory) : that.mCategory != null) {
            return false;
        }
        if (!mFolderItems.equals(that.mFolderItems)) {
            return false;
        }
        if (!mName.equals(that.mName)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + mName.hashCode();
        result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
        result = 31 * result + (mIsCategorySet ? 1 : 0);
        result = 31 * result + mFolderItems.hashCode();
        return result;
    }

    @Override
    public final boolean isItemConfigDataValid() {
        // This flag only records whether a location was parsed. No intent is checked, because
        // folders are built with a null one.
        boolean validIntent = mItemLocation != null;
        boolean validIdentifier;
        if (mIsCategorySet) {
            // With the flag set, both category and name are required. For example, a name with a
            // null category is invalid here but valid when the flag is clear.
            validIdentifier = mCategory != null && mName != null;
        } else {
            validIdentifier = mName != null;
        }
        return validIntent && validIdentifier;
    }

    @Override
    public final String toString() {
        return "FolderConfigData{mName='" + mName + "', mCategory='" + mCategory + "', "
                + "mIsCategorySet="
                + mIsCategorySet + ", mFolderItems=" + mFolderItems + "} " + super.toString();
    }
}
