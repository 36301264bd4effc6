package com.velnenor.home.shortcut;

import android.content.pm.ShortcutInfo;

import com.velnenor.home.badge.NotificationData;
import com.velnenor.home.data.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * What the app menu of an item shows: the app's shortcuts and its notifications.
 */
public final class AppContextMenuModel {

    /** Shortcuts shown when the app has no notifications. */
    private static final int MAX_SHORTCUTS = 4;

    /** Shortcuts shown below notifications, which take the room of the others. */
    private static final int MAX_SHORTCUTS_WITH_NOTIFICATIONS = 2;

    /** The item the menu belongs to. */
    final Item mItem;

    /** The app's shortcuts, in the order they are shown. */
    final List<ShortcutInfo> mShortcutInfoList = new ArrayList<>();

    /** The app's notifications, newest first. */
    final List<NotificationData> mNotificationDataList = new ArrayList<>();

    AppContextMenuModel(Item item, List<ShortcutInfo> shortcuts) {
        mItem = item;
        if (shortcuts != null) {
            mShortcutInfoList.addAll(shortcuts);
        }
    }

    /**
     * @return How many shortcuts the menu shows.
     */
    public int getMaximumNumberOfShortcuts() {
        int max = hasNotifications() ? MAX_SHORTCUTS_WITH_NOTIFICATIONS : MAX_SHORTCUTS;
        return Math.min(max, mShortcutInfoList.size());
    }

    public boolean hasShortcuts() {
        return !mShortcutInfoList.isEmpty();
    }

    public boolean hasNotifications() {
        return !mNotificationDataList.isEmpty();
    }

    /**
     * @return The number of events that all notifications stand for; a notification counts at
     *         least once.
     */
    public int getTotalNumberOfNotificationEvents() {
        int total = 0;
        for (NotificationData data : mNotificationDataList) {
            total += Math.max(1, data.numberOfEvents);
        }
        return total;
    }

    /**
     * @return The color of the newest notification.
     */
    public int getNotificationColor() {
        return getNotificationData().color;
    }

    /**
     * @return The newest notification, which is the one shown.
     */
    public NotificationData getNotificationData() {
        checkNotificationIndex(0);
        return mNotificationDataList.get(0);
    }

    /**
     * @throws IndexOutOfBoundsException If there is no notification at the index.
     */
    public void checkNotificationIndex(int index) {
        if (index < 0 || index >= mNotificationDataList.size()) {
            throw new IndexOutOfBoundsException("No notification " + index + " of "
                    + mNotificationDataList.size());
        }
    }

    /**
     * Replaces the notifications.
     *
     * @param notifications The notifications, newest first.
     */
    void setNotifications(List<NotificationData> notifications) {
        mNotificationDataList.clear();
        mNotificationDataList.addAll(notifications);
    }

    /**
     * Removes a notification.
     *
     * @return True if the model held it.
     */
    boolean removeNotification(String key) {
        for (int i = 0; i < mNotificationDataList.size(); i++) {
            if (mNotificationDataList.get(i).key.equals(key)) {
                mNotificationDataList.remove(i);
                return true;
            }
        }
        return false;
    }
}
