package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;

/**
 * Stores a folder: its name and its custom id (in item_id). Its contents go to folders_table,
 * tied to the folder's row id.
 */
final class FolderSerializer extends ItemSerializerBase {

    FolderSerializer() {
        super(null);
    }

    @Override
    void putItemValues(ContentValues values, Item item) {
        FolderItem folderItem = (FolderItem) item;
        values.put("name", folderItem.mName);
        values.put("item_id", folderItem.mCustomId);
    }

    @Override
    Item readItem(Cursor cursor) {
        String name = getString(cursor, "name");
        if (name == null) {
            return null;
        }
        String customId = getString(cursor, "item_id");
        if ("-1".equals(customId)) {
            customId = null;
        }
        return new FolderItem(name, customId);
    }
}
