/*
 * Maps an advanced widget to its provider columns and an item_id holding its UUID as text, and
 * reads them back; a missing or unreadable id still yields an item, with a null UUID.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;

import java.util.UUID;

/**
 * Stores an advanced widget: its provider and its widget id (a UUID, in item_id).
 */
final class AdvWidgetSerializer extends ItemSerializerBase {

    AdvWidgetSerializer() {
        // Without a user manager the user serial number column is neither written nor read for
        // this kind.
        super(null);
    }

    @Override
    void putItemValues(ContentValues values, Item item) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        values.put("package_name", advWidgetItem.mPackageName);
        values.put("name", advWidgetItem.mClassName);
        values.put("item_id", advWidgetItem.mAdvWidgetId != null
                ? advWidgetItem.mAdvWidgetId.toString() : null);
    }

    @Override
    Item readItem(Cursor cursor) {
        String packageName = getString(cursor, "package_name");
        String className = getString(cursor, "name");
        if (packageName == null || className == null) {
            return null;
        }
        UUID uuid = null;
        String id = getString(cursor, "item_id");
        // "-1" is the column's no-id value and is skipped so it never reaches UUID.fromString; a
        // malformed id is logged and left null rather than dropping the widget.
        if (id != null && !"-1".equals(id)) {
            try {
                uuid = UUID.fromString(id);
            } catch (IllegalArgumentException e) {
                Log.w("AdvWidgetSerializer", "Unreadable widget id " + id);
            }
        }
        return new AdvWidgetItem(packageName, className, uuid);
    }
}
