/*
 * Reads a stage item's location from its JSON object. Only the integer "position" is used, and the
 * first ItemLocation argument is fixed at 0.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

public final class StageItemLocationJsonParser extends ItemLocationJsonParser {
    @Override
    protected ItemLocation parseItemLocation(JSONObject jsonObject, String name)
        throws ConfigException {
        ItemLocation itemLocation = null;
        try {
            int position = jsonObject.getInt("position");
            itemLocation = new ItemLocation(0, position);
        } catch (JSONException exception) {
            // A missing or non-integer "position" goes to the handler, so itemLocation is still
            // null if the handler returns.
            ConfigExceptionHandler.logAndThrowException(exception, "StageItemLocJsonParser", name);
        }
        return itemLocation;
    }
}
