package com.velnenor.home.model;

import android.os.UserHandle;

import com.velnenor.home.data.ActivityItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The launcher activities that are visible to the user, with their info, for all profiles.
 * The package handler's worker thread changes it while other threads read it, so the map is
 * concurrent and every getter returns a copy.
 */
final class Activities {

    private final ConcurrentHashMap<ActivityItem, PackageHandler.AppInfo> mVisibleActivities =
            new ConcurrentHashMap<>();

    Activities() {
    }

    /**
     * Replaces all activities with the given ones. Used when the packages are loaded.
     */
    void initVisibleActivities(Map<ActivityItem, PackageHandler.AppInfo> activities) {
        mVisibleActivities.clear();
        mVisibleActivities.putAll(activities);
    }

    /**
     * Adds the given activities, replacing the info of those already known.
     */
    void putAll(Map<ActivityItem, PackageHandler.AppInfo> activities) {
        mVisibleActivities.putAll(activities);
    }

    /**
     * Removes all activities of a package of a user.
     */
    void removeActivities(String packageName, UserHandle user) {
        Iterator<ActivityItem> iterator = mVisibleActivities.keySet().iterator();
        while (iterator.hasNext()) {
            ActivityItem activity = iterator.next();
            if (activity.mPackageName.equals(packageName) && user.equals(activity.mUser)) {
                iterator.remove();
            }
        }
    }

    PackageHandler.AppInfo getActivityResolveInfo(ActivityItem activity) {
        return mVisibleActivities.get(activity);
    }

    Set<ActivityItem> getVisibleActivityItemSet() {
        return new HashSet<>(mVisibleActivities.keySet());
    }

    /**
     * @return the activities of a package of a user.
     */
    Set<ActivityItem> getVisibleActivityItemSet(String packageName, UserHandle user) {
        Set<ActivityItem> activities = new HashSet<>();
        for (ActivityItem activity : mVisibleActivities.keySet()) {
            if (activity.mPackageName.equals(packageName) && user.equals(activity.mUser)) {
                activities.add(activity);
            }
        }
        return activities;
    }

    Collection<PackageHandler.AppInfo> getVisibleActivityResolveInfos() {
        return new ArrayList<>(mVisibleActivities.values());
    }

    int getTotalNumberOfActivities() {
        return mVisibleActivities.size();
    }

    /**
     * @return the install time of the package of each activity.
     */
    Map<ActivityItem, Long> getInstallTimes() {
        Map<ActivityItem, Long> installTimes = new HashMap<>();
        for (Map.Entry<ActivityItem, PackageHandler.AppInfo> entry
                : mVisibleActivities.entrySet()) {
            installTimes.put(entry.getKey(), entry.getValue().getInstallTime());
        }
        return installTimes;
    }

    /**
     * @return the packages whose apps are suspended, and all packages of the given users, the
     *         users in quiet mode.
     */
    Set<UserPackage> getSuspendedPackages(List<UserHandle> users) {
        Set<UserPackage> packages = new HashSet<>();
        for (Map.Entry<ActivityItem, PackageHandler.AppInfo> entry
                : mVisibleActivities.entrySet()) {
            ActivityItem activity = entry.getKey();
            if (users.contains(activity.mUser) || entry.getValue().isSuspended()) {
                packages.add(new UserPackage(activity.mPackageName, activity.mUser));
            }
        }
        return packages;
    }
}
