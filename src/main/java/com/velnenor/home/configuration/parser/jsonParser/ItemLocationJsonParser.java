package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONObject;

/**
 * Reads the location of an item in the form of its layer; the counterpart of
 * {@link com.velnenor.home.configuration.serializer.ItemLocationSerializable}.
 */
public abstract class ItemLocationJsonParser {

    /**
     * @param jsonObject the item's JSON object.
     * @param name the layer name, for the error report.
     * @return the location.
     * @throws ConfigException if a location key is missing or is no number.
     */
    protected abstract ItemLocation parseItemLocation(JSONObject jsonObject, String name)
            throws ConfigException;
}
