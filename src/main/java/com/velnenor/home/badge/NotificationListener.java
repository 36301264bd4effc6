package com.velnenor.home.badge;

import android.annotation.TargetApi;
import android.app.Notification;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.velnenor.home.badge.dot.NotificationKeyData;
import com.velnenor.home.model.UserPackage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Listens to the notifications of all apps, once the user has granted notification access, and
 * tells the registered listeners about them so that app icons can show notification dots.
 * Callbacks and registration happen on the main thread.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class NotificationListener extends NotificationListenerService {

    /**
     * Told about the notifications that can show a dot.
     */
    public interface NotificationsChangedListener {

        /**
         * @param notifications all notifications that can show a dot now.
         */
        void onNotificationFullRefresh(List<StatusBarNotification> notifications);

        /**
         * @param updated true if the notification can't show a dot (any more), so that its key
         *                is to be dropped.
         */
        void onNotificationPosted(UserPackage userPackage, NotificationKeyData data,
                boolean updated);

        void onNotificationRemoved(UserPackage userPackage, NotificationKeyData data);
    }

    /** The connected service, or null while no service is connected. */
    private static NotificationListener sConnectedInstance;

    private static final List<NotificationsChangedListener> sListeners = new ArrayList<>();

    private final Ranking mTempRanking = new Ranking();

    public static void addNotificationsChangedListener(NotificationsChangedListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    public static void removeNotificationsChangedListener(NotificationsChangedListener listener) {
        sListeners.remove(listener);
    }

    /**
     * Hands all current notifications to the listeners. Does nothing while no service is
     * connected; the connection itself starts with a full refresh.
     */
    public static void doNotificationFullRefresh() {
        NotificationListener instance = sConnectedInstance;
        if (instance != null) {
            instance.notifyFullRefresh();
        }
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        sConnectedInstance = this;
        notifyFullRefresh();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        if (sConnectedInstance == this) {
            sConnectedInstance = null;
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        boolean filteredOut = shouldBeFilteredOut(sbn);
        UserPackage userPackage = new UserPackage(sbn.getPackageName(), sbn.getUser());
        NotificationKeyData data = NotificationKeyData.fromNotification(sbn);
        for (NotificationsChangedListener listener : new ArrayList<>(sListeners)) {
            listener.onNotificationPosted(userPackage, data, filteredOut);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        UserPackage userPackage = new UserPackage(sbn.getPackageName(), sbn.getUser());
        NotificationKeyData data = NotificationKeyData.fromNotification(sbn);
        for (NotificationsChangedListener listener : new ArrayList<>(sListeners)) {
            listener.onNotificationRemoved(userPackage, data);
        }
    }

    private void notifyFullRefresh() {
        StatusBarNotification[] active;
        try {
            active = getActiveNotifications();
        } catch (SecurityException e) {
            // Access was withdrawn while the service was still bound.
            active = null;
        }
        List<StatusBarNotification> notifications = new ArrayList<>();
        if (active != null) {
            for (StatusBarNotification sbn : active) {
                if (!shouldBeFilteredOut(sbn)) {
                    notifications.add(sbn);
                }
            }
        }
        List<StatusBarNotification> result = Collections.unmodifiableList(notifications);
        for (NotificationsChangedListener listener : new ArrayList<>(sListeners)) {
            listener.onNotificationFullRefresh(result);
        }
    }

    /**
     * A notification shows no dot when its channel hides badges, when it only sums up a group
     * (its children show the dots), or when the user can't clear it (ongoing work).
     */
    private boolean shouldBeFilteredOut(StatusBarNotification sbn) {
        RankingMap rankingMap = getCurrentRanking();
        if (rankingMap != null && rankingMap.getRanking(sbn.getKey(), mTempRanking)
                && !mTempRanking.canShowBadge()) {
            return true;
        }
        Notification notification = sbn.getNotification();
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
            return true;
        }
        return !sbn.isClearable();
    }
}
