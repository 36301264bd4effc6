package com.velnenor.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.data.ItemLocation;

/**
 * Base class for all Item Config Data classes. Contains common information parsed for all Item
 * Types.
 */
public class ItemConfigData {

    /**
     * The location of the item parsed from config.
     */
    final ItemLocation mItemLocation;

    /**
     * The user handle of the item parsed from config.
     */
    public final UserHandle mUserHandle;

    /**
     * The layer name of the item parsed from config.
     */
    final String mLayer;

    /**
     * The intent of the item parsed from config.
     */
    public final Intent mIntent;

    public ItemConfigData(ItemLocation itemLocation, String layerName, UserHandle userHandle,
            Intent intent) {
        mItemLocation = itemLocation;
        mUserHandle = userHandle;
        mLayer = layerName;
        mIntent = intent;
    }

    /**
     * Validity needs an explicit component; an intent carrying only an action fails.
     */
    private boolean isIntentValid() {
        return mIntent != null && mIntent.getComponent() != null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ItemConfigData)) {
            return false;
        }

        final ItemConfigData that = (ItemConfigData) o;

        // A null intent or user handle is allowed and equals only another null. Location and layer
        // are dereferenced directly, so equals and hashCode need them non-null.
        if (mIntent != null ? !mIntent.equals(that.mIntent) : that.mIntent != null) {
            return false;
        }
        if (!mItemLocation.equals(that.mItemLocation)) {
            return false;
        }
        if (!mLayer.equals(that.mLayer)) {
            return false;
        }
        if (mUserHandle != null ? !mUserHandle.equals(that.mUserHandle)
                : that.mUserHandle != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Field order matches equals; each step multiplies by 31 before adding the next field's
        // hash.
        int result = mItemLocation.hashCode();
        result = 31 * result + (mUserHandle != null ? mUserHandle.hashCode() : 0);
        result = 31 * result + mLayer.hashCode();
        result = 31 * result + (mIntent != null ? mIntent.hashCode() : 0);
        return result;
    }

    /**
     * @return <code>true</code> if and only if mIntent is not null and has a component. Any other
     * shared information between derived classes should also be verified in this method, using an
     * AND operator.
     */
    public boolean isItemConfigDataValid() {
        // Subclasses may replace this rather than extend it; folder, shortcut and
        // internal-function data skip the intent check.
        return isIntentValid();
    }

    @Override
    public String toString() {
        return "ItemConfigData{" +
                "mItemLocation=" + mItemLocation +
                ", mUserHandle=" + mUserHandle +
                ", mLayer='" + mLayer + '\'' +
                ", mIntent=" + mIntent +
                '}';
    }
}
