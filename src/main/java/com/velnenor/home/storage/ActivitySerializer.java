/*
 * Maps an app to its package and activity class columns and back; the base writes the shared
 * columns around putItemValues and fills row id and location into whatever readItem builds.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;

/**
 * Stores an app: its package and activity class, and its user.
 */
final class ActivitySerializer extends ItemSerializerBase {

    ActivitySerializer(Context context) {
        // The context gives the base a user manager, so the user's serial number is stored and
        // resolved.
        super(context);
    }

    @Override
    void putItemValues(ContentValues values, Item item) {
        ActivityItem activityItem = (ActivityItem) item;
        values.put("package_name", activityItem.mPackageName);
        values.put("name", activityItem.mClassName);
    }

    @Override
    Item readItem(Cursor cursor) {
        String packageName = getString(cursor, "package_name");
        String className = getString(cursor, "name");
        UserHandle user = getUser(cursor);
        // A stored user that no longer exists gives a null user, so the app is dropped rather than
        // shown under another user.
        if (packageName == null || className == null || user == null) {
            return null;
        }
        return new ActivityItem(packageName, className, user);
    }
}
