package com.velnenor.home.model;

import com.velnenor.home.util.ObserverList;

/**
 * Tells an {@link OnPackageChangeListener} that a package has been removed as reported by a
 * {@link PackageHandler.PackageRemovedTask}.
 */
final class PackageRemovedNotifier
        extends ObserverList.DispatchRunnable<OnPackageChangeListener> {

    private final PackageHandler.PackageRemovedTask mTask;

    PackageRemovedNotifier(PackageHandler.PackageRemovedTask task) {
        mTask = task;
    }

    @Override
    public void run(OnPackageChangeListener observer) {
        observer.onPackageRemoved(mTask.mPackageName, mTask.mUser);
    }
}
