/*
 * Maps a tip to its numeric id, stored as text in item_id, and back; a missing id reads as 0.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.TipItem;

/**
 * Stores a tip by its tip id (in item_id).
 */
final class TipSerializer extends ItemSerializerBase {

    TipSerializer() {
        // No context reaches the base, so tips carry no user column.
        super(null);
    }

    @Override
    void putItemValues(ContentValues values, Item item) {
        values.put("item_id", String.valueOf(((TipItem) item).mTipId));
    }

    @Override
    Item readItem(Cursor cursor) {
        return new TipItem(getInt(cursor, "item_id", 0));
    }
}
