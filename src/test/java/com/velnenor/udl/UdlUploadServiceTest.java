/*
 * Checks that package installs and removals reach UdlUploadService only while the
 * GET_ONLINE_SUGGESTIONS setting is on. Package changes are fed in through Robolectric's
 * LauncherApps shadow, and settle drains the package handler, storage and main looper so that
 * started-service intents can be read from the application shadow. Each captured intent is
 * replayed into a service built by hand; the removal intent writes a line to the events file, and
 * the intent sent when the setting is switched off deletes that file.
 */
package com.velnenor.udl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.LauncherApps;
import android.os.Looper;
import android.os.Process;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * While usage data logging is on (it follows the online suggestions setting), the apps installed
 * and removed are recorded by the logging service; switching it off deletes the records.
 */
@RunWith(RobolectricTestRunner.class)
public class UdlUploadServiceTest {

    private static final String PACKAGE = "com.example.maps";

    @Test
    public void installsAndRemovalsAreRecordedWhileLoggingIsOn() throws Exception {
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        PackageHandler packageHandler = DeviceApps.startWithApps();
        LauncherApps launcherApps = application.getSystemService(LauncherApps.class);
        // Settles the starting app list first, so its handling does not mix with the later
        // changes.
        settle(packageHandler);

        // Logging is off: nothing is sent to the service.
        DeviceApps.install(PACKAGE, PACKAGE + ".MapsActivity", "Maps", Process.myUserHandle());
        shadowOf(launcherApps).notifyPackageAdded(PACKAGE);
        settle(packageHandler);
        // With logging off, the install starts no service, which is why the events file later
        // holds only the removal.
        assertNull(shadowOf(application).getNextStartedService());

        UserSettings.writeValue(application, UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                UserSettings.Source.USER, true);
        settle(packageHandler);
        DeviceApps.uninstall(PACKAGE, Process.myUserHandle());
        shadowOf(launcherApps).notifyPackageRemoved(PACKAGE);
        settle(packageHandler);
        Intent removed = shadowOf(application).getNextStartedService();
        assertNotNull(removed);
        File events = new File(application.getFilesDir(), UdlUploadService.EVENTS_FILE_NAME);
        runService(removed);
        List<String> lines = Files.readAllLines(events.toPath(), StandardCharsets.UTF_8);
        // One line only: the install happened while logging was off.
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(" removed " + PACKAGE));

        UserSettings.writeValue(application, UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                UserSettings.Source.USER, false);
        settle(packageHandler);
        // Switching the setting off starts the service again, and running that intent deletes the
        // events file.
        Intent stop = shadowOf(application).getNextStartedService();
        assertNotNull(stop);
        runService(stop);
        assertFalse(events.exists());
    }

    /** Runs the service with the intent as the system does and waits for its work. */
    private static void runService(Intent intent) throws Exception {
        ServiceController<UdlUploadService> controller =
                Robolectric.buildService(UdlUploadService.class, intent).create().startCommand(0, 1);
        // The service stops itself once it has handled the intent.
        HomeStart.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    private static void settle(PackageHandler packageHandler) throws Exception {
        // Three rounds, so that work one step queues for another is drained too.
        for (int i = 0; i < 3; i++) {
            DeviceApps.settle(packageHandler);
            StorageManager.waitForStorage();
        }
        // Idling the main looper last runs anything the rounds posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
