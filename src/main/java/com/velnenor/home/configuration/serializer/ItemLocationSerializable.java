package com.velnenor.home.configuration.serializer;

import com.velnenor.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the location of an item in the form of its layer.
 */
public interface ItemLocationSerializable {

    /**
     * Adds the location keys of the item to the JSON object.
     */
    void addLocationAttributes(JSONObject jsonObject, Item item) throws JSONException;
}
