/*
 * Writes an internal function item as an intent URI whose action marks it as internal and whose
 * "type" extra holds the function type. getInternalFunctionTypeFromIntent reads that type back
 * from such an intent.
 */
package com.velnenor.home.configuration.serializer;

import android.content.Context;
import android.content.Intent;

import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;

import org.json.JSONException;

public final class InternalFunctionJsonSerializer extends ItemSerializer {

    protected InternalFunctionJsonSerializer(Context context, ItemLocationSerializable locationSerializable) {
        super(context, locationSerializable);
    }

    /**
     * Returns the internal function type of the intent if it exists and otherwise returns null.
     */
    public static String getInternalFunctionTypeFromIntent(Intent intent) {
        // Returns null for a null intent or any other action, and also when the "type" extra is
        // absent.
        return (intent != null
                && "com.velnenor.home.INTERNAL_FUNCTION".equals(intent.getAction()))
                ? intent.getStringExtra("type") : null;
    }

    @Override
    public void addAttributes(Item item) throws JSONException {
        if (item instanceof InternalFunctionItem) {
            InternalFunctionItem internalFunctionItem = (InternalFunctionItem) item;
            // Only the item's type is stored. The item's own intent is not used, so the written
            // intent always has this action and one extra.
            Intent intent = new Intent("com.velnenor.home.INTERNAL_FUNCTION")
                    .putExtra("type", internalFunctionItem.mType);
            mJsonObject.put("intent", intent.toUri(0));
        }
    }
}
