/*
 * Holds the parsed config for an app widget and adds its numeric id to the base fields. Unlike the
 * other config classes here, it passes a user handle to the base, and its validation requires that
 * handle to be non-null.
 */
package com.velnenor.home.configuration.parser;

import android.content.Intent;
import android.os.UserHandle;

import com.velnenor.home.data.ItemLocation;

/**
 * Container class for Config data parsed for an App Widget.
 * @see ItemConfigData
 */
public final class WidgetConfigData extends ItemConfigData {

    /**
     * The id of the widget.
     */
    public final int mId;

    public WidgetConfigData(ItemLocation itemLocation, String layerName, UserHandle userHandle,
            Intent intent, int id) {
        super(itemLocation, layerName, userHandle, intent);
        mId = id;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WidgetConfigData)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final WidgetConfigData that = (WidgetConfigData) o;

        return mId == that.mId;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        // The int id is folded in directly as its own hash value.
        result = 31 * result + mId;
        return result;
    }

    @Override
    public final boolean isItemConfigDataValid() {
        boolean validUserHandle = mUserHandle != null;
        // Valid only when the intent has a component and a user handle was given; if either is
        // missing, the widget config is invalid.
        return super.isItemConfigDataValid() && validUserHandle;
    }

    @Override
    public final String toString() {
        return "WidgetConfigData{mId=" + mId + "} " + super.toString();
    }
}
