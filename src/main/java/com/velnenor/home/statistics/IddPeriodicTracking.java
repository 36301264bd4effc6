/*
 * Schedules and builds the weekly IDD settings report. scheduleJob sets a device-idle
 * ReportJobService job whose delay lands on the next seven-day boundary counted from the app's
 * first install. iddSettingsReport reads each whitelisted shared-preferences file and turns each
 * entry into a key/value row. A row can also carry a source, taken from a matching _source or
 * _changed_by entry. The resulting settings JSON is handed to IddTracking.track.
 */
package com.velnenor.home.statistics;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.JobIdManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling all IDD tracking of user settings. The report is scheduled
 * for the next interval defined by the rate in days and the first install time
 * of home.
 */
public final class IddPeriodicTracking {
    /**
     * Seven days in milliseconds; reports line up on multiples of this since first install.
     */
    private static final long IDD_REPORT_INTERVAL = TimeUnit.DAYS.toMillis(7);
    /**
     * Only preference files with these base names, without the .xml extension, are reported.
     */
    private static final String[] sPreferenceWhiteList = new String[] {
            "app_search_prefs",
            "apptray",
            "home_desktop_preferences",
            "com.sonyericsson.home_preferences",
            "com.velnenor.home_preferences",
            "udl_activations"
    };

    /**
     * Only object id 1 gets a delay; any other id leaves delay at 0 and nothing is scheduled.
     * Missing package info also schedules nothing.
     */
    public static void scheduleJob(Context context, int jobId) {
        PackageInfo packageInfo = HomeApplication.from(context).getPackageInfo();
        if (packageInfo == null) {
            return;
        }
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        long now = System.currentTimeMillis();
        long delay = 0;
        int objectId = JobIdManager.getObjectId(jobId);
        if (objectId == 1) {
            // Example: installed 10 days ago gives 10 % 7 = 3 days into the cycle, so the delay is
            // 4 days; at exactly 14 days the delay is a full 7 days, never 0.
            delay = IDD_REPORT_INTERVAL -
                    (now - packageInfo.firstInstallTime) % IDD_REPORT_INTERVAL;
        }
        if (delay > 0) {
            // Scheduling an id that is already pending replaces that job.
            JobInfo jobInfo = new JobInfo.Builder(JobIdManager.getJobId(3, objectId),
                    new ComponentName(context, ReportJobService.class))
                    .setMinimumLatency(delay)
                    .setRequiresDeviceIdle(true)
                    .build();
            jobScheduler.schedule(jobInfo);
        }
    }

    public static void iddSettingsReport(Context context) {
        // Nothing is read while IDD is off.
        if (!IddTracking.isIddEnabled()) {
            return;
        }
        File dataDir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
        if (!dataDir.exists() || !dataDir.isDirectory()) {
            return;
        }
        // listFiles returns null on an I/O error, which ends the report.
        File[] preferenceFiles = dataDir.listFiles();
        if (preferenceFiles == null) {
            return;
        }
        JSONArray preferences = new JSONArray();
        List<String> preferenceList =
                Arrays.asList(sPreferenceWhiteList);
        for (File preferenceFile : preferenceFiles) {
            String fileName = preferenceFile.getName();
            // Strips the extension, e.g. apptray.xml gives apptray for the whitelist check.
            String preferenceName = fileName.substring(0, fileName.lastIndexOf('.'));
            if (preferenceList.contains(preferenceName)) {
                JSONArray data = new JSONArray();
                SharedPreferences prefs =
                        context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
                Map<String, ?> allPrefs = prefs.getAll();
                for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
                    JSONObject row = new JSONObject();
                    try {
                        row.put("key", entry.getKey());
                        if (entry.getValue() instanceof String) {
                            // String entries from source-tracking keys get no row of their own,
                            // since continue skips them before data.put; their values reach other
                            // rows through addSource.
                            if (entry.getKey().contains("_source")
                                    || entry.getKey().contains("_changed_by")) {
                                continue;
                            }
                            String value = (String) entry.getValue();
                            // Long strings are cut to 125 characters plus three dots, so a
                            // 200-character value becomes 128 characters.
                            if (value.length() > 128) {
                                value = value.substring(0, 125) + "...";
                            }
                            row.put("value", value);
                        } else {
                            row.put("value", entry.getValue());
                        }
                        // A JSONException from any put here skips just this row; the file's other
                        // rows are still added.
                        addSource(entry.getKey(), row, allPrefs);
                        data.put(row);
                    } catch (JSONException ignored) {
                    }
                }

                JSONObject preference = new JSONObject();
                try {
                    preference.put("name", preferenceName);
                    // File modification time in milliseconds, or 0 if it cannot be read.
                    preference.put("modified", preferenceFile.lastModified());
                    preference.put("data", data);
                    preferences.put(preference);
                } catch (JSONException ignored) {
                }
            }
        }

        // A report is still sent when no file matched, with an empty settings array.
        JSONObject report = new JSONObject();
        try {
            report.put("type", "settings");
            report.put("status", "full");
            report.put("settings", preferences);
        } catch (JSONException ignored) {
            return;
        }
        IddTracking.track(report);
    }

    /**
     * The first key starting with "<key>_source" or "<key>_changed_by" supplies the row's "source".
     * Map iteration order decides between several matches.
     */
    private static void addSource(String key, JSONObject row, Map<String, ?> allPrefs) {
        // Scans every entry for each row, so the work grows with the square of the entry count.
        for (Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            try {
                if (entry.getKey().startsWith(key + "_source")
                        || entry.getKey().startsWith(key + "_changed_by")) {
                    row.put("source", entry.getValue());
                    break;
                }
            } catch (JSONException ignored) {
            }
        }
    }
}
