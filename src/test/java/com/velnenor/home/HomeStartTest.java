/*
 * Starts the home screen through HomeStart and checks that the desktop, stage and app tray models
 * hold the default layout. The desktop must hold the settings app and a folder, the stage the
 * dialer, and the tray one item for each app in HomeStart.APPS, opening with the three apps placed
 * in a fixed order. Items are compared by package name, with any folder reduced to the word
 * "folder", so the asserts do not depend on item identity or position.
 */
package com.velnenor.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The home screen starts and shows the default layout with the installed apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeStartTest {

    @Test
    public void startShowsDefaultLayout() {
        HomeStart.startHome();
        // startHome leaves the models on the application, so they are read from there rather than
        // from a view.
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        List<String> desktop = names(application.mDesktopModel.getItems());
        assertTrue(desktop.toString(), desktop.contains("com.android.settings"));
        assertTrue(desktop.toString(), desktop.contains("folder"));
        List<String> stage = names(application.mStageModel.getItems());
        assertTrue(stage.toString(), stage.contains("com.android.dialer"));
        // Counts every tray item, not only activities, so a folder or other item in the tray would
        // also change this number.
        assertEquals(HomeStart.APPS.length, application.mAppTrayModel.getItems().size());
        // The app tray starts with the apps that default_settings_apptray places, in its order.
        assertEquals(List.of("com.android.settings", "com.android.chrome", "com.android.vending"),
                names(application.mAppTrayModel.getItems()).subList(0, 3));
    }

    /**
     * Maps activities to their package names and folders to "folder", and skips any other item
     * type, so the result can be shorter than the input list.
     */
    private static List<String> names(List<Item> items) {
        List<String> names = new ArrayList<>();
        for (Item item : items) {
            if (item instanceof ActivityItem) {
                names.add(((ActivityItem) item).getPackageName());
            } else if (item instanceof FolderItem) {
                names.add("folder");
            }
        }
        return names;
    }
}
