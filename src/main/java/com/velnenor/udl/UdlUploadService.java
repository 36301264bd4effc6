package com.velnenor.udl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The usage data logging (UDL) service. It runs in its own process and records the package
 * installs and removals that home reports while logging is on, which follows the online
 * suggestions setting. Home has no upload server configured, so the records are sent nowhere:
 * at most {@link #MAX_EVENTS} stay on the device, and all are deleted when logging is switched
 * off.
 */
public final class UdlUploadService extends Service {

    private static final String TAG = "UdlUploadService";

    static final String ACTION_PACKAGE_EVENT = "com.velnenor.udl.action.PACKAGE_EVENT";
    static final String ACTION_STOP_LOGGING = "com.velnenor.udl.action.STOP_LOGGING";
    static final String EXTRA_PACKAGE_NAME = "package_name";
    static final String EXTRA_INSTALLED = "installed";

    static final String EVENTS_FILE_NAME = "udl_events.log";
    static final int MAX_EVENTS = 100;

    /** Whether logging is on, in home's process. Set by {@link #initLogging(boolean, Context)}. */
    private static volatile boolean sLoggingEnabled;

    /** Handles the intents one at a time, off the main thread. */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Switches the logging on or off. Switching it off deletes the recorded events.
     */
    public static void initLogging(boolean enabled, Context context) {
        boolean wasEnabled = sLoggingEnabled;
        sLoggingEnabled = enabled;
        if (wasEnabled && !enabled) {
            startService(context, new Intent(ACTION_STOP_LOGGING));
        }
    }

    /**
     * Records that a package has been installed or removed, if logging is on.
     *
     * @param installed true for an install, false for a removal.
     */
    public static void handlePackageManagementEvent(Context context, String packageName,
            boolean installed) {
        if (!sLoggingEnabled) {
            return;
        }
        Intent intent = new Intent(ACTION_PACKAGE_EVENT)
                .putExtra(EXTRA_PACKAGE_NAME, packageName)
                .putExtra(EXTRA_INSTALLED, installed);
        startService(context, intent);
    }

    private static void startService(Context context, Intent intent) {
        intent.setClass(context, UdlUploadService.class);
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            // A background app may not start services; the event is then not recorded.
            Log.w(TAG, "Could not start the service: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        mExecutor.execute(() -> {
            if (intent != null) {
                handleIntent(intent);
            }
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    final void handleIntent(Intent intent) {
        File file = new File(getFilesDir(), EVENTS_FILE_NAME);
        if (ACTION_STOP_LOGGING.equals(intent.getAction())) {
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "Could not delete " + file);
            }
        } else if (ACTION_PACKAGE_EVENT.equals(intent.getAction())) {
            String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            if (packageName != null) {
                recordEvent(file, System.currentTimeMillis() + " "
                        + (intent.getBooleanExtra(EXTRA_INSTALLED, false) ? "installed "
                                : "removed ") + packageName);
            }
        }
    }

    /**
     * Appends the event and drops the oldest ones beyond {@link #MAX_EVENTS}.
     */
    private static void recordEvent(File file, String event) {
        List<String> events = new ArrayList<>();
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    events.add(line);
                }
            } catch (IOException e) {
                Log.w(TAG, "Could not read " + file + ": " + e.getMessage());
            }
        }
        events.add(event);
        int from = Math.max(0, events.size() - MAX_EVENTS);
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            for (String line : events.subList(from, events.size())) {
                writer.println(line);
            }
        } catch (IOException e) {
            Log.w(TAG, "Could not write " + file + ": " + e.getMessage());
        }
    }
}
