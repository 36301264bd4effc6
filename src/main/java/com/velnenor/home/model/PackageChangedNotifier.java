package com.velnenor.home.model;

import com.velnenor.home.util.ObserverList;

/**
 * Tells an {@link OnPackageChangeListener} that a package has changed as reported by a
 * {@link PackageHandler.PackageChangedTask}.
 */
final class PackageChangedNotifier
        extends ObserverList.DispatchRunnable<OnPackageChangeListener> {

    private final PackageHandler.PackageChangedTask mTask;

    PackageChangedNotifier(PackageHandler.PackageChangedTask task) {
        mTask = task;
    }

    @Override
    public void run(OnPackageChangeListener observer) {
        observer.onPackageChanged(mTask.mPackageName, mTask.mUser);
    }
}
