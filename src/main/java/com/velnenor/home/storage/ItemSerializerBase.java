package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

/**
 * The columns that every kind of item shares: its kind, page view and location, and its user.
 * The kind is the item's simple class name, the key under which its serializer is registered.
 * Projections may leave columns out, so every read tolerates a missing column.
 */
abstract class ItemSerializerBase implements ItemSerializerFactory.Serializer {

    /** Null for kinds that belong to the running user only. */
    private final UserManager mUserManager;

    ItemSerializerBase(Context context) {
        mUserManager = context != null
                ? (UserManager) context.getSystemService(Context.USER_SERVICE) : null;
    }

    /**
     * Creates the values of the kind's own columns.
     */
    abstract void putItemValues(ContentValues values, Item item);

    /**
     * Creates an item from the kind's own columns.
     *
     * @return the item, or null if the row can't make one.
     */
    abstract Item readItem(Cursor cursor);

    @Override
    public final ContentValues createContentValues(Item item) {
        ContentValues values = new ContentValues();
        values.put("item_type", item.getClass().getSimpleName());
        values.put("page_view", item.getPageViewName());
        ItemLocation location = item.mLocation;
        if (location != null) {
            values.put("page_index", location.page);
            values.put("page_position", location.position);
            values.put("cellx", location.grid.col);
            values.put("celly", location.grid.row);
            values.put("spanx", location.grid.colSpan);
            values.put("spany", location.grid.rowSpan);
        }
        if (mUserManager != null && item.getUser() != null) {
            values.put("user_serial_number", mUserManager.getSerialNumberForUser(item.getUser()));
        }
        putItemValues(values, item);
        return values;
    }

    @Override
    public final Item createItem(Cursor cursor) {
        Item item = readItem(cursor);
        if (item == null) {
            return null;
        }
        item.mStorageId = getLong(cursor, "_id", -1L);
        item.setPageViewName(getString(cursor, "page_view"));
        if (!isNull(cursor, "page_index")) {
            item.setLocation(new ItemLocation(getInt(cursor, "page_index", 0),
                    getInt(cursor, "page_position", -1),
                    getInt(cursor, "cellx", -1),
                    getInt(cursor, "celly", -1),
                    getInt(cursor, "spanx", 1),
                    getInt(cursor, "spany", 1)));
        }
        return item;
    }

    /**
     * @return the user of the row: the running user when no serial number is stored, or null when
     * the stored user no longer exists.
     */
    final UserHandle getUser(Cursor cursor) {
        long serialNumber = getLong(cursor, "user_serial_number", -1L);
        if (serialNumber == -1L || mUserManager == null) {
            return Process.myUserHandle();
        }
        return mUserManager.getUserForSerialNumber(serialNumber);
    }

    static boolean isNull(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index);
    }

    static String getString(Cursor cursor, String column) {
        return isNull(cursor, column) ? null : cursor.getString(cursor.getColumnIndex(column));
    }

    static int getInt(Cursor cursor, String column, int defaultValue) {
        return isNull(cursor, column)
                ? defaultValue : cursor.getInt(cursor.getColumnIndex(column));
    }

    static long getLong(Cursor cursor, String column, long defaultValue) {
        return isNull(cursor, column)
                ? defaultValue : cursor.getLong(cursor.getColumnIndex(column));
    }

    static byte[] getBlob(Cursor cursor, String column) {
        return isNull(cursor, column) ? null : cursor.getBlob(cursor.getColumnIndex(column));
    }
}
