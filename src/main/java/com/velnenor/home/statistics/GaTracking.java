/*
 * Wraps Google Tag Manager analytics for the launcher behind static methods. init must run first:
 * it captures the application context, starts a background tracking thread and applies the system
 * analytics setting through setTrackingEnabled, which loads the GTM container once. sendEvent and
 * setScreen only queue work on that thread while tracking is enabled, and the SendEvent and
 * SetScreen runnables push it into GaGtmUtils. Each container load or refresh goes through
 * handleContainerUpdate, which schedules the periodic report job and caches sample rates and a
 * feature flag read from the container. Container numbers are read through getLongValue, where -1
 * means absent.
 */
package com.velnenor.home.statistics;

import android.annotation.SuppressLint;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.velnenor.gagtmhelper.GaGtmExceptionParser;
import com.velnenor.gagtmhelper.GaGtmLog;
import com.velnenor.gagtmhelper.GaGtmSystemSetting;
import com.velnenor.gagtmhelper.GaGtmUtils;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.JobIdManager;
import com.velnenor.home.apptray.AppTrayPreferenceManager;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.settings.UserSettings;

import java.util.Objects;

/**
 * Class to encapsulate Google analytics logging.
 */
public final class GaTracking {

    /**
     * Gate for sendEvent and setScreen; it can be turned off after GTM is initialized, which only
     * stops new posts.
     */
    private static boolean sTrackingEnabled;
    /**
     * Set once GTM initialization has been requested and never reset, so the container is
     * requested at most once per process; scheduleJob computes no delay until it is set.
     */
    private static boolean sInitialized;
    /**
     * Handler on the tracking thread; event and screen pushes run there in posting order.
     */
    private static Handler sBgHandler;
    /**
     * Last screen posted by setScreen, used to drop repeated pushes of the same screen.
     */
    private static String sScreen;
    /**
     * Application context, so the static reference does not hold an activity; setTrackingEnabled
     * reads it, so init must run before tracking is enabled.
     */
    private static Context sApplicationContext;
    @SuppressLint("StaticFieldLeak")
    private static HomeGaGtmSubscriber sGaGtmSubscriber;
    /**
     * Cached container sample rates; -1 means not read yet, or the container lacked the key or
     * held 0, so the getters retry.
     */
    private static long sSampleRateKeyboardNavigation = -1;
    private static long sSampleRateAppStart = -1;
    private static long sSampleRateSearchAppStart = -1;

    /**
     * Container flag refreshed on each container update; false while no container is loaded.
     */
    private static boolean sAppRecommendationsFeatureDisabled;

    public static void init(Context context) {
        sApplicationContext = context.getApplicationContext();
        // Background-priority thread, so GTM pushes do not run on the caller's thread.
        HandlerThread thread = new HandlerThread("TrackingThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper looper = thread.getLooper();
        if (looper != null) {
            sBgHandler = new Handler(looper);
        }
        sGaGtmSubscriber = new HomeGaGtmSubscriber(sApplicationContext);
        // A setting of 1 enables tracking; any other value leaves it off.
        int trackingValue = GaGtmSystemSetting.readSomcGaSetting(context);
        setTrackingEnabled(trackingValue == 1);
    }

    /**
     * Posts instead of pushing inline, so the GTM work runs on the tracking thread; when tracking
     * is off the event is dropped, not queued.
     */
    public static synchronized void sendEvent(String category, String action, String label,
                                              long value) {
        if (sTrackingEnabled) {
            sBgHandler.post(new SendEvent(category, action, label, value));
        }
    }

    public static synchronized void setScreen(String screen) {
        if (sTrackingEnabled) {
            // Repeated calls with the current screen are ignored, e.g. Desktop then Desktop posts
            // once; a null screen throws NullPointerException here.
            if (!screen.equals(sScreen)) {
                sScreen = screen;
                sBgHandler.post(new SetScreen(screen));
            }
        }
    }

    /**
     * Shares the class lock with sendEvent and setScreen.
     */
    public static synchronized void setTrackingEnabled(boolean trackingEnabled) {
        // GTM is initialized only on the first enable; later toggles between false and true skip
        // this block.
        if (trackingEnabled && !sInitialized) {
            final Context context = sApplicationContext;
            GaGtmExceptionParser.enableExceptionParsing(context);
            GaGtmUtils.getInstance()
                    .init(context, "GTM-XXXXXXX",
                            result -> {
                                if (!result) {
                                    Log.w("GaTracking", "Failure loading GTM container!");
                                    return;
                                }

                                ContainerHolder holder =
                                        GaGtmUtils.getInstance().getContainerHolder();
                                if (holder != null) {
                                    // Applies the current container now, then again each time the
                                    // holder reports a newer one.
                                    handleContainerUpdate(context, holder);

                                    holder.setContainerAvailableListener(
                                            holder1 -> handleContainerUpdate(context, holder1));
                                }
                            });
            // Set right after the init call is issued, whether or not the container later loads.
            sInitialized = true;
        }

        sTrackingEnabled = trackingEnabled;
    }

    public static boolean isTrackingEnabled() {
        return sTrackingEnabled;
    }

    /**
     * Maps a UI label to an analytics category; any other label throws IllegalArgumentException,
     * and a null label throws NullPointerException from the String switch.
     */
    public static String getTrackingCategory(String label) {
        switch (label) {
            case "apptray":
                return "Apptray";
            case "stage":
                return "ClassicMode_Stage";
            case "desktop":
                return "ClassicMode_Desktop";
            case "search_suggestions":
                return "Search";
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Example: 4 and 5 both give CuiSubMenu, while 0, 1 or 6 fall through to Desktop.
     */
    public static String getDesktopScreen(int desktopState) {
        String screen;
        // States 2 to 5 are the CUI menu states of the desktop
        switch (desktopState) {
            case 3:
                screen = "CuiMainMenu";
                break;
            case 4:
            case 5:
                screen = "CuiSubMenu";
                break;
            case 2:
                screen = "CuiOptions";
                break;
            default:
                screen = "Desktop";
                break;
        }
        return screen;
    }

    /**
     * Sends one PeriodicEvent per setting that has a tracking label, plus the app tray sort mode;
     * these go straight to GaGtmUtils on the caller's thread, not through sBgHandler or the
     * sTrackingEnabled check.
     */
    public static void analyticsReportGA(Context context) {
        for (UserSettings.Setting setting : UserSettings.Setting.values()) {
            String label = setting.mTrackingLabel;
            // Settings with a null or empty tracking label are not reported.
            if (!TextUtils.isEmpty(label)) {
                UserSettings.Source source = UserSettings.readSource(context, setting);
                Object value = UserSettings.readValue(context, setting);
                pushPeriodicEvent(label, source.mLabel, value);
            }
        }

        // Special case for the app tray sort order
        String sortOrderChangedBy =
                AppTrayPreferenceManager.readSortOrderChangedBySync(context);
        pushPeriodicEvent("AppTraySortMode",
                sortOrderChangedBy, AppTrayPreferenceManager.readSortOrderSync(context).name());
    }

    /**
     * The action joins key and source, e.g. key AppTraySortMode with source user gives
     * AppTraySortMode_user; Objects.toString turns a null value into the text null, and a null
     * source also appears as null.
     */
    private static void pushPeriodicEvent(String key, String source, Object value) {
        GaGtmUtils.getInstance().pushEvent("PeriodicEvent",
                key + "_" + source, Objects.toString(value), 0L);
    }

    /**
     * Null item or null package gives the empty string, and a folder gives Folder: plus its name.
     * Otherwise the result is the package name plus the launch component's short class name, or
     * the widget class name. Example: package com.example with component class com.example.Main
     * gives com.example/.Main.
     */
    public static String getTrackingName(Item item) {
        if (item != null && item.getPackageName() != null) {
            if (item instanceof FolderItem) {
                return "Folder: " + ((FolderItem) item).mName;
            }

            StringBuilder trackingName = new StringBuilder(item.getPackageName());

            // The intent component wins over the widget class name when both exist; items with
            // neither get the bare package name.
            if (item.getIntent() != null && item.getIntent().getComponent() != null) {
                trackingName.append('/');
                trackingName.append(item.getIntent().getComponent().getShortClassName());
            } else if (item instanceof WidgetItem) {
                trackingName.append('/');
                trackingName.append(item.getClassName());
            } else if (item instanceof AdvWidgetItem) {
                trackingName.append('/');
                trackingName.append(item.getClassName());
            }

            return trackingName.toString();
        }
        return "";
    }

    /**
     * Returns null when GTM has no holder yet or the holder has no container.
     */
    private static Container getContainer() {
        Container container = null;
        ContainerHolder holder = GaGtmUtils.getInstance().getContainerHolder();
        if (holder != null) {
            container = holder.getContainer();
        }
        return container;
    }

    /**
     * Does nothing until the holder carries a container.
     */
    private static void handleContainerUpdate(Context context, ContainerHolder holder) {
        if (holder.getContainer() != null) {
            // Reschedules the report job on every container update, using the interval from the
            // new container.
            scheduleJob(context);
            // Read the sample rates from the updated container.
            sSampleRateKeyboardNavigation = getLongValue("KeyboardNavigationSampleRate");
            sSampleRateAppStart = getLongValue("AppStartSampleRate");
            sSampleRateSearchAppStart = getLongValue("SearchAppStartSampleRate");

            Container container = getContainer();
            sAppRecommendationsFeatureDisabled = container != null ?
                    container.getBoolean("AppRecommendationsFeatureDisabled") : false;

            // Runs last, after the cached values above are refreshed.
            OnlineSuggestionsModel.updateFeatureEnabledState(context);
        }
    }

    /**
     * Schedules the report job at the next multiple of the container's interval, counted from
     * first install, and returns the delay used; 0 or less means nothing was scheduled.
     */
    public static long scheduleJob(Context context) {
        PackageInfo packageInfo = HomeApplication.from(context).getPackageInfo();
        if (packageInfo == null) {
            return 0;
        }
        long now = System.currentTimeMillis();

        long delayDay = 0;
        if (sInitialized) {
            // getLongValue never returns 0, so the modulo below cannot divide by zero; a missing
            // key gives -1, any remainder by -1 is 0, and delayDay becomes -1, so no job is
            // scheduled.
            long intervalDay = getLongValue("home-periodicEventsInterval");
            // The interval is used as milliseconds, since setMinimumLatency takes milliseconds.
            // Example: interval 1000 and 2500 ms since install gives 2500 % 1000 = 500, so the
            // delay is 500; at exactly 3000 ms the delay is a full 1000.
            delayDay = intervalDay - (now - packageInfo.firstInstallTime) % intervalDay;
        }

        if (delayDay > 0) {
            JobScheduler jobScheduler =
                    (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Scheduling again with this id replaces any pending job with the same id, so repeated
            // container updates do not stack jobs; requiring device idle can delay the run past
            // the minimum latency.
            JobInfo jobInfo = new JobInfo.Builder(JobIdManager.getJobId(3, 3),
                    new ComponentName(context, ReportJobService.class))
                    .setMinimumLatency(delayDay)
                    .setRequiresDeviceIdle(true)
                    .build();
            jobScheduler.schedule(jobInfo);
        }
        return delayDay;
    }

    /**
     * Reads a long from the container, mapping both no container and a stored 0 to -1, so a stored
     * 0 cannot be told apart from a missing key.
     */
    private static long getLongValue(String key) {
        long value = -1;
        Container container = getContainer();
        if (container != null) {
            value = container.getLong(key);
            if (value == 0) {
                value = -1;
            }
        }
        return value;
    }

    /**
     * Retries the container read while the cached rate is -1, so a rate appears once a container
     * with the key has loaded.
     */
    public static long getSampleRateKeyboardNavigation() {
        if (sSampleRateKeyboardNavigation == -1) {
            sSampleRateKeyboardNavigation = getLongValue("KeyboardNavigationSampleRate");
        }
        return sSampleRateKeyboardNavigation;
    }

    public static long getSampleRateAppStart() {
        if (sSampleRateAppStart == -1) {
            sSampleRateAppStart = getLongValue("AppStartSampleRate");
        }
        return sSampleRateAppStart;
    }

    public static long getSampleRateSearchAppStart() {
        if (sSampleRateSearchAppStart == -1) {
            sSampleRateSearchAppStart = getLongValue("SearchAppStartSampleRate");
        }
        return sSampleRateSearchAppStart;
    }

    /**
     * Captures the event parameters; run pushes them on the tracking thread in the order posted.
     */
    private static final class SendEvent implements Runnable {
        private final String mCategory;
        private final String mAction;
        private final String mLabel;
        private final long mValue;

        public SendEvent(String category, String action, String label, long value) {
            mCategory = category;
            mAction = action;
            mLabel = label;
            mValue = value;
        }

        @Override
        public final void run() {
            GaGtmUtils.getInstance().pushEvent(mCategory, mAction, mLabel, mValue);
        }
    }

    /**
     * Pushes an appView event carrying the screen name into the data layer; the debug log appears
     * only when GaGtmLog is enabled.
     */
    private static final class SetScreen implements Runnable {
        private final String mScreen;

        public SetScreen(String screen) {
            mScreen = screen;
        }

        @Override
        public final void run() {
            GaGtmUtils gaGtmUtils = GaGtmUtils.getInstance();
            if (GaGtmLog.isEnabled()) {
                Log.d("GaGtmHelper", "pushAppView screenName=" + mScreen);
            }
            gaGtmUtils.pushToDataLayer(DataLayer.mapOf("event", "appView",
                    "gagtm-screenName", mScreen));
        }
    }
}
