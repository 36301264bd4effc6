/*
 * Turns app widget items into resources by reusing the widget already registered under the item's
 * app widget id in the static shared app widget manager, or creating one on a miss, and then
 * building a display label. The main user handle is captured once at construction, and labels for
 * items of any other user get the platform user badge through PackageManager. Release destroys the
 * hosted widget and delete removes the id; both return true even when the manager is null.
 * Suspension, unavailability and updates change nothing.
 */
package com.velnenor.home.presenter.resource;

import android.content.Context;
import android.os.Bundle;
import android.os.UserHandle;

import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.ui.widget.AppWidget;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

/**
 * A resource loader for an appwidget.
 */
public final class AppWidgetResourceLoader implements ResourceLoader {
    /**
     * Handle of this process's user, compared against each item's user to decide whether its label
     * needs a user badge.
     */
    private final UserHandle mMainUser;

    /**
     * Constructor.
     */
    public AppWidgetResourceLoader() {
        mMainUser = android.os.Process.myUserHandle();
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource,
            ResourcePreloader resourcePreloader) {
        WidgetItem widgetItem = (WidgetItem) item;
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;

        if (appWidgetManager != null) {
            // Delete calls removeAppWidget, whereas release calls destroyAppWidget.
            appWidgetManager.removeAppWidget(widgetItem.mAppWidgetId);
        }
        return true;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // The no-argument constructor gives a null widget, empty strings and the default flag.
        return new AppWidgetResource();
    }

    @Override
    public int getLoaderId() {
        return R.id.appwidget_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader resourcePreloader) {
        WidgetItem widgetItem = (WidgetItem) item;
        // Casting null yields null, so a null item returns null instead of throwing.
        if (widgetItem == null) {
            return null;
        }

        String className = widgetItem.mClassName;
        int appWidgetId = widgetItem.mAppWidgetId;
        String packageName = widgetItem.mPackageName;
        UserHandle user = widgetItem.mUser;
        AppWidgetResource resource = null;
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;

        if (appWidgetManager != null) {
            // Checking the registry first reuses a widget already hosted for this id;
            // createAppWidget runs only on a miss and may itself return null, leaving the resource
            // null.
            AppWidget appWidget = appWidgetManager.mRegisteredWidgets.get(appWidgetId);
            if (appWidget == null) {
                appWidget = appWidgetManager.createAppWidget(packageName, className, appWidgetId);
            }

            if (appWidget != null) {
                // The class name stays as the label whenever loadWidgetLabel returns null.
                String labelString = className;
                CharSequence label = appWidgetManager.loadWidgetLabel(appWidgetId);
                if (label != null) {
                    // A null user or one equal to mMainUser gets the plain label; any other user
                    // gets the badged form.
                    if (user != null && !user.equals(mMainUser)) {
                        labelString = context.getPackageManager().getUserBadgedLabel(
                                label, user).toString();
                    } else {
                        labelString = label.toString();
                    }
                }

                // Only for this hardcoded package, and only when the boolean resource is true, the
                // helper fills an options bundle that is pushed to the widget by id before the
                // resource is built.
                if ("com.google.android.googlequicksearchbox".equals(packageName) &&
                        context.getResources().getBoolean(R.bool.enable_circular_google_search_widget)) {
                    Bundle options = new Bundle();
                    HomeAppWidgetManager.addCircularGoogleSearchWidgetOptions(options);
                    appWidgetManager.mAppWidgetManager.updateAppWidgetOptions(appWidgetId, options);
                }

                // The class name goes into the label slot and the display label into the content
                // description.
                resource = new AppWidgetResource(appWidget, className, labelString);
            }
        }

        // Null when the manager is missing or no widget could be found or created.
        return resource;
    }

    @Override
    public boolean releaseResource(boolean killed, Item item, ResourceItem resource,
            ResourcePreloader resourcePreloader) {
        WidgetItem widgetItem = (WidgetItem) item;
        HomeAppWidgetManager appWidgetManager = HomeWidgetManagerFactory.sHomeAppWidgetManager;

        if (appWidgetManager != null) {
            // The killed flag is ignored; the widget is destroyed in either case.
            appWidgetManager.destroyAppWidget(widgetItem.mAppWidgetId);
        }
        return true;
    }

    @Override
    public void resourceSuspended(ResourceItem resource) {
        // Empty
    }

    @Override
    public void resourceUnavailable(ResourceItem resource) {
        // Empty
    }

    /**
     * Returns the same instance unchanged.
     */
    @Override
    public ResourceItem updateResource(Item item, ResourceItem resource) {
        // The widget never needs to be updated.
        return resource;
    }

}
