/*
 * Maps an item's runtime simple class name to a Serializer that converts between that item and a
 * database row. Registering a name again replaces the earlier serializer; an item with no
 * registered name yields null. Two classes with the same simple name share one entry.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.ArrayMap;

import com.velnenor.home.data.Item;

import java.util.Map;

public final class ItemSerializerFactory {
    final Map<String, Serializer> mSerializers = new ArrayMap<>();

    public interface Serializer {
        Item createItem(Cursor cursor);

        ContentValues createContentValues(Item item);
    }

    public final void registerSerializer(String className, Serializer serializer) {
        mSerializers.put(className, serializer);
    }

    public final ContentValues createContentValueFromItem(final Item item) {
        String simpleName = item.getClass().getSimpleName();
        Serializer serializer = mSerializers.get(simpleName);
        if (serializer != null) {
            return serializer.createContentValues(item);
        }
        return null;
    }
}
