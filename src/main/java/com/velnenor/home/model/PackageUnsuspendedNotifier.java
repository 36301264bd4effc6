package com.velnenor.home.model;

import com.velnenor.home.util.ObserverList;

/**
 * Tells an {@link OnPackageChangeListener} that packages are no longer suspended as reported by a
 * {@link PackageHandler.PackageUnsuspendedTask}.
 */
final class PackageUnsuspendedNotifier
        extends ObserverList.DispatchRunnable<OnPackageChangeListener> {

    private final PackageHandler.PackageUnsuspendedTask mTask;

    PackageUnsuspendedNotifier(PackageHandler.PackageUnsuspendedTask task) {
        mTask = task;
    }

    @Override
    public void run(OnPackageChangeListener observer) {
        observer.onPackagesUnsuspended(mTask.mPackageNames, mTask.mUser);
    }
}
