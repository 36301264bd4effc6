package com.velnenor.home.cui;

import android.content.pm.ResolveInfo;

import com.velnenor.home.data.Item;

/**
 * A grid item in a CUI grid. Is a holder for a resource (label/icon) and item
 * information.
 *
 * @see CuiGridResource
 */
public class CuiGridItem {

    /**
     * The type of this grid item.
     */
    public final int mGridItemType;

    /**
     * Graphic and textual pair associated with this item.
     */
    CuiGridResource mResource;

    /**
     * Shortcut, wallpaper, widget.
     */
    public final Item mItem;

    /**
     * Resolve info of the item, may be null.
     */
    final ResolveInfo mResolveInfo;

    /**
     * Shows how many adjacent rows this item fills.
     */
    public final int mRowSpan;

    /**
     * Shows how many adjacent columns this item fills.
     */
    public final int mColSpan;

    /**
     * @param gridItemType GridItemType. See {@link #mGridItemType} for details.
     * @param resource Item graphical properties. See {@link #mResource}.
     * @param item Bound info for launch-able objects such as widgets and shortcuts. See
     *            {@link #mItem}.
     * @param rowSpan See {@link #mRowSpan}.
     * @param colSpan See {@link #mColSpan}.
     */
    public CuiGridItem(int gridItemType, CuiGridResource resource, Item item,
            int rowSpan, int colSpan) {
        // Same as the full constructor with a null ResolveInfo.
        this(gridItemType, resource, item, null, rowSpan, colSpan);
    }

    /**
     * @param gridItemType GridItemType. See {@link #mGridItemType} for details.
     * @param resource Item graphical properties. See {@link #mResource}.
     * @param item Bound info for launch-able objects such as widgets and shortcuts. See
     *            {@link #mItem}. May be null.
     * @param resolveInfo See {@link #mResolveInfo}. May be null.
     * @param rowSpan See {@link #mRowSpan}.
     * @param colSpan See {@link #mColSpan}.
     */
    public CuiGridItem(int gridItemType, CuiGridResource resource, Item item,
            ResolveInfo resolveInfo, int rowSpan, int colSpan) {
        // Spans and type are stored as given, with no range checks.
        mGridItemType = gridItemType;
        mResource = resource;
        mItem = item;
        mResolveInfo = resolveInfo;
        mRowSpan = rowSpan;
        mColSpan = colSpan;
    }

    @Override
    public String toString() {
        // mResource and mResolveInfo are left out of the text.
        return getClass().getName() + "[ItemType = " + mGridItemType
                + ", RowSpan = " + mRowSpan
                + ", ColSpan = " + mColSpan
                + ", Item = " + mItem
                + "]";
    }
}
