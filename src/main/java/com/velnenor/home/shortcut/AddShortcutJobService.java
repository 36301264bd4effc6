package com.velnenor.home.shortcut;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.storage.OnWriteCompletedCallback;
import com.velnenor.home.storage.StorageManager;

/**
 * Adds a shortcut that an app asked to pin to the desktop. {@link ShortcutConfirmPinActivity}
 * schedules this job once the request has been accepted; the shortcut is described by the job's
 * transient extras. The job waits for the desktop to be loaded, adds the shortcut to the first
 * free cell and tells the user how it went.
 */
@TargetApi(Build.VERSION_CODES.O)
public class AddShortcutJobService extends JobService {

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Bundle extras = params.getTransientExtras();
        if (extras == null || extras.isEmpty()) {
            return false;
        }
        final HomeApplication application = HomeApplication.from(this);
        mMainThreadHandler.post(() -> application.customize(() -> {
            final DesktopModel desktopModel = application.getDesktopModel();
            desktopModel.addOnLoadedRunnable(() -> addShortcut(params, extras, application,
                    desktopModel));
        }));
        // The job finishes once the shortcut is stored or has failed.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The request was accepted already and is not repeated.
        return false;
    }

    private void addShortcut(final JobParameters params, Bundle extras,
            HomeApplication application, DesktopModel desktopModel) {
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(application,
                application.mPackageHandler);
        final boolean[] finished = new boolean[1];
        OnWriteCompletedCallback callback = () -> {
            finished[0] = true;
            jobFinished(params, false);
        };
        ShortcutManager.CreationStatus status =
                shortcutManager.installShortcut(extras, desktopModel, callback);
        if (status.mMessageResourceId != 0) {
            String message = getString(status.mMessageResourceId);
            if (!TextUtils.isEmpty(status.mShortcutLabel)) {
                message = message + ": " + status.mShortcutLabel;
            }
            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        }
        // Only a created shortcut is written; every other outcome ends the job here.
        if (status != ShortcutManager.CreationStatus.CREATED && !finished[0]) {
            jobFinished(params, false);
        }
    }
}
