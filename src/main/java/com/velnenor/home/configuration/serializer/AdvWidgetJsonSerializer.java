/*
 * Writes an advanced widget's component, through the shared widget serializer, and writes its UUID
 * as a string under "item_uuid".
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;

import org.json.JSONException;

public final class AdvWidgetJsonSerializer extends WidgetJsonSerializer {

    protected AdvWidgetJsonSerializer(Context context, ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        addComponent(item);
        // The cast has no type check. DesktopJsonSerializer sends only AdvWidgetItem instances
        // here.
        mJsonObject.put("item_uuid", ((AdvWidgetItem) item).mAdvWidgetId.toString());
    }
}
