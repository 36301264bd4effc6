/*
 * Maps a shortcut to its package, label, intent URI, pinned id, PNG icon and icon resource names,
 * and reads them back. Reading picks the form by what is stored: an intent gives a legacy
 * shortcut, otherwise a pinned id gives a pinned one, and a row with neither is dropped. Icon data
 * is applied afterwards only when some of it is present.
 */
package com.velnenor.home.storage;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.UserHandle;
import android.util.Log;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;

import java.io.ByteArrayOutputStream;
import java.net.URISyntaxException;

/**
 * Stores a shortcut. A legacy shortcut keeps its label, intent and icon (an image, or the name of
 * an icon resource); a pinned shortcut keeps its package and shortcut id (in item_id).
 */
final class ShortcutSerializer extends ItemSerializerBase {

    private static final String TAG = "ShortcutSerializer";

    ShortcutSerializer(Context context) {
        super(context);
    }

    @Override
    void putItemValues(ContentValues values, Item item) {
        ShortcutItem shortcut = (ShortcutItem) item;
        values.put("package_name", shortcut.mPackageName);
        values.put("name", shortcut.mLabel);
        // Stored as a URI string with flags 0, the same flags readItem passes to Intent.parseUri.
        values.put("intent", shortcut.mIntent != null ? shortcut.mIntent.toUri(0) : null);
        // Shortcuts without a pinned id keep the column's "no id" value.
        values.put("item_id", shortcut.mId != null ? shortcut.mId : "-1");
        values.put("image", shortcut.mImage != null ? toPng(shortcut.mImage) : null);
        values.put("package_resource_name", shortcut.mPackageResourceName);
        values.put("icon_resource_name", shortcut.mIconResourceName);
    }

    @Override
    Item readItem(Cursor cursor) {
        String packageName = getString(cursor, "package_name");
        String label = getString(cursor, "name");
        String intentUri = getString(cursor, "intent");
        String id = getString(cursor, "item_id");
        // Turns the "-1" written for shortcuts without a pinned id back into null, so such rows
        // are never taken as pinned.
        if ("-1".equals(id)) {
            id = null;
        }
        UserHandle user = getUser(cursor);
        // A stored user that no longer exists drops the shortcut, whichever form it has.
        if (user == null) {
            return null;
        }

        ShortcutItem shortcut;
        if (intentUri != null) {
            try {
                shortcut = new ShortcutItem(packageName, label, Intent.parseUri(intentUri, 0));
            } catch (URISyntaxException e) {
                Log.w(TAG, "Unreadable shortcut intent " + intentUri, e);
                return null;
            }
            // The intent constructor takes no user, so the row's user is set afterwards.
            shortcut.mUser = user;
        } else if (id != null) {
            shortcut = new ShortcutItem(packageName, id, user);
            // Only a stored label replaces the one the constructor set; a missing label column
            // leaves it as it is.
            if (label != null) {
                shortcut.mLabel = label;
            }
        } else {
            return null;
        }

        byte[] image = getBlob(cursor, "image");
        // decodeByteArray gives null for bytes it can't decode, which is then treated like no
        // image.
        Bitmap bitmap = image != null ? BitmapFactory.decodeByteArray(image, 0, image.length) : null;
        String packageResourceName = getString(cursor, "package_resource_name");
        String iconResourceName = getString(cursor, "icon_resource_name");
        if (bitmap != null || packageResourceName != null || iconResourceName != null) {
            shortcut.setShortcutData(bitmap, packageResourceName, iconResourceName);
        }
        return shortcut;
    }

    private static byte[] toPng(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG keeps the icon's transparency; for this lossless format the quality value is
        // ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
