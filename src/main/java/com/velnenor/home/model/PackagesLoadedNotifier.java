package com.velnenor.home.model;

import com.velnenor.home.util.ObserverList;

/**
 * Tells an {@link PackageHandler.OnPackagesLoadedListener} that the
 * {@link PackageHandler.PackageLoaderTask} has loaded the packages.
 */
final class PackagesLoadedNotifier
        extends ObserverList.DispatchRunnable<PackageHandler.OnPackagesLoadedListener> {

    PackagesLoadedNotifier(PackageHandler.PackageLoaderTask task) {
    }

    @Override
    public void run(PackageHandler.OnPackagesLoadedListener observer) {
        observer.onPackagesLoaded();
    }
}
