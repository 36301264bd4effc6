package com.velnenor.home.cui;

import android.net.Uri;

import com.velnenor.home.data.Item;

/**
 * An item in the wallpaper grid: a wallpaper image, a live wallpaper, a picker or a button.
 */
public class CuiGridWallpaperItem extends CuiGridItem {

    /**
     * The wallpaper image this item applies, or null if the item holds no image.
     */
    public final CuiWallpaperInfo mWallpaperInfo;

    /**
     * A smaller copy of the wallpaper image to show in the grid, or null to show the image itself.
     */
    public final Uri mThumbnailUri;

    /**
     * @param gridItemType GridItemType. See {@link CuiGridItem#mGridItemType} for details.
     * @param resource Graphic and textual pair of associated resource (icon/label).
     * @param item The activity started by this item, or null.
     * @param imageUri The wallpaper image, or null if the item holds no image.
     * @param thumbnailUri A thumbnail of the wallpaper image, or null.
     */
    public CuiGridWallpaperItem(int gridItemType, CuiGridResource resource, Item item,
            Uri imageUri, Uri thumbnailUri) {
        super(gridItemType, resource, item, 1, 1);
        // The grid item type is also the wallpaper type, as for a picked photo.
        mWallpaperInfo = imageUri != null ? new CuiWallpaperInfo(imageUri, gridItemType) : null;
        mThumbnailUri = thumbnailUri;
    }
}
