package com.velnenor.home.configuration.parser.jsonParser;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.data.ItemLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a widget's desktop location from "panel", "x", "y", "width" and "height", all of which
 * are required, since a widget's span is part of its place.
 */
public final class WidgetItemLocationJsonParser extends ItemLocationJsonParser {
    @Override
    protected ItemLocation parseItemLocation(JSONObject jsonObject, String name)
            throws ConfigException {
        ItemLocation itemLocation = null;
        try {
            int panel = jsonObject.getInt("panel");
            int x = jsonObject.getInt("x");
            int y = jsonObject.getInt("y");
            int width = jsonObject.getInt("width");
            int height = jsonObject.getInt("height");
            itemLocation = new ItemLocation(panel, x, y, width, height);
        } catch (JSONException exception) {
            ConfigExceptionHandler.logAndThrowException(exception, "WidgetItemLocJsonParser",
                    name);
        }
        return itemLocation;
    }
}
