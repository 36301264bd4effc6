/*
 * Drives the widget pin flow end to end: a provider is installed in the device widgets, binding is
 * allowed, the home screen is started, and WidgetConfirmPinActivity is launched with a
 * PinItemRequest whose IPinItemRequest answers isValid, the provider info and accept. Clicking the
 * dialog's positive button must accept the request and leave exactly one pending job for
 * AddWidgetJobService, which the test then runs by hand with parameters copied from that job.
 * Finally it polls the desktop model until a WidgetItem with the provider's class name appears,
 * then checks its widget id, its span against WidgetSizeCalculator's default for the same info,
 * and that the job was finished.
 */
package com.velnenor.home.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.os.Bundle;
import android.widget.TextView;

import com.velnenor.grid.GridSpan;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.ui.widget.DeviceWidgets;
import com.velnenor.home.ui.widget.WidgetSizeCalculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Another app asks to pin its widget; the user confirms and the widget lands on the desktop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetPinTest {

    /**
     * The provider the request pins; findWeather matches desktop items by its class name.
     */
    private static final ComponentName WEATHER = new ComponentName("com.example.weather",
            "com.example.weather.WeatherWidget");

    /**
     * Set by the request's accept; isValid then reports false, so the request can be accepted only
     * once.
     */
    private boolean mAccepted;

    @Test
    public void confirmedPinAddsTheWidgetToTheDesktop() {
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        // The 9 given here is the widget id the test later expects on the desktop item.
        DeviceWidgets.newProcess(application, 9);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
        // Final so that the anonymous request can hand out the same info the span check uses
        // later.
        final AppWidgetProviderInfo info = DeviceWidgets.provider(WEATHER, "Weather", 150, 60);
        DeviceWidgets.install(appWidgetManager, info);
        DeviceWidgets.allowBinding(appWidgetManager, true);
        HomeStart.startHome();

        // The system hands the request to the home screen's pin activity.
        LauncherApps.PinItemRequest request = new LauncherApps.PinItemRequest(
                new IPinItemRequest.Default() {
                    @Override
                    public boolean isValid() {
                        return !mAccepted;
                    }

                    @Override
                    public AppWidgetProviderInfo getAppWidgetProviderInfo() {
                        return info;
                    }

                    @Override
                    public boolean accept(Bundle options) {
                        mAccepted = true;
                        return true;
                    }
                }, LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET);
        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_APPWIDGET)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request);
        // setup takes the activity through create, start and resume, and the confirmation dialog
        // is shown on the way.
        Robolectric.buildActivity(WidgetConfirmPinActivity.class, intent).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's label view must show the provider's label.
        assertEquals("Weather",
                ((TextView) dialog.findViewById(R.id.label_view)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until accept has run before asserting on it.
        HomeStart.waitFor(() -> mAccepted);
        assertTrue(mAccepted);

        // The job carries the widget to the running home screen.
        JobScheduler scheduler = application.getSystemService(JobScheduler.class);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // Exactly one job; a second scheduled job would also show up here.
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(AddWidgetJobService.class.getName(), job.getService().getClassName());
        AddWidgetJobService service = Robolectric.setupService(AddWidgetJobService.class);
        // The test starts the service itself, so the parameters are built by hand from the pending
        // job's id, extras and transient extras; every other argument is null, false or 0.
        JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(),
                job.getTransientExtras(), null, 0, false, false, false, null, null, null);
        // onStartJob returns true when its work goes on after the call; the finish is checked at
        // the end of the test.
        assertTrue(service.onStartJob(parameters));

        HomeStart.waitFor(() -> findWeather(application) != null);
        WidgetItem widget = findWeather(application);
        assertNotNull(application.getDesktopModel().getItems().toString(), widget);
        assertEquals(9, widget.mAppWidgetId);
        // The expected span is computed by the same calculator over the desktop model's grid data.
        GridSpan span = new WidgetSizeCalculator(application,
                application.getDesktopModel().getGridData()).getDefaultWidgetSpan(info);
        assertEquals(span.columns, widget.mLocation.grid.colSpan);
        assertEquals(span.rows, widget.mLocation.grid.rowSpan);
        assertTrue(shadowOf(service).getIsJobFinished());
    }

    /**
     * Returns the first WidgetItem whose class name equals the provider's, or null while there is
     * none.
     */
    private static WidgetItem findWeather(HomeApplication application) {
        for (Item item : application.getDesktopModel().getItems()) {
            if (item instanceof WidgetItem && WEATHER.getClassName().equals(
                    ((WidgetItem) item).mClassName)) {
                return (WidgetItem) item;
            }
        }
        return null;
    }
}
