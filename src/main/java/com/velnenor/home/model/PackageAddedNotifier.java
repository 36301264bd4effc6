package com.velnenor.home.model;

import com.velnenor.home.util.ObserverList;

/**
 * Tells an {@link OnPackageChangeListener} that a package has been added as reported by a
 * {@link PackageHandler.PackageAddedTask}.
 */
final class PackageAddedNotifier
        extends ObserverList.DispatchRunnable<OnPackageChangeListener> {

    private final PackageHandler.PackageAddedTask mTask;

    PackageAddedNotifier(PackageHandler.PackageAddedTask task) {
        mTask = task;
    }

    @Override
    public void run(OnPackageChangeListener observer) {
        observer.onPackageAdded(mTask.mPackageName, mTask.mUser);
    }
}
