package com.velnenor.home.cui;

import android.app.WallpaperInfo;

import com.velnenor.home.data.Item;

/**
 * A live wallpaper instance with an associated {@link WallpaperInfo}.
 */
final class CuiGridLiveWallpaperItem extends CuiGridWallpaperItem {

    /**
     * Information describing this live wallpaper.
     */
    final WallpaperInfo mLiveWallpaperInfo;

    /**
     * @param resource Graphic and textual pair of associated resource (icon/label).
     * @param item Shortcut, wallpaper, widget.
     * @param liveWallpaperInfo Information describing this live wallpaper.
     */
    public CuiGridLiveWallpaperItem(CuiGridResource resource, Item item, WallpaperInfo liveWallpaperInfo) {
        // Every live wallpaper item gets grid item type 15. mLiveWallpaperInfo is what separates
        // it from other wallpaper items.
        super(15, resource, item, null, null);

        mLiveWallpaperInfo = liveWallpaperInfo;
    }
}
