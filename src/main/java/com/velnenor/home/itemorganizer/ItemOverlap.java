package com.velnenor.home.itemorganizer;

/**
 * Tells which part of an item a dragged item overlaps. Along each axis an item is split in three
 * equal parts, so that together with the other axis the item has nine areas: the first third, the
 * middle third and the last third.
 */
public final class ItemOverlap {

    /** Number of parts an item is split in along each axis. */
    private static final int PARTS = 3;

    private ItemOverlap() {
    }

    /**
     * Maps a position inside an item, as a fraction of the item's size along one axis, to the part
     * of the item it lies in.
     *
     * @param fraction The position as a fraction of the item's size: 0 at its start edge, 1 at
     *                 its end edge.
     * @return 0, 1 or 2 for the first, middle or last third, or -1 when the position is outside
     *         the item.
     */
    public static int getIndex(float fraction) {
        if (fraction < 0.0f || fraction >= 1.0f) {
            return -1;
        }
        return Math.min(PARTS - 1, (int) (fraction * PARTS));
    }
}
