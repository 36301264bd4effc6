/*
 * Drives the app tray of a running home screen as a user would: the options menu, the sort dialog,
 * taps on icons and new apps announced through LauncherApps. Each test starts the home activity,
 * opens the tray and reaches the tray and its presenter through private fields. Because the work
 * is posted to the main looper, background threads and storage, every step that starts it is
 * followed by idling the looper, polling with HomeStart.waitFor or calling
 * StorageManager.waitForStorage before the result is checked. Results are read from the adapter's
 * item order, the model's page positions and what storage holds.
 */
package com.velnenor.home.apptray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.PopupMenu;

import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeStart;
import com.velnenor.home.MainView;
import com.velnenor.home.R;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.text.Collator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app tray of the running home screen: its sort modes and what it stores of them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTrayTest {

    private HomeActivity mActivity;
    private AppTray mAppTray;
    private AppTrayPresenter mPresenter;

    @Before
    public void setUp() {
        // get() gives the started activity; the tray is opened and the looper idled for a second
        // so it is in place before its fields are read.
        mActivity = HomeStart.startHome().get();
        // Private field, so it is read by reflection; a renamed field fails here and not at
        // compile time.
        HomeFragment fragment = ReflectionHelpers.getField(mActivity, "mHomeFragment");
        MainView mainView = fragment.mMainView;
        fragment.showAppTray();
        idle(1000);
        mAppTray = ReflectionHelpers.getField(mainView, "mAppTray");
        mPresenter = mAppTray.mAppTrayPresenter;
    }

    /**
     * Moves the main looper's clock forward, running the delayed messages and animation frames due
     * within that time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The labels of the apps in the order the tray shows them. */
    private List<String> shownLabels() {
        List<String> labels = new ArrayList<>();
        // The adapter's mOriginalItems is the order the tray shows, so the labels come out in
        // display order.
        for (Item item : mPresenter.mAdapter.mOriginalItems) {
            labels.add(mAppTray.mAppTrayModel.getResource(item).getLabel());
        }
        return labels;
    }

    /** Picks a sort mode as the user does: options button, "Sort" entry, then the mode. */
    private void pickSortMode(int labelResource) {
        View optionsButton = mActivity.findViewById(R.id.home_search_options_menu_icon);
        assertNotNull(optionsButton);
        optionsButton.performClick();
        idle(100);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull("the options button shows the menu", menu);
        // The menu item is clicked through its listener, since the shadow popup is not drawn.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(
                menu.getMenu().findItem(R.id.app_tray_menu_option_sort_mode));
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the sort entry shows the sort dialog", dialog);
        Context context = RuntimeEnvironment.getApplication();
        String[] modes = context.getResources().getStringArray(R.array.apptray_search_mode_labels);
        // The dialog entry is found by its label, so the test does not depend on the order of the
        // mode array.
        int index = Arrays.asList(modes).indexOf(context.getString(labelResource));
        shadowOf(dialog).clickOnItem(index);
        idle(500);
    }

    @Test
    public void installedAppJoinsTrayAndRecentlyInstalledPutsItFirst() {
        // An install time one minute ahead makes this the newest app, which the recently installed
        // sort must put first.
        installApp("com.example.maps", "com.example.maps.MapsActivity", "Maps",
                System.currentTimeMillis() + 60000);
        assertEquals(HomeStart.APPS.length + 1, mAppTray.mAppTrayModel.getItems().size());
        // Own order: the new app goes after the others.
        List<String> labels = shownLabels();
        assertEquals("Maps", labels.get(labels.size() - 1));

        pickSortMode(R.string.home_app_tray_sort_mode_dialog_recently_installed_sort_mode_txt);
        assertEquals("Maps", shownLabels().get(0));
        // Back to own order: the tray shows the model's order again.
        pickSortMode(R.string.home_app_tray_sort_mode_dialog_own_order_sort_mode_txt);
        // labels was taken in own order before the other sort, so the tray has to return to
        // exactly that order.
        assertEquals(labels, shownLabels());
    }

    @Test
    public void smallerGridMovesAppsOnToAnotherPage() {
        installApp("com.example.maps", "com.example.maps.MapsActivity", "Maps",
                System.currentTimeMillis());
        AppTrayModel model = mAppTray.mAppTrayModel;
        assertEquals(HomeStart.APPS.length + 1, model.getItems().size());
        ((HomeApplication) RuntimeEnvironment.getApplication()).mUserSettings
                .setOverrideGridSize(GridSizeSetting.SIZE_3x4);
        idle(1000);

        assertEquals(12, model.getMNumberOfCellsOnPage());
        // Own order: the first twelve fill page 0, the last one starts page 1.
        for (int i = 0; i < model.getItems().size(); i++) {
            Item item = model.getItems().get(i);
            // Item i sits at page i / 12 and position i % 12; for example i = 12 gives page 1,
            // position 0.
            assertEquals(item.toString(), i / 12, item.mLocation.page);
            assertEquals(item.toString(), i % 12, item.mLocation.position);
        }
        // Storage is written away from the main thread, so it is waited for before it is read.
        StorageManager.waitForStorage();
        assertEquals(12, StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getNumberOfCellsOnPage("apptray"));
        for (Item stored : StorageManager.getStorage(RuntimeEnvironment.getApplication())
                .getPageViewItems("apptray")) {
            // Finds the model's item equal to the stored copy, so the stored and shown locations
            // of the same app are compared.
            Item item = model.getItems().get(model.getItems().indexOf(stored));
            assertEquals(item.mLocation.page, stored.mLocation.page);
            assertEquals(item.mLocation.position, stored.mLocation.position);
        }
    }

    /**
     * Installs one more launchable app, as {@link HomeStart#installApps()} does, tells the
     * launcher and waits until the tray has it.
     */
    private void installApp(String packageName, String activity, String label,
            long installTime) {
        Context context = RuntimeEnvironment.getApplication();
        DeviceApps.install(packageName, activity, label, Process.myUserHandle());
        PackageInfo packageInfo =
                shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(packageName);
        // Both times are set, so whichever one the recently installed sort reads, it sees the
        // given time.
        packageInfo.firstInstallTime = packageInfo.lastUpdateTime = installTime;
        shadowOf(context.getSystemService(LauncherApps.class)).notifyPackageAdded(packageName);
        // The package handler reads the new package on its own thread.
        int count = mAppTray.mAppTrayModel.getItems().size();
        HomeStart.waitFor(() -> mAppTray.mAppTrayModel.getItems().size() > count);
        // Lets the main looper apply the new item to the tray's view after the model has it.
        idle(1000);
    }

    @Test
    public void sortModesFollowLaunchesAndNamesAndAreStored() {
        pickSortMode(R.string.home_app_tray_sort_mode_dialog_most_used_sort_mode_txt);
        assertEquals(AppTrayPreferenceManager.SortMode.MOST_USED,
                mPresenter.mAppTraySorter.getSortMode());
        // Launching the weather app from the tray, twice, puts it first.
        for (int i = 0; i < 2; i++) {
            Item weather = null;
            // Looked up again on each pass because the most used sort can reorder the adapter
            // after the first launch.
            for (Item item : mPresenter.mAdapter.mOriginalItems) {
                if ("com.example.weather".equals(((ActivityItem) item).getPackageName())) {
                    weather = item;
                }
            }
            // The click goes through the presenter with the tray view's item for that id, as a tap
            // on the icon would.
            mPresenter.onClicked(mAppTray.mAppTrayView.getPageItem(weather.mUniqueId));
            idle(500);
            // Each click must start exactly one activity, of the weather app's package.
            Intent started = shadowOf(mActivity).getNextStartedActivity();
            assertNotNull("a click starts the app", started);
            assertEquals("com.example.weather", started.getComponent().getPackageName());
        }
        // Launch counts go through storage, so storage and the looper are both settled before the
        // order is read.
        StorageManager.waitForStorage();
        idle(500);
        List<String> mostUsed = shownLabels();
        assertEquals("Weather", mostUsed.get(0));
        // Sorting must keep every app: the shown list still has one entry per default app.
        assertEquals(HomeStart.APPS.length, mostUsed.size());

        pickSortMode(R.string.home_app_tray_sort_mode_dialog_alphabetical_sort_mode_txt);
        List<String> sorted = new ArrayList<>(mostUsed);
        // The expected order uses the default locale's Collator on the same labels.
        sorted.sort(Collator.getInstance());
        assertEquals(sorted, shownLabels());
        StorageManager.waitForStorage();
        // Reads the stored sort mode, so this checks the choice was saved as well as applied.
        assertEquals(AppTrayPreferenceManager.SortMode.ALPHABETICAL,
                AppTrayPreferenceManager.readSortOrderSync(RuntimeEnvironment.getApplication()));
    }
}
