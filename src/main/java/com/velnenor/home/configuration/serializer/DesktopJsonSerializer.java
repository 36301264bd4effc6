/*
 * Serializes a DesktopConfig into one layer JSON object. It writes the panel count, the default
 * panel and the grid dimensions, then sorts the desktop's items into icon, widget, advanced-widget
 * and folder arrays. createLayer installs the location serializer that each add call passes to the
 * item serializers. Every call fills and returns the same mLayerJson, so one instance serves one
 * desktop.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.velnenor.home.configuration.Config;
import com.velnenor.home.configuration.DesktopConfig;
import com.velnenor.home.configuration.parser.jsonParser.LayerGroups;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serialize all desktops to JSON format.
 */
public final class DesktopJsonSerializer extends LayerJsonSerializer {

    public DesktopJsonSerializer(Context context, Uri contentProviderUri) {
        super(context, contentProviderUri);
    }

    private void addObjects(DesktopConfig desktopConfig) throws JSONException {
        try {
            JSONArray icons = new JSONArray();
            JSONArray widgets = new JSONArray();
            JSONArray advWidgets = new JSONArray();
            JSONArray folders = new JSONArray();

            // Each item goes to one array according to its runtime type. Activities, shortcuts,
            // internal functions and promise icons share the icons array, and promise widgets
            // share the widgets array. Items of any other type are dropped.
            for (Item item: desktopConfig.getItems()) {
                if (item instanceof ActivityItem) {
                    addActivity(icons, item);
                } else if (item instanceof ShortcutItem) {
                    // addShortcut skips shortcuts that belong to a user other than the current
                    // process's user.
                    addShortcut(icons, item);
                } else if (item instanceof WidgetItem) {
                    addWidget(widgets, item);
                } else if (item instanceof AdvWidgetItem) {
                    addAdvWidget(advWidgets, item);
                } else if (item instanceof FolderItem) {
                    addFolder(folders, item);
                } else if (item instanceof InternalFunctionItem) {
                    addInternalFunction(icons, item);
                } else if (item instanceof PromiseItem) {
                    addPromiseItem(icons, item);
                } else if (item instanceof PromiseWidgetItem) {
                    addPromiseWidget(widgets, item);
                }
            }

            // Every group key is written, even when its array is empty.
            addArrays(
                    new Pair<>(LayerGroups.ICONS, icons),
                    new Pair<>(LayerGroups.WIDGETS, widgets),
                    new Pair<>(LayerGroups.ADVANCED_WIDGETS, advWidgets),
                    new Pair<>(LayerGroups.FOLDERS, folders)
            );
        } catch (JSONException e) {
            // The failure is logged here and then rethrown, so the caller still receives it.
            Log.w("DesktopJsonSerializer", "JSON serialization failed: " + e.getMessage());
            throw e;
        }
    }

    public JSONObject createLayer(Config serializationConfig) throws JSONException {
        if (serializationConfig instanceof DesktopConfig) {
            DesktopConfig desktopConfig = (DesktopConfig) serializationConfig;
            // The location serializer is built on each call from this desktop's leftmost page, so
            // item panels and the default panel share the same origin.
            mItemLocationSerializer = new DesktopItemLocationSerializer(desktopConfig.mLeftmostPage);

            mLayerJson.put("numberOfPanels", desktopConfig.mNumberOfPages);

            DesktopItemLocationSerializer itemLocationSerializer = (DesktopItemLocationSerializer) mItemLocationSerializer;
            // The default page is shifted by the same offset as item pages. With leftmost page 1
            // and default page 3, defaultPanel is 2.
            int page = desktopConfig.mDefaultPage - itemLocationSerializer.mLeftmostPagePosition;
            mLayerJson.put("defaultPanel", page);

            int colSpan = desktopConfig.mColSpan;
            int rowSpan = desktopConfig.mRowSpan;
            JSONObject dimensions = new JSONObject();
            dimensions.put("width", colSpan);
            dimensions.put("height", rowSpan);
            mLayerJson.put("dimensions", dimensions);

            addObjects(desktopConfig);
        } else {
            // A config that is not a DesktopConfig yields null and leaves mLayerJson untouched.
            return null;
        }
        return mLayerJson;
    }
}
