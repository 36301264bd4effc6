/*
 * Exercises the customization menus of a started home screen through their on-screen buttons. The
 * main menu opens by long press, and back walks the menu stack. Grid sizes and page transitions
 * are previewed and applied, photo wallpapers are picked, cropped and applied, and widgets,
 * shortcut sources and wallpaper apps are listed. Each test starts the home activity and reaches
 * private presenter and view state through ReflectionHelpers. It drives the UI by clicking
 * component buttons directly. Menus load their items apart from the main thread, so
 * idleUntilMenuLoaded polls with HomeStart.waitFor until the top menu shows every item. Wallpaper
 * work runs on the wallpaper executor, which waitForWallpaperTasks drains, also after every test.
 */
package com.velnenor.home.desktop.cui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.home.DialogFactory;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomePickerActivity;
import com.velnenor.home.HomeStart;
import com.velnenor.home.HomeWallpaperManager;
import com.velnenor.home.cui.CuiGridApplyView;
import com.velnenor.home.cui.CuiGridButton;
import com.velnenor.home.cui.CuiGridItemView;
import com.velnenor.home.cui.CuiGridView;
import com.velnenor.home.cui.CuiGridWallpaperView;
import com.velnenor.home.cui.HeaderView;
import com.velnenor.home.cui.HighlightGridItemView;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.desktop.DesktopPresenter;
import com.velnenor.home.desktop.DesktopView;
import com.velnenor.home.desktop.preview.CropInfo;
import com.velnenor.home.desktop.preview.PreviewDesktopModel;
import com.velnenor.home.desktop.preview.WallpaperHintView;
import com.velnenor.home.desktop.preview.WallpaperPreviewView;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.settings.GridSizeSetting;
import com.velnenor.home.settings.HomeSettingsActivity;
import com.velnenor.home.settings.UserSettings;
import com.velnenor.home.storage.GridData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The customization menus that a long press on the desktop opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CuiPresenterTest {

    /**
     * Controller of the started activity, set by openMainMenu or by the settings search test. It
     * gives access to dialogs, results and started intents.
     */
    private ActivityController<? extends HomeActivity> mController;
    /**
     * The desktop presenter of the shown home screen; its mState holds the value that each step
     * asserts.
     */
    private DesktopPresenter mPresenter;
    /**
     * The customization presenter held by the desktop presenter; its mMenuStack holds the open
     * menus, with the one pushed last on top.
     */
    private CuiPresenter mCui;

    /** Lets the wallpaper work a test started end within it. */
    @After
    public void finishWallpaperWork() throws Exception {
        // Runs after every test, also those that never touch a wallpaper, so tasks still queued on
        // the wallpaper executor finish within the test.
        waitForWallpaperTasks();
    }

    /** Starts the home screen and long-presses its desktop. */
    private void openMainMenu() {
        mController = HomeStart.startHome();
        showHome();
        // Before the long press the presenter must be in state 1, the value it has once the home
        // page shows.
        assertEquals(1, mPresenter.mState);
        assertTrue(mPresenter.onLongPress());
        idleUntilMenuLoaded();
    }

    /** Waits until the home screen shows its first page. */
    private void showHome() {
        // mHomeFragment is a private field of the activity, so it is read by reflection.
        HomeFragment fragment = ReflectionHelpers.getField(mController.get(), "mHomeFragment");
        // The home screen shows its first page once the page and stage resources are loaded.
        HomeStart.waitFor(() -> (boolean) ReflectionHelpers.getField(fragment.mMainView,
                "mHomePageResourcesLoaded") && (boolean) ReflectionHelpers.getField(
                fragment.mMainView, "mStageResourcesLoaded"));
        idle();
        Desktop desktop = ReflectionHelpers.getField(fragment.mMainView, "mDesktop");
        mPresenter = desktop.mDesktopPresenter;
        // Both the desktop and its customization presenter sit in private fields, reached the same
        // way.
        mCui = ReflectionHelpers.getField(mPresenter, "mCuiPresenter");
    }

    /**
     * Advances the main looper one second in ten steps of 100 ms, running the tasks due in each
     * step.
     */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Lets the main thread run and waits until the menu on top has its items, loaded apart. */
    private void idleUntilMenuLoaded() {
        // First lets the tap's work begin on the main thread. The wait then ends when the stack is
        // empty, as after closing the last menu, or when the top model is loaded and its grid
        // shows exactly its item count. The last idle runs what the load queued on the main
        // looper.
        idle();
        HomeStart.waitFor(() -> mCui.mMenuStack.isEmpty() || top().model.isLoaded()
                && count(top().view) == top().model.getGridItemCount());
        idle();
    }

    /**
     * The menu pushed last, which the taps go to.
     */
    private CuiMenu top() {
        return mCui.mMenuStack.peek();
    }

    /**
     * Counts the item views in the grid's private container, as many as are shown.
     */
    private static int count(CuiGridView view) {
        Component items = ReflectionHelpers.getField(view, "mGridItemViews");
        return items.getNbrChildren();
    }

    /**
     * The grid item type of each shown item, in order; the tests compare these lists, such as 1,
     * 2, 18, 6, 5, 4 for the main menu.
     */
    private static List<Integer> itemTypes(CuiGridView view) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < count(view); i++) {
            types.add(view.getItem(i).getCuiGridItem().mGridItemType);
        }
        return types;
    }

    /** Taps the grid item at the index, as its button passes a tap on. */
    private void tap(CuiGridView view, int index) {
        // Clicks the item's private button directly, then waits for any menu the tap opens to
        // load.
        CuiGridItemView item = view.getItem(index);
        Button button = ReflectionHelpers.getField(item, "mButton");
        button.click(0, 0);
        idleUntilMenuLoaded();
    }

    private void tapType(int gridItemType) {
        // Taps the first item of the type in the top menu; indexOf gives -1 for a type that is not
        // shown.
        tap(top().view, itemTypes(top().view).indexOf(gridItemType));
    }

    private void tapApply() {
        CuiGridApplyView view = (CuiGridApplyView) top().view;
        // The apply button is a view whose clickable button is its private mButtonView.
        Button button = ReflectionHelpers.getField(view.mApplyButton, "mButtonView");
        button.click(0, 0);
        idle();
    }

    @Test
    public void longPressOpensTheMainMenuAndBackClosesIt() {
        openMainMenu();
        assertEquals(1, mCui.mMenuStack.size());
        // Opening the menu moves the presenter from state 1 to 3 and pushes one menu.
        assertEquals(3, mPresenter.mState);
        // Widgets, wallpapers, shortcuts, transitions, grid size, settings.
        assertEquals(List.of(1, 2, 18, 6, 5, 4), itemTypes(top().view));
        // Each item shows its label.
        for (int i = 0; i < count(top().view); i++) {
            // The index is the message, so a failure names the item whose label drew nothing.
            assertTrue(i + "", hasDrawnPixels(top().view.getItem(i), "mLabelView"));
        }
        // So does a header, as the menus below it have when they stand upright.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A header built outside any menu with an 8 by 8 icon and sized to the scene width, only
        // to check that its label is drawn.
        HeaderView header = new HeaderView(mCui.mScene, null, icon, icon, "Widgets");
        header.setSize(mCui.mScene.getWidth(), 100);
        assertTrue(hasDrawnPixels(header, "mLabelView"));
        // Grid size, type 5, pushes a second menu and sets the state to 5.
        tapType(5);
        assertEquals(2, mCui.mMenuStack.size());
        assertEquals(5, mPresenter.mState);
        // Back goes one menu up, then out of the customization.
        assertTrue(mPresenter.backButtonPressed());
        idle();
        assertEquals(1, mCui.mMenuStack.size());
        assertEquals(3, mPresenter.mState);
        assertTrue(mPresenter.backButtonPressed());
        idle();
        // The second back empties the stack and returns the presenter to state 1.
        assertTrue(mCui.mMenuStack.isEmpty());
        assertEquals(1, mPresenter.mState);
    }


    @Test
    public void smallerGridIsPreviewedWithoutChangingTheDesktop() {
        openMainMenu();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        DesktopModel desktop = application.getDesktopModel();
        // Sorted package@location strings of the live desktop, kept to prove that previewing
        // leaves it untouched.
        List<String> before = positions(desktop.getItems());
        GridData gridBefore = desktop.getGridData();
        tapType(5);
        // Taps the 3x4 entry at the index GridSizeSetting gives it.
        tap(top().view, GridSizeSetting.SIZE_3x4.mIndex);
        // While a size is previewed the presenter's adapter holds a PreviewDesktopModel, both
        // reached by reflection.
        Object adapter = ReflectionHelpers.getField(mPresenter, "mAdapter");
        PreviewDesktopModel preview = ReflectionHelpers.getField(adapter, "mModel");
        // The preview holds every desktop item, moved inside the smaller grid.
        assertEquals(3, preview.getGridData().columns);
        assertEquals(4, preview.getGridData().rows);
        assertEquals(desktop.getItems().size(), preview.getItems().size());
        for (Item item : preview.getItems()) {
            // For 3 columns, an item at col 2 with span 1 ends at 3 and fits; at col 3 it would
            // end at 4 and fail.
            assertTrue(item.toString(), item.mLocation.grid.col + item.mLocation.grid.colSpan <= 3);
            assertTrue(item.toString(), item.mLocation.grid.row + item.mLocation.grid.rowSpan <= 4);
        }
        assertEquals(before, positions(desktop.getItems()));

        // Back leaves without applying: the desktop keeps its grid and items.
        assertTrue(mPresenter.backButtonPressed());
        idle();
        assertEquals(1, mCui.mMenuStack.size());
        // After back the adapter holds the live desktop model again.
        assertEquals(desktop, ReflectionHelpers.getField(adapter, "mModel"));
        assertEquals(gridBefore, desktop.getGridData());
        assertEquals(before, positions(desktop.getItems()));
        // The stored grid size is still 4x5, the size the home screen starts with here.
        assertEquals(GridSizeSetting.SIZE_4x5, application.mUserSettings.getGridSize());
    }

    @Test
    public void smallerGridIsAppliedToTheDesktop() {
        openMainMenu();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        DesktopModel desktop = application.getDesktopModel();
        tapType(5);
        tap(top().view, GridSizeSetting.SIZE_3x4.mIndex);
        // Applying stores SIZE_3x4 and resizes the live model; the checks below need no idle
        // beyond tapApply's own.
        tapApply();
        // The desktop takes the new grid at once, its items moved inside it.
        assertEquals(GridSizeSetting.SIZE_3x4, application.mUserSettings.getGridSize());
        assertEquals(3, desktop.getGridData().columns);
        assertEquals(4, desktop.getGridData().rows);
        for (Item item : desktop.getItems()) {
            assertTrue(item.toString(), item.mLocation.grid.col + item.mLocation.grid.colSpan <= 3);
            assertTrue(item.toString(), item.mLocation.grid.row + item.mLocation.grid.rowSpan <= 4);
        }
    }

    /**
     * Package and location strings, sorted so that two lists match whatever order the model keeps
     * its items in.
     */
    private static List<String> positions(List<Item> items) {
        List<String> positions = new ArrayList<>();
        for (Item item : items) {
            positions.add(item.getPackageName() + "@" + item.mLocation);
        }
        Collections.sort(positions);
        return positions;
    }


    @Test
    public void transitionIsPreviewedThenApplied() {
        openMainMenu();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        tapType(6);
        CuiGridApplyView view = (CuiGridApplyView) top().view;
        // One item for each PageTransition value, each of grid item type 12.
        assertEquals(Collections.nCopies(UserSettings.PageTransition.values().length, 12),
                itemTypes(view));
        // The highlighted item starts at the current transition's ordinal, so item index and enum
        // ordinal line up.
        assertEquals(UserSettings.getPageTransition().ordinal(), view.mHighlightedItemId);
        // Tapping CONCAVE by its ordinal previews it and enables apply.
        tap(view, UserSettings.PageTransition.CONCAVE.ordinal());
        assertTrue(view.mApplyButton.mEnabled);
        tapApply();
        // The setting is stored by enum name, and applying also closes every menu.
        assertEquals("CONCAVE",
                UserSettings.readString(application, UserSettings.Setting.PAGE_TRANSITION));
        assertEquals(UserSettings.PageTransition.CONCAVE, UserSettings.getPageTransition());
        assertTrue(mCui.mMenuStack.isEmpty());
    }

    /**
     * Clicks the grid button's private view and idles, without waiting for a menu to load.
     */
    private static void tapButton(CuiGridButton gridButton) {
        Button button = ReflectionHelpers.getField(gridButton, "mButtonView");
        button.click(0, 0);
        idle();
    }

    /** Waits for the wallpaper tasks, which run on the wallpaper executor. */
    private static void waitForWallpaperTasks() throws Exception {
        // Queues a count-down on the wallpaper executor and blocks until it runs. It then idles
        // the main looper so that results the wallpaper tasks posted there are handled.
        CountDownLatch done = new CountDownLatch(1);
        HomeWallpaperManager.getWallpaperExecutor().execute(done::countDown);
        done.await();
        idle();
    }

    /**
     * Picks a tall photo, blue at the top, red in the middle and green at the bottom. A turned
     * photo is stored wide, left to right, and shown turned by its orientation tag.
     */
    private void pickPhoto(String name, boolean turned) throws Exception {
        HomeActivity activity = mController.get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Type 17 starts a photo picker for a result, which Robolectric records instead of
        // launching.
        tapType(17);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // 600 by 1200 upright, or 1200 by 600 when turned, so that the top of the shown photo is
        // stored as the left edge.
        Bitmap bitmap = Bitmap.createBitmap(turned ? 1200 : 600, turned ? 600 : 1200,
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        // Blue covers the first 300 pixels along the long side and green the last 300, from 900 to
        // 1200; red stays in between.
        canvas.drawRect(0, 0, turned ? 300 : 600, turned ? 600 : 300, paint(Color.BLUE));
        canvas.drawRect(turned ? 900 : 0, turned ? 0 : 900, bitmap.getWidth(), bitmap.getHeight(),
                paint(Color.GREEN));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Even at quality 100, JPEG shifts colours slightly, so pixels are later compared
            // through opaque.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (turned) {
            // The ROTATE_90 orientation tag has the stored wide image shown turned clockwise, tall
            // again with blue at the top.
            ExifInterface exif = new ExifInterface(photo.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION,
                    String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
        }
        // Hands the file URI to the activity as the picker's successful result.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // Decoding the photo runs on the wallpaper executor, so it is drained before the crop is
        // read.
        waitForWallpaperTasks();
    }

    /** The part of the photo the crop keeps, as the photo is shown: left, top, right, bottom. */
    private Rect shownCrop(boolean turned) {
        DesktopView desktopView = ReflectionHelpers.getField(mPresenter, "mDesktopView");
        CropInfo cropInfo = desktopView.getHomeScreenWallpaperPreviewCropInfo();
        if (!turned) {
            // The crop rectangle for the photo's size as stored.
            return cropInfo.getCropRect(600, 1200);
        }
        // Turned clockwise, the stored photo's left edge is shown at the top.
        Rect stored = cropInfo.getCropRect(1200, 600);
        // Maps a stored rectangle to shown coordinates after a clockwise turn: shown y is stored
        // x, and shown x is 600 minus stored y. For example, stored (0, 0, 1200, 300) gives shown
        // (300, 0, 600, 1200).
        return new Rect(600 - stored.bottom, stored.left, 600 - stored.top, stored.right);
    }

    @Test
    public void pickedPhotoIsCroppedAndSetAsWallpaper() throws Exception {
        cropAndApplyPickedPhoto(false);
    }

    @Test
    public void turnedPhotoIsCroppedAsShown() throws Exception {
        cropAndApplyPickedPhoto(true);
    }

    private void cropAndApplyPickedPhoto(boolean turned) throws Exception {
        openMainMenu();
        HomeActivity activity = mController.get();
        tapType(2);
        // Wallpapers, type 2, pushes a menu whose model type is 4 and puts the presenter in state
        // 8.
        assertEquals(4, top().model.getType());
        assertEquals(8, mPresenter.mState);
        // With no photo picked yet, the picker entry, type 17, is the only item.
        assertEquals(List.of(17), itemTypes(top().view));
        pickPhoto("photo.jpg", turned);
        // The photo is shown for cropping, at first behind a hint.
        assertEquals(11, mPresenter.mState);
        WallpaperHintView hint = ReflectionHelpers.getField(mPresenter, "mWallpaperHintView");
        // The hint's button is tapped before the crop is read.
        tapButton(hint.mButton);
        // The crop starts in the middle of the photo, as wide as the photo and as high as the
        // screen's shape allows.
        Rect crop = shownCrop(turned);
        float screenRatio = mCui.mScene.getWidth() / mCui.mScene.getHeight();
        // The crop spans the full width, 0 to 600, and its height follows from the screen ratio:
        // 600 divided by a ratio of 0.5 gives 1200, and by 0.6 gives 1000. The crop is centred, so
        // top equals 1200 minus bottom.
        assertEquals(new Rect(0, crop.top, 600, crop.bottom), crop);
        assertEquals(screenRatio, crop.width() / (float) crop.height(), 0.01f);
        assertEquals(crop.top, 1200 - crop.bottom, 1);
        // Dragging the photo up, beyond its end, moves the crop to the photo's bottom.
        HomeFragment fragment = ReflectionHelpers.getField(activity, "mHomeFragment");
        // Drags 280 pixels up in the main view; the crop stops at the photo's bottom edge instead
        // of passing it.
        drag(fragment.mMainView, 160, 300, 160, 20);
        Rect dragged = shownCrop(turned);
        assertEquals(1200, dragged.bottom);
        assertEquals(crop.height(), dragged.height(), 1);
        CuiGridWallpaperView view = (CuiGridWallpaperView) top().view;
        // Select keeps the crop and returns to the wallpaper menu in state 8, with apply enabled.
        tapButton(view.mSelectButton);
        assertEquals(8, mPresenter.mState);
        assertTrue(view.mApplyButton.mEnabled);
        tapApply();
        waitForWallpaperTasks();
        assertTrue(mCui.mMenuStack.isEmpty());

        // Home and lock screen get the cropped part of the photo, upright.
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        for (int which : new int[] {WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK}) {
            Bitmap wallpaper = shadowOf(wallpaperManager).getBitmap(which);
            assertEquals(600, wallpaper.getWidth());
            assertEquals(dragged.height(), wallpaper.getHeight());
            // The red band is shown from 300 to 900, and the wallpaper starts at dragged.top, so
            // green begins at 900 minus top; 5 pixels to either side are red, then green. Row 2 is
            // red only while the crop starts at 300 or lower.
            assertEquals(Color.RED, opaque(wallpaper.getPixel(300, 2)));
            assertEquals(Color.RED, opaque(wallpaper.getPixel(300, 900 - dragged.top - 5)));
            assertEquals(Color.GREEN, opaque(wallpaper.getPixel(300, 900 - dragged.top + 5)));
            assertEquals(Color.GREEN, opaque(wallpaper.getPixel(300, wallpaper.getHeight() - 3)));
        }

        // The photo is offered again among the wallpapers.
        assertTrue(mPresenter.onLongPress());
        idleUntilMenuLoaded();
        tapType(2);
        // The applied photo now shows as a second entry, type 14, after the picker.
        assertEquals(List.of(17, 14), itemTypes(top().view));
    }

    @Test
    public void photoChosenForTheLockScreenIsSetThereAlone() throws Exception {
        openMainMenu();
        tapType(2);
        pickPhoto("photo.jpg", false);
        WallpaperHintView hint = ReflectionHelpers.getField(mPresenter, "mWallpaperHintView");
        tapButton(hint.mButton);
        tapButton(((CuiGridWallpaperView) top().view).mSelectButton);
        tapApply();
        waitForWallpaperTasks();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mController.get());
        // Both bitmaps are kept to compare by identity after the lock-only change.
        Bitmap home = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM);
        Bitmap lock = shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK);

        // The wallpaper menu reads the set wallpapers back for its previews; a tap on the lock
        // screen's lets a photo be chosen for it alone.
        assertTrue(mPresenter.onLongPress());
        idleUntilMenuLoaded();
        tapType(2);
        // The previews read the set wallpapers back on the wallpaper executor, so it is drained
        // before the preview's id is checked.
        waitForWallpaperTasks();
        DesktopView desktopView = ReflectionHelpers.getField(mPresenter, "mDesktopView");
        WallpaperPreviewView lockScreen =
                ReflectionHelpers.getField(desktopView, "mLockScreenWallpaperPreviewView");
        // The lock preview carries the lock wallpaper's id from the wallpaper manager.
        assertEquals(wallpaperManager.getWallpaperId(WallpaperManager.FLAG_LOCK),
                lockScreen.mWallpaperId);
        ((Button) ReflectionHelpers.getField(lockScreen, "mButton")).click(0, 0);
        idle();
        // A tap on the lock preview puts the presenter in state 7 before picking.
        assertEquals(7, mPresenter.mState);
        pickPhoto("lock.jpg", true);
        // On this path a picked photo leads to state 10 rather than 11, and select is tapped
        // without first tapping a hint.
        assertEquals(10, mPresenter.mState);
        tapButton(((CuiGridWallpaperView) top().view).mSelectButton);
        tapApply();
        waitForWallpaperTasks();
        // The home bitmap is the very same object, so only the lock wallpaper was replaced.
        assertSame(home, shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertNotSame(lock, shadowOf(wallpaperManager).getBitmap(WallpaperManager.FLAG_LOCK));
    }

    /**
     * Sends a down, ten evenly spaced moves 16 ms apart, a 500 ms pause and an up, all with the
     * same down time so that the view sees one gesture. From y 300 to 20, each move goes 28 pixels
     * up.
     */
    private static void drag(View view, float fromX, float fromY, float toX,
            float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX,
                fromY, 0));
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    private static Paint paint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        return paint;
    }

    /** The colour rounded to full channels, as JPEG keeps it only roughly. */
    private static int opaque(int pixel) {
        // Each colour channel above 0x80 becomes 0xff, and any other becomes 0; alpha is set to
        // 0xff. For example, 0xfffe0203 gives 0xffff0000, equal to Color.RED.
        int color = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            color |= (((pixel >> shift) & 0xff) > 0x80 ? 0xff : 0) << shift;
        }
        return color;
    }

    private static AppWidgetProviderInfo widget(String className, String label, int minWidth,
            int minHeight) {
        // Shorthand that puts the widget in the weather example package.
        return widget("com.example.weather", className, label, minWidth, minHeight);
    }

    /**
     * Fills the provider, the receiver info with label and application, the minimum size and the
     * home screen category; callers change single fields afterwards.
     */
    private static AppWidgetProviderInfo widget(String packageName, String className,
            String label, int minWidth, int minHeight) {
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(packageName, className);
        info.providerInfo = new ActivityInfo();
        info.providerInfo.packageName = packageName;
        info.providerInfo.name = className;
        info.providerInfo.nonLocalizedLabel = label;
        info.providerInfo.applicationInfo = new ApplicationInfo();
        info.providerInfo.applicationInfo.packageName = packageName;
        info.minWidth = minWidth;
        info.minHeight = minHeight;
        info.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;
        return info;
    }

    @Test
    public void widgetMenuListsTheWidgetsThatFit() {
        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
        // Hidden from pickers through widgetFeatures, so the menu has to leave it out.
        AppWidgetProviderInfo hidden = widget("com.example.weather.Hidden", "Hidden", 50, 50);
        hidden.widgetFeatures = AppWidgetProviderInfo.WIDGET_FEATURE_HIDE_FROM_PICKER;
        // Keyguard category only, with the home screen category replaced.
        AppWidgetProviderInfo lockScreen = widget("com.example.weather.Lock", "Lock", 50, 50);
        lockScreen.widgetCategory = AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        for (AppWidgetProviderInfo info : new AppWidgetProviderInfo[] {
                widget("com.example.weather.Forecast", "Forecast", 140, 50),
                widget("com.example.weather.Huge", "Huge", 10000, 10000),
                widget("com.example.weather.Clock", "Clock", 50, 50), hidden, lockScreen}) {
            shadowOf(appWidgetManager).addInstalledProvidersForProfile(Process.myUserHandle(),
                    info);
        }
        openMainMenu();
        tapType(1);
        // Widgets, type 1, pushes a menu whose model type is 2 and puts the presenter in state 4.
        assertEquals(2, top().model.getType());
        assertEquals(4, mPresenter.mState);
        // Leaves sorted by label; one too large for the grid, one hidden from pickers and one
        // for the lock screen only are left out.
        assertEquals(List.of(8, 8), itemTypes(top().view));
        assertEquals(List.of("Clock", "Forecast"), names(top().view));
    }


    /** Taps a button of the dialog the home screen shows under the tag. */
    private void tapDialogButton(String tag, int which) {
        // Finds the dialog fragment by tag in the activity's fragment manager, clicks the given
        // button of its alert dialog, then idles.
        DialogFragment dialog = (DialogFragment) mController.get().getFragmentManager()
                .findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        idle();
    }

    @Test
    public void leavingAChosenWallpaperAsksWhatToDo() throws Exception {
        openMainMenu();
        tapType(2);
        pickPhoto("photo.jpg", false);
        WallpaperHintView hint = ReflectionHelpers.getField(mPresenter, "mWallpaperHintView");
        tapButton(hint.mButton);
        // Back while cropping offers to discard the crop, which returns to the wallpapers.
        assertTrue(mPresenter.backButtonPressed());
        idle();
        tapDialogButton(DialogFactory.Action.DISCARD_CROPPED_WALLPAPER.mDialogTag,
                DialogInterface.BUTTON_NEGATIVE);
        // Discarding the crop returns to state 8, with the wallpaper menu on top of the main menu.
        assertEquals(8, mPresenter.mState);
        assertEquals(2, mCui.mMenuStack.size());

        CuiGridWallpaperView view = (CuiGridWallpaperView) top().view;
        // Apply stays off, since nothing was selected.
        assertFalse(view.mApplyButton.mEnabled);

        // Back with a chosen wallpaper not yet applied offers to apply it.
        pickPhoto("other.jpg", false);
        // Selecting the second photo enables apply, so leaving now raises the apply dialog
        // instead.
        tapButton(view.mSelectButton);
        assertTrue(view.mApplyButton.mEnabled);
        assertTrue(mPresenter.backButtonPressed());
        idle();
        // The positive answer applies on exit: the wallpaper is set, the wallpaper menu closes and
        // state 3 returns with the main menu.
        tapDialogButton(DialogFactory.Action.APPLY_WALLPAPER_ON_EXIT_DIALOG.mDialogTag,
                DialogInterface.BUTTON_POSITIVE);
        waitForWallpaperTasks();
        assertEquals(1, mCui.mMenuStack.size());
        assertEquals(3, mPresenter.mState);
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(mController.get()))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The set home wallpaper has the photo's full width of 600.
        assertEquals(600, wallpaper.getWidth());
    }

    @Test
    public void otherWallpaperAppsAreOfferedBehindTheMoreButton() {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo setter = new ActivityInfo();
        setter.packageName = "com.example.walls";
        setter.name = "com.example.walls.SetWallpaper";
        setter.nonLocalizedLabel = "Walls";
        setter.applicationInfo = new ApplicationInfo();
        setter.applicationInfo.packageName = setter.packageName;
        // An exported activity with an ACTION_SET_WALLPAPER filter counts as another wallpaper
        // app.
        setter.exported = true;
        shadowOf(context.getPackageManager()).addOrUpdateActivity(setter);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(
                new ComponentName(setter.packageName, setter.name),
                new IntentFilter(Intent.ACTION_SET_WALLPAPER));
        openMainMenu();
        tapType(2);
        // Its presence adds an entry of type 16 after the picker.
        assertEquals(List.of(17, 16), itemTypes(top().view));
        tapType(16);
        // Tapping 16 replaces it with one type 13 entry, for the app registered above.
        assertEquals(List.of(17, 13), itemTypes(top().view));
        tapType(13);
        Intent started = shadowOf(mController.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SET_WALLPAPER, started.getAction());
        assertEquals(new ComponentName(setter.packageName, setter.name), started.getComponent());
        // The presenter also records that an outside wallpaper setter was started.
        assertTrue(mCui.m3rdPartyWallpaperSetterStarted);
    }

    @Test
    public void systemSettingsSearchOpensTheGridSizePicker() {
        HomeStart.installApps();
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        // The intent of the settings search row for the grid size.
        Intent intent;
        // Queries the raw rows of the settings search provider and builds an intent from the first
        // row's action, target package and target class.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(
                "content://com.velnenor.home.settings.searchindexablesprovider/settings/"
                        + "indexables_raw"), null, null, null, null)) {
            cursor.moveToFirst();
            intent = new Intent(cursor.getString(cursor.getColumnIndex("intentAction")))
                    .setClassName(cursor.getString(cursor.getColumnIndex("intentTargetPackage")),
                            cursor.getString(cursor.getColumnIndex("intentTargetClass")));
        }
        // Starts the home picker activity with that intent instead of the plain home activity; the
        // desktop model appears only during start-up, hence the wait.
        mController = Robolectric.buildActivity(HomePickerActivity.class, intent).setup();
        HomeStart.waitFor(() -> ((HomeApplication) context).getDesktopModel() != null);
        showHome();
        // The grid size menu opens without a long press, so the test waits for the stack to fill.
        HomeStart.waitFor(() -> !mCui.mMenuStack.isEmpty());
        idleUntilMenuLoaded();
        // The grid size menu opens on its own ...
        assertEquals(1, mCui.mMenuStack.size());
        assertEquals(5, top().model.getType());
        assertEquals(5, mPresenter.mState);
        // ... and applying a size goes back to the settings.
        tap(top().view, GridSizeSetting.SIZE_4x4.mIndex);
        tapApply();
        assertEquals("4x4", UserSettings.readString(context, UserSettings.Setting.GRID_SIZE));
        // Once the size is applied the activity finishes itself.
        assertTrue(mController.get().isFinishing());
    }

    @Test
    public void widgetsOfACategoryAreGroupedInASecondMenu() {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        String clocks = "com.velnenor.clocks";
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = clocks;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = clocks;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        // The string resource id that the widgets' category label meta-data points to.
        shadowOf(context.getPackageManager()).addStringResource(clocks, 0x7f010001, "Clocks");
        // Two clock widgets name their category, in any case, and their order in it.
        String[][] clockWidgets = {{"Analog", "Clock", "60"}, {"Digital", "clock", "10"}};
        for (String[] clock : clockWidgets) {
            AppWidgetProviderInfo info = widget(clocks, clocks + "." + clock[0], clock[0], 50, 50);
            shadowOf(appWidgetManager).addInstalledProvidersForProfile(Process.myUserHandle(),
                    info);
            ActivityInfo receiver = info.providerInfo;
            receiver.applicationInfo = packageInfo.applicationInfo;
            receiver.metaData = new Bundle();
            // The two category ids differ only in case, yet both widgets land in one category.
            receiver.metaData.putString("com.sonyericsson.widget.category.id", clock[1]);
            receiver.metaData.putInt("com.sonyericsson.widget.category.label", 0x7f010001);
            // Orders 60 and 10 put Digital before Analog in the category menu, against their label
            // order.
            receiver.metaData.putInt("com.sonyericsson.widget.category.order",
                    Integer.parseInt(clock[2]));
            // The receiver, now carrying the meta-data, is registered with the package manager in
            // addition to the provider entry above.
            shadowOf(context.getPackageManager()).addOrUpdateReceiver(receiver);
        }
        shadowOf(appWidgetManager).addInstalledProvidersForProfile(Process.myUserHandle(),
                widget("com.example.weather.Forecast", "Forecast", 50, 50));
        openMainMenu();
        tapType(1);
        // The category shows as one entry, sorted with the other widgets by label.
        assertEquals(List.of(7, 8), itemTypes(top().view));
        assertEquals(List.of("Clocks", "Forecast"), names(top().view));
        tapType(7);
        // Opening the category pushes a third menu.
        assertEquals(3, mCui.mMenuStack.size());
        assertEquals(List.of(8, 8), itemTypes(top().view));
        assertEquals(List.of("Digital", "Analog"), names(top().view));
        // Back returns to the first widget menu.
        assertTrue(mPresenter.backButtonPressed());
        idle();
        assertEquals(2, mCui.mMenuStack.size());
        assertEquals(List.of(7, 8), itemTypes(top().view));
    }

    /** Whether the image in the field of the component has any pixel drawn. */
    private static boolean hasDrawnPixels(Object component, String imageField) {
        // Scans each pixel until one has non-zero alpha; a fully transparent label image gives
        // false.
        Bitmap bitmap = ReflectionHelpers.<Image>getField(component, imageField).getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> names(CuiGridView view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < count(view); i++) {
            // The shown name of each item, in grid order.
            names.add(view.getItem(i).getName());
        }
        return names;
    }

    private static LauncherActivityInfo shortcutSource(String packageName, String className,
            String label) {
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = className;
        activityInfo.nonLocalizedLabel = label;
        activityInfo.applicationInfo = new ApplicationInfo();
        activityInfo.applicationInfo.packageName = packageName;
        activityInfo.applicationInfo.targetSdkVersion = 28;
        // DeviceApps wraps the activity info with the current user's handle into a launcher
        // activity info.
        return DeviceApps.launcherActivityInfo(activityInfo, Process.myUserHandle());
    }

    @Test
    public void shortcutMenuListsTheAppsShortcutSources() {
        LauncherApps launcherApps =
                RuntimeEnvironment.getApplication().getSystemService(LauncherApps.class);
        shadowOf(launcherApps).addShortcutConfigActivity(Process.myUserHandle(),
                shortcutSource("com.android.contacts", "com.android.contacts.DirectDial",
                        "Direct dial"));
        shadowOf(launcherApps).addShortcutConfigActivity(Process.myUserHandle(),
                shortcutSource("com.android.chrome", "com.android.chrome.Bookmark", "Bookmark"));
        openMainMenu();
        tapType(18);
        assertEquals(3, top().model.getType());
        // Two sources, type 10 each, listed by label: Bookmark before Direct dial.
        assertEquals(List.of(10, 10), itemTypes(top().view));
        assertEquals(List.of("Bookmark", "Direct dial"), names(top().view));
    }

    @Test
    public void settingsEntryOpensTheSettings() {
        openMainMenu();
        tapType(4);
        Intent started = shadowOf(mController.get()).getNextStartedActivity();
        // Checks the class name by prefix, so any class whose name begins with
        // HomeSettingsActivity's also passes.
        assertTrue(started.getComponent().getClassName().startsWith(
                HomeSettingsActivity.class.getName()));
    }
}
