/*
 * Builds the lock screen half of the wallpaper preview and shows a clock app widget inside it. The
 * constructor starts RegisterClockWidgetTask on the app's single-thread executor. That task
 * registers the first installed clock widget in the background, then stores the widget's id and
 * adds its host view to the scene. removeClockWidget releases the id and removes the view,
 * including after a cancelled task.
 */
package com.velnenor.home.desktop.preview;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.UserHandle;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.grid.GridSpan;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.model.UserComponentName;
import com.velnenor.home.ui.widget.HomeAppWidgetManager;
import com.velnenor.home.ui.widget.HomeWidgetManagerFactory;

/**
 * Displays the lock screen preview part of the wallpaper configuration view.
 */
public final class LockScreenWallpaperPreviewView extends WallpaperPreviewView {

    private ViewWrapper mClockWidgetView;
    /**
     * 0 means no widget is registered. It equals AppWidgetManager.INVALID_APPWIDGET_ID and is the
     * value removeClockWidget ignores.
     */
    public int mClockWidgetId = 0;
    final PackageHandler mPackageHandler;
    public final RegisterClockWidgetTask mRegisterClockWidgetTask;

    public LockScreenWallpaperPreviewView(Scene scene, PackageHandler packageHandler) {
        super(scene);

        setButtonId(R.id.lockscreen_wallpaper_preview_button_view);
        mPackageHandler = packageHandler;
        mButton.setDescription(R.string.home_wallpaper_preview_lock_screen);
        setLabel(R.string.home_wallpaper_preview_lock_screen);
        setOverlayBottom(R.drawable.lockscreen_wallpaper_preview_overlay_bottom);
        updateLayout();

        // The task's size fields read getWidth and getHeight when the task is created, so they
        // take the size the view has at this point, after updateLayout.
        mRegisterClockWidgetTask = new RegisterClockWidgetTask();
        mRegisterClockWidgetTask
                .executeOnExecutor(HomeApplication.getSingleThreadExecutor());
    }

    public void removeClockWidget(int appWidgetId) {
        // An id of 0 means there is nothing to remove. Otherwise the id is released from the
        // widget manager, if one exists, and any wrapper view is detached and dropped.
        if (appWidgetId != 0) {
            HomeAppWidgetManager manager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (manager != null) {
                manager.removeAppWidget(appWidgetId);
            }

            if (mClockWidgetView != null) {
                removeChild(mClockWidgetView);
                mClockWidgetView = null;
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public final class RegisterClockWidgetTask extends AsyncTask {
        /**
         * Candidate clock widget providers, tried in order; the first installed one that registers
         * successfully wins.
         */
        private final ComponentName[] CLOCK_WIDGET_COMPONENT_NAME_ARRAY = {
                new ComponentName(
                        "com.velnenor.advancedwidget.clock",
                        "com.velnenor.clock.HSWhiteDigitalClockThin"),
                new ComponentName(
                        "com.velnenor.advancedwidget.clock",
                        "com.velnenor.clock.HSWhiteDigitalClockPlain"),
                new ComponentName(
                        "com.sonyericsson.advancedwidget.clock",
                        "com.velnenor.clock.HSWhiteVerticalDigitalClock"),
                new ComponentName(
                        "com.sonyericsson.advancedwidget.clock",
                        "com.velnenor.clock.HSWhiteDigitalClockPlain")
        };

        /**
         * The widget is laid out at two thirds of the preview size and later scaled by 1.5; for
         * example, a 300 x 600 preview gives a 200 x 400 widget that is shown at 300 x 600.
         */
        private final int mWidgetWidth = Math.round(getWidth() / 1.5f);
        private final int mWidgetHeight = Math.round(getHeight() / 1.5f);

        RegisterClockWidgetTask() {
        }

        @Override
        protected Object doInBackground(Object[] voids) {
            HomeAppWidgetManager manager = HomeWidgetManagerFactory.sHomeAppWidgetManager;
            if (manager != null) {
                UserHandle user = mPackageHandler.mMainUser;
                for (ComponentName clockWidgetComponentName : CLOCK_WIDGET_COMPONENT_NAME_ARRAY) {
                    // Checked before each candidate, so a cancelled task stops without registering
                    // another widget.
                    if (isCancelled()) {
                        return null;
                    }
                    UserComponentName clockWidgetUserComponentName =
                            new UserComponentName(clockWidgetComponentName, user);
                    if (mPackageHandler.isWidgetInstalled(clockWidgetUserComponentName)) {
                        // Converts the pixel size into a cell span, because registration takes
                        // columns and rows.
                        GridSpan gridSpan = manager.mWidgetSizeCalculator
                                .getCellSpan(mWidgetWidth, mWidgetHeight);
                        int widgetId = manager.registerAppWidgetIdSync(
                                clockWidgetComponentName.getPackageName(),
                                clockWidgetComponentName.getClassName(),
                                user,
                                gridSpan.columns,
                                gridSpan.rows);
                        // A failed registration moves on to the next candidate instead of ending
                        // the search.
                        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                            return widgetId;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            Integer id = (Integer) result;
            if (id != null) {
                mClockWidgetId = id;
                HomeAppWidgetManager manager =
                        HomeWidgetManagerFactory.sHomeAppWidgetManager;
                if (manager != null) {
                    AppWidgetHostView appWidgetHostView =
                            manager.createAppWidgetHostView(mClockWidgetId);

                    mClockWidgetView =
                            new ViewWrapper(mScene, appWidgetHostView, mWidgetWidth, mWidgetHeight);
                    // Touch is turned off so the widget ignores input, and the 1.5 scaling undoes
                    // the two-thirds layout size.
                    mClockWidgetView.setTouchEnabled(false);
                    mClockWidgetView.setScaling(1.5f);
                    addChild(mClockWidgetView);
                    // Shifted by a sixth of the preview height in negative y; for example, a
                    // height of 600 gives -100.
                    mClockWidgetView.move(0, -(getHeight() / 6.0f));
                    mClockWidgetView.setName("Wallpaper preview clock widget");
                }
            }
        }

        @Override
        protected void onCancelled(Object result) {
            // When the task is cancelled, AsyncTask passes the background result here instead of
            // to onPostExecute, so a widget registered before cancellation is released.
            Integer widgetId = (Integer) result;
            if (widgetId != null) {
                removeClockWidget(widgetId);
            }
        }
    }
}
