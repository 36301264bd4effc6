/*
 * Base for JSON layer parsers that turns one group array of a layer into items. createGroupItems
 * is the entry point for subclasses and for folder parsing, which calls it again for a folder's
 * nested icons. createItems picks the parser for the group, parses each element and checks its
 * location through the subclass's verifyBounds. Each call creates new parser instances from the
 * given context.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.parser.LayerParser;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This abstract class implement a Json parser for a layer containing widgets items, icons items
 * and / or folder items.
 */
public abstract class JsonLayerParser extends LayerParser {

    private List<Item> createItems(Context context, Layers layers, LayerGroups grouping, Config config, JSONArray obj,
            boolean checkBounds) throws ConfigException {

        List<Item> items = new ArrayList<Item>();

        // A null array yields an empty list, so callers can add the result without checking.
        if (obj == null) {
            return items;
        }

        try {
            switch (grouping) {
            case ICONS:
                IconJsonParser iconParser = new IconJsonParser(context);

                for (int i = 0; i < obj.length(); i++) {
                    Item iconItem = iconParser.parseIcon(obj.getJSONObject(i), layers.mLayer, checkBounds);
                    // Bounds are verified only when checkBounds is true; the item is added either
                    // way.
                    if (!checkBounds) {
                        items.add(iconItem);
                    } else {
                        verifyBounds(iconItem.mLocation, config);
                        items.add(iconItem);
                    }

                }
                break;
            case FOLDERS:
                FolderConfigJsonParser folderParser = new FolderConfigJsonParser(context);

                for (int i = 0; i < obj.length(); i++) {
                    JSONObject folderObj = obj.getJSONObject(i);
                    // Each folder must contain an icons array under the same key as the icons
                    // group; a missing one throws JSONException. Its children are parsed with
                    // checkBounds false, so they get no location and no bounds check, while the
                    // folder itself is always checked.
                    JSONArray folderGroup = folderObj.getJSONArray(LayerGroups.ICONS.mGroup);
                    List<Item> folderItems = createGroupItems(context, layers, LayerGroups.ICONS, config, folderGroup, false);

                    Item folderItem = folderParser.parseFolder(folderObj, layers.mLayer, folderItems, config);
                    verifyBounds(folderItem.mLocation, config);
                    items.add(folderItem);

                }
                break;
            case WIDGETS:
                WidgetConfigJsonParser widgetParser = new WidgetConfigJsonParser(context);

                for (int i = 0; i < obj.length(); i++) {
                    WidgetItem widgetItem = widgetParser.parseWidget(obj.getJSONObject(i), layers);
                    // Bounds are checked before the duplicate test, so an out-of-bounds duplicate
                    // is still reported; a widget that isUniqueWidgetId rejects against the items
                    // already collected from this array is dropped silently.
                    verifyBounds(widgetItem.mLocation, config);

                    if (HomeAppWidgetManager.isUniqueWidgetId(items, widgetItem)) {
                        items.add(widgetItem);
                    }
                }
                break;
            case ADVANCED_WIDGETS:
                AdvWidgetConfigJsonParser advWidgetParser = new AdvWidgetConfigJsonParser(context);
                for (int i = 0; i < obj.length(); i++) {
                    // Advanced widgets are bounds-checked but, unlike widgets, get no duplicate
                    // test.
                    Item advWidgetItem = advWidgetParser.parseWidget(obj.getJSONObject(i), layers);
                    verifyBounds(advWidgetItem.mLocation, config);

                    items.add(advWidgetItem);
                }
             break;
            // Any other group yields an empty list.
            default:
                break;
            }
        } catch (JSONException e) {
            // A JSONException from any element is reported with the whole array and the group.
            ConfigExceptionHandler.logAndThrowException(e, "JsonLayerParser", obj, grouping);
        }
        return items;
    }

    /**
     * Create items for the specified group belonging in the specified layer
     * @param context Android context
     * @param layers Layers
     * @param grouping LayerGroups
     * @param config Config
     * @param obj JSONArray
     * @param checkBounds boolean
     * @return list of Items
     * @throws ConfigException  in case of any configurator errors.
     */
    protected final List<Item> createGroupItems(Context context, Layers layers, LayerGroups grouping, Config config, JSONArray obj,
            boolean checkBounds) throws ConfigException {
        // Final wrapper that exposes the private createItems to subclasses and to the folder case
        // above.
        return createItems(context, layers, grouping, config, obj, checkBounds);
    }


}
