package com.velnenor.home;

import android.os.AsyncTask;

/**
 * A Runnable that runs updateAll() on the package handler's executor instead of on the calling
 * thread.
 */
final class ExternalStoragePreferenceManager$$Lambda$0 implements Runnable {
    private final ExternalStoragePreferenceManager mManager;

    ExternalStoragePreferenceManager$$Lambda$0(ExternalStoragePreferenceManager externalStoragePreferenceManager) {
        this.mManager = externalStoragePreferenceManager;
    }

    @Override
    public final void run() {
        final ExternalStoragePreferenceManager externalStoragePreferenceManager = this.mManager;
        // The cast requires the stored application context to be a HomeApplication.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                externalStoragePreferenceManager.updateAll();
                return null;
            }
        }.executeOnExecutor(((HomeApplication) externalStoragePreferenceManager.mContext).mPackageHandler.mThreadExecutor, new Void[0]);
    }
}
