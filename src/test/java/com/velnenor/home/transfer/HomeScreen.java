package com.velnenor.home.transfer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.grid.Grid;
import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeFragment;
import com.velnenor.home.HomeStart;
import com.velnenor.home.MainView;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.FolderItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.model.DeviceApps;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;
import com.velnenor.home.ui.pageview.PageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The running home screen for the tests: starts it, finds its parts and touches it as a finger
 * does, through the scene view.
 */
public final class HomeScreen {

    public final ActivityController<HomeActivity> controller;
    public final HomeApplication application;
    public MainView mainView;
    public Desktop desktop;
    private long mDownTime;

    private HomeScreen(ActivityController<HomeActivity> controller) {
        this.controller = controller;
        application = (HomeApplication) RuntimeEnvironment.getApplication();
    }

    /** Looks up the parts of the home screen as they are now. */
    private void findParts() {
        Object fragment = ReflectionHelpers.getField(controller.get(), "mHomeFragment");
        mainView = ReflectionHelpers.getField(fragment, "mMainView");
        desktop = ReflectionHelpers.getField(mainView, "mDesktop");
    }

    public static HomeScreen start() {
        // What an earlier test in this JVM left in the process is not this home screen's.
        endProcess();
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        ReflectionHelpers.setField(application.mPackageHandler, "mLauncherApps",
                LauncherAppsCompat.getInstance(application));
        HomeScreen home = new HomeScreen(HomeStart.startHome());
        // The page items show once their icons are loaded in the background, and touch is
        // enabled when the home screen has faded in.
        HomeStart.waitFor(() -> {
            home.draw();
            return home.isShown();
        });
        home.idle(500);
        return home;
    }

    private boolean isShown() {
        return mainView != null
                && (Boolean) ReflectionHelpers.getField(mainView, "mHomePageResourcesLoaded")
                && (Boolean) ReflectionHelpers.getField(mainView, "mStageResourcesLoaded")
                && !(Boolean) ReflectionHelpers.getField(mainView, "mTouchDisabled");
    }

    /**
     * Ends the home screen's process: the storage, its managers and the active home screen live
     * as long as the process does, and the next test starts a new one.
     */
    public static void endProcess() {
        StorageManager.waitForStorage();
        DeviceApps.dropStorage();
        ReflectionHelpers.setStaticField(HomeFragment.class, "sActiveInstance", null);
        HomeWidgetManagerFactory.setHomeAppWidgetManagerInstance(null, null);
        ReflectionHelpers.setStaticField(LauncherAppsCompat.class, "sInstance", null);
    }

    public DesktopModel desktopModel() {
        return application.getDesktopModel();
    }

    /** The desktop item of the given package, or null. */
    public Item desktopApp(String packageName) {
        for (Item item : desktopModel().getItems()) {
            if (item instanceof ActivityItem && packageName.equals(item.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    /** The first folder on the desktop, or null. */
    public FolderItem desktopFolder() {
        for (Item item : desktopModel().getItems()) {
            if (item instanceof FolderItem) {
                return (FolderItem) item;
            }
        }
        return null;
    }

    /** The folder on the given cell of the desktop's home page, or null. */
    public FolderItem desktopFolderAt(int col, int row) {
        for (Item item : desktopModel().getItems()) {
            if (item instanceof FolderItem && item.mLocation.grid.col == col
                    && item.mLocation.grid.row == row) {
                return (FolderItem) item;
            }
        }
        return null;
    }

    /** Screen point of the centre of the view of a desktop item. */
    public float[] centreOfItem(Item item) {
        return centreOf(desktop.mDesktopView.getPageItem(item.mUniqueId));
    }

    /** Screen point of the centre of a cell of the current desktop page. */
    public float[] cellCentre(int col, int row) {
        PageView page = desktop.mDesktopView.getCurrentPageView();
        Grid grid = desktop.mDesktopView.getGrid();
        RectF rect = ComponentTransform.calculateComponentBoundingRectOnScreen(page);
        float scale = rect.width() / page.getWidth();
        return new float[] {rect.left + (col + 0.5f) * grid.mCellWidth * scale,
                rect.top + (row + 0.5f) * grid.mCellHeight * scale};
    }

    /** Screen point of the centre of a component. */
    public static float[] centreOf(Component component) {
        RectF rect = ComponentTransform.calculateComponentBoundingRectOnScreen(component);
        return new float[] {rect.centerX(), rect.centerY()};
    }

    /** Draws the scene, as the display does each frame. */
    public void draw() {
        findParts();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mainView.getWidth()),
                Math.max(1, mainView.getHeight()), Bitmap.Config.ARGB_8888);
        mainView.draw(new Canvas(bitmap));
    }

    /** Lets time pass on the main thread, drawing frames. */
    public void idle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            draw();
        }
    }

    public void touch(int action, float[] point) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            mDownTime = now;
        }
        MotionEvent event = MotionEvent.obtain(mDownTime, now, action, point[0], point[1], 0);
        mainView.dispatchTouchEvent(event);
        event.recycle();
        draw();
    }

    /** A short tap at a point. */
    public void tap(float[] point) {
        touch(MotionEvent.ACTION_DOWN, point);
        idle(50);
        touch(MotionEvent.ACTION_UP, point);
    }

    /**
     * Long-presses at the first point, drags in steps through the others and lifts the finger at
     * the last one.
     */
    public void drag(float[]... points) {
        longPress(points[0]);
        moveAndLift(points);
    }

    /** Puts the finger down at the point and keeps it there as long as a long press takes. */
    public void longPress(float[] point) {
        touch(MotionEvent.ACTION_DOWN, point);
        idle(1500);
    }

    /** Moves the pressed finger in steps from the first point through the others, then lifts it. */
    public void moveAndLift(float[]... points) {
        int steps = 10;
        for (int p = 1; p < points.length; p++) {
            float[] from = points[p - 1];
            float[] to = points[p];
            for (int i = 1; i <= steps; i++) {
                float f = (float) i / steps;
                touch(MotionEvent.ACTION_MOVE, new float[] {from[0] + (to[0] - from[0]) * f,
                        from[1] + (to[1] - from[1]) * f});
                idle(50);
            }
            idle(300);
        }
        touch(MotionEvent.ACTION_UP, points[points.length - 1]);
        idle(1500);
    }
}
