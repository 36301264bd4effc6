package com.velnenor.home.configuration.parser.jsonParser;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.parser.AdvWidgetConfigData;
import com.velnenor.home.configuration.parser.ItemConfigData;
import com.velnenor.home.configuration.parser.ItemConfigParser;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AdvWidgetConfigJsonParser class deserialize Advanced widgets.
 */
public final class AdvWidgetConfigJsonParser extends ItemConfigParser {
    /**
     * Creates an AdvWidgetConfigJsonParser instance with the context specified.
     *
     * @param context the Android context for working with resources and other application environment
     *            specific stuff.
     */
    protected AdvWidgetConfigJsonParser(Context context) {
        super(context);
    }

    @Override
    protected Item createItem(ItemConfigData itemConfigData) throws ConfigException {
        // The cast relies on this parser only ever receiving the AdvWidgetConfigData built in
        // parseWidget.
        AdvWidgetConfigData data = (AdvWidgetConfigData)itemConfigData;
        ComponentName component = data.mIntent.getComponent();
        String packageName = component.getPackageName();
        String className = component.getClassName();
        Item item = new AdvWidgetItem(packageName, className, data.mUuid);
        return item;
    }

    @Override
    protected boolean isItemInfoValid(Item item) {
        boolean isValid = false;
        AdvWidgetItem widgetItem = (AdvWidgetItem) item;
        // An advanced widget is valid only with a valid location and both package and class names
        // set.
        isValid = isLocationValid(item) && widgetItem.mClassName != null && widgetItem.mPackageName != null;
        return isValid;
    }

    /**
     * @param obj containing a serialized description of a Advanced widget.
     * @param layers where the widget belongs.
     * @return parsed Advanced widget or null in case of parse error.
     * @throws ConfigException in case of any configurator errors.
     */

    public AdvWidgetItem parseWidget(JSONObject obj, Layers layers) throws ConfigException {
        AdvWidgetItem advItem = null;
        ItemLocation location = null;
        Intent intent = null;
        UUID uuid = null;
        try {
                // The location is parsed first so that, if a later field is missing, the logged
                // error can include it.
                location = new WidgetItemLocationJsonParser().parseItemLocation(obj, layers.mLayer);
                // "component" is required, and getString throws JSONException when it is absent.
                // "item_uuid" is optional: a missing or empty value leaves uuid null.
                String component = obj.getString("component");
                String uuidString = obj.optString("item_uuid");
                if (!TextUtils.isEmpty(uuidString)) {
                    // A malformed uuid string throws IllegalArgumentException, which is reported
                    // through the JSONException handler below.
                    try {
                        uuid = UUID.fromString(uuidString);
                    } catch (IllegalArgumentException e) {
                        throw new JSONException("Invalid item_uuid: " + uuidString);
                    }
                }
                // The component string is expected in the flattened "package/class" form.
                ComponentName componentName = ComponentName.unflattenFromString(component);
                intent = new Intent();
                intent.setComponent(componentName);
         } catch (JSONException e) {
                ConfigExceptionHandler.logAndThrowException(e, "AdvWidgetConfigJsonPars", location);
            }

        AdvWidgetConfigData data = new AdvWidgetConfigData(location, layers.mLayer, intent, uuid);
        Item item = buildItem(data);
        // buildItem may return null or another item type, and anything but an AdvWidgetItem is
        // reported as a parse failure.
        if (item instanceof AdvWidgetItem) {
            advItem = (AdvWidgetItem) item;
        } else {
            ConfigExceptionHandler.logAndThrowException("Parsing of Advanced widget failed", "AdvWidgetConfigJsonPars", obj, item);
        }
        return advItem;
    }

    @Override
    protected void validateParsedData(ItemConfigData data) throws ConfigException {
        if (!data.isItemConfigDataValid()) {
            ConfigExceptionHandler.logAndThrowException("Parsed data for Advanced  is not valid ", "AdvWidgetConfigJsonPars", data);
        }
    }
}
