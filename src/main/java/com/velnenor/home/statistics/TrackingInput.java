package com.velnenor.home.statistics;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The input used for tracking values.
 * JSONObject is outdated with its delegated exceptions and implemented interface.
 * This is not utilized in this class.
 */
public final class TrackingInput extends JSONObject {

    /**
     * Holds one entry per distinct type/value pair and never shrinks. Nothing here synchronizes
     * access to it.
     */
    private static ArrayList<TrackingInput> sCacheList = new ArrayList<>();

    /**
     * Create entry with given type and value.
     * @param type of the tracking input
     * @param value of the tracking input
     */
    private TrackingInput(String type, String value) {
        try {
            put("type", type);
            put("value", value);
        } catch (JSONException e) {
            // Ignore
        }
    }

    /**
     * Create entry with given type and value.
     * @param type of the tracking input
     * @param value of the tracking input
     * @return a specific TrackingInput, either a cached one or a newly-created one
     */
    public static TrackingInput create(String type, String value) {
        // Linear scan. Equal type and value return the same shared instance, so callers must not
        // modify a returned input.
        int remainingEntries = sCacheList.size();
        for (int i = 0; i < remainingEntries; i++) {
            TrackingInput currInput = sCacheList.get(i);
            if (currInput.optString("value").equals(value)
                    && currInput.optString("type").equals(type)) {
                return currInput;
            }
        }
        TrackingInput trackingInput = new TrackingInput(type, value);
        sCacheList.add(trackingInput);
        return trackingInput;
    }
}
