package com.velnenor.home.cui;

import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.resources.ResourceUtils;
import com.velnenor.home.runtimeskinning.ThemeUtils;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides the live wallpapers installed on the device, found through the wallpaper services,
 * and previews of live wallpapers.
 */
public final class LiveWallpaperProvider {

    /** Home and lock screen pictures that stand for a live wallpaper. */
    public static final class WallpaperPreview {

        /** The home screen picture. */
        public final Bitmap homeScreenBitmap;

        /** The lock screen picture, or null if the home screen picture serves both. */
        public final Bitmap lockScreenBitmap;

        public WallpaperPreview(Bitmap homeScreenBitmap, Bitmap lockScreenBitmap) {
            this.homeScreenBitmap = homeScreenBitmap;
            this.lockScreenBitmap = lockScreenBitmap;
        }
    }

    /** The context used for the package manager. */
    private final Context mContext;

    public LiveWallpaperProvider(Context context) {
        mContext = context;
    }

    /**
     * Draws a drawable into a new bitmap as large as fits in the given size, keeping its aspect
     * ratio. A drawable without an intrinsic size fills the whole size.
     *
     * @param drawable The drawable to draw.
     * @param maxWidth The largest width of the bitmap.
     * @param maxHeight The largest height of the bitmap.
     * @return The bitmap.
     */
    public static Bitmap createBitmapFromDrawableAndScaleToFit(Drawable drawable, int maxWidth,
            int maxHeight) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            width = maxWidth;
            height = maxHeight;
        } else {
            // For example, a 400 x 800 thumbnail in 540 x 1080 is scaled by 1.35 to 540 x 1080.
            float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
            width = Math.max(1, Math.round(width * scale));
            height = Math.max(1, Math.round(height * scale));
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Gets the pictures that the current skin gives for its own live wallpaper. Blocks while the
     * current skin is looked up, so it must not run on the main thread.
     *
     * @param context The context.
     * @param packageName The package of the live wallpaper.
     * @param maxWidth The largest width of the pictures.
     * @param maxHeight The largest height of the pictures.
     * @return The preview, or null if the live wallpaper is not the current skin's or the skin
     *         gives no home screen picture.
     */
    public static WallpaperPreview getWallpaperPreviewFromSkin(Context context, String packageName,
            int maxWidth, int maxHeight) {
        Resources skinnedResources = HomeApplication.getSkinnedResources();
        if (skinnedResources == null || packageName == null
                || !packageName.equals(ThemeUtils.getCurrentThemePackageName(context))) {
            return null;
        }
        // The app's own values are @null; a skin sets them to give its pictures.
        if (ResourceUtils.isNullResource(skinnedResources,
                R.drawable.live_wallpaper_preview_home_screen)) {
            return null;
        }
        try {
            Bitmap homeScreenBitmap = createBitmapFromDrawableAndScaleToFit(
                    skinnedResources.getDrawable(R.drawable.live_wallpaper_preview_home_screen,
                            null), maxWidth, maxHeight);
            Bitmap lockScreenBitmap = null;
            if (!ResourceUtils.isNullResource(skinnedResources,
                    R.drawable.live_wallpaper_preview_lock_screen)) {
                lockScreenBitmap = createBitmapFromDrawableAndScaleToFit(
                        skinnedResources.getDrawable(R.drawable.live_wallpaper_preview_lock_screen,
                                null), maxWidth, maxHeight);
            }
            return new WallpaperPreview(homeScreenBitmap, lockScreenBitmap);
        } catch (Resources.NotFoundException e) {
            Log.w("LiveWallpaperProvider", "Skin preview not readable " + e.getMessage());
            return null;
        }
    }

    /**
     * Lists every installed live wallpaper, sorted by label. The items carry no bitmaps; their
     * thumbnails are loaded later from {@link CuiGridLiveWallpaperItem#mLiveWallpaperInfo}.
     *
     * @return The live wallpaper items, possibly empty.
     */
    public List<CuiGridWallpaperItem> getAllLiveWallpaperItems() {
        PackageManager packageManager = mContext.getPackageManager();
        List<ResolveInfo> services = packageManager.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        List<CuiGridWallpaperItem> items = new ArrayList<>(services.size());
        for (ResolveInfo resolveInfo : services) {
            WallpaperInfo info;
            try {
                info = new WallpaperInfo(mContext, resolveInfo);
            } catch (XmlPullParserException | IOException e) {
                // A service with broken wallpaper meta-data is left out.
                Log.w("LiveWallpaperProvider", "Skipping live wallpaper "
                        + resolveInfo.serviceInfo.name + " " + e.getMessage());
                continue;
            }
            CharSequence label = info.loadLabel(packageManager);
            CuiGridLabelAndIconResource resource = new CuiGridLabelAndIconResource(null,
                    label != null ? label.toString() : "", null, null);
            ActivityItem item = new ActivityItem(info.getPackageName(), info.getServiceName());
            items.add(new CuiGridLiveWallpaperItem(resource, item, info));
        }
        Collections.sort(items, new Comparator<CuiGridWallpaperItem>() {
            private final Collator mCollator = Collator.getInstance();

            @Override
            public int compare(CuiGridWallpaperItem lhs, CuiGridWallpaperItem rhs) {
                return mCollator.compare(lhs.mResource.getLabel(), rhs.mResource.getLabel());
            }
        });
        return items;
    }
}
