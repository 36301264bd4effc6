/*
 * Checks that the app tray model holds a loaded, non-default ResourceItem for a stock app, and
 * that the label is loaded again after a change. The app is reinstalled under a new label,
 * onPackageChanged is sent to the LauncherApps callbacks, and the model is then expected to show
 * the new label. setUp marks the user as running and unlocked, resets process state with
 * DeviceApps.newProcess and starts home. settle drains the background work before anything is
 * asserted.
 */
package com.velnenor.home.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowUserManager;

import java.time.Duration;

/**
 * The labels and icons of the apps on the home screen are loaded in the background, and loaded
 * again when an app is updated.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceHandlerTest {

    private final UserHandle mUser = Process.myUserHandle();
    private HomeApplication mApplication;

    @Before
    public void setUp() {
        mApplication = (HomeApplication) RuntimeEnvironment.getApplication();
        // Set before startHome, so home starts with the user already running and unlocked.
        shadowOf(mApplication.getSystemService(UserManager.class)).setUserState(mUser,
                ShadowUserManager.UserState.STATE_RUNNING_UNLOCKED);
        DeviceApps.newProcess();
        HomeStart.startHome();
    }

    @Test
    public void labelsAreLoadedAndLoadedAgainWhenTheAppIsUpdated() throws Exception {
        // Row 3 holds the package, activity class and label, used in that order by the install
        // call below.
        String[] calculator = HomeStart.APPS[3];
        Model appTray = mApplication.mAppTrayModel;
        Item item = find(appTray, calculator[0]);
        ResourceItem resource = appTray.getResource(item);
        assertNotNull(resource);
        // A default resource would not show that the real label was loaded.
        assertFalse(resource.isDefault());
        assertEquals(calculator[2], resource.getLabel());

        // The app is updated and has a new label.
        DeviceApps.uninstall(calculator[0], mUser);
        // Same package and activity as before; only the label changes, to "Calc".
        DeviceApps.install(calculator[0], calculator[1], "Calc", mUser);
        DeviceApps.sendToLauncherApps(callback -> callback.onPackageChanged(calculator[0], mUser));
        settle();
        // The item is looked up again instead of reusing item, so the check holds whether the
        // model keeps the item or replaces it.
        assertEquals("Calc", appTray.getResource(find(appTray, calculator[0])).getLabel());
    }

    /**
     * Returns the first ActivityItem with the package and skips other item kinds. If there is
     * none, it fails with the whole item list in the message.
     */
    private static Item find(Model model, String packageName) {
        for (Item item : model.getItems()) {
            if (item instanceof ActivityItem && packageName.equals(item.getPackageName())) {
                return item;
            }
        }
        throw new AssertionError(packageName + " not in " + model.getItems());
    }

    /**
     * Each pass settles the package handler, then blocks until the resource executor has run an
     * empty task. It then runs main looper tasks due within 100 ms and waits for storage. Ten
     * passes let work that one stage posts to another run through.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            DeviceApps.settle(mApplication.mPackageHandler);
            mApplication.mAppTrayModel.getResourceHandler().mExecutor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            StorageManager.waitForStorage();
        }
    }
}
