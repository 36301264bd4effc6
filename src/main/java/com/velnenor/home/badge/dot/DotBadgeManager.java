/*
 * Tracks which user packages have active notifications and turns that into dot badges for items.
 * The three notification callbacks rebuild or edit mNotificationDots while holding its lock.
 * getBadgeData builds one BadgeData per item on demand and caches it in mDotBadgeMap; those cached
 * badges are dropped when their package loses its last notification key, or on a full refresh. The
 * listener fires only when a package's key set is created or emptied, not when keys are added to
 * or removed from a set that stays non-empty.
 */
package com.velnenor.home.badge.dot;

import android.os.UserHandle;
import android.service.notification.StatusBarNotification;
import android.support.v4.util.ArraySet;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.NotificationListener;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.UserPackage;
import com.velnenor.home.util.CompatUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Handles dot badges that are added to item icons.
 */
public final class DotBadgeManager implements NotificationListener.NotificationsChangedListener {

    private final Listener mListener;

    /**
     * Per-item cache of badges built by getBadgeData, so later lookups skip the scan of
     * mNotificationDots.
     */
    private final ConcurrentMap<Item, BadgeData> mDotBadgeMap = new ConcurrentHashMap<>();

    /**
     * Maps an {@link UserPackage} to notification data, which in turn is used to determine if any
     * dot badges should be added to the {@link Item} with the provided {@link UserPackage}.
     */
    public final Map<UserPackage, Set<NotificationKeyData>> mNotificationDots =
            Collections.synchronizedMap(new HashMap<UserPackage,
                                        Set<NotificationKeyData>>());

    public interface Listener {
        void onDotBadgeChanged(UserPackage userPackage);
    }

    public DotBadgeManager(Listener listener) {
        mListener = listener;
    }

    /**
     * Returns true only when the package had no set yet, meaning its dot just appeared. Adding to
     * an existing set returns false, and so does a repeated key, because NotificationKeyData
     * equality compares only the notification key.
     */
    private boolean addNotificationKeyData(UserPackage userPackage, NotificationKeyData data) {
        synchronized (mNotificationDots) {
            boolean added = false;
            Set<NotificationKeyData> notificationKeyDataList = mNotificationDots.get(userPackage);
            if (notificationKeyDataList == null) {
                notificationKeyDataList = new ArraySet<>();
                mNotificationDots.put(userPackage, notificationKeyDataList);
                added = true;
            }
            notificationKeyDataList.add(data);
            return added;
        }
    }

    /**
     * Returns true only when this removal empties the package's set. In that case the package
     * entry and every cached badge for an item with the same package name and user are dropped, so
     * the next getBadgeData call rescans. An unknown package returns false.
     */
    private boolean removeNotificationKeyData(UserPackage userPackage, NotificationKeyData data) {
        synchronized (mNotificationDots) {
            boolean removed = false;
            Set<NotificationKeyData> notificationKeyDataList = mNotificationDots.get(userPackage);
            if (notificationKeyDataList != null) {
                notificationKeyDataList.remove(data);
                if (notificationKeyDataList.isEmpty()) {
                    mNotificationDots.remove(userPackage);
                    // ConcurrentHashMap key-set iterators allow removal during iteration and do
                    // not fail on concurrent updates.
                    Iterator<Item> iterator = mDotBadgeMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        Item item = iterator.next();
                        if (userPackage.equals(item.getPackageName(), item.getUser())) {
                            iterator.remove();
                        }
                    }
                    removed = true;
                }
            }
            return removed;
        }
    }

    /**
     * Reads a dot {@link BadgeData} based on an {@link Item}.
     *
     * @param item The {@link Item} to use when fetching dot badge data.
     *
     * @return the dot badge data, or {@code null} if no dot is currently active.
     */
    public BadgeData getBadgeData(Item item) {
        // Dots are only produced on Android O and later; earlier versions always get null.
        if (!CompatUtils.hasOreoOrHigher()) {
            return null;
        }

        if (item == null) {
            return null;
        }

        BadgeData badgeData = mDotBadgeMap.get(item);
        if (badgeData != null) {
            return badgeData;
        }

        // On a cache miss, the keys are scanned linearly for a matching package name and user. The
        // badge built has count 1 and no extra data, and it is cached before returning.
        synchronized (mNotificationDots) {
            for (UserPackage userPackage : mNotificationDots.keySet()) {
                if (userPackage.equals(item.getPackageName(), item.getUser())) {
                    String packageName = item.getPackageName();
                    UserHandle user = item.getUser();
                    badgeData = new BadgeData(1, 0, null, packageName,
                            null, user);
                    mDotBadgeMap.put(item, badgeData);
                    return badgeData;
                }
            }
            return null;
        }
    }

    @Override
    public void onNotificationFullRefresh(List<StatusBarNotification> notifications) {
        if (notifications == null) {
            return;
        }

        // The lock is held across the clear and the rebuild, so other code that synchronizes on
        // mNotificationDots waits until the map is complete.
        synchronized (mNotificationDots) {
            // Copy the keys to know which user packages have changed.
            Set<UserPackage> before = new ArraySet<>(mNotificationDots.keySet());

            mNotificationDots.clear();
            mDotBadgeMap.clear();

            for (StatusBarNotification sbn : notifications) {
                addNotificationKeyData(new UserPackage(
                                sbn.getPackageName(),
                                sbn.getUser()),
                        NotificationKeyData.fromNotification(sbn));
            }

            // after is a live key view. For example, before {A,B} and after {B,C} notify A, then
            // C. B is not notified even if its keys changed.
            Set<UserPackage> after = mNotificationDots.keySet();
            for (UserPackage userPackage : before) {
                if (!after.contains(userPackage)) {
                    mListener.onDotBadgeChanged(userPackage);
                }
            }
            for (UserPackage userPackage : after) {
                if (!before.contains(userPackage)) {
                    mListener.onDotBadgeChanged(userPackage);
                }
            }
        }
    }

    @Override
    public void onNotificationPosted(UserPackage userPackage, NotificationKeyData data,
            boolean updated) {
        // With updated true the key is removed, otherwise it is added. Either way the listener
        // fires only if the package's set was just emptied or created.
        if (updated) {
            if (removeNotificationKeyData(userPackage, data)) {
                mListener.onDotBadgeChanged(userPackage);
            }
        } else {
            if (addNotificationKeyData(userPackage, data)) {
                mListener.onDotBadgeChanged(userPackage);
            }
        }
    }

    @Override
    public void onNotificationRemoved(UserPackage userPackage, NotificationKeyData data) {
        if (removeNotificationKeyData(userPackage, data)) {
            mListener.onDotBadgeChanged(userPackage);
        }
    }
}
