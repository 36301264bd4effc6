/*
 * Robolectric tests that drive IconPacksActivity through the preference fragment it hosts. Each
 * test installs packs with IconPackApp and builds the activity. It then polls with
 * HomeStart.waitFor until the preference screen reaches the expected count, because the entries
 * arrive asynchronously. Next it clicks an entry or the Apply button and checks the stored
 * CURRENT_ICON_PACK setting, the RESULT_OK result and that the activity finishes. The last test
 * instead reads the centre pixel of a desktop icon to see the pack's drawable take effect.
 */
package com.velnenor.home.iconpacks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.pm.LauncherApps;
import android.os.Looper;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeStart;
import com.velnenor.home.data.Item;
import com.velnenor.home.desktop.DesktopModel;
import com.velnenor.home.presenter.resource.IconResource;
import com.velnenor.home.R;
import com.velnenor.home.settings.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** The screen that lists the installed icon packs, previews one and applies it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPacksActivityTest {

    /**
     * The third component names a package that no test installs, so the preview lists only the
     * calculator and clock apps.
     */
    private static final String APPFILTER = "<resources>"
            + "<item component=\"ComponentInfo{com.android.calculator2/"
            + "com.android.calculator2.Calculator}\" drawable=\"calc\"/>"
            + "<item component=\"ComponentInfo{com.android.deskclock/"
            + "com.android.deskclock.DeskClock}\" drawable=\"clock\"/>"
            + "<item component=\"ComponentInfo{com.example.absent/"
            + "com.example.absent.Main}\" drawable=\"calc\"/>"
            + "<iconback img1=\"back\"/>"
            + "</resources>";

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static PreferenceScreen screen(Activity activity) {
        // Assumes a PreferenceFragment sits in android.R.id.content; any other fragment there
        // makes the cast throw.
        return ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content)).getPreferenceScreen();
    }

    private static List<String> titles(PreferenceScreen screen) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            // String.valueOf turns a missing title into the text "null" rather than throwing.
            titles.add(String.valueOf(screen.getPreference(i).getTitle()));
        }
        return titles;
    }

    /** The label the launcher apps service gives the app. */
    private static String label(String packageName) {
        // Takes the first launchable activity and throws if the package has none; tests compare
        // against this label instead of a fixed string.
        return String.valueOf(context().getSystemService(LauncherApps.class)
                .getActivityList(packageName, Process.myUserHandle()).get(0).getLabel());
    }

    private static void click(Preference preference) {
        // Calls the listener directly rather than clicking a view, so a preference without a
        // listener throws here; idling the main looper lets posted work such as finishing run
        // before the asserts.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Button findButton(View view, String text) {
        // Depth-first search returning the first button whose text matches; it returns null when
        // none does, and callers then fail on performClick.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button button = findButton(((ViewGroup) view).getChildAt(i), text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }

    @Test
    public void listsPacksAfterTheDefaultWhichClearsThePack() {
        IconPackApp.install("com.example.bravo", "Bravo icons", APPFILTER, "calc");
        IconPackApp.install("com.example.alpha", "Alpha icons", APPFILTER, "calc");
        UserSettings.writeValue(context(), UserSettings.Setting.CURRENT_ICON_PACK,
                UserSettings.Source.USER, "com.example.bravo");
        Activity activity = Robolectric.buildActivity(IconPacksActivity.class).setup().get();
        // Three entries: the default one plus the two packs.
        assertTrue(HomeStart.waitFor(() -> screen(activity).getPreferenceCount() == 3));
        PreferenceScreen screen = screen(activity);
        // Alpha comes before Bravo although Bravo was installed first, so the packs are listed by
        // label.
        assertEquals(List.of(context().getString(R.string.home_settings_icon_pack_default_title),
                "Alpha icons", "Bravo icons"), titles(screen));
        String active = context().getString(R.string.home_settings_icon_pack_active);
        // Index 2 is Bravo, the stored pack, so only it carries the active summary.
        assertEquals(active, String.valueOf(screen.getPreference(2).getSummary()));
        assertNull(screen.getPreference(1).getSummary());

        click(screen.getPreference(0));
        // isEmpty accepts both null and "", so the test does not fix how the cleared setting is
        // stored.
        assertTrue(TextUtils.isEmpty(UserSettings.readString(context(),
                UserSettings.Setting.CURRENT_ICON_PACK)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewShowsThePackIconsOfInstalledAppsAndApplies() {
        HomeStart.installApps();
        context().sendBroadcast(new Intent(Intent.ACTION_USER_UNLOCKED));
        IconPackApp.install("com.example.alpha", "Alpha icons", APPFILTER, "calc", "clock", "back");
        Activity activity = Robolectric.buildActivity(IconPacksActivity.class).setup().get();
        // Two entries: the default one and Alpha; index 1 then opens Alpha's preview.
        assertTrue(HomeStart.waitFor(() -> screen(activity).getPreferenceCount() == 2));
        click(screen(activity).getPreference(1));

        // The default icon style comes first, then the installed apps the pack has icons for.
        assertTrue(HomeStart.waitFor(() -> screen(activity).getPreferenceCount() == 3));
        PreferenceScreen preview = screen(activity);
        assertEquals(List.of(context().getString(
                        R.string.home_settings_icon_pack_default_icon_style_title),
                label("com.android.calculator2"), label("com.android.deskclock")),
                titles(preview));

        View view = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        findButton(view, context().getString(R.string.home_settings_icon_pack_button_apply))
                .performClick();
        assertEquals("com.example.alpha", UserSettings.readString(context(),
                UserSettings.Setting.CURRENT_ICON_PACK));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appliedPackGivesTheHomeScreenItsIcons() {
        HomeStart.startHome();
        IconPackApp.install("com.example.alpha", "Alpha icons", "<resources><item component="
                + "\"ComponentInfo{com.android.settings/com.android.settings.Settings}\" "
                + "drawable=\"settings_icon\"/></resources>", "settings_icon");
        HomeApplication application = (HomeApplication) context();
        DesktopModel desktop = application.getDesktopModel();
        Item settings = null;
        // Keeps the last item of the settings package if several exist; none leaves settings null
        // and centre then throws.
        for (Item item : desktop.getItems()) {
            if ("com.android.settings".equals(item.getPackageName())) {
                settings = item;
            }
        }
        int color = IconPackApp.colorOf("settings_icon");
        // Checks the colour differs before applying, so the later equality shows the pack changed
        // the icon.
        assertTrue(centre(desktop, settings) != color);

        // The pack is opened from its own entry and applied.
        Activity activity = Robolectric.buildActivity(IconPacksActivity.class,
                new Intent().putExtra("icon_pack_package_name", "com.example.alpha"))
                .setup().get();
        // The extra opens the screen on this pack's preview instead of the list.
        assertTrue(HomeStart.waitFor(() -> screen(activity).getPreferenceCount() == 1));
        View view = activity.getFragmentManager().findFragmentById(android.R.id.content).getView();
        findButton(view, context().getString(R.string.home_settings_icon_pack_button_apply))
                .performClick();
        // settings is reassigned in the loop, so the lambda needs this effectively final copy.
        Item item = settings;
        // Polls because the icon is redrawn asynchronously after Apply.
        assertTrue(HomeStart.waitFor(() -> centre(desktop, item) == color));
    }

    private static int centre(DesktopModel desktop, Item item) {
        Bitmap icon = ((IconResource) desktop.getResourceHandler().getResource(item)).getBitmap();
        // Samples the middle pixel, for a 96 by 96 icon the one at (48, 48).
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }
}
