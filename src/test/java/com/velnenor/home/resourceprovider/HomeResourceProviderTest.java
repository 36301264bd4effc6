/*
 * Exercises the badge content provider through the ContentResolver while Robolectric reports
 * MESSAGING_UID as the caller. setUp maps that uid to the MESSAGING package and sets it as the
 * calling uid. grant replaces the package's requested permissions with the given ones, all marked
 * granted, so the test can step from no permission to the insert permission and then to the read
 * permission. Inserts use badge, which fills every column including an image name, and
 * assertRefused compares the exact exception class. Storage is dropped before and after each test,
 * so no badge carries over.
 */
package com.velnenor.home.resourceprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Process;

import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/**
 * Apps set the count badge of their own launcher activities through the badge provider, and
 * holders of the read permission read all badges back.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeResourceProviderTest {

    /**
     * The component the badges are set for; MESSAGING_ACTIVITY is the one entry the provider
     * accepts from this caller.
     */
    private static final String MESSAGING = "com.android.messaging";
    private static final String MESSAGING_ACTIVITY =
            "com.android.messaging.ui.conversationlist.ConversationListActivity";
    private static final int MESSAGING_UID = 10077;

    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Dropping storage before installing apps starts each test with no stored badges, so the
        // later query sees only the row inserted here.
        DeviceApps.dropStorage();
        HomeStart.installApps();
        mResolver = mContext.getContentResolver();
        // The calls come from the messaging app.
        shadowOf(mContext.getPackageManager()).setPackagesForUid(MESSAGING_UID, MESSAGING);
        // Both steps are needed: the uid names no package until setPackagesForUid maps it to
        // MESSAGING.
        ShadowBinder.setCallingUid(MESSAGING_UID);
    }

    @After
    public void tearDown() {
        DeviceApps.dropStorage();
    }

    /**
     * Each call overwrites requestedPermissions, so after the second grant the package holds only
     * the read permission; the flags array is sized to the permission count, with one granted flag
     * each.
     */
    private void grant(String... permissions) {
        PackageInfo info = shadowOf(mContext.getPackageManager())
                .getInternalMutablePackageInfo(MESSAGING);
        info.requestedPermissions = permissions;
        info.requestedPermissionsFlags = new int[permissions.length];
        java.util.Arrays.fill(info.requestedPermissionsFlags,
                PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    /**
     * The count goes in as a String value; "-1" is the input the test expects to be refused with
     * IllegalArgumentException.
     */
    private static ContentValues badge(String packageName, String activityName, String count) {
        ContentValues values = new ContentValues();
        values.put(BadgeProviderContract.COLUMN_PACKAGE_NAME, packageName);
        values.put(BadgeProviderContract.COLUMN_ACTIVITY_NAME, activityName);
        values.put(BadgeProviderContract.COLUMN_BADGE_COUNT, count);
        values.put(BadgeProviderContract.COLUMN_BADGE_IMAGE_RESOURCE_NAME, "badge_star");
        return values;
    }

    /**
     * fail throws AssertionError, an Error and not an Exception, so it escapes the catch, and an
     * accepted insert fails the test instead of being compared with reason.
     */
    private void assertRefused(ContentValues values, Class<? extends Exception> reason) {
        try {
            mResolver.insert(BadgeProviderContract.CONTENT_URI, values);
            fail("accepted " + values);
        } catch (Exception e) {
            assertEquals(reason, e.getClass());
        }
    }

    @Test
    public void appSetsItsOwnBadgeAndReadersSeeIt() {
        // With no granted permission even the package's own activity is refused.
        assertRefused(badge(MESSAGING, MESSAGING_ACTIVITY, "7"), SecurityException.class);

        grant("com.velnenor.home.permission.PROVIDER_INSERT_BADGE");
        // A successful insert returns the provider's base URI itself, not a row URI.
        assertEquals(BadgeProviderContract.CONTENT_URI,
                mResolver.insert(BadgeProviderContract.CONTENT_URI,
                        badge(MESSAGING, MESSAGING_ACTIVITY, "7")));
        // The string "7" reaches the badge manager as the int 7, looked up by an ActivityItem for
        // the same component under the current user.
        assertEquals(7, StorageManager.getBadgeManager(mContext).getBadgeData(new ActivityItem(
                MESSAGING, MESSAGING_ACTIVITY, Process.myUserHandle())).mBadgeCount);

        // Only its own launcher activities, never a negative count.
        assertRefused(badge("com.android.dialer", "com.android.dialer.main.impl.MainActivity",
                "1"), SecurityException.class);
        // Another component of MESSAGING is refused just like another package's activity.
        assertRefused(badge(MESSAGING, "com.android.messaging.Settings", "1"),
                SecurityException.class);
        // A negative count is refused as bad input, with a different exception from the permission
        // cases.
        assertRefused(badge(MESSAGING, MESSAGING_ACTIVITY, "-1"),
                IllegalArgumentException.class);

        // Only the insert permission is held here, and it does not allow reading.
        try {
            mResolver.query(BadgeProviderContract.CONTENT_URI, null, null, null, null);
            fail("read without permission");
        } catch (SecurityException expected) {
            // Reading needs its own permission.
        }
        grant("com.velnenor.home.permission.PROVIDER_READ_BADGE");
        // The cursor holds exactly one row, the one accepted earlier, so none of the refused
        // inserts left anything behind.
        try (Cursor cursor = mResolver.query(BadgeProviderContract.CONTENT_URI, null, null,
                null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(1, cursor.getCount());
            assertEquals(MESSAGING, cursor.getString(cursor.getColumnIndexOrThrow(
                    BadgeProviderContract.COLUMN_PACKAGE_NAME)));
            assertEquals(7, cursor.getInt(cursor.getColumnIndexOrThrow(
                    BadgeProviderContract.COLUMN_BADGE_COUNT)));
            // The image is only taken from the few packages that may send one.
            assertTrue(cursor.isNull(cursor.getColumnIndexOrThrow(
                    BadgeProviderContract.COLUMN_BADGE_IMAGE_RESOURCE_NAME)));
        }
    }
}
