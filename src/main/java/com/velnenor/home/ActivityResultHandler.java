package com.velnenor.home;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Keeps the listeners that wait for the result of an activity started for a result, keyed by
 * request code. HomeActivity hands each result to the listener of its request code.
 */
public final class ActivityResultHandler {

    /**
     * Request codes from this value on are handed out by
     * {@link IntentHandler#generateUniqueRequestCode()}. Their listeners are used only once.
     */
    public final int mDynamicStartRequestCode = 100;

    /** The listeners, keyed by request code. Accessed on the main thread only. */
    public final SparseArray<ActivityResultListener> mListeners = new SparseArray<>();

    /**
     * Listener for the result of an activity started for a result.
     */
    public interface ActivityResultListener {
        /**
         * Called when the started activity returns.
         *
         * @param requestCode the request code the activity was started with.
         * @param resultCode the result code the activity returned.
         * @param data the data the activity returned, may be null.
         */
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }
}
