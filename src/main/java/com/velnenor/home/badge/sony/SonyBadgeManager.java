package com.velnenor.home.badge.sony;

import android.os.AsyncTask;
import android.os.UserHandle;

import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.storage.Storage;
import com.velnenor.home.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class used to manage Sony Xperia badges (AKA legacy numerical badges).
 */
public final class SonyBadgeManager {

    private final Storage mStorage;

    private final Listener mListener;

    /**
     * Set once storage has been loaded into mBadgeMap. Loading is lazy, on first use.
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);

    private final ConcurrentMap<Item, BadgeData> mBadgeMap = new ConcurrentHashMap<>();

    /**
     * Single thread shared with LegacyBadgeReceiver, so badge storage writes run one at a time in
     * submission order.
     */
    private static final Executor sBadgeExecutor =
            ThreadUtils.createTimeOutSingleThreadExecutor("badge");

    public interface Listener {
        void onSonyBadgeChanged(Item item);
    }

    public SonyBadgeManager(Storage storage, Listener listener) {
        mStorage = storage;
        mListener = listener;
    }

    public static Executor getExecutor() {
        return sBadgeExecutor;
    }

    /**
     * Will compare old badge data with new badge data, if they differ the new badge data is
     * stored in {@link #mBadgeMap} and an update will be triggered via the provided
     * {@link Listener}.
     *
     * @param newBadge The new badge data to process.
     * @return {@code true} if the badge data changed, otherwise {@code false}.
     */
    public synchronized boolean addOrRemoveBadge(BadgeData newBadge) {
        // Stored badges are loaded first, so the comparison below sees what is persisted.
        if (!mIsInitialized.get()) {
            readFromStorage();
        }
        ActivityItem activityItem = new ActivityItem(
                newBadge.mPackageName, newBadge.mActivityName, newBadge.mUser);

        BadgeData currentBadge = getBadgeData(activityItem);
        if (!Objects.equals(newBadge, currentBadge)) {
            // A count of 0 or less means no badge: it is removed from both the map and storage.
            if (newBadge.mBadgeCount > 0) {
                mBadgeMap.put(activityItem, newBadge);
                mStorage.insertBadge(newBadge);
            } else {
                mBadgeMap.remove(activityItem);
                mStorage.deleteBadge(activityItem.mPackageName, activityItem.mClassName);
            }
            // The listener fires on every change, including a removal.
            mListener.onSonyBadgeChanged(activityItem);
            return true;
        }
        return false;
    }

    /**
     * Reads a Sony badge {@link BadgeData} based on an {@link Item}.
     *
     * @param item The {@link Item} to use when fetching Sony badge data.
     * @return the Sony badge data, or {@code null} if no badge is currently active.
     */
    public BadgeData getBadgeData(Item item) {
        return mBadgeMap.get(item);
    }

    public synchronized void readFromStorage() {
        // Checked again under the lock so concurrent callers read storage only once.
        if (!mIsInitialized.get()) {
            Map<Item, BadgeData> badges = mStorage.getBadges();
            mBadgeMap.putAll(badges);
            mIsInitialized.set(true);
        }
    }

    /**
     * Removes and notifies unconditionally, even when no badge existed for the item.
     */
    public synchronized void removeBadge(Item item) {
        mBadgeMap.remove(item);
        mStorage.deleteBadge(item.getPackageName(), item.getClassName());
        mListener.onSonyBadgeChanged(item);
    }

    /**
     * Remove the legacy icon badge (the red circle counter on the top right of
     * application icons, displaying number of unread messages etc.) for the
     * associated package name of the current user.
     *
     * @param packageName The name of the package associated with the badge to remove.
     */
    public synchronized void removeBadge(String packageName) {
        UserHandle myUser = android.os.Process.myUserHandle();
        Iterator<Item> iterator = mBadgeMap.keySet().iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (!(item instanceof ActivityItem)) {
                continue;
            }
            // Only ActivityItem keys of this process's user are removed. Badges of other users
            // stay.
            if (!item.getPackageName().equals(packageName) || !myUser.equals(item.getUser())) {
                continue;
            }
            iterator.remove();
            mStorage.deleteBadge(item.getPackageName(), item.getClassName());
            mListener.onSonyBadgeChanged(item);
        }
    }

    /**
     * Unlike removeBadge(String), this removes ActivityItem badges of every user.
     */
    public synchronized void removeBadges() {
        Iterator<Item> iterator = mBadgeMap.keySet().iterator();
        while (iterator.hasNext()) {
            Item item = iterator.next();
            if (!(item instanceof ActivityItem)) {
                continue;
            }
            iterator.remove();
            mStorage.deleteBadge(item.getPackageName(), item.getClassName());
            mListener.onSonyBadgeChanged(item);
        }
    }

    private synchronized void removeFromStorage(List<ActivityItem> items) {
        for (ActivityItem item : items) {
            // Skips items that got a badge again after sync dropped them, so a newer badge is not
            // deleted from storage.
            if (!mBadgeMap.containsKey(item)) {
                mStorage.deleteBadge(item.mPackageName, item.mClassName);
            }
        }
    }

    /**
     * Not synchronized. The ConcurrentHashMap iteration is weakly consistent, so badges added
     * meanwhile may or may not be checked. The caller's list is appended to.
     */
    public void sync(
            final PackageHandler packageHandler, List<ActivityItem> badgeActivitiesToRemove) {
        for (Map.Entry<Item, BadgeData> entry : mBadgeMap.entrySet()) {
            Item item = entry.getKey();
            if (!(item instanceof ActivityItem)) {
                continue;
            }
            ActivityItem activityItem = (ActivityItem) item;

            int count = entry.getValue().mBadgeCount;
            if (count <= 0) {
                // If the message count is less than or equal to 0, remove the message.
                badgeActivitiesToRemove.add(activityItem);
            } else {
                String packageName = activityItem.mPackageName;
                UserHandle user = activityItem.mUser;
                if (!packageHandler.isActivityInstalled(activityItem)) {
                    // Keep the badge if the package is currently unavailable
                    if (user != null
                            && packageHandler.isPackageUnavailable(packageName, user)) {
                        continue;
                    }
                    // Remove the message if component does not exist.
                    badgeActivitiesToRemove.add(activityItem);
                }
            }
        }

        if (!badgeActivitiesToRemove.isEmpty()) {
            for (ActivityItem activityItem : badgeActivitiesToRemove) {
                mBadgeMap.remove(activityItem);
            }

            // Copied so the background deletion is unaffected by later changes to the caller's
            // list.
            final List<ActivityItem> removedItems = new ArrayList<>(badgeActivitiesToRemove);
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    removeFromStorage(removedItems);
                    return null;
                }
            }.executeOnExecutor(sBadgeExecutor);
        }
    }
}
