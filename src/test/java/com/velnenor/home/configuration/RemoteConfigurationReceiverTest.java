/*
 * Starts the home screen, grants the remote-configuration permission and registers a receiver that
 * collects the callback broadcasts, then talks to the configuration receiver through request(),
 * which broadcasts an action with a PendingIntent callback and expects exactly one answer. A GET
 * is checked for the default desktop icons, a three-app folder and the stage; the same JSON is
 * then edited into a new desktop and sent back with SET, after which the desktop model holds just
 * the new app and folder while the stage keeps its apps. Two refused SET requests follow, and each
 * leaves the desktop at two items. Storage is dropped before and after, so each run starts from
 * nothing stored.
 */
package com.velnenor.home.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.model.DeviceApps;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Another app reads the home screen's configuration with GET_CONFIGURATION and sets one with
 * SET_CONFIGURATION; the answer comes back through the callback it sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteConfigurationReceiverTest {

    /**
     * The callback PendingIntent broadcasts an intent with this action, and the receiver
     * registered in the test filters on it.
     */
    private static final String RESPONSE = "com.velnenor.home.test.CONFIGURATION_RESPONSE";

    /**
     * Filled by the registered receiver on the main looper and cleared at the start of every
     * request.
     */
    private final List<Intent> mResponses = new ArrayList<>();

    /** The storage and its managers live for the process; a new process starts without them. */
    @Before
    @After
    public void resetStorage() {
        DeviceApps.dropStorage();
    }

    /**
     * Sends one request and returns the single answer it produced; a missing or doubled answer
     * fails the test here.
     */
    private Intent request(String action, String configuration) {
        Context context = RuntimeEnvironment.getApplication();
        mResponses.clear();
        // FLAG_MUTABLE lets the receiver fill extras such as success and configuration into the
        // callback intent when it sends it.
        PendingIntent callback = PendingIntent.getBroadcast(context, 0, new Intent(RESPONSE),
                PendingIntent.FLAG_MUTABLE);
        Intent intent = new Intent(action).putExtra("callback", callback);
        if (configuration != null) {
            intent.putExtra("configuration", configuration);
        }
        context.sendBroadcast(intent);
        // Returns once the first answer has been collected.
        HomeStart.waitFor(() -> !mResponses.isEmpty());
        // Let every answer of this request arrive.
        for (int i = 0; i < 20; i++) {
            // Twenty steps of 50 ms give the main looper a further second, so a second answer to
            // the same request would be counted before the check below.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(1, mResponses.size());
        return mResponses.get(0);
    }

    /**
     * Builds a desktop icon entry in the form the parser reads: the launch intent as a URI string
     * plus panel, x and y.
     */
    private static JSONObject icon(ActivityItem app, int panel, int x, int y) throws Exception {
        return new JSONObject().put("intent", app.getIntent().toUri(0)).put("panel", panel)
                .put("x", x).put("y", y);
    }

    @Test
    public void configurationIsReadAndSet() throws Exception {
        // Brings up the home screen with its default layout, which the GET below reads.
        HomeStart.startHome();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        // The receiver only takes requests from holders of this permission.
        shadowOf(application).grantPermissions("com.velnenor.home.permission.REMOTE_CONFIGURATION");
        // Every callback broadcast ends up in mResponses, where request() looks for it.
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mResponses.add(intent);
            }
        }, new IntentFilter(RESPONSE), Context.RECEIVER_EXPORTED);

        // GET needs no configuration extra, so none is sent.
        Intent response = request("com.velnenor.home.action.GET_CONFIGURATION", null);
        assertTrue(response.getBooleanExtra("success", false));
        JSONObject configuration = new JSONObject(response.getStringExtra("configuration"));
        assertEquals("XperiaHomeConfiguration", configuration.getString("type"));
        JSONObject desktop = configuration.getJSONObject("desktop");
        // The desktop JSON is the failure message, so a missing app shows what was returned.
        assertTrue(desktop.toString(), desktop.getJSONArray("icons").toString()
                .contains("com.android.settings"));
        // The first folder of the default desktop holds three icons.
        assertEquals(3, desktop.getJSONArray("folders").getJSONObject(0).getJSONArray("icons")
                .length());
        // The stage holds its apps and the app tray button.
        JSONObject stage = configuration.getJSONObject("stage");
        assertTrue(stage.toString(), stage.toString().contains("com.android.dialer")
                && stage.toString().contains("INTERNAL_FUNCTION"));

        // A new desktop; the stage is set back as it was read.
        ActivityItem chrome = new ActivityItem("com.android.chrome",
                "com.google.android.apps.chrome.Main");
        // A folder named Work at panel 0, cell (1, 1), with two apps; the test only checks its
        // name after the SET.
        JSONObject folder = new JSONObject().put("name", "Work").put("panel", 0).put("x", 1)
                .put("y", 1).put("icons", new JSONArray()
                        .put(icon(new ActivityItem("com.android.calculator2",
                                "com.android.calculator2.Calculator"), 0, 0, 0))
                        .put(icon(new ActivityItem("com.example.notes",
                                "com.example.notes.NotesActivity"), 0, 0, 0)));
        // Replaces the whole desktop layer but reuses the dimensions that were read, so the grid
        // size matches the current one; the app goes on panel 1 of two.
        configuration.put("desktop", new JSONObject().put("numberOfPanels", 2)
                .put("defaultPanel", 0).put("dimensions", desktop.getJSONObject("dimensions"))
                .put("icons", new JSONArray().put(icon(chrome, 1, 0, 0)))
                .put("folders", new JSONArray().put(folder)));
        response = request("com.velnenor.home.action.SET_CONFIGURATION",
                configuration.toString());
        // The edited configuration, stage included, is accepted.
        assertTrue(response.getBooleanExtra("success", false));

        List<Item> items = application.getDesktopModel().getItems();
        assertEquals(items.toString(), 2, items.size());
        // The model's item order is not fixed, so the app and the folder are picked out by type.
        Item first = items.get(0) instanceof ActivityItem ? items.get(0) : items.get(1);
        Item second = items.get(0) instanceof ActivityItem ? items.get(1) : items.get(0);
        assertEquals(chrome, first);
        // Panel 1, cell (0, 0), with the 1 by 1 span the parser gives an icon.
        assertEquals(new ItemLocation(1, -1, 0, 0, 1, 1), first.mLocation);
        assertEquals("Work", ((FolderItem) second).mName);
        assertNotNull(application.getModel("stage").getItems());
        assertTrue(application.getModel("stage").getItems().toString()
                .contains("com.android.dialer"));

        // A configuration of another kind is refused.
        response = request("com.velnenor.home.action.SET_CONFIGURATION",
                configuration.put("type", "OtherConfiguration").toString());
        // The default of true means a missing success extra also fails this check.
        assertFalse(response.getBooleanExtra("success", true));
        // Still two items, so the refused configuration left the desktop model as it was.
        assertEquals(2, application.getDesktopModel().getItems().size());

        // So is a request without a configuration.
        response = request("com.velnenor.home.action.SET_CONFIGURATION", null);
        // A SET without a configuration extra is refused in the same way, and the desktop again
        // keeps its two items.
        assertFalse(response.getBooleanExtra("success", true));
        assertEquals(2, application.getDesktopModel().getItems().size());
    }
}
