/*
 * Builds a desktop and a stage configuration in memory, writes both into one JSON object with
 * HomeConfigJsonSerializer and reads each layer back with HomeConfigJsonParser. The round trip
 * checks items, locations, page view names, widget ids and folder contents by index, so it depends
 * on the parser returning groups in the order desktopItems lists them. A second check shows panel
 * numbers being shifted so the leftmost page is written as panel 0. The rest feeds hand-written
 * JSON to the parser and expects assertRefused to see a ConfigException for overlapping icons,
 * cells or panels past the grid, an icon without an intent, one advanced-widget entry, and a stage
 * position equal to the stage size.
 */
package com.velnenor.home.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Process;

import com.velnenor.home.configuration.parser.jsonParser.HomeConfigJsonParser;
import com.velnenor.home.configuration.serializer.HomeConfigJsonSerializer;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.AdvWidgetItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.ItemLocation;
import com.velnenor.home.data.WidgetItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A home configuration written to JSON by HomeConfigJsonSerializer and read back by
 * HomeConfigJsonParser, and the rules that make the parser refuse a layer.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeConfigJsonTest {

    /**
     * The Robolectric application, shared by the serializer, the parser and the
     * InternalFunctionItem built for the stage.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Sets page view and location on the item and returns the same object, so items can be placed
     * inline inside list literals; the type parameter keeps the subtype, which lets the FolderItem
     * stay assignable to a FolderItem variable.
     */
    private static <T extends Item> T place(T item, String pageView, ItemLocation location) {
        item.setPageViewName(pageView);
        item.setLocation(location);
        return item;
    }

    /**
     * Every app item belongs to the current user; icon() below also takes its launch intent from
     * such an item.
     */
    private static ActivityItem app(String packageName, String className) {
        return new ActivityItem(packageName, className, Process.myUserHandle());
    }

    @Test
    public void configurationIsSerializedAndParsedBack() throws Exception {
        DesktopConfig desktop = new DesktopConfig(3, 1, 4, 5, 0, "desktop");
        // ItemLocation here reads as panel, -1, x, y, width, height, as the parsed settings icon
        // further down confirms with (1, -1, 3, 3, 1, 1); the folder sits on panel 1 at x 0, y 4.
        FolderItem folder = place(new FolderItem("Tools", null), "desktop",
                new ItemLocation(1, -1, 0, 4, 1, 1));
        folder.addTemporaryItems(Arrays.<Item>asList(
                app("com.android.calculator2", "com.android.calculator2.Calculator"),
                app("com.android.deskclock", "com.android.deskclock.DeskClock")));
        // A random id proves the parser reads the advanced widget's id from the JSON instead of
        // making a new one.
        UUID advWidgetId = UUID.randomUUID();
        // Listed in the order the parser reads the groups: icons, widgets, advanced widgets,
        // folders.
        List<Item> desktopItems = Arrays.<Item>asList(
                place(app("com.android.settings", "com.android.settings.Settings"), "desktop",
                        new ItemLocation(1, -1, 2, 3, 1, 1)),
                place(new WidgetItem(12, "com.android.deskclock",
                        "com.android.alarmclock.DigitalAppWidgetProvider",
                        Process.myUserHandle()), "desktop", new ItemLocation(0, -1, 0, 0, 4, 2)),
                place(new AdvWidgetItem("com.example.weather", "com.example.weather.Widget",
                        advWidgetId), "desktop", new ItemLocation(2, -1, 1, 1, 2, 2)),
                folder);
        desktop.addItems(desktopItems);
        StageConfig stage = new StageConfig(5, "stage");
        List<Item> stageItems = Arrays.<Item>asList(
                place(app("com.android.dialer", "com.android.dialer.main.impl.MainActivity"),
                        "stage", new ItemLocation(0, 0)),
                place(new InternalFunctionItem("apptray", mContext), "stage",
                        new ItemLocation(0, 2)));
        stage.addItems(stageItems);

        // One object carries both layers; the second constructor argument is passed as null.
        JSONObject json = new HomeConfigJsonSerializer(mContext, null)
                .createHomeConfigJson(desktop, stage);
        // The parser tests below build their documents with the same type string and version 1 at
        // the top level.
        assertEquals("XperiaHomeConfiguration", json.getString("type"));
        assertEquals(1, json.getInt("version"));

        HomeConfigJsonParser parser = new HomeConfigJsonParser(mContext);
        // Each layer is parsed on its own from the same string.
        Config parsedDesktop = parser.createConfig(json.toString(), Layers.DESKTOP);
        assertEquals(desktop, parsedDesktop);
        // Locations and page view names are compared by index, one item at a time, after the
        // Config comparison above.
        for (int i = 0; i < desktopItems.size(); i++) {
            assertEquals(desktopItems.get(i).mLocation, parsedDesktop.getItems().get(i).mLocation);
            assertEquals("desktop", parsedDesktop.getItems().get(i).getPageViewName());
        }
        // The casts rely on the group order: index 1 is the widget, 2 the advanced widget, 3 the
        // folder.
        assertEquals(12, ((WidgetItem) parsedDesktop.getItems().get(1)).mAppWidgetId);
        assertEquals(advWidgetId, ((AdvWidgetItem) parsedDesktop.getItems().get(2)).mAdvWidgetId);
        List<Item> folderItems = ((FolderItem) parsedDesktop.getItems().get(3)).mTemporaryItems;
        assertEquals(folder.mTemporaryItems, folderItems);
        // Folder children come back with a location that gives their index, so the second app
        // reads as ItemLocation(0, 1).
        assertEquals(new ItemLocation(0, 1), folderItems.get(1).mLocation);

        Config parsedStage = parser.createConfig(json.toString(), Layers.STAGE);
        assertEquals(stage, parsedStage);
        // The app tray button keeps position 2 although position 1 is empty, so gaps on the stage
        // are not closed up.
        assertEquals(new ItemLocation(0, 2), parsedStage.getItems().get(1).mLocation);
    }

    @Test
    public void desktopPanelsAreCountedFromTheLeftmostPage() throws Exception {
        // The only item sits on panel -1.
        DesktopConfig desktop = new DesktopConfig(3, 0, 4, 5, -1, "desktop");
        desktop.addItems(Arrays.<Item>asList(place(
                app("com.android.settings", "com.android.settings.Settings"), "desktop",
                new ItemLocation(-1, -1, 0, 0, 1, 1))));
        // The one-argument overload writes only the desktop layer, which is all this check reads.
        JSONObject layer = new HomeConfigJsonSerializer(mContext, null)
                .createHomeConfigJson(desktop).getJSONObject("desktop");
        // Panels are shifted by one: the default panel 0 becomes 1 and the item's panel -1 becomes
        // 0, so counting starts at the leftmost page.
        assertEquals(1, layer.getInt("defaultPanel"));
        assertEquals(0, layer.getJSONArray("icons").getJSONObject(0).getInt("panel"));
    }

    /**
     * A minimal document with two panels and a 4 by 4 grid, so valid panels are 0 and 1 and valid
     * x and y are 0 to 3; it has no stage layer.
     */
    private static String desktopJson(String icons) {
        return "{\"type\":\"XperiaHomeConfiguration\",\"version\":1,\"desktop\":{"
                + "\"numberOfPanels\":2,\"dimensions\":{\"width\":4,\"height\":4},"
                + "\"icons\":[" + icons + "]}}";
    }

    /**
     * An icon entry without width or height; the parser gives it a 1 by 1 span, as the check on
     * the parsed settings icon shows.
     */
    private static String icon(String packageName, String className, int panel, int x, int y) {
        return "{\"intent\":\"" + app(packageName, className).getIntent().toUri(0)
                + "\",\"panel\":" + panel + ",\"x\":" + x + ",\"y\":" + y + "}";
    }

    /**
     * fail() throws an AssertionError, not a ConfigException, so an accepted layer escapes the
     * catch and fails the test.
     */
    private void assertRefused(String json, Layers layer) {
        try {
            new HomeConfigJsonParser(mContext).createConfig(json, layer);
            fail("accepted " + json);
        } catch (ConfigException expected) {
            // The layer is refused as a whole.
        }
    }

    @Test
    public void parserRefusesLayersWithOverlapOrItemsOutOfBounds() throws Exception {
        // Panel 1 at (3, 3) is the last cell of the last panel, so this is the highest position
        // that is still accepted.
        String settings = icon("com.android.settings", "com.android.settings.Settings", 1, 3, 3);
        Config config = new HomeConfigJsonParser(mContext).createConfig(desktopJson(settings),
                Layers.DESKTOP);
        assertEquals(1, config.getItems().size());
        assertEquals(new ItemLocation(1, -1, 3, 3, 1, 1), config.getItems().get(0).mLocation);
        // No stage in the configuration: no stage config.
        assertNull(new HomeConfigJsonParser(mContext).createConfig(desktopJson(settings),
                Layers.STAGE));

        // A second icon on the same panel and cell as the settings icon makes the whole layer
        // invalid.
        assertRefused(desktopJson(settings + ","
                + icon("com.android.chrome", "com.google.android.apps.chrome.Main", 1, 3, 3)),
                Layers.DESKTOP);
        // x 4 equals the grid width 4, one past the last column.
        assertRefused(desktopJson(icon("com.android.chrome",
                "com.google.android.apps.chrome.Main", 1, 4, 0)), Layers.DESKTOP);
        // Panel 2 equals numberOfPanels 2, one past the last panel.
        assertRefused(desktopJson(icon("com.android.chrome",
                "com.google.android.apps.chrome.Main", 2, 0, 0)), Layers.DESKTOP);
        // An icon with a position but no intent.
        assertRefused(desktopJson("{\"panel\":0,\"x\":0,\"y\":0}"), Layers.DESKTOP);
        // The document ends in "]}}", so this splices an advanced-widgets array into the desktop
        // object next to a valid icon.
        assertRefused(desktopJson(settings).replace("]}}", "],\"advanced-widgets\":[{"
                + "\"component\":\"com.example.advclock/.Clock\",\"item_uuid\":\"clock\","
                + "\"panel\":0,\"x\":0,\"y\":0,\"width\":1,\"height\":1}]}}"), Layers.DESKTOP);

        // A stage of size 3 with one icon whose position is filled in by String.format.
        String stage = "{\"type\":\"XperiaHomeConfiguration\",\"version\":1,\"stage\":{"
                + "\"size\":3,\"icons\":[{\"intent\":\""
                + app("com.android.dialer", "com.android.dialer.Main").getIntent().toUri(0)
                + "\",\"position\":%d}]}}";
        // Position 2 is the last slot of a stage of size 3 and is accepted.
        assertTrue(new HomeConfigJsonParser(mContext).createConfig(String.format(stage, 2),
                Layers.STAGE).getItems().size() == 1);
        // Position 3 equals the size and is refused.
        assertRefused(String.format(stage, 3), Layers.STAGE);
    }
}
