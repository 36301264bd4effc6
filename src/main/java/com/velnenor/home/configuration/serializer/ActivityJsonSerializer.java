/*
 * Writes an activity item's launch intent as a URI string under "intent". Items of other types add
 * nothing.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;

import org.json.JSONException;

public final class ActivityJsonSerializer extends ItemSerializer {

    protected ActivityJsonSerializer(Context context, ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        if (item instanceof ActivityItem) {
            // Flags of 0 give the default intent URI encoding.
            mJsonObject.put("intent", item.getIntent().toUri(0));
        }
    }
}
