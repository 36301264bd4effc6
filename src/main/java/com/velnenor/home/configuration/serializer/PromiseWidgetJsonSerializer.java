/*
 * Writes a promise widget's component and a fixed "item_id" of 0.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.Item;

import org.json.JSONException;

public final class PromiseWidgetJsonSerializer extends WidgetJsonSerializer {

    protected PromiseWidgetJsonSerializer(Context context, ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        addComponent(item);
        // 0 is the same value WidgetConfigJsonParser gives when "item_id" is missing.
        mJsonObject.put("item_id", 0);
    }

}
