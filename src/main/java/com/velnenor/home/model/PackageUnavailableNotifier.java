package com.velnenor.home.model;

import com.velnenor.home.util.ObserverList;

/**
 * Tells an {@link OnPackageChangeListener} that packages have become unavailable as reported by a
 * {@link PackageHandler.PackageUnavailableTask}.
 */
final class PackageUnavailableNotifier
        extends ObserverList.DispatchRunnable<OnPackageChangeListener> {

    private final PackageHandler.PackageUnavailableTask mTask;

    PackageUnavailableNotifier(PackageHandler.PackageUnavailableTask task) {
        mTask = task;
    }

    @Override
    public void run(OnPackageChangeListener observer) {
        observer.onPackagesUnavailable(mTask.mPackageNames, mTask.mUser);
    }
}
