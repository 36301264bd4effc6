package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.iconpacks.IconPack;
import com.velnenor.home.model.ResourceLoader;

/**
 * Base class for IconResourceLoaders that keeps track of and manages the needed resources to
 * load icons and labels.
 */
public abstract class IconLabelResourceLoader implements ResourceLoader {
    /*
     * Lock must be held when accessing or mutating the icon info, icon pack and cached bitmaps.
     */
    private final Object mIconLock = new Object();

    /**
     * Reference to the context.
     */
    protected final Context mContext;

    /**
     * Null until setIconSize is called. The icon getters pass it straight to the load methods,
     * which read its fields, so setIconSize must be called before getDefaultIcon or
     * getLoadingIcon.
     */
    private IconInfo mIconInfo;
    /**
     * Both bitmaps are built lazily from mIconInfo and cleared on every size change, so the next
     * getter call rebuilds them at the new size.
     */
    private Bitmap mDefaultBitmap;
    private Bitmap mLoadingBitmap;
    private IconPack mIconPack;

    /**
     * @param context the GUI context.
     */
    public IconLabelResourceLoader(Context context) {
        mContext = context;
    }

    /**
     * Set default icon size to use.
     *
     * @param defaultIconSize default icon size in pixels.
     */
    public void setIconSize(int defaultIconSize) {
        synchronized (mIconLock) {
            // The cached bitmaps were built for the old size. Dropping them under the same lock
            // means a getter can never return an icon of the wrong size.
            mIconInfo = new IconInfo(defaultIconSize);
            mLoadingBitmap = null;
            mDefaultBitmap = null;
        }
    }

    public IconInfo getIconInfo() {
        synchronized (mIconLock) {
            return mIconInfo;
        }
    }

    /**
     * Specify which IconPack that should be used.
     *
     * @param pack the IconPack to use.
     */
    public void setIconPack(IconPack pack) {
        synchronized (mIconLock) {
            mIconPack = pack;
        }
    }

    /**
     * @return the IconPack to use.
     */
    protected IconPack getIconPack() {
        synchronized (mIconLock) {
            return mIconPack;
        }
    }

    /**
     * @return the default icon to use.
     */
    protected Bitmap getDefaultIcon() {
        synchronized (mIconLock) {
            if (mDefaultBitmap == null) {
                // The bitmap loads while the lock is held, so concurrent callers wait for this one
                // bitmap instead of each building their own.
                mDefaultBitmap = loadDefaultIcon(mIconInfo);
            }
            return mDefaultBitmap;
        }
    }

    /**
     * Load the default icon.
     *
     * @param iconInfo the icon config to use.
     * @return the default bitmap.
     */
    protected Bitmap loadDefaultIcon(IconInfo iconInfo) {
        return IconUtilities.getSystemDefaultAppIcon(mContext, iconInfo.dpi, iconInfo.size);
    }

    /**
     * @return the loading icon to use.
     */
    protected Bitmap getLoadingIcon() {
        synchronized (mIconLock) {
            if (mLoadingBitmap == null) {
                mLoadingBitmap = loadLoadingIcon(mIconInfo);
            }
            return mLoadingBitmap;
        }
    }

    /**
     * Load loading icon.
     *
     * @param iconInfo the icon config to use.
     * @return the loading bitmap.
     */
    protected Bitmap loadLoadingIcon(IconInfo iconInfo) {
        return IconUtilities.createIconFromDrawable(
                mContext, R.drawable.home_application_loading, iconInfo.dpi, iconInfo.size);
    }

    /**
     * Class holding icon info.
     */
    public static class IconInfo {

        public final int size;
        public final int dpi;

        /**
         * @param size the default icon size in pixels.
         */
        public IconInfo(int size) {
            this.size = size;
            // The dpi is derived once from the size, so every bitmap built from this info uses a
            // matching size and dpi pair.
            dpi = IconUtilities.getAppIconDpi(size);
        }

    }
}
