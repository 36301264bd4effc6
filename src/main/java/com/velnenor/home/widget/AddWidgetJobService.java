package com.velnenor.home.widget;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.appwidget.AppWidgetProviderInfo;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

/**
 * Adds a widget that the user has pinned from another app to the desktop. The pin-request
 * activity schedules this job with the widget's provider info; the widget is placed once the
 * desktop model is loaded, and {@link AddWidgetRunnable} finishes the job.
 */
public final class AddWidgetJobService extends JobService {

    /** The parameters of the running job, needed to finish it. */
    JobParameters mJobParameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        mJobParameters = params;
        final AppWidgetProviderInfo info =
                params.getTransientExtras().getParcelable("widget_provider_info");
        if (info == null) {
            return false;
        }
        final HomeApplication application = (HomeApplication) getApplication();
        application.initAppWidgetManager();
        final HomeAppWidgetManager manager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
        // The desktop model may be used only once customization is done, and the widget is placed
        // only once the model is loaded.
        application.customize(() -> {
            DesktopModel model = application.getDesktopModel();
            model.addOnLoadedRunnable(new AddWidgetRunnable(this, info, model, manager));
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
