/*
 * Checks the legacy create-shortcut flow. ShortcutManager.launchCreateShortcutIntent starts an
 * app's ACTION_CREATE_SHORTCUT activity for result from the home activity, and Robolectric's
 * ShadowActivity sends an answer back. The listener then records either the ShortcutItem or the
 * string failed. createShortcut runs this whole round trip and is reused for every case; mHome
 * must be started before it is called.
 */
package com.velnenor.home.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.velnenor.home.R;
import com.velnenor.home.ShadowPerspectiveCamera;
import com.velnenor.home.data.CuiShortcutItem;
import com.velnenor.home.data.ShortcutItem;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.transfer.HomeScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A shortcut made by an app's create-shortcut activity: the home screen starts the activity and
 * turns its answer into a shortcut with the app's name, intent and an icon of icon size, unless
 * the answer is no shortcut or its intent starts what the app itself may not start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPerspectiveCamera.class)
public class LegacyShortcutTest {

    /**
     * Package of the app asked for a shortcut; it is also the package expected on the shortcut it
     * produces.
     */
    private static final String NOTES = "com.example.notes";

    private HomeScreen mHome;
    /**
     * Listener callbacks in arrival order, each a ShortcutItem on success or the string failed;
     * createShortcut clears the list at the start of each request.
     */
    private final List<Object> mResults = new ArrayList<>();

    @After
    public void tearDown() {
        HomeScreen.endProcess();
    }

    /**
     * Records both outcomes in mResults, so each request can be checked for exactly one answer.
     */
    private final ShortcutManager.OnShortcutCreatedListener mListener =
            new ShortcutManager.OnShortcutCreatedListener() {
                @Override
                public void onShortcutCreated(ShortcutItem shortcutItem) {
                    mResults.add(shortcutItem);
                }

                @Override
                public void onShortcutFailed() {
                    mResults.add("failed");
                }
            };

    /** Asks the notes app for a shortcut; the app answers with the given result. */
    private Object createShortcut(int resultCode, Intent answer) {
        // Clearing first makes the single-result check below count only this request's callbacks.
        mResults.clear();
        ShortcutManager shortcutManager = StorageManager.getShortcutManager(mHome.application,
                mHome.application.mPackageHandler);
        CuiShortcutItem item = new CuiShortcutItem(
                new ComponentName(NOTES, NOTES + ".CreateShortcutActivity"),
                Process.myUserHandle(), null);
        // A main-looper handler is passed, and mHome.idle below runs that looper before the
        // results are read.
        shortcutManager.launchCreateShortcutIntent(item, mListener,
                new Handler(Looper.getMainLooper()));
        // The activity is started for result from the home activity, so that activity's shadow
        // holds the started intent and takes the answer.
        ShadowActivity home = shadowOf((Activity) mHome.controller.get());
        ShadowActivity.IntentForResult started = home.getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, started.intent.getAction());
        assertEquals(new ComponentName(NOTES, NOTES + ".CreateShortcutActivity"),
                started.intent.getComponent());
        // Returns the answer as if the notes activity had finished with resultCode.
        home.receiveResult(started.intent, resultCode, answer);
        mHome.idle(200);
        // Exactly one callback, success or failure, is expected per request.
        assertEquals(1, mResults.size());
        return mResults.get(0);
    }

    /**
     * Builds the result extras of the legacy contract: the shortcut intent, the name and a 200 by
     * 200 bitmap icon; name may be null, for the nameless case.
     */
    private static Intent answer(Intent shortcutIntent, String name) {
        Bitmap icon = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        return new Intent()
                .putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent)
                .putExtra(Intent.EXTRA_SHORTCUT_NAME, name)
                .putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
    }

    @Test
    public void appsAnswerBecomesAShortcut() {
        mHome = HomeScreen.start();
        Intent list = new Intent(Intent.ACTION_VIEW, Uri.parse("notes://list/shopping"))
                .setPackage(NOTES);
        Object result = createShortcut(Activity.RESULT_OK, answer(list, "Shopping"));
        // The result's toString is the failure message, so a failed request shows as failed.
        assertTrue(result.toString(), result instanceof ShortcutItem);
        ShortcutItem shortcut = (ShortcutItem) result;
        assertEquals("Shopping", shortcut.mLabel);
        assertEquals(NOTES, shortcut.mPackageName);
        assertTrue(list.filterEquals(shortcut.mIntent));
        // The 200 pixel icon must come back at icon_image_size in both width and height.
        int iconSize = mHome.application.getResources()
                .getDimensionPixelSize(R.dimen.icon_image_size);
        assertEquals(iconSize, shortcut.mImage.getWidth());
        assertEquals(iconSize, shortcut.mImage.getHeight());

        // Cancelled, or without a name, there is no shortcut.
        assertEquals("failed", createShortcut(Activity.RESULT_CANCELED, answer(list, "Shopping")));
        assertEquals("failed", createShortcut(Activity.RESULT_OK, answer(list, null)));

        // A shortcut may not start an activity that the notes app has no permission for.
        ApplicationInfo dialerApp = new ApplicationInfo();
        dialerApp.packageName = "com.android.dialer";
        ActivityInfo call = new ActivityInfo();
        call.packageName = "com.android.dialer";
        call.name = "com.android.dialer.CallActivity";
        call.permission = android.Manifest.permission.CALL_PHONE;
        call.exported = true;
        call.enabled = true;
        call.applicationInfo = dialerApp;
        shadowOf(mHome.application.getPackageManager()).addOrUpdateActivity(call);
        IntentFilter calls = new IntentFilter(Intent.ACTION_CALL);
        calls.addCategory(Intent.CATEGORY_DEFAULT);
        calls.addDataScheme("tel");
        shadowOf(mHome.application.getPackageManager()).addIntentFilterForActivity(
                new ComponentName("com.android.dialer", call.name), calls);
        // The intent names that activity directly, and nothing in this setup grants CALL_PHONE to
        // the notes package, so the request must end in failed.
        Intent callMum = new Intent(Intent.ACTION_CALL, Uri.parse("tel:123"))
                .setClassName("com.android.dialer", "com.android.dialer.CallActivity");
        assertEquals("failed", createShortcut(Activity.RESULT_OK, answer(callMum, "Mum")));
    }
}
