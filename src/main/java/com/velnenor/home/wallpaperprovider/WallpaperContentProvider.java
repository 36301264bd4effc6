package com.velnenor.home.wallpaperprovider;

/**
 * The wallpaper offsets of the desktop, shared by the desktop and the settings that send them to
 * other apps.
 */
public final class WallpaperContentProvider {

    /** The share of the wallpaper's scroll range taken by each page left of the desktop pages. */
    private static final float OFFSET_PER_EXTRA_PAGE = 0.25f;

    private WallpaperContentProvider() {
    }

    /**
     * Gets the horizontal wallpaper offset at the leftmost desktop page. The pages left of the
     * desktop pages, such as the Google Now page, show the wallpaper from 0 up to this offset;
     * the desktop pages share the rest, up to 1.
     *
     * @param extraPages The number of pages left of the desktop pages.
     * @return The offset, from 0 with no such pages to at most 1.
     */
    public static float getWallpaperOffset(int extraPages) {
        return Math.min(1f, Math.max(0, extraPages) * OFFSET_PER_EXTRA_PAGE);
    }
}
