/*
 * Holds what a shortcut needs on screen: its label, its icon bitmap, optional badge data and a
 * bitmap rendered from that badge.
 */
package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.model.ResourceItem;

public final class ShortcutResource implements ResourceItem, IconResource {
    private final String mLabel;
    /**
     * Badge and custom bitmap are mutable because ShortcutResourceLoader.updateResource replaces
     * them when badge data changes. mBitmap stays the same object, though the loader may turn its
     * pixels grayscale.
     */
    public BadgeData mBadge;
    public Bitmap mCustomBitmap;
    public final Bitmap mBitmap;
    private final boolean mIsDefault;

    public ShortcutResource(String label, Bitmap bitmap, boolean isDefault, BadgeData badge, Bitmap customBitmap) {
        mLabel = label;
        mBitmap = bitmap;
        mIsDefault = isDefault;
        mBadge = badge;
        mCustomBitmap = customBitmap;
    }

    @Override
    public final boolean isDefault() {
        return mIsDefault;
    }

    @Override
    public final String getLabel() {
        return mLabel;
    }

    @Override
    public final String getContentDescription() {
        return mLabel;
    }

    @Override
    public final Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    public final BadgeData getBadgeData() {
        return mBadge;
    }
}
