package com.velnenor.home.data;

/**
 * An item found inside a folder, with its index in the folder.
 */
public final class ItemInsideFolder {

    /** The item. */
    public final Item item;

    /** The index of the item in the folder. */
    public final int index;

    /** The folder that holds the item. */
    public final FolderItem folder;

    public ItemInsideFolder(Item item, int index, FolderItem folder) {
        this.item = item;
        this.index = index;
        this.folder = folder;
    }
}
