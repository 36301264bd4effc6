package com.velnenor.home.statistics;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.JobIdManager;

/**
 * Runs the periodic reports that {@link IddPeriodicTracking} (object id 1) and
 * {@link GaTracking} (object id 3) schedule, then schedules the next report.
 */
public final class ReportJobService extends JobService {

    private static final int OBJECT_ID_IDD = 1;
    private static final int OBJECT_ID_GA = 3;

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context context = getApplicationContext();
        final int jobId = params.getJobId();
        final int objectId = JobIdManager.getObjectId(jobId);
        if (objectId != OBJECT_ID_IDD && objectId != OBJECT_ID_GA) {
            return false;
        }
        // Reading all preference files touches the disk, so the report runs off the main thread.
        HomeApplication.getSingleThreadExecutor().execute(() -> {
            if (objectId == OBJECT_ID_IDD) {
                IddPeriodicTracking.iddSettingsReport(context);
                IddPeriodicTracking.scheduleJob(context, jobId);
            } else {
                if (GaTracking.isTrackingEnabled()) {
                    GaTracking.analyticsReportGA(context);
                }
                GaTracking.scheduleJob(context);
            }
            jobFinished(params, false);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The next report is scheduled when this one finishes; a stopped one is not retried.
        return false;
    }
}
