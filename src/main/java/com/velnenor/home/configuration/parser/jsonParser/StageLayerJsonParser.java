/*
 * Builds a StageConfig from a stage layer's JSON. It reads the layer's capacity, collects the
 * items of every layer group into one list, checks that list for overlap, and adds all the items
 * at once. verifyBounds is the per-item range check this parser supplies to its base class.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.velnenor.home.R;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.ConfigExceptionReason;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map applications stage.
 */
public final class StageLayerJsonParser extends JsonLayerParser {

    private final Context mContext;
    private final int mDefaultNumberOfItems;

    /**
     * @param context Application context
     */
    public StageLayerJsonParser(Context context) {
        super();
        mContext = context;
        // Capacity used when the layer JSON has no "size" value. It is read from resources once,
        // at construction.
        mDefaultNumberOfItems = mContext.getResources().getInteger(R.integer.max_stage_items_dynamic);
    }

    @Override
    protected Config createConfig(String name, Layers jsonConfig) throws ConfigException {
        JSONObject jsonGroup = JsonParserUtil.getLayer(name, jsonConfig);

        // If no layer exists under this name, the result is a null config rather than an error.
        if (jsonGroup == null) {
            return null;
        }

        StageConfig retConfig;
        final List<Item> items = new ArrayList<Item>();
        int size = jsonGroup.optInt("size", mDefaultNumberOfItems);
        retConfig = new StageConfig(size, jsonConfig.mLayer);

        // Groups are visited in enum declaration order, so the list holds icons first, then
        // widgets, advanced widgets and folders.
        for (final LayerGroups group : LayerGroups.values()) {
            JSONArray jsonArray = JsonParserUtil.getGroup(name, jsonConfig, group);
            final List<Item> itemsInGroup = createGroupItems(mContext, jsonConfig, group, retConfig, jsonArray, true);
            items.addAll(itemsInGroup);
        }

        // Overlap is checked only after every group has been collected, so items from different
        // groups are compared with each other.
        verifyOverlap(items);

        retConfig.addItems(items);
        return retConfig;
    }

    @Override
    protected void verifyBounds(ItemLocation itemLocation, Config config) throws ConfigException {
        boolean isValid = false;

        if (config instanceof StageConfig) {
            StageConfig stage = (StageConfig) config;

            // Valid positions run from 0 to mMaxNumberOfItems minus one. With a capacity of 5,
            // position 4 passes, while 5 and -1 fail. A config that is not a StageConfig is always
            // rejected.
            if (itemLocation.position >= 0) {
                isValid = itemLocation.position < stage.mMaxNumberOfItems;
            }
        }
        if (!isValid) {
            ConfigExceptionHandler.logAndThrowException(ConfigExceptionReason.BOUNDS.mExceptionReason,
                    "StageLayerJsonParser", itemLocation, config);
        }
    }
}
