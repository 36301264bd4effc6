/*
 * Builds resources for advanced widget items by loading each widget synchronously through the
 * static shared advanced widget manager and labelling it with the label of the activity named by
 * the item's package and class. Release takes the widget out of the manager's registry and
 * destroys it, while delete asks the manager to remove the widget id. Delete, get and release all
 * check the manager for null and skip only the manager step when it is absent. Suspension,
 * unavailability and updates leave the resource untouched.
 */
package com.velnenor.home.presenter.resource;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.velnenor.home.R;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.ResourceItem;
import com.velnenor.home.model.ResourceLoader;
import com.velnenor.home.model.ResourcePreloader;
import com.velnenor.home.ui.widget.AdvWidgetExceptionHandler;
import com.velnenor.home.ui.widget.HomeAdvWidget;
import com.velnenor.home.ui.widget.HomeAdvWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

import java.util.UUID;

/**
 * A resource loader for an advanced widget.
 */
public final class AdvWidgetResourceLoader implements ResourceLoader {

    /**
     * Loads an advanced widget resource.
     * @param packageName The package name of the widget.
     * @param className The class name for the widget.
     * @param advWidgetId The advanced widget id.
     * @param context The context to use.
     * @param advWidgetManager The advanced widget manager.
     * @return An advanced widget or null if loading failed.
     */
    private static HomeAdvWidget getHomeAdvWidget(String packageName, String className,
            UUID advWidgetId, Context context, HomeAdvWidgetManager advWidgetManager) {
        // Stays null if loadWidgetSync throws, so the caller sees a failed load as a null result
        // and not as an exception.
        HomeAdvWidget widget = null;
        try {
            widget = advWidgetManager.loadWidgetSync(packageName, className, advWidgetId);
        } catch (Exception ex) {
            // Catches every exception type, logs and tracks it with the package and class name,
            // then swallows it.
            AdvWidgetExceptionHandler.logAndTrackException(context, packageName, className,
                    "Error loading advanced widget", ex);
        }
        return widget;
    }

    /**
     * Get the label based on the activity name.
     * @param context The context.
     * @param item The adv widget item.
     * @return The label.
     */
    private static String getLabel(Context context, Item item) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        String labelString;
        try {
            final PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(advWidgetItem.mPackageName,
                    advWidgetItem.mClassName);
            // Flags of 0 ask for no extra data; a component that is not installed throws
            // NameNotFoundException and lands in the catch below.
            ActivityInfo info = pm.getActivityInfo(cn, 0);
            labelString = info.loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("AdvWidgetResourceLoader", "Failed fetching widget activity info for "
                    + advWidgetItem.mClassName);
            // Falls back to the raw class name, so a missing activity still yields a usable label.
            labelString = advWidgetItem.mClassName;
        }
        return labelString;
    }

    @Override
    public boolean deleteResource(Item item, ResourceItem resource,
            ResourcePreloader resourcePreloader) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        // The manager is a static field that may be null; then nothing is removed, but true is
        // still returned.
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (advWidgetManager != null) {
            advWidgetManager.removeWidget(advWidgetItem.mAdvWidgetId);
        }
        return true;
    }

    @Override
    public ResourceItem getDefaultResource(Context context, Item item) {
        // Placeholder resource with no widget, an empty label and the default flag set.
        HomeAdvWidget widget = null;
        String label = "";
        boolean isDefault = true;
        return new AdvWidgetResource(widget, label, isDefault);
    }

    @Override
    public int getLoaderId() {
        return R.id.advwidget_resource_loader;
    }

    @Override
    public ResourceItem getResource(Context context, Item item,
            ResourcePreloader resourcePreloader) {
        String label = null;
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        // The label is resolved before the manager check, so it is looked up even when no widget
        // can be loaded.
        label = getLabel(context, advWidgetItem);
        HomeAdvWidget widget = null;
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (advWidgetManager != null) {
            widget = getHomeAdvWidget(advWidgetItem.mPackageName, advWidgetItem.mClassName,
                    advWidgetItem.mAdvWidgetId, context, advWidgetManager);
        } else {
            Log.w("AdvWidgetResourceLoader", "get adv widget resource failed, "
                    + "advWidgetManager is null: " + advWidgetItem);
        }
        // Returns null instead of a default resource when the manager is missing or loading
        // failed; a loaded widget always yields a non-default resource.
        return widget != null ? new AdvWidgetResource(widget, label, false) : null;
    }

    @Override
    public boolean releaseResource(boolean killed, Item item, ResourceItem resource,
            ResourcePreloader resourcePreloader) {
        AdvWidgetItem advWidgetItem = (AdvWidgetItem) item;
        HomeAdvWidgetManager advWidgetManager = HomeWidgetManagerFactory.sHomeAdvWidgetManager;
        if (advWidgetManager != null) {
            // remove both detaches the widget from the registry and hands back the instance, so
            // onDestroy runs only if one was registered under this id.
            HomeAdvWidget widget = advWidgetManager.mRegisteredWidgets.remove(
                    advWidgetItem.mAdvWidgetId);
            if (widget != null) {
                widget.onDestroy();
            }
        }
        // The killed flag is not consulted; release always reports true.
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
     * Hands back the same instance, so callers keep the widget they already hold.
     */
    @Override
    public ResourceItem updateResource(Item item, ResourceItem resource) {
        // The widget never needs to be updated.
        return resource;
    }

}
