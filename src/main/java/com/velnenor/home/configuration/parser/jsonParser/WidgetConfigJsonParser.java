/*
 * Turns a widget's JSON object into a WidgetItem. parseWidget reads the location, and reads
 * "component" into an Intent. It adds an optional "item_id" and profile, wraps everything in
 * WidgetConfigData and passes that to the base class's buildItem. createItem, isItemInfoValid and
 * validateParsedData are the widget-specific overrides the base parser can call.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.configuration.parser.WidgetConfigData;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse config for widget in JSON format.
 */
public final class WidgetConfigJsonParser extends ItemConfigParser {

    protected WidgetConfigJsonParser(Context context) {
        super(context);
    }

    @Override
    protected Item createItem(ItemConfigData configData) throws ConfigException {
        // The cast assumes the base class passes this parser only the WidgetConfigData built in
        // parseWidget.
        WidgetConfigData configDataWidget = (WidgetConfigData) configData;

        ComponentName componentName = configDataWidget.mIntent.getComponent();
        UserHandle userHandle = configDataWidget.mUserHandle;
        int id = configDataWidget.mId;
        // The package and class names are split out of the component that parseWidget set on the
        // intent.
        return new WidgetItem(id, componentName.getPackageName(), componentName.getClassName(), userHandle);
    }

    @Override
    protected boolean isItemInfoValid(Item item) {
        WidgetItem widgetItem = (WidgetItem) item;
        // An item counts as valid only if its location passes the shared check and both names are
        // present.
        return isLocationValid(item) && widgetItem.mClassName != null
                && widgetItem.mPackageName != null;
    }

    /**
     * Parse widget from JSON object.
     *
     * @param jsonWidget A JSON object to parse
     * @return The parsed item
     */
    public WidgetItem parseWidget(JSONObject jsonWidget, Layers layers) throws ConfigException {
        ItemLocation itemLocation = null;
        Intent intent = null;
        try {
            // The location is parsed first, so a failure on "component" can report the location
            // already read.
            itemLocation = new WidgetItemLocationJsonParser().parseItemLocation(jsonWidget, layers.mLayer);
            // The "component" string must be in the flattened package/class form that
            // ComponentName.unflattenFromString accepts.
            ComponentName componentName = ComponentName.unflattenFromString(jsonWidget.getString("component"));
            intent = new Intent();
            intent.setComponent(componentName);
        } catch (JSONException exception) {
            ConfigExceptionHandler.logAndThrowException(exception, "WidgetConfigJsonParser", itemLocation);
        }

        // A missing "item_id" becomes 0.
        final int id = jsonWidget.optInt("item_id", 0);
        UserHandle userHandle = parseProfile(jsonWidget);

        ItemConfigData configData = new WidgetConfigData(itemLocation, layers.mLayer, userHandle, intent, id);
        Item item = buildItem(configData);

        WidgetItem widget = null;

        // Any result from buildItem that is not a WidgetItem, including null, is reported as a
        // parse failure.
        if (item instanceof WidgetItem) {
            widget = (WidgetItem) item;
        } else {
            ConfigExceptionHandler.logAndThrowException(
                    "Parsing of widget failed", "WidgetConfigJsonParser", jsonWidget, item);
        }

        return widget;
    }

    @Override
    protected void validateParsedData(ItemConfigData configData) throws ConfigException {
        // Data that fails isItemConfigDataValid is reported through the handler together with the
        // config data.
        if (!configData.isItemConfigDataValid()) {
            ConfigExceptionHandler.logAndThrowException(
                    "Parsed data for Vanilla widget is not valid ", "WidgetConfigJsonParser", configData);
        }
    }
}
