/*
 * Writes a desktop item's location into its JSON object. This covers the panel relative to the
 * leftmost page, the column and the row, plus width and height for widget kinds only.
 */
package com.velnenor.home.configuration.serializer;

import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Convert ItemLocation to JSONObject
 */
public final class DesktopItemLocationSerializer implements ItemLocationSerializable {

    /**
     * The page number that is written as panel 0.
     */
    final int mLeftmostPagePosition;

    public DesktopItemLocationSerializer(int leftmostPagePosition) {
        mLeftmostPagePosition = leftmostPagePosition;
    }

    @Override
    public void addLocationAttributes(JSONObject jsonObject, Item item) throws JSONException {
        ItemLocation itemLocation = item.mLocation;
        // For example, with a leftmost page of -1, page 2 is written as panel 3.
        jsonObject.put("panel", itemLocation.page - mLeftmostPagePosition);
        jsonObject.put("x", itemLocation.grid.col);
        jsonObject.put("y", itemLocation.grid.row);

        // Only the three widget kinds record their column and row span; icons and folders get no
        // size.
        if (item instanceof WidgetItem || item instanceof AdvWidgetItem || item instanceof PromiseWidgetItem) {
            jsonObject.put("width", itemLocation.grid.colSpan);
            jsonObject.put("height", itemLocation.grid.rowSpan);
        }
    }
}
