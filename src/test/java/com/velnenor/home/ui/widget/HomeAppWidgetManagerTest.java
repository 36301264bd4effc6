/*
 * Tests HomeAppWidgetManager's registration paths: syncing a bind, asking the user, configuring,
 * and what each failure leaves behind. Launches stands in for the home screen, and a callback
 * records each outcome as a string. setUp builds a fresh manager, installs a weather provider and
 * makes the host allocate id 7; each test then sets the fake service's bind permission. Async
 * registration either registers at once, starts a bind intent, or launches configuration. Results
 * come back through the listener that Launches stores, and are delivered to the callback through a
 * main-looper handler.
 */
package com.velnenor.home.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.velnenor.home.ActivityResultHandler;
import com.velnenor.home.HomeStart;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.data.WidgetItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Registering app widgets: binding, asking the user, configuring, and what failures leave. */
@RunWith(RobolectricTestRunner.class)
public class HomeAppWidgetManagerTest {

    private static final ComponentName WEATHER = new ComponentName("com.example.weather",
            "com.example.weather.WeatherWidget");

    private final Context mContext = RuntimeEnvironment.getApplication();
    private HomeAppWidgetManager mManager;
    private AppWidgetProviderInfo mWeather;
    /**
     * Replaces the manager's intent handler, so launches are recorded instead of started and their
     * results can be fed back by hand.
     */
    private final Launches mLaunches = new Launches();
    /**
     * Entries read "registered <class> <id>" or "failed <idDeleted>", so a whole sequence of
     * outcomes can be compared through toString.
     */
    private final List<String> mCallbacks = new ArrayList<>();

    private final HomeAppWidgetManager.AppWidgetRegisteredCallback mCallback =
            new HomeAppWidgetManager.AppWidgetRegisteredCallback() {
                @Override
                public void onAppWidgetRegistered(ComponentName componentName, int appWidgetId) {
                    mCallbacks.add("registered " + componentName.getClassName() + " " + appWidgetId);
                }

                @Override
                public void onAppWidgetRegistrationFailed(boolean widgetIdDeleted) {
                    mCallbacks.add("failed " + widgetIdDeleted);
                }
            };

    @Before
    public void setUp() {
        mManager = new HomeAppWidgetManager(mContext);
        mManager.mIntentHandler = mLaunches;
        mWeather = DeviceWidgets.provider(WEATHER, "Weather", 100, 100);
        DeviceWidgets.install(mManager.mAppWidgetManager, mWeather);
        // A fixed id of 7 makes the ids in intents, the registry and callbacks predictable.
        shadowOf(mManager.mHomeAppWidgetHost).setAppWidgetIdToAllocate(7);
    }

    @Test
    public void syncRegistrationBindsOrLeavesNothing() {
        DeviceWidgets.allowBinding(mManager.mAppWidgetManager, false);
        // On the sync path a refused bind yields INVALID_APPWIDGET_ID and registers nothing; the
        // host then hands out 7 again for the next call.
        assertEquals(AppWidgetManager.INVALID_APPWIDGET_ID, mManager.registerAppWidgetIdSync(
                WEATHER.getPackageName(), WEATHER.getClassName(), Process.myUserHandle(), 2, 2));
        assertTrue(mManager.mRegisteredWidgets.isEmpty());

        DeviceWidgets.allowBinding(mManager.mAppWidgetManager, true);
        assertEquals(7, mManager.registerAppWidgetIdSync(
                WEATHER.getPackageName(), WEATHER.getClassName(), Process.myUserHandle(), 2, 2));
        assertEquals(WEATHER.getClassName(), mManager.mRegisteredWidgets.get(7).mClassName);
        WidgetItem item = new WidgetItem(7, WEATHER, Process.myUserHandle());
        // isValidAppWidget matches the item against the provider its id is bound to, so the same
        // id 7 with CLOCK fails just below.
        assertTrue(HomeAppWidgetManager.isValidAppWidget(mContext, item));
        // An id bound to another provider does not stand for the item.
        assertFalse(HomeAppWidgetManager.isValidAppWidget(mContext,
                new WidgetItem(7, DeviceWidgets.CLOCK, Process.myUserHandle())));

        mManager.removeAppWidget(7);
        assertNull(mManager.mRegisteredWidgets.get(7));
    }

    @Test
    public void userIsAskedWhenTheHomeScreenMayNotBind() {
        DeviceWidgets.allowBinding(mManager.mAppWidgetManager, false);
        // With binding refused, registration launches an ACTION_APPWIDGET_BIND intent for a result
        // and stores a listener; no callback fires while that result is pending.
        register();
        Intent bind = mLaunches.mIntent;
        assertNotNull(bind);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_BIND, bind.getAction());
        assertEquals(7, bind.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(WEATHER, bind.getParcelableExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER));
        assertTrue(mCallbacks.isEmpty());

        // The user allows it; the result comes to the listener of the request code.
        Intent data = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        // Plays the bind activity returning OK for id 7; the callback is posted to the main
        // looper, so it only runs once the looper idles.
        mLaunches.mListener.onActivityResult(mLaunches.mRequestCode, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[registered " + WEATHER.getClassName() + " 7]", mCallbacks.toString());
        assertNotNull(mManager.mRegisteredWidgets.get(7));
        // A second result for the same request changes nothing.
        mLaunches.mListener.onActivityResult(mLaunches.mRequestCode, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mCallbacks.size());

        // With no home screen to ask the user, the registration fails and gives up its id.
        mCallbacks.clear();
        // With no intent handler, nobody can show the bind request; "failed true" means the
        // allocated id 7 was deleted.
        mManager.mIntentHandler = null;
        register();
        assertEquals("[failed true]", mCallbacks.toString());
    }

    @Test
    public void widgetWithConfigurationIsAddedOnlyWhenConfigured() {
        // A configure component makes registration launch configuration after binding, and the
        // widget enters the registry only when configuration succeeds.
        mWeather.configure = new ComponentName(WEATHER.getPackageName(), "WeatherSetup");
        DeviceWidgets.allowBinding(mManager.mAppWidgetManager, true);
        register();
        assertEquals(7, mLaunches.mConfiguredId);
        assertTrue(mManager.mRegisteredWidgets.isEmpty());

        // The user backs out of the configuration: the id is given up.
        mLaunches.mListener.onActivityResult(mLaunches.mRequestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failed true]", mCallbacks.toString());
        assertTrue(mManager.mRegisteredWidgets.isEmpty());

        // No id to hand out: nothing was reserved.
        mCallbacks.clear();
        // With allocation failing there is no id to delete, so the failure reports false.
        shadowOf(mManager.mHomeAppWidgetHost).setAppWidgetIdToAllocate(
                AppWidgetManager.INVALID_APPWIDGET_ID);
        register();
        assertEquals("[failed false]", mCallbacks.toString());
    }

    /**
     * Clearing the listener first means the wait below sees only this attempt: it ends when a new
     * listener is stored (user or configuration needed) or a callback arrives.
     */
    private void register() {
        mLaunches.mListener = null;
        mManager.registerAppWidgetAsync(WEATHER, Process.myUserHandle(), mCallback,
                new Handler(Looper.getMainLooper()), 2, 2);
        HomeStart.waitFor(() -> mLaunches.mListener != null || !mCallbacks.isEmpty());
    }

    /** The home screen's side of starting activities for a result. */
    private static final class Launches implements IntentHandler {
        Intent mIntent;
        int mConfiguredId;
        int mRequestCode;
        ActivityResultHandler.ActivityResultListener mListener;

        @Override
        public int generateUniqueRequestCode() {
            // Any request code works, since the listener is found by whatever code the manager
            // passes to addActivityResultListener.
            return 100;
        }

        @Override
        public void addActivityResultListener(int requestCode,
                ActivityResultHandler.ActivityResultListener listener) {
            mRequestCode = requestCode;
            mListener = listener;
        }

        @Override
        public boolean isRequestPending() {
            // A request counts as pending while a listener is stored; register() clears it before
            // each attempt.
            return mListener != null;
        }

        @Override
        public void launchAppWidgetConfigureActivityForResult(int appWidgetId, int requestCode,
                String errorMessage) {
            // Only the id is recorded and no activity starts, so the configuration result must be
            // delivered by hand through mListener.
            mConfiguredId = appWidgetId;
        }

        @Override
        public void launchActivityForResult(Intent intent, int requestCode, String errorMessage) {
            mIntent = intent;
        }

        @Override
        public void launchActivity(Intent intent) {
        }

        @Override
        public void startIntentSenderForResult(IntentSender intent, int requestCode) {
        }
    }
}
