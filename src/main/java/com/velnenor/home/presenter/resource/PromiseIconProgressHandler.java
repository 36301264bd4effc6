/*
 * Keeps install-progress resources in step with package installer sessions. The constructor
 * subscribes this object to the package handler's installer events. Progress ticks and finished
 * installs push a dynamic update for both the promise icon and the promise widget built from the
 * session. A change to the session's icon or label reloads the full promise icon resource, and
 * reloads the widget resource only when the cache already holds it. Install start and session
 * replacement are ignored.
 */
package com.velnenor.home.presenter.resource;

import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.model.ResourceHandler;

public final class PromiseIconProgressHandler
        implements PackageInstallerHandler.PackageInstallerListener {
    private final ResourceHandler mResourceHandler;
    public final PackageInstallerHandler mPackageInstallerHandler;

    /**
     * Registration happens here, so callbacks can arrive as soon as the object is constructed.
     */
    public PromiseIconProgressHandler(ResourceHandler resourceHandler, PackageHandler packageHandler) {
        mPackageInstallerHandler = packageHandler.mPackageInstallerHandler;
        mPackageInstallerHandler.addPackageInstallerListener(this);
        mResourceHandler = resourceHandler;
    }

    public final void onInstallStarted(PackageInstallerHandler.InstallSession session) {
    }

    public final void onInstallFinished(PackageInstallerHandler.InstallSession session, boolean succeeded, boolean startApp) {
        updatePromiseResourceProgress(session);
    }

    public final void onInstallSessionReplaced(PackageInstallerHandler.InstallSession old, PackageInstallerHandler.InstallSession update) {
    }

    public final void onProgressChanged(PackageInstallerHandler.InstallSession session) {
        updatePromiseResourceProgress(session);
    }

    public final void onResourcesChanged(PackageInstallerHandler.InstallSession session) {
        PromiseItem promiseItem = new PromiseItem(session);
        mResourceHandler.updateResource(promiseItem);

        PromiseWidgetItem promiseWidgetItem = new PromiseWidgetItem(session);
        // The widget resource is refreshed only when it is already cached, so this path never
        // creates a widget entry for a session.
        if (mResourceHandler.mResourceCache.mResources.containsKey(promiseWidgetItem)) {
            mResourceHandler.updateResource(promiseWidgetItem);
        }
    }

    private void updatePromiseResourceProgress(PackageInstallerHandler.InstallSession session) {
        mResourceHandler.updateDynamicResource(new PromiseItem(session));
        mResourceHandler.updateDynamicResource(new PromiseWidgetItem(session));
    }
}
