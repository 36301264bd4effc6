package com.velnenor.home.ui.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.velnenor.home.model.PackageHandler;

/**
 * The home screen's app widget host. Its views are {@link HomeAppWidgetHostView}s, and a change
 * of the installed widget providers is passed on to the package handler.
 */
public final class HomeAppWidgetHost extends AppWidgetHost {

    /** Told when the installed widget providers change; may be null. */
    PackageHandler mPackageHandler;

    public HomeAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }

    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId,
            AppWidgetProviderInfo appWidget) {
        return new HomeAppWidgetHostView(context);
    }

    @Override
    protected void onProvidersChanged() {
        PackageHandler packageHandler = mPackageHandler;
        if (packageHandler != null) {
            packageHandler.mThreadExecutor.execute(
                    packageHandler.new WidgetProvidersChangedTask());
        }
    }

    /**
     * Forgets all views this host has made, so they get no more updates.
     */
    public void removeAllViews() {
        clearViews();
    }
}
