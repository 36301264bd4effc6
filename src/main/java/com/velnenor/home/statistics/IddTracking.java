/*
 * Sends launcher usage events to the platform IDD service through a method found by reflection.
 * init registers a settings listener so IDD follows the online suggestions setting. On the first
 * switch to enabled, a background task resolves the IDD method and schedules the periodic settings
 * report. The track methods build JSON events, tagged with a session id when the component has one
 * open in sIddSessions. They pass these to IDDEventLogger, which invokes the resolved method under
 * a shared lock. Events are dropped while IDD is off or until that method is resolved.
 */
package com.velnenor.home.statistics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.JobIdManager;
import com.velnenor.home.settings.UserSettings;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for handling all IDD tracking in the launcher.
 */
public final class IddTracking {
    /**
     * Open sessions, mapping component name to start time in milliseconds, which doubles as the
     * session id; a concurrent map, so start, stop and lookup need no extra locking.
     */
    private static ConcurrentHashMap<String, Long> sIddSessions = new ConcurrentHashMap<>();
    /**
     * Volatile, so a change made by the listener is seen by every thread that tracks events.
     */
    private static volatile boolean sIddEnabled = false;
    private static Context sApplicationContext;
    private static IDDEventLogger sIddEventLogger;

    /**
     * Delegates to IDDEventLogger and discards its success result.
     */
    public static void track(JSONObject object) {
        IDDEventLogger.track(object);
    }

    public static boolean isIddEnabled() {
        return sIddEnabled;
    }

    /**
     * sIddEnabled stays false until the settings load and report online suggestions as enabled.
     */
    public static void init(Context context, UserSettings userSettings) {
        sApplicationContext = context.getApplicationContext();
        sIddEventLogger = new IDDEventLogger();
        userSettings.addUserSettingsListener(new UserSettings.UserSettingsListener() {
            @Override
            public void onUserSettingsLoaded() {
                // IDD follows the online suggestions setting and is applied through the same
                // handler as later changes.
                boolean isIddEnabled = UserSettings.isOnlineSuggestionsEnabled();
                onOnlineSuggestionsStatusChanged(isIddEnabled);
            }

            @Override
            @SuppressLint("StaticFieldLeak")
            public void onOnlineSuggestionsStatusChanged(boolean isEnabled) {
                // Only a switch from disabled to enabled starts the lookup; repeated enables do
                // nothing here.
                if (!sIddEnabled && isEnabled) {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void[] params) {
                            boolean apiAvailable = false;
                            try {
                                // Shares sLock with IDDEventLogger.track, so the method is not
                                // read while being set; once found it is cached and not looked up
                                // again.
                                synchronized (IDDEventLogger.sLock) {
                                    if (IDDEventLogger.sIddAppEventMethod == null) {
                                        IDDEventLogger.sIddAppEventMethod = Class.forName("com.sonyericsson.idd.api.Idd")
                                                .getMethod("addAppDataJSON", String.class,
                                                        String.class, int.class, JSONObject.class);
                                    }
                                    if (IDDEventLogger.sIddAppEventMethod != null) {
                                        apiAvailable = true;
                                    }
                                }
                            } catch (ReflectiveOperationException e) {
                                // A missing class or method leaves the method null, so track keeps
                                // returning false and no report job is scheduled.
                                Log.i("IddTracking", "IDD appData method not found in platform", e);
                            }
                            if (apiAvailable) {
                                // The weekly settings report is scheduled only when the IDD method
                                // exists.
                                IddPeriodicTracking.scheduleJob(sApplicationContext,
                                        JobIdManager.getJobId(3, 1));
                            }
                            return null;
                        }
                    }.executeOnExecutor(HomeApplication.getSingleThreadExecutor());
                }
                // Set while the lookup may still be running, so events tracked meanwhile reach
                // IDDEventLogger but are dropped until the method is cached.
                sIddEnabled = isEnabled;
            }

            // Other settings changes do not affect IDD tracking.
            @Override
            public void onAllowRotateChanged() {
            }

            @Override
            public void onShowLabelsInStageChanged() {
            }

            @Override
            public void onAutoArrangeItemsChanged() {
            }

            @Override
            public void onHideAppTrayIconChanged(boolean isHidden) {
            }

            @Override
            public void onGridSizeChanged() {
            }

            @Override
            public void onIconSizeChanged() {
            }

            @Override
            public void onIconBackPlateChanged() {
            }

            @Override
            public void onIconPackChanged() {
            }

            @Override
            public void onGoogleNowPageOnDesktopChanged(boolean localValue, boolean entValue) {
            }

            @Override
            public void onPageTransitionChanged(UserSettings.PageTransition transition) {
            }

            @Override
            public void onIconScalingChanged() {

            }

            @Override
            public void onResourcesChanged() {

            }
        });
    }

    /**
     * Replaces all non-ASCII characters of the object's content.
     * Used for api level 26 and 27.
     */
    public static JSONObject removeUTF8Characters(JSONObject obj) {
        // Charset.encode replaces each character US-ASCII cannot map with a question mark, so
        // decoding gives an ASCII-only string; e.g. café becomes caf?.
        Charset usAscii = StandardCharsets.US_ASCII;
        String objString = obj.toString();
        String correctedString = usAscii.decode(usAscii.encode(objString)).toString();
        try {
            return new JSONObject(correctedString);
        } catch (JSONException ignored) {
            return obj;
        }
    }

    /**
     * Uses the launched component as its own session component.
     */
    public static void trackLaunch(String component, TrackingInput input, TrackingTarget target) {
        trackLaunch(component, input, target, component);
    }

    public static void trackLaunch(String component, TrackingInput input, TrackingTarget target,
                                   String sessionComponent) {
        if (!sIddEnabled) {
            return;
        }
        // A JSONException drops the whole event.
        JSONObject data = new JSONObject();
        try {
            addSessionIfSet(sessionComponent, data);
            data.put("type", "launch");
            data.put("component", component);
            if (input != null) {
                data.put("input", input);
            }
            data.put("target", target);
            track(data);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Unlike the other event builders, this one reports a JSONException as a non-fatal exception.
     */
    public static void trackAction(String component, String action, TrackingTarget target,
            String sessionComponent) {
        if (!sIddEnabled) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            addSessionIfSet(sessionComponent, data);
            data.put("type", "action");
            data.put("action", action);
            data.put("component", component);
            if (target != null) {
                data.put("target", target);
            }
            track(data);
        } catch (JSONException e) {
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }
    }

    public static void trackResponse(String component, String service, String status,
            int resultCount, TrackingTarget target) {
        if (!sIddEnabled) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            // The session is looked up under the responding component itself.
            addSessionIfSet(component, data);
            data.put("type", "response");
            data.put("component", component);
            data.put("service", service);
            data.put("status", status);
            // The result count is sent under the key value.
            data.put("value", resultCount);
            if (target != null) {
                data.put("target", target);
            }
            track(data);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Takes the session id and component directly instead of looking them up, so a dismiss can
     * name a session that has already stopped; -1 or a null component omits both.
     */
    public static void trackDismiss(String component, TrackingInput input,
                                    TrackingTarget target, String sessComponent, long sessId) {
        if (!sIddEnabled) {
            return;
        }
        JSONObject data = new JSONObject();
        try {
            addSessionIfSet(sessId, sessComponent, data);
            data.put("type", "dismiss");
            data.put("component", component);
            data.put("input", input);
            data.put("target", target);
            track(data);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Maps a tracking category to an IDD component name; only search_suggestions is renamed, to
     * search, and any other category throws IllegalArgumentException.
     */
    public static String getTrackingComponent(String trackingCategory) {
        switch (trackingCategory) {
            case "stage":
                return "stage";
            case "apptray":
                return "apptray";
            case "desktop":
                return "desktop";
            case "folder":
                return "folder";
            case "search_suggestions":
                return "search";
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Starting again overwrites the component's id with the new start time.
     */
    public static void startSessionForComponent(String trackingComponent) {
        sIddSessions.put(trackingComponent, System.currentTimeMillis());
    }

    public static void stopSessionForComponent(String trackingComponent) {
        sIddSessions.remove(trackingComponent);
    }

    /**
     * Returns -1 for a null component or one with no open session; -1 is the no-session value
     * addSessionIfSet checks.
     */
    public static long getSessionIdForComponent(String trackingComponent) {
        if (trackingComponent == null) {
            return -1;
        }
        Long sessionId = sIddSessions.get(trackingComponent);
        if (sessionId == null) {
            return -1;
        }
        return sessionId;
    }

    private static void addSessionIfSet(String component, JSONObject data) throws JSONException {
        long sessionId = getSessionIdForComponent(component);
        addSessionIfSet(sessionId, component, data);
    }

    /**
     * Adds session and session_type together, or neither.
     */
    private static void addSessionIfSet(long sessionId, String component,
                                        JSONObject data) throws JSONException {
        if (sessionId != -1 && component != null) {
            data.put("session", sessionId);
            data.put("session_type", component);
        }
    }

    /**
     * Holds the reflected IDD method, shared under sLock with the lookup task started in init.
     */
    private static final class IDDEventLogger {
        private static final Object sLock = new Object();
        private static Method sIddAppEventMethod;

        public static boolean track(JSONObject eventData) {
            // Checked again here because track is public and can be called while IDD is off.
            if (!sIddEnabled) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 27) {
                eventData = IddTracking.removeUTF8Characters(eventData);
            }

            // Without package info nothing is sent and false is returned.
            PackageInfo packageInfo =
                    HomeApplication.from(sApplicationContext).getPackageInfo();
            boolean apiCalled = false;
            if (packageInfo != null) {
                try {
                    // Schema version added to every event; put changes the passed object itself,
                    // or its ASCII copy on API 26 and 27.
                    eventData.put("json_version", 12);
                    synchronized (sLock) {
                        if (sIddAppEventMethod != null) {
                            // A static method, hence the null receiver; the arguments are package
                            // name, version name, version code and the event.
                            sIddAppEventMethod.invoke(null, packageInfo.packageName,
                                    packageInfo.versionName,
                                    packageInfo.versionCode, eventData);
                            apiCalled = true;
                        }
                    }
                } catch (Throwable e) {
                }
            }
            // True only when the method was invoked without throwing; a null method or any
            // exception gives false.
            return apiCalled;
        }
    }
}
