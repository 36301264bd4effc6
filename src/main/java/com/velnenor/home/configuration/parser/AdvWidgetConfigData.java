/*
 * Holds the parsed config for a widget identified by a UUID, adding that UUID to the location,
 * layer and intent fields it shares with ItemConfigData.
 */
package com.velnenor.home.configuration.parser;

import android.content.Intent;

import com.velnenor.home.data.ItemLocation;

import java.util.UUID;

/**
 * Container class for Config data parsed for an UUID widget.
 * @see ItemConfigData
 */
public final class AdvWidgetConfigData extends ItemConfigData {

    /**
     * UUID of the widget.
     */
    public final UUID mUuid;

    public AdvWidgetConfigData(ItemLocation itemLocation, String layerName, Intent intent, UUID
            uuid) {
        // No user handle is passed, so mUserHandle stays null, and validity falls back to the base
        // check that the intent has a component.
        super(itemLocation, layerName, null, intent);
        mUuid = uuid;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AdvWidgetConfigData)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final AdvWidgetConfigData that = (AdvWidgetConfigData) o;

        // Two null UUIDs count as equal, which matches the 0 that hashCode uses for a null UUID.
        return mUuid != null ? mUuid.equals(that.mUuid) : that.mUuid == null;
    }

    @Override
    public final int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (mUuid != null ? mUuid.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "AdvWidgetConfigData{mUuid=" + mUuid + "} " + super.toString();
    }
}
