package com.velnenor.home.model;

import com.velnenor.home.util.ObserverList;

/**
 * Tells an {@link OnPackageChangeListener} that packages have become available as reported by a
 * {@link PackageHandler.PackageAvailableTask}.
 */
final class PackageAvailableNotifier
        extends ObserverList.DispatchRunnable<OnPackageChangeListener> {

    private final PackageHandler.PackageAvailableTask mTask;

    PackageAvailableNotifier(PackageHandler.PackageAvailableTask task) {
        mTask = task;
    }

    @Override
    public void run(OnPackageChangeListener observer) {
        observer.onPackagesAvailable(mTask.mPackageNames, mTask.mUser);
    }
}
