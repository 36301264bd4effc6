package com.velnenor.home.resourceprovider;

import android.net.Uri;

/**
 * The names of the badge provider ({@link HomeResourceProvider}): its URI and the columns of its
 * badge table.
 */
public final class BadgeProviderContract {

    /** The authority of the provider. */
    public static final String AUTHORITY = "com.velnenor.home.resourceprovider";

    /** The badge table, for inserting and querying badges. */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/badge");

    /** The package of the badged activity. */
    public static final String COLUMN_PACKAGE_NAME = "package_name";

    /** The class of the badged activity. */
    public static final String COLUMN_ACTIVITY_NAME = "activity_name";

    /** The count shown on the badge. */
    public static final String COLUMN_BADGE_COUNT = "badge_count";

    /** The name of a drawable in the badged package to show on the badge, optional. */
    public static final String COLUMN_BADGE_IMAGE_RESOURCE_NAME = "badge_image_resource_name";

    private BadgeProviderContract() {
    }
}
