/*
 * Produces resources for internal-function items. The label comes from the item's own resources,
 * and the icon is drawn from the item's icon resource at the loader's current size and dpi. When
 * no icon can be made, the shared default launcher icon is used and the resource is marked as
 * default. These resources hold nothing in the preloader, so delete, release and update do no real
 * work.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.graphics.Bitmap;

import com.velnenor.home.R;
import com.velnenor.home.bitmap.IconUtilities;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourcePreloader;

/**
 * Loads resource data for internal functions.
 */
public final class InternalFunctionResourceLoader extends IconResourceLoader {

    /**
     * @param context The context.
     */
    public InternalFunctionResourceLoader(Context context) {
        super(context);
    }

    @Override
    public int getLoaderId() {
        return R.id.internal_function_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item, ResourcePreloader preloader) {
        ResourceItem resource = null;
        InternalFunctionItem internalFunctionItem = (InternalFunctionItem) item;
        String label = internalFunctionItem.mContext.getResources()
                .getString(internalFunctionItem.mLabelResourceId);
        int iconResourceId = internalFunctionItem.mIconResourceId;
        Bitmap bitmap = null;
        // A resource id of 0 means the item has no icon, so no drawable is loaded and the default
        // icon is used below.
        if (iconResourceId != 0) {
            IconInfo iconInfo = getIconInfo();
            bitmap = IconUtilities.createIconFromDrawable(context, iconResourceId, iconInfo.dpi, iconInfo.size);
        }
        boolean isDefault = false;
        if (bitmap == null) {
            bitmap = getDefaultIcon();
            isDefault = true;
        }
        resource = new InternalFunctionResource(label, bitmap, isDefault);
        return resource;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Placeholder resource shown while loading, with an empty label and the shared loading
        // icon, flagged as default.
        return new InternalFunctionResource("", getLoadingIcon(), true);
    }

    @Override
    public void resourceSuspended(ResourceItem resource) {
    }

    @Override
    public void resourceUnavailable(ResourceItem resource) {
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource,
            ResourcePreloader preloader) {
        return false;
    }

    @Override
    public boolean releaseResource(boolean itemsChanged, Item item, ResourceItem resource,
            ResourcePreloader preloader) {
        // Nothing is held to release, so the return value just echoes whether the items changed.
        return itemsChanged;
    }

    @Override
    public ResourceItem updateResource(Item item, ResourceItem resource) {
        return resource;
    }

    @Override
    protected Bitmap loadDefaultIcon(IconInfo iconInfo) {
        return IconUtilities.createIconFromDrawable(mContext, R.mipmap.homescreen_application_launcher,
                iconInfo.dpi, iconInfo.size);
    }
}
