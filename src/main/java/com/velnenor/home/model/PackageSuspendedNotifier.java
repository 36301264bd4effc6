package com.velnenor.home.model;

import com.velnenor.home.util.ObserverList;

/**
 * Tells an {@link OnPackageChangeListener} that packages have been suspended as reported by a
 * {@link PackageHandler.PackageSuspendedTask}.
 */
final class PackageSuspendedNotifier
        extends ObserverList.DispatchRunnable<OnPackageChangeListener> {

    private final PackageHandler.PackageSuspendedTask mTask;

    PackageSuspendedNotifier(PackageHandler.PackageSuspendedTask task) {
        mTask = task;
    }

    @Override
    public void run(OnPackageChangeListener observer) {
        observer.onPackagesSuspended(mTask.mPackageNames, mTask.mUser);
    }
}
