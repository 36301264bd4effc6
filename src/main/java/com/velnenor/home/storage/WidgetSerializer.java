/*
 * Maps an app widget to its provider columns and its app widget id, stored as text in item_id, and
 * reads them back with the user the row was stored for.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.UserHandle;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;

/**
 * Stores an app widget: its provider, its app widget id (in item_id) and its user.
 */
final class WidgetSerializer extends ItemSerializerBase {

    WidgetSerializer(Context context) {
        super(context);
    }

    @Override
    void putItemValues(ContentValues values, Item item) {
        WidgetItem widgetItem = (WidgetItem) item;
        values.put("package_name", widgetItem.mPackageName);
        values.put("name", widgetItem.mClassName);
        // item_id also holds UUIDs and other ids as text for other kinds, so the number goes in as
        // its decimal string.
        values.put("item_id", String.valueOf(widgetItem.mAppWidgetId));
    }

    @Override
    Item readItem(Cursor cursor) {
        String packageName = getString(cursor, "package_name");
        String className = getString(cursor, "name");
        UserHandle user = getUser(cursor);
        if (packageName == null || className == null || user == null) {
            return null;
        }
        // A missing id reads as 0.
        int appWidgetId = getInt(cursor, "item_id", 0);
        return new WidgetItem(appWidgetId, packageName, className, user);
    }
}
