/*
 * Drives the home screen's settings activity under Robolectric. It checks the preferences shown or
 * removed depending on installed apps, and the rotation entry following the system setting. It
 * also checks the Google page switch, gated on the Google app's version and a confirmation dialog,
 * and values stored as user settings. It covers the device admin request for double tap to sleep,
 * and the licence and icon pack links. Preferences are found in the hosted fragment by their key
 * strings, and changes are made by calling the change listener directly.
 */
package com.velnenor.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.widget.TextView;

import com.velnenor.home.R;
import com.velnenor.home.iconpacks.IconPacksActivity;
import com.velnenor.home.permissions.ConfirmationDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The home screen's settings: what the screen shows and what its preferences do. */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsActivityTest {

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup creates, starts and resumes the activity; idling the main looper then runs work posted
     * during creation before the test inspects preferences.
     */
    private static HomeSettingsActivity open() {
        HomeSettingsActivity activity =
                Robolectric.buildActivity(HomeSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns null when the activity added no fragment under this tag, which the first test
     * asserts against.
     */
    private static PreferenceFragment fragment(Activity activity) {
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(
                HomeSettingsActivity.HomeSettingsFragment.class.getSimpleName());
    }

    /**
     * Keys are string resources; a preference removed from the screen comes back as null.
     */
    private static Preference find(Activity activity, int keyResId) {
        return fragment(activity).findPreference(context().getString(keyResId));
    }

    /** Changes a preference as a tap does: the change listener decides if it is taken. */
    private static boolean change(Preference preference, Object newValue) {
        boolean accepted = preference.getOnPreferenceChangeListener()
                .onPreferenceChange(preference, newValue);
        // A switch receives a Boolean and a list a String; other preference types are left
        // unchanged and only report the listener's answer.
        if (accepted && preference instanceof SwitchPreference) {
            ((SwitchPreference) preference).setChecked((Boolean) newValue);
        } else if (accepted && preference instanceof ListPreference) {
            ((ListPreference) preference).setValue((String) newValue);
        }
        return accepted;
    }

    private static String string(int resId) {
        return context().getString(resId);
    }

    @Test
    public void opensWithItsPreferences() {
        HomeSettingsActivity activity = open();
        PreferenceFragment fragment = fragment(activity);
        assertNotNull(fragment);
        // The screen itself holds four top-level preferences; findPreference also searches inside
        // them for the lookups below.
        assertEquals(4, fragment.getPreferenceScreen().getPreferenceCount());
        assertNotNull(find(activity, R.string.key_current_icon_pack));
        // Without an icon pack the icon background switch is offered, first in its category.
        Preference backPlate = find(activity, R.string.key_add_icon_back_plate);
        assertTrue(backPlate instanceof SwitchPreference);
        PreferenceGroup icons = (PreferenceGroup) fragment.findPreference(
                "home_settings_icons_category");
        // The switch sits at position 1 of the icons group, after one other entry.
        assertEquals(backPlate, icons.getPreference(1));
        // A list shows its current entry.
        assertEquals(string(R.string.home_settings_icon_size_option_default),
                String.valueOf(find(activity, R.string.key_icon_size).getSummary()));
        assertNotNull(find(activity, R.string.key_edit_search_sources));
        assertNotNull(find(activity, R.string.key_double_tap_to_sleep));
        // Every user setting of the home screen has its switch.
        assertNotNull(find(activity, R.string.key_autopack_items));
        assertNotNull(find(activity, R.string.key_show_stage_labels));
        assertNotNull(find(activity, R.string.key_hide_apptray_icon));
        assertNotNull(find(activity, R.string.key_straight_to_desktop_mode));
        // The online suggestions are always removed; so are the Google page without the Google
        // app and the services id without its provider.
        assertNull(find(activity, R.string.key_get_online_suggestions));
        assertNull(find(activity, R.string.key_google_now_page_on_desktop));
        // This entry is looked up by its literal key rather than a key resource.
        assertNull(fragment.findPreference("link_xperia_id"));
    }

    @Test
    public void rotationFollowsTheSystemSetting() {
        // Auto-rotate is off in the system before the activity opens, so the preference starts
        // disabled.
        Settings.System.putInt(context().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0);
        HomeSettingsActivity activity = open();
        Preference rotation = find(activity, R.string.key_auto_rotate_allow);
        assertFalse(rotation.isEnabled());
        assertEquals(string(R.string.home_settings_disabled_rotate_summary),
                String.valueOf(rotation.getSummary()));
        Settings.System.putInt(context().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 1);
        // Changing the system value after opening updates the preference once the main looper
        // runs, so the screen follows the setting rather than reading it once.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rotation.isEnabled());
        assertEquals(string(R.string.home_settings_allow_rotate_summary),
                String.valueOf(rotation.getSummary()));
    }

    /**
     * Installs an enabled Google app package with the given version code; as the test below shows,
     * that version decides whether the Google page switch is enabled.
     */
    private static void installGoogleApp(int versionCode) {
        PackageInfo google = new PackageInfo();
        google.packageName = "com.google.android.googlequicksearchbox";
        google.applicationInfo = new ApplicationInfo();
        google.applicationInfo.packageName = google.packageName;
        google.applicationInfo.enabled = true;
        google.versionCode = versionCode;
        shadowOf(context().getPackageManager()).installPackage(google);
    }

    @Test
    public void googlePageNeedsARecentGoogleAppAndAConfirmation() {
        installGoogleApp(300000000);
        // With this older version the switch is present but disabled, with its explanatory
        // summary.
        Preference oldGooglePage = find(open(), R.string.key_google_now_page_on_desktop);
        assertFalse(oldGooglePage.isEnabled());
        assertEquals(string(R.string.home_settings_google_now_page_disabled_summary),
                String.valueOf(oldGooglePage.getSummary()));

        installGoogleApp(300662647);
        // The activity is opened again so the screen is built with the newer version installed.
        HomeSettingsActivity activity = open();
        SwitchPreference googlePage =
                (SwitchPreference) find(activity, R.string.key_google_now_page_on_desktop);
        assertTrue(googlePage.isEnabled());
        // Turning it on first asks; only the positive answer turns it on.
        assertFalse(change(googlePage, true));
        // The dialog fragment is committed asynchronously; executing pending transactions makes it
        // findable by its tag.
        activity.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag(ConfirmationDialog.class.getName());
        assertFalse(googlePage.isChecked());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // The positive button's work reaches the switch and the stored setting only after the main
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(googlePage.isChecked());
        assertEquals(true, UserSettings.readValue(context(),
                UserSettings.Setting.GOOGLE_NOW_PAGE_ON_DESKTOP));
    }

    @Test
    public void changesAreStoredAsUserSettings() {
        HomeSettingsActivity activity = open();
        ListPreference iconSize = (ListPreference) find(activity, R.string.key_icon_size);
        assertTrue(change(iconSize, string(R.string.icon_size_small)));
        assertTrue(change(find(activity, R.string.key_autopack_items), true));
        // The static getter shows the new value at once, without waiting for storage.
        assertTrue(UserSettings.isAutoPackItemsEnabled());
        assertEquals(string(R.string.icon_size_small),
                UserSettings.readString(context(), UserSettings.Setting.ICON_SIZE));
        // The stored value is the icon_size_small string, while the summary shows the matching
        // option text.
        assertEquals(string(R.string.home_settings_icon_size_option_small),
                String.valueOf(iconSize.getSummary()));

        // Double tap to sleep asks for device admin; a refusal turns the switch back off.
        SwitchPreference doubleTap =
                (SwitchPreference) find(activity, R.string.key_double_tap_to_sleep);
        // The listener accepts the value and then asks for device admin through an activity
        // started for a result with request code 3.
        assertTrue(change(doubleTap, true));
        ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(3, request.requestCode);
        // receiveResult delivers the cancelled result to the activity under the captured request
        // code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(doubleTap.isChecked());
    }

    @Test
    public void linksOpenTheLicenceAndTheIconPacks() {
        HomeSettingsActivity activity = open();
        Preference licence = fragment(activity).findPreference("link_license_information");
        // The licence entry shows its text in a dialog fragment tagged license_dialog; both the
        // pending transaction and the looper have to run before it shows.
        licence.getOnPreferenceClickListener().onPreferenceClick(licence);
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("license_dialog");
        assertTrue(dialog.getDialog() instanceof AlertDialog);
        assertTrue(dialog.getDialog().isShowing());
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        // Only the opening sentence of the message is compared.
        assertTrue(message.getText().toString().startsWith(
                "This app includes the following open source software."));

        Preference iconPack = find(activity, R.string.key_current_icon_pack);
        // The icon pack entry starts an activity for a result; its class name is matched by
        // prefix, so any class whose name starts with IconPacksActivity's, such as a nested class,
        // passes.
        iconPack.getOnPreferenceClickListener().onPreferenceClick(iconPack);
        ShadowActivity.IntentForResult started =
                shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(started.intent.getComponent().getClassName().startsWith(
                IconPacksActivity.class.getName()));
        // A pack chosen there closes the settings, back to the home screen.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }
}
