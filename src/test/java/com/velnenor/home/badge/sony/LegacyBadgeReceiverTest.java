/*
 * Sends the legacy badge broadcast to the app and checks the numeric badges the badge manager and
 * storage keep. Which packages may set a badge, how a bad or negative count is handled, and how
 * the SHOW_MESSAGE extra removes a badge are all taken from these broadcasts. The other tests add
 * badges directly and check removal by package for one user only and the sync that drops badges of
 * apps no longer installed. Each send waits for the main looper and for a task on the
 * SonyBadgeManager executor before the asserts run.
 */
package com.velnenor.home.badge.sony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.storage.StorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The numeric badges that apps send with the legacy badge broadcast: the count reaches the badge
 * manager and the storage, and the broadcast's rules decide who may set one.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyBadgeReceiverTest {

    private static final String MESSAGING = "com.android.messaging";
    private static final String MESSAGING_ACTIVITY =
            "com.android.messaging.ui.conversationlist.ConversationListActivity";

    private Context mContext;

    /**
     * Items whose count badge changed, in order; a repeated count must not add to it.
     */
    private final List<Item> mChanged = new ArrayList<>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        DeviceApps.dropStorage();
        StorageManager.getBadgeManager(mContext).addOnBadgeChangeListener(
                new BadgeManager.OnBadgeChangeListener() {
                    @Override
                    public void onDotBadgeChanged(UserPackage key) {
                    }

                    @Override
                    public void onSonyBadgeChanged(Item key) {
                        mChanged.add(key);
                    }
                }, null);
    }

    @After
    public void tearDown() {
        DeviceApps.dropStorage();
    }

    private void send(String packageName, String activityName, String message,
            Boolean showMessage) throws InterruptedException {
        Intent intent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE")
                .putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME", packageName)
                .putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME", activityName)
                .putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE", message);
        // The extra is left out when null, so the receiver's default for a missing SHOW_MESSAGE is
        // what gets tested.
        if (showMessage != null) {
            intent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", showMessage);
        }
        mContext.sendBroadcast(intent);
        // Runs the receiver on the main looper; a countdown is then queued on the badge executor,
        // and the send fails if it has not run within 10 seconds.
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch latch = new CountDownLatch(1);
        SonyBadgeManager.getExecutor().execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));
    }

    private BadgeData badge(String packageName, String activityName) {
        return StorageManager.getBadgeManager(mContext).getBadgeData(
                new ActivityItem(packageName, activityName, Process.myUserHandle()));
    }

    @Test
    public void broadcastCountIsShownStoredAndRemoved() throws Exception {
        send(MESSAGING, MESSAGING_ACTIVITY, "4", null);
        BadgeData badge = badge(MESSAGING, MESSAGING_ACTIVITY);
        // Broadcast badges are type 0 and hold the parsed count.
        assertEquals(0, badge.mBadgeType);
        assertEquals(4, badge.mBadgeCount);
        assertEquals(1, mChanged.size());
        assertEquals("4", BadgeManager.getBadgeTextFromCountLocalized(mContext,
                badge.mBadgeCount));

        // The same count again changes nothing.
        send(MESSAGING, MESSAGING_ACTIVITY, "4", true);
        assertEquals(1, mChanged.size());

        // The badge is kept for the next start of the home screen.
        DeviceApps.dropStorage();
        SonyBadgeManager sonyBadges = StorageManager.getBadgeManager(mContext).mSonyBadgeManager;
        sonyBadges.readFromStorage();
        assertEquals(4, badge(MESSAGING, MESSAGING_ACTIVITY).mBadgeCount);

        // showMessage false removes the badge from the manager and from storage.
        send(MESSAGING, MESSAGING_ACTIVITY, "4", false);
        assertNull(badge(MESSAGING, MESSAGING_ACTIVITY));
        assertTrue(StorageManager.getStorage(mContext).getBadges().isEmpty());
    }

    @Test
    public void onlyAllowedPackagesMaySetABadgeAndCountsAreNeverNegative() throws Exception {
        // Legacy support alone is not enough on this Android version.
        send("com.android.email", "com.android.email.Inbox", "2", null);
        assertNull(badge("com.android.email", "com.android.email.Inbox"));
        send("com.example.notes", "com.example.notes.NotesActivity", "2", null);
        assertNull(badge("com.example.notes", "com.example.notes.NotesActivity"));
        // A missing package name is also ignored, so no change has fired at all.
        send(null, "com.example.notes.NotesActivity", "2", null);
        assertTrue(mChanged.isEmpty());

        send("com.velnenor.hometest", "com.velnenor.hometest.Main", "12", null);
        // The test's own package is allowed and its count of 12 is kept.
        assertEquals(12, badge("com.velnenor.hometest", "com.velnenor.hometest.Main").mBadgeCount);

        send(MESSAGING, MESSAGING_ACTIVITY, "3", null);
        // A negative count takes away the badge of 3 rather than storing -3.
        send(MESSAGING, MESSAGING_ACTIVITY, "-3", null);
        assertNull(badge(MESSAGING, MESSAGING_ACTIVITY));
        // A count that is not a number leaves no badge either.
        send(MESSAGING, MESSAGING_ACTIVITY, "many", null);
        assertNull(badge(MESSAGING, MESSAGING_ACTIVITY));
    }

    @Test
    public void removingAPackageRemovesOnlyItsBadgesOfThisUser() throws Exception {
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);
        // getUserHandleForUid takes the user from the uid divided by 100000, so this uid gives
        // user 10.
        UserHandle otherUser = UserHandle.getUserHandleForUid(10 * 100000 + 1000);
        badgeManager.addSonyBadge(BadgeData.createSonyBadge(2, null, MESSAGING,
                MESSAGING_ACTIVITY, Process.myUserHandle()));
        badgeManager.addSonyBadge(BadgeData.createSonyBadge(5, null, MESSAGING,
                MESSAGING_ACTIVITY, otherUser));
        badgeManager.addSonyBadge(BadgeData.createSonyBadge(1, null, "com.android.dialer",
                "com.android.dialer.Main", Process.myUserHandle()));

        // Removes by package name for the current user only: the other user's 5 and the dialer's 1
        // stay.
        badgeManager.mSonyBadgeManager.removeBadge(MESSAGING);
        assertNull(badge(MESSAGING, MESSAGING_ACTIVITY));
        assertEquals(5, badgeManager.getBadgeData(new ActivityItem(MESSAGING,
                MESSAGING_ACTIVITY, otherUser)).mBadgeCount);
        assertEquals(1, badge("com.android.dialer", "com.android.dialer.Main").mBadgeCount);
    }
    @Test
    public void badgesOfAppsThatAreGoneAreDroppedOnSync() throws Exception {
        // Installs the default apps; the unlock broadcast then starts the package handler, which
        // is waited on until it reports itself initialized.
        HomeStart.installApps();
        HomeApplication application = (HomeApplication) mContext;
        application.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        PackageHandler packageHandler = application.mPackageHandler;
        HomeStart.waitFor(() -> packageHandler.mInitialized.get());
        BadgeManager badgeManager = StorageManager.getBadgeManager(mContext);
        badgeManager.addSonyBadge(BadgeData.createSonyBadge(2, null, MESSAGING,
                MESSAGING_ACTIVITY, Process.myUserHandle()));
        badgeManager.addSonyBadge(BadgeData.createSonyBadge(3, null, "com.example.gone",
                "com.example.gone.Main", Process.myUserHandle()));

        List<ActivityItem> removed = new ArrayList<>();
        // Sync checks the badges against the package handler's apps and puts the items it drops
        // into removed.
        badgeManager.mSonyBadgeManager.sync(packageHandler, removed);
        CountDownLatch latch = new CountDownLatch(1);
        SonyBadgeManager.getExecutor().execute(latch::countDown);
        assertTrue(latch.await(10, TimeUnit.SECONDS));

        assertEquals(1, removed.size());
        assertNull(badge("com.example.gone", "com.example.gone.Main"));
        // The installed messaging app keeps its 2, and storage is left with that one badge.
        assertEquals(2, badge(MESSAGING, MESSAGING_ACTIVITY).mBadgeCount);
        assertEquals(1, StorageManager.getStorage(mContext).getBadges().size());
    }
}
