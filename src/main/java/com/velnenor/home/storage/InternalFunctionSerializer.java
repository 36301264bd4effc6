/*
 * Maps a built-in function to its type in the name column, with a package name beside it, and
 * rebuilds it from the type alone; the package column is written but not read back.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;

/**
 * Stores a built-in function, such as the app tray button, by its type (in name).
 */
final class InternalFunctionSerializer extends ItemSerializerBase {

    private final Context mContext;

    InternalFunctionSerializer(Context context) {
        super(context);
        // Kept here too because the base holds only the user manager, while each new
        // InternalFunctionItem needs the context.
        mContext = context;
    }

    @Override
    void putItemValues(ContentValues values, Item item) {
        InternalFunctionItem functionItem = (InternalFunctionItem) item;
        values.put("package_name", functionItem.getPackageName());
        values.put("name", functionItem.mType);
    }

    @Override
    Item readItem(Cursor cursor) {
        String type = getString(cursor, "name");
        if (!InternalFunctionItem.isTypeSupported(type)) {
            Log.w("InternalFunctionSerial", "Unsupported function type " + type);
            return null;
        }
        return new InternalFunctionItem(type, mContext);
    }
}
