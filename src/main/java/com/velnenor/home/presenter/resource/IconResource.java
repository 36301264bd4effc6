package com.velnenor.home.presenter.resource;

import android.graphics.Bitmap;

import com.velnenor.home.badge.BadgeData;

/**
 * A resource that is shown as an icon with a label, and may carry a notification badge.
 */
public interface IconResource {

    /**
     * @return The label shown under the icon.
     */
    String getLabel();

    /**
     * @return The icon bitmap.
     */
    Bitmap getBitmap();

    /**
     * @return The badge data, or null if the icon has no badge.
     */
    BadgeData getBadgeData();
}
