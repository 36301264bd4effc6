/*
 * Produces icon resources for apps that are still being installed, reading the install session
 * through the package installer handler by the promise's session id. getResource builds the real
 * resource from the session's label, icon and current progress, with the icon run through adaptive
 * styling and then the promise recolouring. Without a session it falls back to an empty label,
 * zero progress and the default icon. updateResource later only copies the session's progress into
 * an existing resource, and getDefaultResource supplies a loading placeholder until the real one
 * is loaded.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;

import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseBase;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.settings.UserSettings;

public final class PromiseResourceLoader extends IconResourceLoader {

    private final PackageInstallerHandler mPackageInstallerHandler;
    private final UserSettings mUserSettings;

    public PromiseResourceLoader(Context context, PackageHandler packageHandler, UserSettings userSettings) {
        super(context);
        mPackageInstallerHandler = packageHandler.mPackageInstallerHandler;
        mUserSettings = userSettings;
    }

    /**
     * Draws the source icon into a new ARGB_8888 bitmap of the same size through a
     * LightingColorFilter at alpha 230 of 255. SRC mode writes the filtered pixels straight over
     * the transparent target instead of blending, and the source bitmap is left unchanged.
     */
    private static Bitmap createPromiseIconBitmap(Bitmap bitmap) {
        Bitmap background = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(background);
        Paint p = new Paint();
        p.setColorFilter(new LightingColorFilter(0x5F5F5F, 0x1F1F1F));
        p.setAlpha(230);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        canvas.drawBitmap(bitmap, 0, 0, p);
        return background;
    }

    @Override
    public final ResourceItem getDefaultResource(Context context, Item item) {
        return new PromiseResource("", getLoadingIcon(), 0.0f, true);
    }

    @Override
    public final void resourceUnavailable(ResourceItem resourceItem) {
    }

    @Override
    public final void resourceSuspended(ResourceItem resourceItem) {
    }

    @Override
    public final ResourceItem updateResource(Item item, ResourceItem resourceItem) {
        // Other item or resource types pass through untouched, and if the session is gone the
        // previous progress is kept.
        if ((item instanceof PromiseBase)
                && (resourceItem instanceof PromiseResource)) {
            PromiseBase promise = (PromiseBase) item;
            PackageInstallerHandler.InstallSession session
                    = mPackageInstallerHandler.getInstallSession(promise.mSessionId);
            PromiseResource promiseResource = (PromiseResource) resourceItem;
            if (session != null) {
                promiseResource.mProgress = session.mProgress;
            }
        }
        return resourceItem;
    }

    @Override
    public final boolean deleteResource(Item item, ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        return true;
    }

    @Override
    public final ResourceItem getResource(Context context, Item item, ResourcePreloader resourcePreloader) {
        Bitmap bitmap;
        String label;
        float progress;
        // The cast assumes every item routed to this loader is a PromiseBase; any other type
        // throws ClassCastException.
        PromiseBase promise = (PromiseBase) item;
        PackageInstallerHandler.InstallSession session
                = mPackageInstallerHandler.getInstallSession(promise.mSessionId);
        if (session != null) {
            // Widget promises use a fixed install label from resources instead of the app label.
            if (promise instanceof PromiseWidgetItem) {
                label = context.getString(R.string.home_promise_widget_install_label);
            } else {
                label = session.mSessionInfo.getAppLabel().toString();
            }
            bitmap = session.mSessionInfo.getAppIcon();
            progress = session.mProgress;
        } else {
            bitmap = null;
            label = "";
            progress = 0.0f;
        }
        // Whatever the source, the result is built with loading false, so a resource made without
        // a session still reports isDefault false.
        if (bitmap != null) {
            bitmap = createPromiseIconBitmap(getAdaptiveStyleIcon(new BitmapDrawable(mContext.getResources(), bitmap), UserSettings.shouldAddBackPlate()));
        } else {
            bitmap = getDefaultIcon();
        }
        return new PromiseResource(label, bitmap, progress, false);
    }

    /**
     * The default icon gets the same promise recolouring as session icons, rendered at the dpi and
     * size from the icon info.
     */
    @Override
    protected final Bitmap loadDefaultIcon(IconInfo iconInfo) {
        return createPromiseIconBitmap(IconUtilities.createIconFromDrawable(mContext,
                R.drawable.default_promise_icon,
                iconInfo.dpi,
                iconInfo.size));
    }

    @Override
    public final boolean releaseResource(boolean cacheUpdated, Item item, ResourceItem resourceItem, ResourcePreloader resourcePreloader) {
        return cacheUpdated;
    }

    @Override
    public final int getLoaderId() {
        return R.id.promise_resource_loader;
    }
}
