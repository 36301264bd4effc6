/*
 * Writes a promise item's intent as a URI string under "intent". The key is left out when the item
 * has no intent.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.content.Intent;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;

import org.json.JSONException;

public final class PromiseJsonSerializer extends ItemSerializer {

    protected PromiseJsonSerializer(Context context, ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        // Other item types add no attributes here, though the base class still adds profile and
        // location fields.
        if (item instanceof PromiseItem) {
            Intent intent = item.getIntent();

            if (intent != null) {
                mJsonObject.put("intent", intent.toUri(0));
            }
        }
    }
}
