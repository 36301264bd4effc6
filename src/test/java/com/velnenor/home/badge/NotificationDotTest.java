/*
 * Feeds notifications straight into a NotificationListener service and checks the dot badges the
 * badge manager keeps for each app. Dots are looked up per package and user, with an ActivityItem
 * of that package. A recorder listener counts dot changes, so the tests also check how many change
 * events each step fires. Storage is dropped before and after each test, and the badge manager's
 * dot part is registered and unregistered as a notification listener around the service.
 */
package com.velnenor.home.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Context;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification dots: the notification listener service tells the badge manager which apps have
 * notifications, and app icons get a dot for those that can show one.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationDotTest {

    private static final String MESSAGING = "com.android.messaging";

    private Context mContext;
    private NotificationListener mService;
    private BadgeManager mBadgeManager;
    /**
     * Keys of dot changes in the order they were fired; the tests compare its size after each
     * step.
     */
    private final List<UserPackage> mChanged = new ArrayList<>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        DeviceApps.dropStorage();
        mBadgeManager = StorageManager.getBadgeManager(mContext);
        mBadgeManager.addOnBadgeChangeListener(new BadgeManager.OnBadgeChangeListener() {
            @Override
            public void onDotBadgeChanged(UserPackage key) {
                mChanged.add(key);
            }

            @Override
            public void onSonyBadgeChanged(Item key) {
            }
        }, null);
        // As the home screen does when it is shown.
        NotificationListener.addNotificationsChangedListener(mBadgeManager.mDotBadgeManager);
        // Creates the service and runs its creation, so it can be called as the system would.
        mService = Robolectric.setupService(NotificationListener.class);
    }

    @After
    public void tearDown() {
        NotificationListener.removeNotificationsChangedListener(mBadgeManager.mDotBadgeManager);
        DeviceApps.dropStorage();
    }

    /**
     * Builds a notification for the package with the given id and flags; the other fields stay
     * fixed for every call.
     */
    private static StatusBarNotification notification(String packageName, int id, int flags) {
        Notification notification = new Notification();
        notification.flags = flags;
        return new StatusBarNotification(packageName, packageName, id, null, 10001, 0,
                notification, Process.myUserHandle(), null, 0L);
    }

    private BadgeData dot(String packageName, String className) {
        return mBadgeManager.getBadgeData(
                new ActivityItem(packageName, className, Process.myUserHandle()));
    }

    @Test
    public void appsWithNotificationsGetADotUntilTheLastOneIsRemoved() {
        StatusBarNotification first = notification(MESSAGING, 1, 0);
        StatusBarNotification second = notification(MESSAGING, 2, 0);
        mService.onNotificationPosted(first);
        mService.onNotificationPosted(second);
        // Two notifications of one package give one dot, of type 1, and fire only one change.
        assertEquals(1, dot(MESSAGING, "com.android.messaging.Main").mBadgeType);
        assertEquals(1, mChanged.size());
        assertEquals(new UserPackage(MESSAGING, Process.myUserHandle()), mChanged.get(0));

        mService.onNotificationRemoved(first);
        // The dot stays while one notification of the package is still posted.
        assertEquals(1, dot(MESSAGING, "com.android.messaging.Main").mBadgeType);
        mService.onNotificationRemoved(second);
        assertNull(dot(MESSAGING, "com.android.messaging.Main"));
        // Removing the last notification fires the second change.
        assertEquals(2, mChanged.size());

        // A count badge of the app is shown instead of its dot.
        mService.onNotificationPosted(first);
        mBadgeManager.addSonyBadge(BadgeData.createSonyBadge(3, null, MESSAGING,
                "com.android.messaging.Main", Process.myUserHandle()));
        // The count badge's 3 is returned in place of the dot for the same app.
        assertEquals(3, dot(MESSAGING, "com.android.messaging.Main").mBadgeCount);

        // A new connection refreshes the dots from the active notifications, here none.
        mService.onListenerConnected();
        // Reconnecting takes the dot away, so the reposted notification no longer counts.
        assertNull(dot(MESSAGING, "com.android.other.Main"));
        // Four changes in all: the first dot, its removal, the repost of first and the clearing on
        // reconnect.
        assertEquals(4, mChanged.size());
    }

    @Test
    public void ongoingAndGroupSummaryNotificationsShowNoDot() {
        mService.onNotificationPosted(notification("com.android.dialer", 1,
                Notification.FLAG_ONGOING_EVENT));
        mService.onNotificationPosted(notification("com.android.calendar", 2,
                Notification.FLAG_GROUP_SUMMARY));
        assertNull(dot("com.android.dialer", "com.android.dialer.Main"));
        assertNull(dot("com.android.calendar", "com.android.calendar.Main"));
        // Neither notification made a dot, so no change fired.
        assertEquals(0, mChanged.size());

        // A posted notification that can no longer show a dot takes its dot away.
        mService.onNotificationPosted(notification("com.android.dialer", 3, 0));
        // Reposting id 3 with the ongoing flag replaces the plain notification of that id, and the
        // package's dot goes away.
        mService.onNotificationPosted(notification("com.android.dialer", 3,
                Notification.FLAG_ONGOING_EVENT));
        assertNull(dot("com.android.dialer", "com.android.dialer.Main"));
    }
}
