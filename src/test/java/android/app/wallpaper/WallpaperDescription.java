package android.app.wallpaper;

/**
 * Robolectric 4.18.1's WallpaperManager shadow names this class of a later SDK in its methods;
 * SDK 35 lacks it, so WallpaperManager could not load. This empty class lets it load; nothing
 * calls it.
 */
public final class WallpaperDescription {
}
