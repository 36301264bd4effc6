package com.velnenor.home.data;

import android.os.Handler;

import java.util.List;

/**
 * Creates the items that are put in the models: new instances of items, with the resources they
 * need (such as an app widget id) registered, and folders with their content stored.
 */
public interface ItemCreator {

    /**
     * Receives the result of an asynchronous item creation.
     */
    interface ResultListener {
        /**
         * Called with the created item.
         */
        void onResult(Item item);

        /**
         * Called when the item couldn't be created.
         *
         * @param errorResource the resource id of the message to show, or 0 for no message.
         */
        void onFailure(int errorResource);
    }

    /**
     * Creates a new item from the given one, on the calling thread.
     *
     * @return the new item, or null if it couldn't be created.
     */
    Item createItem(Item item);

    /**
     * Creates a new item from the given one. The result is delivered to the listener through
     * the handler.
     *
     * @return true if the listener will be called, false if nothing was started.
     */
    boolean create(Item item, ResultListener listener, Handler handler);

    /**
     * Copies the item. The result is delivered to the listener through the handler.
     *
     * @return true if the listener will be called, false if the item can't be copied.
     */
    boolean copy(Item item, ResultListener listener, Handler handler);

    /**
     * Creates new items from the given ones on the calling thread. Items that can't be created
     * are left out.
     */
    List<Item> createItemsSync(List<Item> items);

    /**
     * Creates a folder holding new items made from the given ones.
     */
    FolderItem createFolder(List<Item> items);

    /**
     * Copies the item and keeps its unique id.
     */
    Item copyItem(Item item);

    /**
     * Releases what the item holds, such as its app widget id.
     */
    void destroyItem(Item item);

    /**
     * Adds a new item made from the given one to a folder. The folder is delivered to the
     * listener through the handler.
     *
     * @return true if the listener will be called, false if the item can't be added.
     */
    boolean addItemToFolder(Item folderItem, Item item, ResultListener listener, Handler handler);
}
