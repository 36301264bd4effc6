package com.velnenor.home.cui;

/**
 * An item in a CUI grid associated with a highlight id.
 */
public final class CuiGridHighlightItem extends CuiGridItem {
    /**
     * Id associated with this grid item.
     */
    public final int mHighlightId;

    /**
     * @param gridItemType GridItemType. See {@link CuiGridItem#mGridItemType} for details.
     * @param resourceLabel Item backdrop. See {@link CuiGridItem#mResource}.
     * @param highlightId Id associated with this grid item.
     */
    public CuiGridHighlightItem(int gridItemType, CuiGridResource resourceLabel, int highlightId) {
        // A highlight item always covers exactly one cell and has no Item or ResolveInfo.
        super(gridItemType, resourceLabel, null, null, 1, 1);

        mHighlightId = highlightId;
    }

    @Override
    public String toString() {
        return getClass().getName() + ", highlight id=" + mHighlightId
                + ", " + super.toString();
    }
}
