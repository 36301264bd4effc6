package com.velnenor.home.data;

import android.content.Intent;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A folder. The name of the folder is held in {@link #mName}.
 */
public class FolderItem extends Item {

    /** This is the name of the Folder. */
    public String mName;

    /** Custom id of the folder; a copy gets a new random one. */
    public final String mCustomId;

    /**
     * Items temporarily placed inside the folder.
     */
    public ArrayList<Item> mTemporaryItems;

    /**
     * Constructs a folder item.
     *
     * @param name the name of the folder.
     * @param customId the custom id of the folder.
     */
    public FolderItem(String name, String customId) {
        // A name is required; the custom id may be null.
        if (name == null) {
            throw new IllegalArgumentException();
        }
        mName = name;
        mCustomId = customId;
    }

    /**
     * Constructs a new item by copying the given item.
     * @param folderItem the item to copy.
     */
    public FolderItem(FolderItem folderItem) {
        super(folderItem);
        mName = folderItem.mName;
        // The copy gets a new random custom id, so it never equals its source under equals, even
        // when copy() keeps the unique id. Temporary items are not carried over.
        mCustomId = UUID.randomUUID().toString();
    }

    /**
     * Adds the given items to the list of temporary items inside this folder.
     *
     * @param items the items added as temporary.
     */
    public final void addTemporaryItems(List<Item> items) {
        // The list is created lazily and stays null until the first add. Passing a null list
        // throws from addAll.
        if (mTemporaryItems == null) {
            mTemporaryItems = new ArrayList<Item>();
        }
        mTemporaryItems.addAll(items);
    }

    @Override
    public final Item create() {
        return new FolderItem(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FolderItem other = (FolderItem) obj;
        // Equality uses custom id, name and page view name; location and temporary items are
        // ignored. mName is mutable, so renaming changes the hash code of a folder held in a
        // hash-based collection.
        if (mCustomId == null) {
            if (other.mCustomId != null) {
                return false;
            }
        } else if (!mCustomId.equals(other.mCustomId)) {
            return false;
        }
        if (mName == null) {
            if (other.mName != null) {
                return false;
            }
        } else if (!mName.equals(other.mName)) {
            return false;
        }
        if (mPageViewName == null) {
            if (other.mPageViewName != null) {
                return false;
            }
        } else if (!mPageViewName.equals(other.mPageViewName)) {
            return false;
        }
        return true;
    }

    @Override
    public final String getClassName() {
        // A folder is not identified by a component, so it has no class name, intent or user.
        return null;
    }

    @Override
    public final Intent getIntent() {
        return null;
    }

    @Override
    public final String getPackageName() {
        return "";
    }

    @Override
    public final UserHandle getUser() {
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mCustomId == null) ? 0 : mCustomId.hashCode());
        result = prime * result + ((mName == null) ? 0 : mName.hashCode());
        result = prime * result + ((mPageViewName == null) ? 0 : mPageViewName.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append(" [")
                .append(mName)
                .append(':')
                .append(mCustomId)
                .append(' ')
                .append(getPageViewLocationString())
                .append(']');
        return builder.toString();
    }

}
