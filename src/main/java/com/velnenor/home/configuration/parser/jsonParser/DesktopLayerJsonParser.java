/*
 * Builds the desktop layer's DesktopConfig from a JSON string. createConfig reads the panel count,
 * default panel and grid dimensions, then hands each group array present in the layer to the
 * inherited createGroupItems with bounds checking on, which calls back into verifyBounds for each
 * item. verifyBounds accepts only locations inside a DesktopConfig's grid and page range.
 * verifyOverlap sees the items of all groups together before the config receives any of them.
 */
package com.velnenor.home.configuration.parser.jsonParser;

import android.content.Context;

import com.velnenor.home.R;
import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.ConfigException;
import com.velnenor.home.configuration.ConfigExceptionHandler;
import com.velnenor.home.configuration.ConfigExceptionReason;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.Layers;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.util.MathUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class implement a Json parser for the Desktop layer. The config sent to this class must
 * be of type DesktopConfig. Curently this class works in a synchronous way.
 */
public final class DesktopLayerJsonParser extends JsonLayerParser {

    /**
     * Kept for createGroupItems, which builds new item parsers from it on each createConfig call.
     */
    private final Context mContext;
    private final int mDefaultPage;

    /**
     * Public constructor. This initialize a Json parser for the Desktop layer
     * @param context Android context
     */
    public DesktopLayerJsonParser(Context context) {
        super();
        mContext = context;
        // Read once from resources and used only when the layer object has no defaultPanel key.
        mDefaultPage = context.getResources().getInteger(R.integer.desktop_default_home_page);
    }

    @Override
    protected Config createConfig(String json, Layers layers) throws ConfigException {
        JSONObject layerObj = JsonParserUtil.getLayer(json, layers);

        // getLayer yields null both for a string that is not valid JSON and for a missing layer
        // key, so neither case is reported here.
        if (layerObj == null) {
            return null;
        }

        DesktopConfig config = null;
        try {
            // Sizes are floored at 1 so the panel range is never empty; e.g. numberOfPanels 0
            // becomes 1, and a defaultPanel of 3 is then passed to clamp with bounds 0 and 0.
            int numberOfPanels = Math.max(layerObj.getInt("numberOfPanels"), 1);
            int defaultPanel = layerObj.optInt("defaultPanel", mDefaultPage);
            defaultPanel = MathUtil.clamp(defaultPanel, 0, numberOfPanels - 1);
            JSONObject dim = layerObj.getJSONObject("dimensions");

            int width = Math.max(dim.getInt("width"), 1);
            int height = Math.max(dim.getInt("height"), 1);
            config = new DesktopConfig(numberOfPanels, defaultPanel, width, height, 0, layers.mLayer);
            List<Item> items = new ArrayList<Item>();
            for (LayerGroups group : LayerGroups.values()) {

                // getGroup reparses the whole string for each group; a group absent from the layer
                // comes back null and is skipped.
                JSONArray groupArray = JsonParserUtil.getGroup(json, layers, group);
                if (groupArray == null) {
                    continue;
                }
                items.addAll(createGroupItems(mContext, layers, group, config, groupArray, true));
            }

            verifyOverlap(items);
            config.addItems(items);

        } catch (JSONException e) {
            ConfigExceptionHandler.logAndThrowException(e, "DesktopLayerJsonParser",
                    layers);
        }

        return config;
    }

    @Override
    protected void verifyBounds(ItemLocation location, Config config)
            throws ConfigException {

        boolean boundsOK = false;
        if (config instanceof DesktopConfig) {
            DesktopConfig densityConfig = (DesktopConfig) config;
            // Example with mRowSpan 4 and mColSpan 4: row 3 with rowSpan 1 passes (3 + 1 = 4),
            // while col 3 with colSpan 2 fails (3 + 2 = 5 > 4); zero or negative spans also fail.
            boolean insideCol = location.grid.row >= 0
                    && location.grid.col >= 0
                    && location.grid.rowSpan > 0
                    && location.grid.colSpan > 0
                    && location.grid.row + location.grid.rowSpan <= densityConfig.mRowSpan
                    && location.grid.col + location.grid.colSpan <= densityConfig.mColSpan;

            boundsOK = insideCol && location.page >= 0
                    && location.page < densityConfig.mNumberOfPages;
        }

        // Any config other than DesktopConfig leaves boundsOK false and is reported as a bounds
        // failure.
        if (!boundsOK) {
            ConfigExceptionHandler.logAndThrowException(ConfigExceptionReason.BOUNDS.mExceptionReason, "DesktopLayerJsonParser", location, config);
        }
    }
}
