/*
 * Holds the label, bitmap and progress value for an app whose install is still pending.
 */
package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.model.ResourceItem;

public final class PromiseResource implements ResourceItem, IconResource {

    private final String mLabel;
    /**
     * Not final because PromiseResourceLoader.updateResource overwrites it in place with the
     * session's latest progress.
     */
    public float mProgress;
    public final Bitmap mBitmap;
    private final boolean mIsLoading;

    public PromiseResource(String label, Bitmap bitmap, float progress, boolean loading) {
        mLabel = label;
        mBitmap = bitmap;
        mProgress = progress;
        mIsLoading = loading;
    }

    /**
     * True only for the loading placeholder made by PromiseResourceLoader.getDefaultResource.
     */
    public final boolean isDefault() {
        return mIsLoading;
    }

    public final BadgeData getBadgeData() {
        return null;
    }

    public final Bitmap getBitmap() {
        return mBitmap;
    }

    public final String getLabel() {
        return mLabel;
    }

    public final String getContentDescription() {
        return mLabel;
    }
}
