/*
 * Serializes a shortcut item's own attributes into the JSON object held by the base
 * ItemSerializer. It writes either an id and package name or, for legacy shortcuts, a label, an
 * intent URI and an icon. When a legacy shortcut has a bitmap icon and no icon resource name, its
 * PNG bytes are inserted into a content provider and only the returned row URI goes into the JSON.
 * A provider URI must therefore be supplied at construction for such shortcuts.
 */
package com.velnenor.home.configuration.serializer;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.velnenor.home.bitmap.BitmapUtils;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;

import org.json.JSONException;

/**
 * Implementation of {@link ItemSerializer} for {@link ShortcutItem}s.
 */
public final class ShortcutJsonSerializer extends ItemSerializer {

    /**
     * JSON keys written by addAttributes; note that the label is stored under "name".
     */
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_PACKAGE_NAME = "packageName";
    private static final String ATTRIBUTE_LABEL = "name";
    private static final String ATTRIBUTE_IMAGE = "image";
    private static final String ATTRIBUTE_ICON_RESOURCE = "icon_resource";
    private static final String ATTRIBUTE_INTENT = "intent";

    /**
     * May be null; it is only needed for a legacy shortcut that has a bitmap and no icon resource
     * name, and in that case addAttributes throws without it.
     */
    private final Uri mContentProviderUri;

    /**
     * Instantiate the ShortcutJsonSerializer.
     * @param context an Android context.
     * @param locationSerializer instance used to serialize the location attributes of the item.
     * @param contentProviderUri uri to the content provider. Needed for shortcuts with bitmaps for
     *            saving the icon as part of the configuration.
     */
    protected ShortcutJsonSerializer(Context context,
            ItemLocationSerializable locationSerializer, Uri contentProviderUri) {
        super(context, locationSerializer);
        mContentProviderUri = contentProviderUri;
    }

    @Override
    public final void addAttributes(Item item) throws JSONException {
        // Items of any other type are ignored, leaving the JSON object untouched.
        if (item instanceof ShortcutItem) {
            ShortcutItem shortcut = (ShortcutItem) item;
            // The modern check runs first, so an item that passes both checks is written only in
            // the id and packageName form.
            if (shortcut.isValidShortcut()) {
                mJsonObject.put(ATTRIBUTE_ID, (shortcut.mId));
                mJsonObject.put(ATTRIBUTE_PACKAGE_NAME, (shortcut.mPackageName));
            } else if (shortcut.isValidLegacyShortcut()) {
                mJsonObject.put(ATTRIBUTE_LABEL, (shortcut.mLabel));
                Intent intent = item.getIntent();
                if (intent != null) {
                    mJsonObject.put(ATTRIBUTE_INTENT, (intent.toUri(0)));
                }
                // A resource name takes precedence over a bitmap, so at most one icon attribute is
                // written.
                if (shortcut.mIconResourceName != null) {
                    mJsonObject.put(ATTRIBUTE_ICON_RESOURCE, (shortcut.mIconResourceName));
                } else if (shortcut.mImage != null) {
                    if (mContentProviderUri == null) {
                        throw new JSONException("Missing content provider "
                                            + "needed to serialize shortcut icon bitmap");
                    }
                    Uri imageUri = null;
                    // If PNG conversion returns null or the insert returns null, no image key is
                    // written and no error is raised, so the shortcut is saved without an icon.
                    byte[] imageBytes = BitmapUtils.convertBitmapToPngByteArray(shortcut.mImage);
                    if (imageBytes != null) {
                        ContentValues values = new ContentValues();
                        values.put("icon", imageBytes);
                        imageUri = mContext.getContentResolver().insert(mContentProviderUri, values);
                    }
                    if (imageUri != null) {
                        mJsonObject.put(ATTRIBUTE_IMAGE, (imageUri.toString()));
                    }
                }
            } else {
                // Invalid shortcuts are logged without throwing, and no shortcut attributes are
                // added.
                Log.w("ShortcutJsonSerializer", "Shortcut item is not valid: " + shortcut);
            }
        }
    }
}
