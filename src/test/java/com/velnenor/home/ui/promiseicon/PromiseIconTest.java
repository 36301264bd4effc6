/*
 * Starts the home screen and creates an install session through the platform PackageInstaller,
 * which Robolectric shadows, then follows the session into the app tray. A PromiseItem appears in
 * the tray model, and its view becomes an icon with the session's label. Setting the session's
 * progress on the shadow then moves the view's progress bar. Each step is awaited with
 * HomeStart.waitFor before it is asserted.
 */
package com.velnenor.home.ui.promiseicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.apptray.AppTray;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.presenter.view.IconLabelView;
import com.velnenor.home.transfer.HomeScreen;
import com.velnenor.home.ui.pageview.PageItemView;
import com.velnenor.home.ui.pageview.PageViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/** An app being installed shows as a promise icon whose bar follows the install's progress. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PromiseIconTest {

    @Test
    public void installShowsAPromiseIconWithProgress() throws Exception {
        HomeScreen home = HomeScreen.start();
        HomeApplication application = home.application;
        AppTray appTray = ReflectionHelpers.getField(home.mainView, "mAppTray");
        // The promise icon is looked for in the app tray's pages, not on the desktop.
        PageViewGroup pages = appTray.mAppTrayView;

        // The user installs an app from the store.
        PackageInstaller installer = application.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.example.game");
        params.setAppLabel("Game");
        Bitmap icon = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.MAGENTA);
        params.setAppIcon(icon);
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        int session = installer.createSession(params);

        HomeStart.waitFor(() -> promise(application) != null);
        PromiseItem promise = promise(application);
        // The wait ends only when the view is an IconLabelView already showing Game, so the
        // assertions below read a finished view.
        HomeStart.waitFor(() -> pages.getPageItem(promise.mUniqueId) instanceof IconLabelView
                && "Game".contentEquals(((IconLabelView) pages.getPageItem(promise.mUniqueId))
                        .getText()));
        PageItemView view = pages.getPageItem(promise.mUniqueId);
        assertTrue(String.valueOf(view), view instanceof IconLabelView);
        assertEquals("Game", ((IconLabelView) view).getText().toString());
        PromiseIconProgressBar bar = ReflectionHelpers.getField(view, "mProgressBar");

        ShadowPackageInstaller shadowInstaller = shadowOf(installer);
        // Half progress on the shadow session. A float holds 0.5 exactly, so the wait can compare
        // mProgress with ==.
        shadowInstaller.setSessionProgress(session, 0.5f);
        HomeStart.waitFor(() -> bar.mProgress == 0.5f);
        assertEquals(0.5f, bar.mProgress, 0.0f);
        // The filled part is half the bar.
        assertEquals(bar.getWidth() * 0.5f, bar.mProgressBar.getWidth(), 1.0f);
    }

    private static PromiseItem promise(HomeApplication application) {
        // Gives the first PromiseItem in the tray model, or null, which keeps waitFor polling
        // until one appears.
        for (Item item : application.mAppTrayModel.getItems()) {
            if (item instanceof PromiseItem) {
                return (PromiseItem) item;
            }
        }
        return null;
    }
}
