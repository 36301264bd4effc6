package com.velnenor.home.configuration.serializer;

import android.content.ComponentName;
import android.content.Context;

import com.velnenor.home.data.Item;

import org.json.JSONException;

/**
 * Abstract base class for serializers of widget items.
 */
public abstract class WidgetJsonSerializer extends ItemSerializer {

    /**
     * Instantiate a WidgetJsonSerializer.
     * @param context an Android context.
     * @param locationSerializer instance used to serialize the location attributes of the item.
     */
    protected WidgetJsonSerializer(Context context,
            ItemLocationSerializable locationSerializer) {
        super(context, locationSerializer);
    }

    /**
     * Adds the flattened component name of the item.
     * @param item the widget item to serialize.
     * @throws JSONException if serialization fails.
     */
    protected final void addComponent(Item item) throws JSONException {
        // flattenToString joins the full package and class names, e.g. "com.a" and "com.a.B" give
        // "com.a/com.a.B".
        ComponentName comp = new ComponentName(item.getPackageName(), item.getClassName());
        mJsonObject.put("component", comp.flattenToString());
    }
}
