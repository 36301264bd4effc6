package com.velnenor.home.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.os.Handler;
import android.os.UserHandle;
import android.widget.Toast;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.R;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

/**
 * This is the runnable which is then used in the AddWidgetJobService to add a widget
 * on the desktop when pinning.
 */
class AddWidgetRunnable implements Runnable {
    private final AddWidgetJobService service;
    private final AppWidgetProviderInfo info;
    private final DesktopModel model;
    private final HomeAppWidgetManager manager;

    /**
     * The main constructor for the AddWidgetRunnable, it needs all these parameters in order to work.
     * @param service the job service that runs this runnable
     * @param info the widget provider info
     * @param model desktop model
     * @param manager appwidgetmanager
     */
    AddWidgetRunnable(AddWidgetJobService service, AppWidgetProviderInfo info, DesktopModel model,
            HomeAppWidgetManager manager) {
        this.service = service;
        this.info = info;
        this.model = model;
        this.manager = manager;
    }

    /**
     * Registers the widget with its default span and, once registered, places it at the
     * first vacant location of the desktop, finishing the job afterwards.
     */
    @Override
    public void run() {
        // Local copies of the fields; the anonymous callback below reads these instead of the
        // fields.
        final AppWidgetProviderInfo info = this.info;
        final DesktopModel model = this.model;
        final HomeAppWidgetManager manager = this.manager;

        UserHandle userHandle = info.getProfile();
        WidgetSizeCalculator resizer = new WidgetSizeCalculator(service.getBaseContext(), model.getGridData());
        // The same default span is used for registration and for placement, so the reserved area
        // matches the widget's requested size.
        GridSpan span = resizer.getDefaultWidgetSpan(info);
        final int columnSpan = span.columns;
        final int rowSpan = span.rows;
        final ComponentName componentName = info.provider;

        HomeAppWidgetManager.AppWidgetRegisteredCallback callback = new HomeAppWidgetManager.AppWidgetRegisteredCallback() {
            @Override
            public void onAppWidgetRegistered(ComponentName componentName, int widgetId) {
                // The item takes the profile of the provider info, so a work-profile widget is
                // stored with its own user.
                WidgetItem item = new WidgetItem(widgetId, componentName, userHandle);

                // This returns false when no vacant area of columnSpan by rowSpan fits; the user
                // then sees the "desktop full" message.
                boolean inserted = model.addItemAtFirstVacantLocationOrNewPage(item, columnSpan, rowSpan);

                String stringToShow = inserted
                        ? service.getResources().getString(R.string.home_pin_item_to_desktop_success_message)
                        : service.getResources().getString(R.string.home_error_desktop_full_txt);
                Toast.makeText(service.getApplicationContext(), stringToShow, Toast.LENGTH_SHORT).show();

                // Passing false means the job is not rescheduled, even when the desktop was full.
                service.jobFinished(service.mJobParameters, false);
            }

            @Override
            public void onAppWidgetRegistrationFailed(boolean success) {
                // The error toast appears only when the flag is false, but the job is finished on
                // both paths.
                if (!success) {
                    Toast.makeText(service.getApplicationContext(), R.string.home_error_loading_widget, Toast.LENGTH_SHORT).show();
                }

                service.jobFinished(service.mJobParameters, false);
            }
        };

        // The callback is handed a Handler on the service's main looper; the job stays open until
        // one of the callback methods calls jobFinished.
        manager.registerAppWidgetAsync(componentName, userHandle, callback, new Handler(
                service.getMainLooper()), columnSpan, rowSpan);
    }
}
