package com.velnenor.home.model;

import android.os.UserHandle;

import java.util.ArrayList;

/**
 * Listener for the package changes that {@link PackageHandler} reports. The calls are delivered
 * on the thread of the handler the listener was added with.
 */
public interface OnPackageChangeListener {

    /** Called when the packages of a user have been suspended. */
    void onPackagesSuspended(String[] packages, UserHandle user);

    /** Called when the packages of a user are no longer suspended. */
    void onPackagesUnsuspended(String[] packages, UserHandle user);

    /** Called when the packages of a user have become available again. */
    void onPackagesAvailable(String[] packages, UserHandle user);

    /** Called when the packages of a user have become unavailable, e.g. on removed storage. */
    void onPackagesUnavailable(String[] packages, UserHandle user);

    /** Called when the activities or widgets of a package have changed. */
    void onPackageChanged(String packageName, UserHandle user);

    /** Called when a package has been added. */
    void onPackageAdded(String packageName, UserHandle user);

    /** Called when a package has been removed. */
    void onPackageRemoved(String packageName, UserHandle user);

    /** Called when a package has got new widgets. */
    void onWidgetsAdded(String packageName, UserHandle user);

    /** Called when pinned shortcuts have been deleted. */
    void onShortcutsDeleted(ArrayList<ShortcutKey> shortcuts);
}
