package com.velnenor.home.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.ComponentName;
import android.content.pm.LauncherApps;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.UserHandle;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.velnenor.home.HomeActivity;
import com.velnenor.home.HomeStart;
import com.velnenor.home.compat.LauncherAppsCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLauncherApps;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * A permission asked for by the home screen (storage, for a wallpaper from the album): the
 * requester hears of a grant once, and a permanent denial is explained with a way to settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PermissionManagerTest {

    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private int mGrants;

    @Before
    public void setUp() {
        // Process singletons: each test starts with ones made for its own application.
        ReflectionHelpers.setStaticField(PermissionManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(LauncherAppsCompat.class, "sInstance", null);
    }

    @Test
    public void grantReachesTheRequesterOnce() {
        HomeActivity activity = HomeStart.startHome().get();
        PermissionManager manager = PermissionManager.getInstance(activity);

        manager.requestPermission(() -> mGrants++, STORAGE, 2);
        ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(2, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, mGrants);

        // Once granted, a request is answered at once.
        manager.requestPermission(() -> mGrants++, STORAGE, 2);
        assertEquals(2, mGrants);
    }

    @Test
    @Config(shadows = AppDetailsShadow.class)
    public void permanentDenialOffersTheAppSettings() {
        HomeActivity activity = HomeStart.startHome().get();
        PermissionManager.getInstance(activity).requestPermission(() -> mGrants++, STORAGE, 2);

        // Denied with "don't ask again": no rationale is to be shown any more.
        activity.onRequestPermissionsResult(2, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("confirmationDialog");
        assertNotNull(dialog);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();

        assertEquals(0, mGrants);
        assertEquals(activity.getPackageName(), AppDetailsShadow.sShown.getPackageName());
    }

    /** The system opens the details of an app for LauncherApps; here it is only noted. */
    @Implements(LauncherApps.class)
    public static class AppDetailsShadow extends ShadowLauncherApps {
        static ComponentName sShown;

        @Implementation
        @Override
        protected void startAppDetailsActivity(ComponentName component, UserHandle user,
                Rect sourceBounds, Bundle opts) {
            sShown = component;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
