package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.model.ResourceItem;

/**
 * A resource representing the data of an activity, as loaded by the ActivityResourceLoader.
 */
public final class ActivityResource implements ResourceItem, IconResource {
    /** The label. */
    private final String mLabel;
    /** The content description. */
    private final String mContentDescription;
    /** The icon bitmap. */
    public final Bitmap mBitmap;
    /** If the loaded bitmap is the default icon, this is true, otherwise false. */
    private final boolean mIsDefault;
    /** Badge data to apply to this resource, if any. */
    public BadgeData mBadge;
    /** The badge bitmap to apply to this resource, if any, only valid if mBadge is non-null. */
    public Bitmap mBadgeBitmap;

    /**
     * Construct an activity resource.
     * @param label The resource label.
     * @param contentDescription The resource content description.
     * @param bitmap The icon bitmap.
     * @param badge The badge data to apply to the icon.
     * @param badgeBitmap The badge bitmap to apply to the icon.
     * @param isDefault This value indicates that the resource is the default resource for the
     *                  corresponding resource loader.
     */
    public ActivityResource(String label, String contentDescription, Bitmap bitmap, BadgeData badge,
            Bitmap badgeBitmap, boolean isDefault) {
        // mBadge and mBadgeBitmap stay non-final so updateResource can swap in fresh badge data on
        // this same object without reloading the icon.
        mLabel = label;
        mContentDescription = contentDescription;
        mBitmap = bitmap;
        mBadge = badge;
        // badgeBitmap may be null even when badge is not, when the badge names no drawable or its
        // drawable fails to load.
        mBadgeBitmap = badgeBitmap;
        // true marks the loading or fallback icon. The loader never grays out such a resource.
        mIsDefault = isDefault;
    }

    @Override
    public BadgeData getBadgeData() {
        return mBadge;
    }

    @Override
    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public String getContentDescription() {
        return mContentDescription;
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public boolean isDefault() {
        return mIsDefault;
    }

}
