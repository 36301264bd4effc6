/*
 * Checks with Robolectric that the user setting that hides the app tray icon takes the internal
 * "apptray" function item off the stage model, and that clearing the setting brings it back at the
 * position it had before. The test starts home, notes the icon's position, writes the setting one
 * way and then the other, and after each write calls settle before looking for the icon again with
 * findAppTrayIcon.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.InternalFunctionItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * The setting that hides the app tray icon takes the icon off the stage, and showing it again puts
 * it back in the middle of the stage.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FunctionIconHandlerTest {

    @Test
    public void appTrayIconHiddenAndShownAgain() {
        DeviceApps.newProcess();
        HomeStart.startHome();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        Model stage = application.mStageModel;
        Item original = findAppTrayIcon(stage);
        // The stage's item list is the failure message, so a missing icon shows what the stage
        // held instead.
        assertNotNull(stage.getItems().toString(), original);
        // The starting position is kept so the icon that comes back can be compared with it.
        int centerPosition = original.mLocation.position;

        UserSettings.writeValue(application, UserSettings.Setting.HIDE_APPTRAY_ICON,
                UserSettings.Source.USER, true);
        // Settling runs the work queued by the setting write before the stage is searched.
        settle();
        assertNull(stage.getItems().toString(), findAppTrayIcon(stage));

        UserSettings.writeValue(application, UserSettings.Setting.HIDE_APPTRAY_ICON,
                UserSettings.Source.USER, false);
        settle();
        Item icon = findAppTrayIcon(stage);
        assertNotNull(stage.getItems().toString(), icon);
        // A returning icon at any other position fails here, even if it is present.
        assertEquals(centerPosition, icon.mLocation.position);
    }

    /**
     * Returns the first InternalFunctionItem whose type is "apptray", or null when the stage has
     * none, which is how a hidden icon shows.
     */
    private static Item findAppTrayIcon(Model model) {
        for (Item item : model.getItems()) {
            if (item instanceof InternalFunctionItem
                    && "apptray".equals(((InternalFunctionItem) item).mType)) {
                return item;
            }
        }
        return null;
    }

    private static void settle() {
        // Five rounds, each moving the main looper's clock on by 100 ms and then waiting for
        // storage, so work that one side posts to the other also gets run; in all 500 ms of looper
        // time pass.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StorageManager.waitForStorage();
        }
    }
}
