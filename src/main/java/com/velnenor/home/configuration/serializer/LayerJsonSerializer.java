package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.net.Uri;
import android.os.Process;
import android.os.UserHandle;
import android.util.Pair;

import com.velnenor.home.configuration.parser.jsonParser.LayerGroups;
import com.velnenor.home.data.Item;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extended by the serializers of each layer type.
 *
 */
public abstract class LayerJsonSerializer {

    private final Context mContext;
    private final Uri mContentProviderUri;
    /**
     * Captured once at construction; used by addShortcut.
     */
    private final UserHandle mMainUser;
    protected final JSONObject mLayerJson;
    /**
     * Subclasses must set this before any add* call. While it is null, items are written without
     * location keys.
     */
    protected ItemLocationSerializable mItemLocationSerializer;

    public LayerJsonSerializer(Context context, Uri contentProviderUri) {
        mContext = context;
        mLayerJson = new JSONObject();
        mContentProviderUri = contentProviderUri;
        mMainUser = Process.myUserHandle();
    }

    /**
     * Add Activity to given JSONArray
     *
     * @param array to add to
     * @param item to be added
     * @throws JSONException
     */
    protected final void addActivity(JSONArray array, Item item) throws JSONException {
        // Each add* call builds a new item serializer because every serializer holds its own
        // JSONObject.
        array.put(new ActivityJsonSerializer(mContext, mItemLocationSerializer).createObject(item));
    }

    /**
     * Add AdvancedWidget to given JSONArray
     *
     * @param array to add to
     * @param item to be added
     * @throws JSONException
     */
    protected final void addAdvWidget(JSONArray array, Item item) throws JSONException {
        array.put(new AdvWidgetJsonSerializer(mContext, mItemLocationSerializer).createObject(item));
    }

    /**
     * Add pairs of LayerGroups and JSONArrays to mLayerJson
     *
     * @param arrays to add to mLayerJson
     * @throws JSONException
     */
    protected final void addArrays(Pair<LayerGroups, JSONArray>... arrays) throws JSONException {
        for (Pair<LayerGroups, JSONArray> array : arrays) {
            // Keys come from LayerGroups.mGroup. A repeated group replaces the array written
            // before it.
            mLayerJson.put(array.first.mGroup, array.second);
        }
    }

    /**
     * Add Folder to given jsonArray
     *
     * @param array to add to
     * @param item to be added
     * @throws JSONException
     */
    protected final void addFolder(JSONArray array, Item item) throws JSONException {
        array.put(new FolderJsonSerializer(mContext, mItemLocationSerializer, mContentProviderUri).createObject(item));
    }

    /**
     * Add InternalFunction to given jsonArray
     *
     * @param array to add to
     * @param item to be added
     * @throws JSONException
     */
    protected final void addInternalFunction(JSONArray array, Item item) throws JSONException {
        array.put(new InternalFunctionJsonSerializer(mContext, mItemLocationSerializer).createObject(item));
    }

    /**
     * Add Promise to given jsonArray
     *
     * @param array to add to
     * @param item to be added
     * @throws JSONException
     */
    protected final void addPromiseItem(JSONArray array, Item item) throws JSONException {
        array.put(new PromiseJsonSerializer(mContext, mItemLocationSerializer).createObject(item));
    }

    /**
     * Add PromiseWidget to given jsonArray
     *
     * @param array to add to
     * @param item to be added
     * @throws JSONException
     */
    protected final void addPromiseWidget(JSONArray array, Item item) throws JSONException {
        array.put(new PromiseWidgetJsonSerializer(mContext, mItemLocationSerializer).createObject(item));
    }

    /**
     * Add Shortcut to given jsonArray
     *
     * @param array to add to
     * @param item to be added
     * @throws JSONException
     */
    protected final void addShortcut(JSONArray array, Item item) throws JSONException {
        // Only shortcuts of the main user are written; others, and a null user, are dropped
        // without notice.
        if (mMainUser.equals(item.getUser())) {
            array.put(new ShortcutJsonSerializer(mContext, mItemLocationSerializer, mContentProviderUri).createObject(item));
        }
    }

    /**
     * Add Widget to given jsonArray
     *
     * @param array to add to
     * @param item to be added
     * @throws JSONException
     */
    protected final void addWidget(JSONArray array, Item item) throws JSONException {
        array.put(new AndroidWidgetJsonSerializer(mContext, mItemLocationSerializer).createObject(item));
    }
}
