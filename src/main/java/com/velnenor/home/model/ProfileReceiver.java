package com.velnenor.home.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.util.Log;

/**
 * Carries the managed profile broadcasts to the {@link PackageHandler}: the packages of a profile
 * that is added, removed, made available or unavailable are reported like package changes.
 */
public final class ProfileReceiver extends BroadcastReceiver {

    private static final String TAG = "ProfileReceiver";

    private final PackageHandler mPackageHandler;

    public ProfileReceiver(PackageHandler packageHandler) {
        mPackageHandler = packageHandler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UserHandle user = intent.getParcelableExtra(Intent.EXTRA_USER);
        String action = intent.getAction();
        if (user == null || action == null) {
            Log.w(TAG, "Ignoring profile broadcast without user or action: " + intent);
            return;
        }
        // Like the package events, profile events before loading has started are dropped;
        // PackageLoaderTask reads the full state when it runs.
        if (!mPackageHandler.mHasLoadStarted.get()) {
            return;
        }

        Runnable task;
        switch (action) {
            case Intent.ACTION_MANAGED_PROFILE_ADDED:
                task = mPackageHandler.new ProfileAddedTask(user);
                break;
            case Intent.ACTION_MANAGED_PROFILE_REMOVED:
                task = mPackageHandler.new ProfileRemovedTask(user);
                break;
            case Intent.ACTION_MANAGED_PROFILE_AVAILABLE:
                task = mPackageHandler.new ProfileAvailableTask(user);
                break;
            case Intent.ACTION_MANAGED_PROFILE_UNAVAILABLE:
                task = mPackageHandler.new ProfileUnavailableTask(user);
                break;
            default:
                return;
        }
        // The package handler's single worker thread runs the task after the tasks queued before
        // it, so profile and package changes are applied in arrival order.
        mPackageHandler.mThreadExecutor.execute(task);
    }
}
