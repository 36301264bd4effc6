package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconGenerator;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.ResourceLoader;

/**
 * Utility implementations to avoid boilerplate code in the IconResourceLoader
 * implementations.
 */
public abstract class IconResourceLoader implements ResourceLoader {

    /*
     * Objects accessed under this lock:
     *   mIconInfo
     *   mIconPack
     *   mDefaultBitmap
     *   mLoadingBitmap
     *   mBackPlateIcon
     */
    public final Object mIconLock = new Object();

    /**
     * The <code>Context</code> associated with this icon resource loader.
     */
    protected final Context mContext;

    /**
     * Not guarded by mIconLock. It is built once, on first use in getAdaptiveStyleIcon on O and
     * later.
     */
    private Path mCircularMask;

    /** The icon pack in use. Only read after acquiring {@link #mIconLock}. */
    public IconPack mIconPack;

    /** Info about the current icon.  Only read after acquiring {@link #mIconLock}. */
    public IconInfo mIconInfo;

    /** The default icon used if the real icon is not available. */
    public Bitmap mDefaultBitmap;

    /** An icon shown to the user while the real icon is loading. */
    public Bitmap mLoadingBitmap;

    /** An icon used as background for adaptive icons. */
    public Bitmap mBackPlateIcon;

    private IconGenerator mIconGenerator;

    /**
     * Create an icon resource loader.
     * @param context The context.
     */
    public IconResourceLoader(Context context) {
        super();
        mContext = context;
    }

    /**
     * Load the default icon. This will be called with the icon lock held.
     * @param iconInfo Info about the icon being loaded.
     * @return The default icon.
     */
    protected Bitmap loadDefaultIcon(IconInfo iconInfo) {
        return IconUtilities.getSystemDefaultAppIcon(mContext, iconInfo.dpi, iconInfo.size);
    }

    /**
     * Get the default icon.
     * @return {@link #mDefaultBitmap}, loading it first if it is not currently loaded.
     */
    protected final Bitmap getDefaultIcon() {
        synchronized (mIconLock) {
            if (mDefaultBitmap == null) {
                // Runs with mIconLock held and reads mIconInfo. mIconInfo must be set before the
                // first call, because both loadDefaultIcon implementations shown dereference it.
                // The result is cached until mDefaultBitmap is cleared.
                mDefaultBitmap = loadDefaultIcon(mIconInfo);
            }
            return mDefaultBitmap;
        }
    }

    /**
     * Get the loading promise icon.
     * @return {@link #mLoadingBitmap}, creating it first if it doesn't exist.
     */
    protected final Bitmap getLoadingIcon() {
        synchronized (mIconLock) {
            if (mLoadingBitmap == null) {
                // Needs mIconInfo to be non-null, like the default icon. Created once and reused
                // for every placeholder.
                mLoadingBitmap = IconUtilities.createIconFromDrawable(mContext,
                        R.drawable.default_promise_icon, mIconInfo.dpi, mIconInfo.size);
            }
            return mLoadingBitmap;
        }
    }

    private Bitmap getBackPlateIcon() {
        synchronized (mIconLock) {
            if (mBackPlateIcon == null) {
                mBackPlateIcon = IconUtilities.createIconFromDrawable(mContext,
                        R.drawable.adaptive_icon_backplate, mIconInfo.dpi, mIconInfo.size);
            }
            return mBackPlateIcon;
        }
    }

    /**
     * Get the icon info.
     * @return {@link #mIconInfo}.
     */
    public final IconInfo getIconInfo() {
        synchronized (mIconLock) {
            return mIconInfo;
        }
    }

    /**
     * Get the icon pack.
     * @return {@link #mIconPack}.
     */
    protected final IconPack getIconPack() {
        synchronized (mIconLock) {
            return mIconPack;
        }
    }

    /**
     * Get a (adaptive) icon bitmap.
     * @param icon Drawable of the icon.
     * @param shouldAddBackPlate Should a background plate be added behind the icon,
     *                           only applies on Oreo and later devices.
     * @return The (adaptive) icon bitmap
     */
    final Bitmap getAdaptiveStyleIcon(Drawable icon, boolean shouldAddBackPlate) {
        boolean[] outShape = new boolean[1];
        // Takes one snapshot under the lock, so the whole method uses the same size and normalizer
        // even if mIconInfo is replaced concurrently.
        IconInfo iconInfo = getIconInfo();
        float scale;
        // Before O there is no AdaptiveIconDrawable. The scale is computed without a mask, and
        // shouldAddBackPlate is ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            scale = iconInfo.iconNormalizer.getScale(icon, null, null);
            return IconUtilities.createAdaptiveStyleIconBitmap(mContext, icon, scale, iconInfo.size);
        } else {
            IconNormalizer iconNormalizer = iconInfo.iconNormalizer;
            if (mCircularMask == null) {
                AdaptiveIconDrawable dr = (AdaptiveIconDrawable) mContext.getDrawable(R.drawable.legacy_adaptive_icon);
                // Bounds must be set before getIconMask; here the mask is built at a 1x1 size.
                dr.setBounds(0, 0, 1, 1);
                mCircularMask = dr.getIconMask();
            }
            // Passes a copy so the cached mask is unchanged by whatever getScale does with its
            // path. outShape[0] stays false unless getScale sets it.
            scale = iconNormalizer.getScale(icon, new Path(mCircularMask), outShape);
            Bitmap newIconBitmap = IconUtilities.createAdaptiveStyleIconBitmap(mContext, icon, scale, iconInfo.size);
            // A back plate is added only when the caller asks for one and outShape[0] is still
            // false.
            if (shouldAddBackPlate && !outShape[0]) {
                int size = iconInfo.size;
                if (mIconGenerator == null) {
                    mIconGenerator = new IconGenerator();
                }
                return mIconGenerator.generateIcon(newIconBitmap, getBackPlateIcon(), null, null,
                        size, 0.72f, 0);
            }
            return newIconBitmap;
        }
    }

    /** Information about the currently loaded icon. */
    public static final class IconInfo {
        /** Size of the icon in pixels. */
        public final int size;

        /** Dpi of the icon. */
        public final int dpi;

        /**
         * Package-private; only getAdaptiveStyleIcon reads it.
         */
        final IconNormalizer iconNormalizer;

        /**
         * Create icon info from a size in pixels.
         * @param size Size of the icon in pixels.
         * @param iconNormalizer Normalizer used to scale icons.
         * @see IconUtilities#getAppIconDpi(int)
         */
        public IconInfo(int size, IconNormalizer iconNormalizer) {
            this.size = size;
            // The dpi is derived from the pixel size, so the two always agree for one IconInfo.
            this.dpi = IconUtilities.getAppIconDpi(size);
            this.iconNormalizer = iconNormalizer;
        }
    }
}
