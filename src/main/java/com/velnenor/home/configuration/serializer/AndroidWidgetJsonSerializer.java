/*
 * Writes a platform widget's component and its app widget id into the widget's JSON object.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;

public final class AndroidWidgetJsonSerializer extends WidgetJsonSerializer {

    protected AndroidWidgetJsonSerializer(Context context, ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        addComponent(item);
        // The id is stored under "item_id", the same key WidgetConfigJsonParser reads, where a
        // missing value defaults to 0.
        mJsonObject.put("item_id", ((WidgetItem) item).mAppWidgetId);
    }
}
