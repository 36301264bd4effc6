package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small utility class used to change the Json string into a JSON object of
 * a more filtered depth.
 */
public final class JsonParserUtil {

    /**
     * Gets the specified group from the Json string
     * @param json Json string
     * @param layers Layers
     * @param group LayerGroups
     * @return a JSONArray with the specified group data
     * @throws ConfigException in case of error
     */
    public static JSONArray getGroup(String json, Layers layers, LayerGroups group) throws ConfigException {
        JSONArray obj = null;
        try {
            // The whole JSON string is parsed again on every call, once per group. A missing layer
            // or group gives null, but malformed JSON is reported.
            JSONObject json_obj = new JSONObject(json);
            JSONObject layer = json_obj.optJSONObject(layers.mLayer);
            if (layer != null) {
                obj = layer.optJSONArray(group.mGroup);
            }
        } catch (JSONException e) {
            ConfigExceptionHandler.logAndThrowException(e, "JsonParserUtil", json,
                    layers);
        }
        return obj;
    }

    /**
     * Creates an object representing the specified layer from the Json string
     * @param json Json string
     * @param layers Layers
     * @return an object representing the specified layer
     */
    protected static JSONObject getLayer(String json, Layers layers) {
        JSONObject obj = null;
        try {
            JSONObject json_obj = new JSONObject(json);
            // Unlike getGroup, malformed JSON and a missing layer both return null here without
            // any report.
            obj = json_obj.getJSONObject(layers.mLayer);
        } catch (JSONException e) {
            return obj;
        }
        return obj;
    }
}
