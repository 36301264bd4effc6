/*
 * Starts the full home screen and drives HomeFragment through its IntentHandler and DialogHandler
 * roles. A launched request stays pending until Robolectric delivers the result for the started
 * intent, and its listener runs once. Dialog clicks reach only the listener registered for their
 * action id, and only until that listener is removed.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.home.model.DeviceApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens start activities for a result and act on the dialogs they show through the home
 * fragment: each result and each dialog action reaches the listener of its code.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityResultHandlerTest {

    @Test
    public void resultsAndDialogActionsReachTheListenerOfTheirCode() {
        DeviceApps.newProcess();
        HomeActivity activity = HomeStart.startHome().get();
        HomeFragment fragment = activity.mHomeFragment;
        IntentHandler intentHandler = fragment;
        DialogHandler dialogHandler = fragment.mDialogActionHandler;
        List<String> calls = new ArrayList<>();

        int requestCode = intentHandler.generateUniqueRequestCode();
        assertTrue(requestCode != intentHandler.generateUniqueRequestCode());
        intentHandler.addActivityResultListener(requestCode,
                (code, resultCode, data) -> calls.add("result " + code + " " + resultCode));
        Intent pick = new Intent(Intent.ACTION_PICK);
        intentHandler.launchActivityForResult(pick, requestCode, "");
        assertTrue(intentHandler.isRequestPending());

        // getNextStartedActivity returns the intent the launch handed to the activity, and
        // receiveResult delivers RESULT_OK for it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, null);
        assertFalse(intentHandler.isRequestPending());
        // A listener of a generated request code is used once.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, null);
        // Only the first delivery is recorded.
        assertEquals(List.of("result " + requestCode + " " + Activity.RESULT_OK), calls);

        calls.clear();
        dialogHandler.addDialogActionListener(7, (actionId, data) -> calls.add("dialog " + actionId));
        activity.onDialogButtonClicked(7, new Bundle());
        // No listener is registered for 8, so nothing is recorded.
        activity.onDialogButtonClicked(8, new Bundle());
        dialogHandler.removeDialogActionListener(7);
        // After removal, action 7 records nothing, which leaves a single entry.
        activity.onDialogButtonClicked(7, new Bundle());
        assertEquals(List.of("dialog 7"), calls);
    }
}
