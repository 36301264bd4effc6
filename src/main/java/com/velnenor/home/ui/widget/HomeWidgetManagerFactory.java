package com.velnenor.home.ui.widget;

import com.velnenor.home.model.PackageHandler;

/**
 * Holds the app's widget managers, one for Android app widgets and one for advanced widgets.
 */
public final class HomeWidgetManagerFactory {

    /** The app widget manager, or null while there is none. */
    public static HomeAppWidgetManager sHomeAppWidgetManager;

    /** The advanced widget manager, or null while there is none. */
    public static HomeAdvWidgetManager sHomeAdvWidgetManager;

    private HomeWidgetManagerFactory() {
    }

    /**
     * Sets the app widget manager. Its widget host tells the package handler when the installed
     * widget providers change.
     *
     * @param manager The manager, or null to drop the current one.
     * @param packageHandler The package handler, or null.
     */
    public static void setHomeAppWidgetManagerInstance(HomeAppWidgetManager manager,
            PackageHandler packageHandler) {
        if (sHomeAppWidgetManager != null && sHomeAppWidgetManager != manager) {
            sHomeAppWidgetManager.mHomeAppWidgetHost.mPackageHandler = null;
        }
        sHomeAppWidgetManager = manager;
        if (manager != null) {
            manager.mHomeAppWidgetHost.mPackageHandler = packageHandler;
        }
    }
}
