package com.velnenor.home.badge.dot;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/**
 * Holds information from an android notification which displays a dot badge.
 */
public final class NotificationKeyData {
    public final String notificationKey;

    public final String shortcutId;

    /**
     * Mutable and left out of equals and hashCode, so it can change while the object sits in a
     * set.
     */
    public int count;

    private NotificationKeyData(String notificationKey, String shortcutId, int count) {
        this.notificationKey = notificationKey;
        this.shortcutId = shortcutId;
        // Clamped to at least 1, so a notification whose number is 0 or negative still counts
        // once.
        this.count = Math.max(1, count);
    }

    /**
     * Creates a {@link NotificationKeyData} from a {@link StatusBarNotification}.
     *
     * @param sbn The notification that holds information for the displayed dot or counter.
     *
     * @return The parsed data from the provided notification.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationKeyData fromNotification(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        return new NotificationKeyData(sbn.getKey(),
                notification.getShortcutId(),
                notification.number);
    }

    /**
     * Equal keys compare equal even with different counts or shortcut ids. Adding such an instance
     * to a set keeps the earlier one with its older count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NotificationKeyData that = (NotificationKeyData) o;
        // Only the notification key is used here since it identifies the notification.
        return notificationKey.equals(that.notificationKey);
    }

    @Override
    public int hashCode() {
        // See equals() as to why only notification key is used here.
        return notificationKey.hashCode();
    }

    @Override
    public String toString() {
        return "NotificationKeyData{"
                + "notificationKey='"
                + notificationKey
                + '\''
                + ", shortcutId='"
                + shortcutId
                + '\''
                + ", count="
                + count
                + '}';
    }
}
