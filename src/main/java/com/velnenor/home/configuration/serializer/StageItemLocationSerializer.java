/*
 * Writes a stage item's location into the given JSON object as a single "position" value taken
 * from the item's location; no other location data is written.
 */
package com.velnenor.home.configuration.serializer;

import com.velnenor.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link com.velnenor.home.configuration.serializer.ItemLocationSerializable
 * ItemLocationSerializable} which handles items on the stage.
 */
public final class StageItemLocationSerializer implements ItemLocationSerializable {

    private static final String VALUE_POSITION = "position";

    @Override
    public final void addLocationAttributes(JSONObject jsonObject, Item item) throws JSONException {
        jsonObject.put(VALUE_POSITION, (item.mLocation.position));
    }
}
