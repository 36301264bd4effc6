package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a desktop location from "panel", "x" and "y". Icons and folders take one cell, so
 * "width" and "height" are optional and default to 1.
 */
public class DesktopItemLocationJsonParser extends ItemLocationJsonParser {
    @Override
    protected ItemLocation parseItemLocation(JSONObject jsonObject, String name)
            throws ConfigException {
        ItemLocation itemLocation = null;
        try {
            int panel = jsonObject.getInt("panel");
            int x = jsonObject.getInt("x");
            int y = jsonObject.getInt("y");
            int width = jsonObject.optInt("width", 1);
            int height = jsonObject.optInt("height", 1);
            itemLocation = new ItemLocation(panel, x, y, width, height);
        } catch (JSONException exception) {
            ConfigExceptionHandler.logAndThrowException(exception, "DesktopItemLocJsonParser",
                    name);
        }
        return itemLocation;
    }
}
