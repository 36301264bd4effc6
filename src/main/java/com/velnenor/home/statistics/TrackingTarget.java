package com.velnenor.home.statistics;

import android.content.Intent;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject containing special data. This class is only used for tracking
 * data for application on either desktop or app tray. The use of all the
 * delegated methods of JSONObject might result in unpredictable behavior and
 * should therefore be avoided.
 */
public final class TrackingTarget extends JSONObject {

    /**
     * Empty target for Builder, which puts its own keys.
     */
    private TrackingTarget() {
    }

    /**
     * Constructor for creations of target targeting a component.
     *
     * @param componentName Name of target component (example: (component: Desktop)
     */
    public TrackingTarget(String componentName) {
        try {
            put("type", "component");
            put("title", componentName);
        } catch (JSONException e) {
            // This will never happen
        }
    }

    /**
     * Constructor for creation of target with a type and a position.
     *
     * @param componentName Name of target component
     * @param position Number of position on desktop
     */
    public TrackingTarget(String componentName, int position) {
        try {
            // The name goes under "type" here, not under "title" as in the single-argument
            // constructor.
            put("type", componentName);
            put("position", position);
        } catch (JSONException e) {
            // This will never happen
        }
    }

    /**
     * Constructor for creation of target using an item's given details and desktop position.
     *
     * @param type the type of tracking target
     * @param title the title of tracking target
     * @param packageName the package of tracking target
     * @param service the service of tracking target
     * @param genre the genre of tracking target
     * @param position the desktop position of tracking target
     */
    public TrackingTarget(String type, String title, String packageName, String service,
                          String genre, int position) {
        try {
            put("type", type);
            put("title", title);
            put("package", packageName);
            put("service", service);
            // Genre is left out when null. JSONObject.put with a null value removes the key, so a
            // null title, package or service also leaves its key absent.
            if (genre != null) {
                put("genre", genre);
            }
            put("position", position);
        } catch (JSONException e) {
            // This will never happen
        }
    }

    /**
     * Constructor for creation of target using a given item.
     * @param item the item used to construct this object.
     * @param nbrOfShortcuts the number of shortcuts of this item.
     * @param nbrOfNotifications
     * the number of notifications that the application
     * corresponding to this item contains.
     */
    public TrackingTarget(Item item, int nbrOfShortcuts, int nbrOfNotifications) {
        // Item classes not listed below keep type "unknown". The first matching instanceof check
        // decides the type.
        String type = "unknown";
        String att = null;

        if (item instanceof ActivityItem) {
            type = "application";
        } else if (item instanceof ShortcutItem) {
            type = "shortcut";
            // Only shortcuts use their intent action as the title. Other items, and shortcuts
            // without an intent or action, fall back to the class name and then to "".
            Intent shortcutIntent = item.getIntent();
            if (shortcutIntent != null) {
                att = shortcutIntent.getAction();
            }
        } else if (item instanceof FolderItem) {
            type = "folder";
        } else if (item instanceof WidgetItem) {
            type = "widget";
        } else if (item instanceof AdvWidgetItem) {
            type = "adv_widget";
        }

        // Title and package are never null here, so both keys are always present.
        if (att == null) {
            att = item.getClassName();
            if (att == null) {
                att = "";
            }
        }

        try {
            String packageName = item.getPackageName();
            if (packageName == null) {
                packageName = "";
            }
            put("type", type);
            put("title", att);
            put("package", packageName);
            // Counts are stored as given, with no range check.
            put("shortcuts", nbrOfShortcuts);
            put("notifications", nbrOfNotifications);
        } catch (JSONException e) {
            // Reported as a non-fatal. The target keeps the keys that were put before the failure.
            TrackingUtil.trackNonFatalException(Thread.currentThread(), e);
        }
    }

    /**
     * Target containing desktop tracking target.
     */
    public static final TrackingTarget DESKTOP = new TrackingTarget("desktop");

    /**
     * Target containing app tray tracking target.
     */
    public static final TrackingTarget APP_TRAY = new TrackingTarget("apptray");

    /**
     * Builder for creating a TrackingTarget.
     */
    public static final class Builder {

        /**
         * Public so callers take the target directly; there is no build step.
         */
        public TrackingTarget mTrackingTarget = new TrackingTarget();

        /**
         * Creates a builder for setting up a TrackingTarget.
         *
         * @param type type of target
         * @param title title of target
         */
        public Builder(String type, String title) {
            try {
                mTrackingTarget.put("type", type);
                mTrackingTarget.put("title", title);
            } catch (JSONException jsonException) {
                // On failure the builder holds a partially filled target.
                TrackingUtil.trackNonFatalException(Thread.currentThread(), jsonException);
            }
        }

    }
}
