/*
 * Exercises the user settings store. Each value is written with a source such as user or theme,
 * and read back as a string and a source. Values reach static getters and instance fields after
 * the storage thread and main looper run, and each change is announced to listeners once. The
 * application's own instance is used after its start-up load; new instances play the part of a
 * restart and are loaded by the load task on the storage executor. A recording listener turns each
 * callback into a string, so tests compare the exact order of events.
 */
package com.velnenor.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.settings.UserSettings.PageTransition;
import com.velnenor.home.settings.UserSettings.Setting;
import com.velnenor.home.settings.UserSettings.Source;
import com.velnenor.home.storage.StorageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The user settings are read from the preferences when home starts, written by the settings
 * screens, themes and other sources, and every change reaches the listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class UserSettingsTest {

    private Context mContext;
    private UserSettings mUserSettings;
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // HomeApplication loads its settings as it starts.
        mUserSettings = ((HomeApplication) mContext).mUserSettings;
        // Settling first lets the start-up load finish, so the listener added next sees only the
        // test's own changes.
        settle();
        assertTrue(mUserSettings.mLoaded);
        mUserSettings.addUserSettingsListener(new RecordingListener());
        // Anything recorded while the listener was added is cleared, so each test starts from an
        // empty event list.
        mEvents.clear();
    }

    @Test
    public void settingChosenByTheUserIsAnnouncedAndLoadedAgainAfterARestart() {
        UserSettings.writeValue(mContext, Setting.PAGE_TRANSITION, Source.USER, "CONCAVE");
        UserSettings.writeValue(mContext, Setting.HIDE_APPTRAY_ICON, Source.USER, true);
        // Two user writes and one settle give exactly one event each, in the order written.
        settle();
        assertEquals(Arrays.asList("transition CONCAVE", "hide apptray icon true"), mEvents);
        assertEquals(PageTransition.CONCAVE, UserSettings.getPageTransition());
        assertTrue(UserSettings.shouldHideApptrayIcon());
        // readSource reports which source wrote the stored value.
        assertEquals(Source.USER, UserSettings.readSource(mContext, Setting.PAGE_TRANSITION));

        // Home starts again: a new instance starts from the defaults and loads the stored values.
        UserSettings restarted = new UserSettings(mContext);
        // Constructing the new instance already resets the static page transition to flat; the
        // stored value returns only through the load task.
        assertEquals(PageTransition.FLAT, UserSettings.getPageTransition());
        load(restarted);
        assertEquals(PageTransition.CONCAVE, UserSettings.getPageTransition());
        assertTrue(UserSettings.shouldHideApptrayIcon());
        assertTrue(restarted.mLoaded);
    }

    @Test
    public void themeValueGivesWayToTheUserAndTheUsersValueReturnsWhenTheThemeGoes() {
        UserSettings.writeValue(mContext, Setting.PAGE_TRANSITION, Source.USER, "CONVEX");
        // A theme that is applied again doesn't overwrite the user's choice.
        UserSettings.writeValue(mContext, Setting.PAGE_TRANSITION, Source.THEME, "WINDMILL",
                false);
        assertEquals("CONVEX", UserSettings.readString(mContext, Setting.PAGE_TRANSITION));

        // A newly applied theme does, and keeps the user's value aside.
        UserSettings.writeValue(mContext, Setting.PAGE_TRANSITION, Source.THEME, "WINDMILL",
                true);
        assertEquals("WINDMILL", UserSettings.readString(mContext, Setting.PAGE_TRANSITION));
        assertEquals(Source.THEME, UserSettings.readSource(mContext, Setting.PAGE_TRANSITION));

        // The theme is removed: the user's value comes back.
        UserSettings.applyThemeValues(mContext, null, null, true);
        // The stored string and source switch back at once, but the static page transition follows
        // only after the change is processed, hence the settle before checking it.
        assertEquals("CONVEX", UserSettings.readString(mContext, Setting.PAGE_TRANSITION));
        assertEquals(Source.USER, UserSettings.readSource(mContext, Setting.PAGE_TRANSITION));
        settle();
        assertEquals(PageTransition.CONVEX, UserSettings.getPageTransition());
    }

    @Test
    public void gridSizeAndSmallIconsChangeTheGridAndTheIconSize() {
        // Grid sizes are written as their resource strings, here the 5x5 choice, and produce a
        // single grid event.
        UserSettings.writeValue(mContext, Setting.GRID_SIZE, Source.USER,
                mContext.getString(R.string.grid_size_5x5));
        settle();
        assertEquals(GridSizeSetting.SIZE_5x5, mUserSettings.getGridSize());
        assertEquals(5, mUserSettings.getNumberOfDesktopGridColumns());
        assertEquals(5, mUserSettings.getNumberOfDesktopGridRows());
        assertEquals(Collections.singletonList("grid"), mEvents);

        mEvents.clear();
        // The bitmap size before the change is the base for the scaled result.
        int defaultSize = mUserSettings.mIconBitmapSize;
        UserSettings.writeValue(mContext, Setting.ICON_SIZE, Source.USER,
                mContext.getString(R.string.icon_size_small));
        settle();
        // Only the scaling callback fires; the separate icon size callback is not called.
        assertEquals(Collections.singletonList("icon scaling"), mEvents);
        // Small icons scale the bitmap by 0.8, truncated to an int: a size of 100 would become 80.
        assertEquals((int) (defaultSize * 0.8f), mUserSettings.mIconBitmapSize);
    }

    @Test
    public void legacyIconSizeIsMovedToTheIconSizeSettingWhenLoading() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String legacyKey = mContext.getString(R.string.key_icon_size_mode_legacy);
        // Removing the current key and writing only the legacy one sets up preferences from before
        // the icon size key moved.
        prefs.edit().remove(mContext.getString(R.string.key_icon_size))
                .putString(legacyKey, mContext.getString(R.string.icon_size_small)).commit();

        UserSettings restarted = new UserSettings(mContext);
        // The move happens during load: the value goes under the new key with the user as its
        // source, the legacy key is deleted, and the scaling becomes 0.8.
        load(restarted);
        assertEquals(mContext.getString(R.string.icon_size_small),
                UserSettings.readString(mContext, Setting.ICON_SIZE));
        assertEquals(Source.USER, UserSettings.readSource(mContext, Setting.ICON_SIZE));
        assertFalse(prefs.contains(legacyKey));
        assertEquals(0.8f, restarted.mIconScaling, 0f);
    }

    private static void load(UserSettings userSettings) {
        // The load task works on the storage executor and hands its result back, so settling
        // afterwards finishes both halves.
        new LoadSettingsTask(userSettings).executeOnExecutor(StorageManager.getStorageExecutor());
        settle();
    }

    /** Lets the storage thread and the main thread finish what they have been given. */
    private static void settle() {
        // Three rounds, because work on one thread can queue more on the other; the final idle
        // runs whatever the last storage wait left on the main looper.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(StorageManager.waitForStorage());
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Writes each call down in the order it arrives. */
    private final class RecordingListener implements UserSettings.UserSettingsListener {
        @Override
        public void onUserSettingsLoaded() {
            mEvents.add("loaded");
        }

        @Override
        public void onAllowRotateChanged() {
            mEvents.add("rotate");
        }

        @Override
        public void onIconScalingChanged() {
            mEvents.add("icon scaling");
        }

        @Override
        public void onIconSizeChanged() {
            mEvents.add("icon size");
        }

        @Override
        public void onResourcesChanged() {
            mEvents.add("resources");
        }

        @Override
        public void onAutoArrangeItemsChanged() {
            mEvents.add("auto arrange");
        }

        @Override
        public void onGridSizeChanged() {
            mEvents.add("grid");
        }

        @Override
        public void onHideAppTrayIconChanged(boolean hide) {
            // Callbacks that carry a value record it, so tests can check both the event and its
            // value.
            mEvents.add("hide apptray icon " + hide);
        }

        @Override
        public void onShowLabelsInStageChanged() {
            mEvents.add("stage labels");
        }

        @Override
        public void onPageTransitionChanged(PageTransition newTransition) {
            mEvents.add("transition " + newTransition);
        }

        @Override
        public void onOnlineSuggestionsStatusChanged(boolean onlineSuggestionsOn) {
            mEvents.add("online suggestions " + onlineSuggestionsOn);
        }

        @Override
        public void onIconPackChanged() {
            mEvents.add("icon pack");
        }

        @Override
        public void onIconBackPlateChanged() {
            mEvents.add("back plate");
        }

        @Override
        public void onGoogleNowPageOnDesktopChanged(boolean isEnabled, boolean delayed) {
            // Only isEnabled is recorded; the delayed flag does not appear in the event.
            mEvents.add("google now " + isEnabled);
        }
    }
}
