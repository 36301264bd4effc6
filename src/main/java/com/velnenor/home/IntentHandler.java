package com.velnenor.home;

import android.content.Intent;
import android.content.IntentSender;

/**
 * Starts activities on behalf of the screens, and hands the results of activities started for a
 * result to the listeners added for their request codes.
 */
public interface IntentHandler {

    /**
     * @return a request code that no other caller gets.
     */
    int generateUniqueRequestCode();

    /**
     * Adds the listener for the result of the request code. It replaces a listener added earlier
     * for the same code.
     */
    void addActivityResultListener(int requestCode,
            ActivityResultHandler.ActivityResultListener listener);

    /**
     * @return true while an activity started for a result has not returned.
     */
    boolean isRequestPending();

    /**
     * Starts the configuration activity of an app widget for a result.
     *
     * @param errorMessage shown when the activity can't be started; empty for none.
     */
    void launchAppWidgetConfigureActivityForResult(int appWidgetId, int requestCode,
            String errorMessage);

    /**
     * Starts an activity for a result.
     *
     * @param errorMessage shown when the activity can't be started; empty for none.
     */
    void launchActivityForResult(Intent intent, int requestCode, String errorMessage);

    /**
     * Starts an activity.
     */
    void launchActivity(Intent intent);

    /**
     * Starts the activity of an intent sender for a result.
     */
    void startIntentSenderForResult(IntentSender intent, int requestCode);
}
