/*
 * Writes a folder's name and its contained items into the folder's JSON object, with the items as
 * an "icons" array. The contained items are serialized through the add methods of a new
 * DesktopJsonSerializer.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;

import org.json.JSONArray;
import org.json.JSONException;

public final class FolderJsonSerializer extends ItemSerializer {

    private final Uri mContentProviderUri;

    protected FolderJsonSerializer(
            Context context,
            ItemLocationSerializable locationSerializable,
            Uri contentProviderUri) {

        super(context, locationSerializable);
        mContentProviderUri = contentProviderUri;
    }

    /**
     * Only activities, shortcuts and promise items inside the folder are written. Items of any
     * other type are skipped.
     */
    private static void addIcon(FolderItem item, LayerJsonSerializer serializer, JSONArray icons)
            throws JSONException {
        for (Item iconItem: item.mTemporaryItems) {
            if (iconItem instanceof ActivityItem) {
                serializer.addActivity(icons, iconItem);
            } else if (iconItem instanceof ShortcutItem) {
                serializer.addShortcut(icons, iconItem);
            } else if (iconItem instanceof PromiseItem) {
                serializer.addPromiseItem(icons, iconItem);
            }
        }
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        if (item instanceof FolderItem) {
            FolderItem folderItem = (FolderItem) item;
            mJsonObject.put("name", folderItem.mName);

            final JSONArray icons = new JSONArray();
            // createLayer has not run on this new DesktopJsonSerializer, so it has no location
            // serializer. As a result, ItemSerializer.createObject adds no location fields to the
            // folder's children. The user filter on shortcuts still applies.
            addIcon(folderItem, new DesktopJsonSerializer(mContext, mContentProviderUri), icons);
            mJsonObject.put("icons", icons);
        }
    }
}
