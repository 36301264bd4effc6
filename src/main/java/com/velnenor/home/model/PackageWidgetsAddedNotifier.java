package com.velnenor.home.model;

import android.os.UserHandle;

import com.velnenor.home.util.ObserverList;

/**
 * Tells an {@link OnPackageChangeListener} that a package has got new widgets.
 */
final class PackageWidgetsAddedNotifier
        extends ObserverList.DispatchRunnable<OnPackageChangeListener> {

    private final String mPackageName;
    private final UserHandle mUser;

    /**
     * @param packageHandler the package handler that found the new widgets.
     */
    PackageWidgetsAddedNotifier(PackageHandler packageHandler, String packageName,
            UserHandle user) {
        mPackageName = packageName;
        mUser = user;
    }

    @Override
    public void run(OnPackageChangeListener observer) {
        observer.onWidgetsAdded(mPackageName, mUser);
    }
}
