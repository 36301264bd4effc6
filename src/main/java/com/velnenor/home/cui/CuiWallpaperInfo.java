package com.velnenor.home.cui;

import android.net.Uri;

import com.velnenor.home.desktop.preview.CropInfo;

import java.util.Objects;

/**
 * The class representing a Wallpaper item.
 */
public final class CuiWallpaperInfo {

    /** The uri to the image */
    public final Uri uri;

    /** The type of URI associated with this Wallpaper item. */
    public final int type;

    /** The saved crop information of the image. */
    public CropInfo cropInfo;

    /** The saved rotation information of the image. */
    public int degreesRotation;

    /**
     * Creates a new Cui Wallpaper Info instance.
     *
     * @param uri The uri to the wallpaper
     * @param type The type of wallpaper
     */
    public CuiWallpaperInfo(Uri uri, int type) {
        // No crop and no rotation.
        this(uri, type, null, 0);
    }

    /**
     * Creates a new Cui Wallpaper Info instance.
     *
     * @param uri The uri to the wallpaper
     * @param type The type of wallpaper
     */
    private CuiWallpaperInfo(Uri uri, int type, CropInfo cropInfo, int degreesRotation) {
        this.uri = uri;
        this.type = type;
        this.cropInfo = cropInfo;
        this.degreesRotation = degreesRotation;
    }

    public CuiWallpaperInfo(CuiWallpaperInfo wallpaperInfo) {
        // The copy shares the same CropInfo object. Reassigning cropInfo on either instance does
        // not affect the other.
        this(wallpaperInfo.uri, wallpaperInfo.type, wallpaperInfo.cropInfo, wallpaperInfo.degreesRotation);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CuiWallpaperInfo that = (CuiWallpaperInfo)o;

        if (type != that.type) {
            return false;
        }
        // uri must not be null, because equals and hashCode dereference it.
        if (!uri.equals(that.uri)) {
            return false;
        }
        if (degreesRotation != that.degreesRotation) {
            return false;
        }

        // cropInfo may be null on either side. Two nulls compare equal.
        return Objects.equals(cropInfo, that.cropInfo);

    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals. cropInfo and degreesRotation are mutable, so changing
        // them alters the hash of an instance held in a hashed collection.
        int result = uri.hashCode();
        result = 31 * result + type;
        result = 31 * result + (cropInfo != null ? cropInfo.hashCode() : 0);
        result = 31 * result + degreesRotation;
        return result;
    }

    @Override
    public String toString() {
        return "CuiWallpaperInfo{" +
                "uri=" + uri +
                ", type=" + type +
                ", cropInfo=" + cropInfo +
                ", degreesRotation=" + degreesRotation +
                '}';
    }
}
