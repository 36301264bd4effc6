/*
 * Builds the JSON for the stage layer. createLayer installs a stage location serializer, records
 * the stage's maximum item count as "size", then sorts each item into an icons array or a folders
 * array. Both arrays are then handed to the base class's addArrays. The location serializer is set
 * before any item is added.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.StageConfig;
import com.velnenor.home.configuration.parser.jsonParser.LayerGroups;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.ShortcutItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JsonSerializer to create a Json string from a StageConfig.
 */
public final class StageJsonSerializer extends LayerJsonSerializer {

    /**
     * Instantiate a StageJsonSerializer.
     * @param context an Android context.
     * @param contentProviderUri uri to the content provider. Needed for shortcuts with bitmaps for
     *            saving the icon as part of the configuration.
     */
    public StageJsonSerializer(Context context, Uri contentProviderUri) {
        super(context, contentProviderUri);
    }

    /**
     * Any config other than a StageConfig is rejected with an IllegalArgumentException carrying no
     * message; the returned object is the inherited mLayerJson field itself.
     */
    public final JSONObject createLayer(Config config) throws JSONException {
        if (config instanceof StageConfig) {
            mItemLocationSerializer = new StageItemLocationSerializer();
            StageConfig stageConfig = (StageConfig) config;
            mLayerJson.put("size", stageConfig.mMaxNumberOfItems);
            addObjects(stageConfig);
            return mLayerJson;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private void addObjects(Config config) throws JSONException {
        try {
            JSONArray icons = new JSONArray();
            JSONArray folders = new JSONArray();

            // Activities, shortcuts, internal functions and promise items all go into icons, and
            // folders go into their own array; an item of any other type is skipped without
            // notice.
            for (Item i : config.getItems()) {
                if (i instanceof ActivityItem) {
                    addActivity(icons, i);
                } else if (i instanceof FolderItem) {
                    addFolder(folders, i);
                } else if (i instanceof ShortcutItem) {
                    addShortcut(icons, i);
                } else if (i instanceof InternalFunctionItem) {
                    addInternalFunction(icons, i);
                } else if (i instanceof PromiseItem) {
                    addPromiseItem(icons, i);
                }
            }

            // Each array is tagged with its LayerGroups group so addArrays can tell them apart; an
            // empty array is still passed.
            Pair<LayerGroups, JSONArray> iconsPair = new Pair<LayerGroups, JSONArray>(
                    LayerGroups.ICONS, icons);
            Pair<LayerGroups, JSONArray> foldersPair = new Pair<LayerGroups, JSONArray>(
                    LayerGroups.FOLDERS, folders);

            addArrays(iconsPair, foldersPair);
        } catch (JSONException e) {
            Log.w("StageJsonSerializer", "JSON serialization failed: " + e.getMessage());
            throw e;
        }
    }
}
