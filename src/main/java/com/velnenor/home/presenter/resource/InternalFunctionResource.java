package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.model.ResourceItem;

/**
 * Resource representing an internal function item.
 */
public final class InternalFunctionResource implements ResourceItem, IconResource {

    private final String mLabel;
    /**
     * Public but final, so the bitmap is fixed once the resource is constructed.
     */
    public final Bitmap mBitmap;
    private final boolean mIsDefault;

    /**
     * @param label The resource's label.
     * @param bitmap The icon for the resource.
     * @param isDefault If this is the default icon for the resource.
     */
    public InternalFunctionResource(String label, Bitmap bitmap, boolean isDefault) {
        mLabel = label;
        mBitmap = bitmap;
        mIsDefault = isDefault;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

    @Override
    public BadgeData getBadgeData() {
        // Internal functions never carry a badge.
        return null;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public String getContentDescription() {
        // Same text as the label. It is empty for the loading placeholder made by
        // InternalFunctionResourceLoader.getDefaultResource.
        return mLabel;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }
}
