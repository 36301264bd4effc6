/*
 * Holds the parsed config for an internal function item and derives its function type from the
 * intent when the object is built. Validity rests only on whether that type is supported, not on
 * the base check that the intent has a component.
 */
package com.velnenor.home.configuration.parser;

import android.content.Intent;

import com.velnenor.home.configuration.serializer.InternalFunctionJsonSerializer;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.ItemLocation;

/**
 * Container class for Config data parsed for an InternalFunctionItem.
 * @see ItemConfigData
 */
public final class InternalFunctionItemConfigData extends ItemConfigData {

    /**
     * The type of the function.
     */
    public final String mType;

    public InternalFunctionItemConfigData(ItemLocation itemLocation, String layerName, Intent
            intent) {
        super(itemLocation, layerName, null, intent);
        // The type is read from the intent once here, so equals, hashCode and validation all use
        // this stored value.
        mType = InternalFunctionJsonSerializer.getInternalFunctionTypeFromIntent(intent);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match is required before the base fields are compared.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final InternalFunctionItemConfigData that = (InternalFunctionItemConfigData) o;

        return mType != null ? mType.equals(that.mType) : that.mType == null;

    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    @Override
    public final boolean isItemConfigDataValid() {
        // An unsupported type makes the config invalid even when the intent has a component.
        return InternalFunctionItem.isTypeSupported(mType);
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "{mType=" + mType + "} " + super.toString();
    }
}
