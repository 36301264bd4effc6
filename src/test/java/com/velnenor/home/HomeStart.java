package com.velnenor.home;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.view.View;

import com.velnenor.home.apptray.AppTrayModel;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.stage.StageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowUserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the home screen under Robolectric, its host, as a phone does: a few launchable apps are
 * installed, then HomeActivity is built from the manifest. Once loading is done it prints what the
 * home screen holds and writes a screenshot to target/home.png.
 * Run it with {@code mvn test -Dtest=HomeStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPerspectiveCamera.class)
public class HomeStart {

    /** Package, activity class and label of the apps the device has. */
    public static final String[][] APPS = {
        {"com.android.settings", "com.android.settings.Settings", "Settings"},
        {"com.android.chrome", "com.google.android.apps.chrome.Main", "Chrome"},
        {"com.android.vending", "com.android.vending.AssetBrowserActivity", "Play Store"},
        {"com.android.calculator2", "com.android.calculator2.Calculator", "Calculator"},
        {"com.android.deskclock", "com.android.deskclock.DeskClock", "Clock"},
        {"com.android.calendar", "com.android.calendar.AllInOneActivity", "Calendar"},
        {"com.android.dialer", "com.android.dialer.main.impl.MainActivity", "Phone"},
        {"com.android.messaging",
                "com.android.messaging.ui.conversationlist.ConversationListActivity", "Messages"},
        {"com.android.contacts", "com.android.contacts.activities.PeopleActivity", "Contacts"},
        {"com.android.camera2", "com.android.camera.CameraLauncher", "Camera"},
        {"com.example.notes", "com.example.notes.NotesActivity", "Notes"},
        {"com.example.weather", "com.example.weather.WeatherActivity", "Weather"},
    };

    /** Installs the apps with the package manager and LauncherApps, as a device has them. */
    public static void installApps() {
        for (String[] app : APPS) {
            DeviceApps.install(app[0], app[1], app[2], Process.myUserHandle());
        }
    }

    /** Builds HomeActivity as the system starts the home screen, and lets loading finish. */
    public static ActivityController<HomeActivity> startHome() {
        installApps();
        // The device unlocks the user, which lets the home screen load the packages.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(UserManager.class)).setUserState(
                Process.myUserHandle(), ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        context.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(),
                        HomeActivity.class));
        ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class, home).setup();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        waitFor(() -> isLoaded(application));
        // The home screen shows its first page once the page and stage resources are loaded.
        waitFor(() -> controller.get().mHomeFragment.mMainView.getContainerView().isVisible());
        // Let the views take in what the models loaded.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return controller;
    }

    /**
     * Runs the main looper, letting time pass, until the state holds: what the background threads
     * do takes longer on a loaded machine, so the bound is about a minute.
     */
    public static boolean waitFor(BooleanSupplier state) {
        for (int i = 0; i < 3000 && !state.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return state.getAsBoolean();
    }

    static boolean isLoaded(HomeApplication application) {
        return application.isCustomizationDone() && application.mDesktopModel != null
                && application.mDesktopModel.isLoaded() && application.mStageModel != null
                && application.mStageModel.isLoaded() && application.mAppTrayModel != null
                && application.mAppTrayModel.isLoaded();
    }

    @Test
    public void start() throws IOException {
        ActivityController<HomeActivity> controller = startHome();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        DesktopModel desktop = application.getDesktopModel();
        System.out.println("Desktop:");
        for (Item item : desktop.getItems()) {
            System.out.println("  page " + item.mLocation.page + " (" + item.mLocation.grid.col
                    + "," + item.mLocation.grid.row + "): " + describe(item));
        }
        System.out.println("Stage:");
        for (Item item : application.mStageModel.getItems()) {
            System.out.println("  slot " + item.mLocation.position + ": " + describe(item));
        }
        System.out.println("App tray:");
        for (Item item : application.mAppTrayModel.getItems()) {
            System.out.println("  " + describe(item));
        }

        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The system draws the wallpaper behind the home screen's window.
        bitmap.eraseColor(0xFF30506E);
        decor.draw(new android.graphics.Canvas(bitmap));
        File out = new File("target/home.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    static String describe(Item item) {
        return item.toString();
    }
}
