/*
 * Checks pin requests sent through LauncherApps. requestPin wraps a local IPinItemRequest stub in
 * a PinItemRequest and starts ShortcutConfirmPinActivity with it. runPinJobs then runs each
 * pending AddShortcutJobService job by hand, and the tests inspect the desktop model, storage and
 * toasts. The stub counts accept calls, so a test sees whether and how often the home screen
 * accepted. mHome must be started before the helpers run, and tearDown clears ShadowShortcutHost
 * and the process between tests.
 */
package com.velnenor.home.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.IPinItemRequest;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.appwidget.AppWidgetProviderInfo;
import android.os.Bundle;
import android.os.Process;

import com.velnenor.home.R;
import com.velnenor.home.ShadowPerspectiveCamera;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.model.ShortcutKey;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * An app asks to pin one of its shortcuts: the home screen confirms it (at once for the trusted
 * apps), a job puts it on the first free cell of the desktop, and it is known there by its key.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPerspectiveCamera.class, ShadowShortcutHost.class})
public class PinShortcutTest {

    // Runs after every test; ShadowShortcutHost's shortcuts and starts are static and would
    // otherwise leak into the next test.
    @After
    public void tearDown() {
        HomeScreen.endProcess();
        ShadowShortcutHost.reset();
    }


    /** The system's side of a pin request: valid until answered once. */
    private static final class PinRequest extends IPinItemRequest.Stub {
        final ShortcutInfo mShortcut;
        /**
         * Number of accept calls so far; 0 means the request is still unanswered.
         */
        int mAccepted;

        PinRequest(ShortcutInfo shortcut) {
            mShortcut = shortcut;
        }

        @Override
        public boolean isValid() {
            // Valid only until the first accept arrives.
            return mAccepted == 0;
        }

        @Override
        public boolean accept(Bundle options) {
            // Only the first accept succeeds: the count becomes 1 and true is returned; a second
            // call makes it 2 and returns false.
            mAccepted++;
            return mAccepted == 1;
        }

        @Override
        public ShortcutInfo getShortcutInfo() {
            return mShortcut;
        }

        @Override
        public AppWidgetProviderInfo getAppWidgetProviderInfo() {
            // A shortcut request carries no widget, so there is no provider info.
            return null;
        }

        @Override
        public Bundle getExtras() {
            return null;
        }
    }

    private HomeScreen mHome;

    /** A pinned shortcut of an app, known to the launcher apps service. */
    private ShortcutInfo pinnedShortcut(String packageName, String id, String label)
            throws Exception {
        // A context for the target package, so the built shortcut and its intent belong to that
        // app.
        Context appContext = mHome.application.createPackageContext(packageName, 0);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(appContext, id)
                .setShortLabel(label)
                .setIntent(new Intent(Intent.ACTION_VIEW).setPackage(packageName))
                .build();
        // Registered as pinned, so queries that match pinned shortcuts return it.
        ShadowShortcutHost.addShortcut(shortcut, ShortcutInfo.FLAG_PINNED);
        return shortcut;
    }

    /** Sends the pin request to the home screen's confirm activity. */
    private PinRequest requestPin(ShortcutInfo shortcut) {
        PinRequest request = new PinRequest(shortcut);
        // Wraps the stub as a shortcut request in the extra that goes with
        // ACTION_CONFIRM_PIN_SHORTCUT; setup takes the activity through create, start and resume.
        Intent intent = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, new LauncherApps.PinItemRequest(
                        request, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        Robolectric.buildActivity(ShortcutConfirmPinActivity.class, intent).setup();
        // Lets the activity's posted work run, so the accept count and any dialog are in place
        // when the caller checks them.
        mHome.idle(200);
        return request;
    }

    /** Runs the jobs the confirm activity scheduled, as the job scheduler does. */
    private void runPinJobs() {
        JobScheduler scheduler = mHome.application.getSystemService(JobScheduler.class);
        // Iterates a copy, because the cancel below changes the scheduler's pending set during the
        // loop.
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            // Jobs of other services are left pending.
            if (!job.getService().getClassName().equals(AddShortcutJobService.class.getName())) {
                continue;
            }
            // Takes the job off the scheduler and runs it on a freshly built service instance
            // instead.
            scheduler.cancel(job.getId());
            AddShortcutJobService service =
                    Robolectric.buildService(AddShortcutJobService.class).create().get();
            // The parameters carry the job's id and both of its extras; the other constructor
            // arguments are left null, zero or false.
            JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, false, false, false, null, null, null);
            // Returning true means the job's work continues after onStartJob returns; the idles
            // around waitForStorage let it finish, and getIsJobFinished checks that the service
            // then called jobFinished.
            assertTrue(service.onStartJob(params));
            mHome.idle(500);
            StorageManager.waitForStorage();
            mHome.idle(500);
            assertTrue(shadowOf(service).getIsJobFinished());
        }
    }

    // Every ShortcutItem in the desktop model, in model order.
    private List<ShortcutItem> desktopShortcuts() {
        List<ShortcutItem> shortcuts = new ArrayList<>();
        for (Item item : mHome.desktopModel().getItems()) {
            if (item instanceof ShortcutItem) {
                shortcuts.add((ShortcutItem) item);
            }
        }
        return shortcuts;
    }

    // The request comes from the home screen's own package, so it is accepted without a dialog,
    // and mAccepted is already 1 before any job runs. The job must then add exactly one shortcut
    // with the same key, show the created toast, start the shortcut on a tap and store it under
    // the same key.
    @Test
    public void pinnedShortcutGoesOnTheDesktopUnderItsKey() throws Exception {
        mHome = HomeScreen.start();
        shadowOf(mHome.application.getSystemService(LauncherApps.class))
                .setHasShortcutHostPermission(true);
        // The home screen's own shortcuts are trusted and pinned without asking.
        ShortcutInfo own = pinnedShortcut(mHome.application.getPackageName(), "search", "Search");
        PinRequest request = requestPin(own);
        assertEquals(1, request.mAccepted);
        runPinJobs();

        List<ShortcutItem> shortcuts = desktopShortcuts();
        assertEquals(1, shortcuts.size());
        ShortcutItem pinned = shortcuts.get(0);
        assertEquals(new ShortcutKey(own), new ShortcutKey(pinned));
        // The package handler maps the desktop item back to a ShortcutInfo with the same id.
        assertEquals(own.getId(), mHome.application.mPackageHandler.getPinnedShortcut(pinned).getId());
        // It took the first free cell of the home page.
        assertEquals(0, pinned.mLocation.grid.col);
        assertEquals(0, pinned.mLocation.grid.row);
        assertEquals(mHome.application.getString(R.string.home_shortcut_created_txt),
                ShadowToast.getTextOfLatestToast());
        // A tap starts it.
        mHome.tap(mHome.centreOfItem(pinned));
        mHome.idle(500);
        assertEquals(List.of(own), ShadowShortcutHost.sStarted);

        // Stored, it comes back with the same key.
        ShortcutItem stored = null;
        // Reads the desktop page from storage rather than from the model, so the key must survive
        // being written and read back.
        for (Item item : StorageManager.getStorage(mHome.application)
                .getPageViewItems("desktop")) {
            if (item instanceof ShortcutItem) {
                stored = (ShortcutItem) item;
            }
        }
        assertNotNull(stored);
        assertEquals(new ShortcutKey(own), new ShortcutKey(stored));
    }

    // The same pinned shortcut is requested twice. The first time the negative button is pressed,
    // so the request stays unaccepted and the jobs add nothing. The second time the positive
    // button accepts it once, and the job adds one shortcut with its key for the current user.
    @Test
    public void otherAppsShortcutIsPinnedOnlyWhenTheUserAddsIt() throws Exception {
        mHome = HomeScreen.start();
        shadowOf(mHome.application.getSystemService(LauncherApps.class))
                .setHasShortcutHostPermission(true);
        ShortcutInfo note = pinnedShortcut("com.example.notes", "new_note", "New note");

        PinRequest declined = requestPin(note);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Not yet accepted while the dialog waits for the user.
        assertEquals(0, declined.mAccepted);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mHome.idle(200);
        // Running the jobs after a decline must leave the desktop without shortcuts.
        runPinJobs();
        assertEquals(0, declined.mAccepted);
        assertTrue(desktopShortcuts().isEmpty());

        PinRequest added = requestPin(note);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button accepts the request; the count of 1 below shows that it was accepted
        // exactly once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mHome.idle(200);
        assertEquals(1, added.mAccepted);
        runPinJobs();
        List<ShortcutItem> shortcuts = desktopShortcuts();
        assertEquals(1, shortcuts.size());
        assertEquals(new ShortcutKey(note), new ShortcutKey(shortcuts.get(0)));
        // The item belongs to the user whose handle the shortcut was built with.
        assertEquals(Process.myUserHandle(), shortcuts.get(0).mUser);
    }
}
