package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseBase;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;

/**
 * Stores the placeholder of an app or widget that is being installed: its package, class and
 * install session id (in item_id). One instance serves both kinds; the stored kind decides which
 * one is read back.
 */
final class PromiseSerializer extends ItemSerializerBase {

    PromiseSerializer() {
        super(null);
    }

    @Override
    void putItemValues(ContentValues values, Item item) {
        PromiseBase promise = (PromiseBase) item;
        values.put("package_name", promise.mPackageName);
        values.put("name", promise.mClassName);
        values.put("item_id", String.valueOf(promise.mSessionId));
    }

    @Override
    Item readItem(Cursor cursor) {
        String packageName = getString(cursor, "package_name");
        if (packageName == null) {
            return null;
        }
        String className = getString(cursor, "name");
        int sessionId = getInt(cursor, "item_id", -1);
        if (PromiseWidgetItem.class.getSimpleName().equals(getString(cursor, "item_type"))) {
            return new PromiseWidgetItem(packageName, className, sessionId);
        }
        return new PromiseItem(packageName, className, sessionId);
    }
}
