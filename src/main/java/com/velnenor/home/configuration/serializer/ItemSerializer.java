package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.data.Item;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts inheritances of Item to JSONObject
 *
 */
public abstract class ItemSerializer {

    protected final Context mContext;
    private final ItemLocationSerializable mItemLocationSerializable;
    /**
     * Created once per serializer, so each instance serializes a single item. Calling createObject
     * again adds to the same object.
     */
    protected final JSONObject mJsonObject;

    protected ItemSerializer(Context context, ItemLocationSerializable locationSerializable) {
        mContext = context;
        mJsonObject = new JSONObject();
        mItemLocationSerializable = locationSerializable;
    }

    /**
     * Add attributes from the @item to @mJsonObject
     * @param item to convert to mJsonObject
     * @throws JSONException if failed
     */
    public abstract void addAttributes(Item item) throws JSONException;

    /**
     * Creates a JSONObject representing the given item
     *
     * @param item to be converted to a JSONObject
     * @return JSONObject containing information from the given item
     * @throws JSONException if serialization fails
     */
    public JSONObject createObject(Item item) throws JSONException {
        addAttributes(item);

        // "profile" is written only for a non-null user other than the running process user, as
        // that user's serial number.
        UserHandle user = item.getUser();
        if (user != null && !Process.myUserHandle().equals(user)) {
            UserManager userManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
            long serialNumber = userManager.getSerialNumberForUser(user);

            mJsonObject.put("profile", serialNumber);
        }

        // With a null location serializer, no location keys are written. Location keys go in last,
        // so they replace any attribute of the same name.
        if (mItemLocationSerializable != null) {
            mItemLocationSerializable.addLocationAttributes(mJsonObject, item);
        }
        return mJsonObject;
    }
}
