/*
 * Runs ExternalStoragePreferenceManager.updateAll off the calling thread.
 */
package com.velnenor.home;

import android.os.AsyncTask;

final class ExternalStorageUpdateRunnable implements Runnable {
    private final ExternalStoragePreferenceManager mManager;

    ExternalStorageUpdateRunnable(ExternalStoragePreferenceManager externalStoragePreferenceManager) {
        this.mManager = externalStoragePreferenceManager;
    }

    @Override
    public final void run() {
        // run does not do the work itself; it submits an AsyncTask to the executor held by the
        // application's package handler.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                mManager.updateAll();
                return null;
            }
        }.executeOnExecutor(((HomeApplication) mManager.mContext).mPackageHandler.mThreadExecutor);
    }
}
