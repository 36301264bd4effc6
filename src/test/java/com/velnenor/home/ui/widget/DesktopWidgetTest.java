/*
 * Checks the whole hosted life of the clock widget that the default layout puts on the desktop.
 * The host hands out id 42 and the widget service binds it. A WidgetItem joins the desktop model,
 * and the host view is made, shown and told its cell size. After the provider is uninstalled, the
 * item leaves the model and id 42 leaves the registry. The widget process, the installed provider
 * and the bind permission must all be set before HomeStart.startHome, so that loading the layout
 * can bind at once.
 */
package com.velnenor.home.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;

import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.WidgetItem;
import com.velnenor.home.desktop.Desktop;
import com.velnenor.home.presenter.view.AppWidgetItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The default layout's clock widget gets an id from the host, is bound, shown, and removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DesktopWidgetTest {

    @Test
    public void defaultLayoutWidgetIsHostedUntilItsProviderGoes() {
        HomeApplication application = (HomeApplication) RuntimeEnvironment.getApplication();
        // newProcess clears any earlier home screen and widget manager and makes the host allocate
        // 42, so every id asserted below is known in advance.
        HomeAppWidgetManager manager = DeviceWidgets.newProcess(application, 42);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(application);
        DeviceWidgets.install(appWidgetManager,
                DeviceWidgets.provider(DeviceWidgets.CLOCK, "Digital clock", 250, 110));
        // With binding allowed, the fake widget service binds the id itself, so loading the layout
        // starts no bind request.
        DeviceWidgets.allowBinding(appWidgetManager, true);

        HomeActivity activity = HomeStart.startHome().get();

        // The loop keeps the last WidgetItem in the model; if there is none, widget stays null and
        // the assertion below prints the model's items as its message.
        WidgetItem widget = null;
        for (Item item : application.getDesktopModel().getItems()) {
            if (item instanceof WidgetItem) {
                widget = (WidgetItem) item;
            }
        }
        assertNotNull(application.getDesktopModel().getItems().toString(), widget);
        assertEquals(42, widget.mAppWidgetId);
        assertEquals(DeviceWidgets.CLOCK.getClassName(), widget.mClassName);
        assertEquals(4, widget.mLocation.grid.colSpan);

        // The host made the widget's view, and the desktop shows it.
        AppWidget appWidget = manager.mRegisteredWidgets.get(42);
        // The test polls for the host view rather than reading it right after start, because it
        // may not exist yet when startHome returns.
        HomeStart.waitFor(() -> appWidget.mAppWidgetHostView != null);
        AppWidgetHostView view = appWidget.mAppWidgetHostView;
        assertTrue(String.valueOf(view), view instanceof HomeAppWidgetHostView);
        assertEquals(42, view.getAppWidgetId());
        assertEquals(DeviceWidgets.CLOCK, view.getAppWidgetInfo().provider);
        // The desktop is reached through private fields, following the path mHomeFragment, then
        // mMainView, then mDesktop.
        Object mainView = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mHomeFragment"), "mMainView");
        Desktop desktop = ReflectionHelpers.getField(mainView, "mDesktop");
        AppWidgetItemView itemView =
                (AppWidgetItemView) desktop.mDesktopView.getPageItem(widget.mUniqueId);
        // assertSame proves the desktop holds the very view the host created, not an equal one.
        assertSame(view, itemView.mAppWidgetView.getView());
        assertEquals("Digital clock", itemView.getName());

        // The widget is told the size of its 4 x 2 cells (the host view passes it on to the
        // widget service).
        int[] size = manager.getWidgetMinAndMaxSize(4, 2, DeviceWidgets.CLOCK);
        assertTrue(size[0] > 0 && size[1] > 0);
        // The first two entries of the size array are the minimum width and height the item view
        // keeps for the widget.
        assertEquals(size[0], (int) ReflectionHelpers.getField(itemView, "mMinWidth"));
        assertEquals(size[1], (int) ReflectionHelpers.getField(itemView, "mMinHeight"));

        // The clock app drops its widget: the host hears of it and the desktop lets it go.
        DeviceWidgets.uninstall(appWidgetManager, appWidgetManager.getAppWidgetInfo(42));
        // The uninstall only edits the shadow's provider lists, so the host's providers-changed
        // callback is called directly to start the desktop's cleanup.
        manager.mHomeAppWidgetHost.onProvidersChanged();
        // The lambda needs an effectively final variable, and widget is assigned inside the loop.
        final WidgetItem clock = widget;
        HomeStart.waitFor(() -> !application.getDesktopModel().getItems().contains(clock));
        assertTrue(application.getDesktopModel().getItems().toString(),
                !application.getDesktopModel().getItems().contains(clock));
        // Its id is given back to the host.
        HomeStart.waitFor(() -> manager.mRegisteredWidgets.get(42) == null);
        assertNull(manager.mRegisteredWidgets.get(42));
    }
}
