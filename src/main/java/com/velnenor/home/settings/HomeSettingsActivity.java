/*
 * Shows the launcher's home settings screen as a preference fragment hosted by a preference
 * activity, and applies each change the user makes. The fragment builds its preference tree from
 * XML in onCreate, then hides or disables entries to match the device, installed packages and
 * current settings. It attaches change listeners that write values through UserSettings. Some
 * changes are held back until a confirmation dialog answers in onDialogButtonClicked or a launched
 * activity reports back through the activity's onActivityResult. Both look the fragment up by its
 * simple class name tag and share its application context field.
 */
package com.velnenor.home.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.text.Spanned;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.velnenor.home.GoogleNowPage;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.HomeDialogFragment;
import com.velnenor.home.IntentHandler;
import com.velnenor.home.R;
import com.velnenor.home.iconpacks.IconPacksActivity;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.permissions.ConfirmationDialog;
import com.velnenor.home.permissions.PersonalizeSearchActivity;
import com.velnenor.home.policy.HomeScreenLockManager;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.search.suggest.OnlineSuggestionsModel;
import com.velnenor.home.search.suggest.PrivacyConsentActivity;
import com.velnenor.home.statistics.GaTracking;
import com.velnenor.home.util.CompatUtils;

import java.util.ArrayList;

public class HomeSettingsActivity extends PreferenceActivity {

    /**
     * The android-id and guid fetched from the XperiaService content provider.
     */
    private static Pair<String, String> getXsIds(ContentResolver contentResolver) {
        // Find the Xperia services' android-id and guid (if available) to display in the
        // settings.
        String path = "xperia_services_id";
        Uri uri = Uri.parse("content://com.velnenor.xperiaservices.provider/" + path);
        try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Pair.create(cursor.getString(cursor.getColumnIndex("xs_android_id")),
                        cursor.getString(cursor.getColumnIndex("xs_guid")));
            }
        } catch (Exception e) {
            // Ignored, no ids are available
        }
        return Pair.create(null, null);
    }

    /**
     * Opens settings through the given intent handler, choosing the blurred variant class when the
     * wallpaper manager reports blurred wallpaper as enabled. FLAG_ACTIVITY_CLEAR_TOP brings an
     * existing instance in the task to the front and clears whatever sits above it, rather than
     * stacking a second settings screen.
     */
    public static void showHomeSettings(Context context, IntentHandler intentHandler) {
        Class<? extends Activity> settingsActivity =
                HomeApplication.getHomeWallpaperManager(context).isBlurredWallpaperEnabled()
                        ? HomeSettingsActivityBlurred.class
                        : HomeSettingsActivity.class;

        Intent intent = new Intent(context, settingsActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentHandler.launchActivity(intent);
    }

    /**
     * PreferenceActivity calls this before it creates a fragment named in its launch intent. Only
     * the inner settings fragment is accepted, so any other class name is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return HomeSettingsFragment.class.getName().equals(fragmentName);
    }

    /**
     * Routes activity results back to the settings fragment. It is found by the same simple-name
     * tag that onCreate adds it under. When no fragment is attached, every result is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        HomeSettingsFragment fragment =
                (HomeSettingsFragment) getFragmentManager().findFragmentByTag(
                        HomeSettingsFragment.class.getSimpleName());
        if (fragment == null) {
            return;
        }

        // A successful result for request code 1 closes the settings activity that hosts the
        // fragment.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Activity activity = fragment.getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        } else if (requestCode == 3) {
            // Device admin request
            if (resultCode != RESULT_OK) {
                // revert pref
                SwitchPreference pref = (SwitchPreference) fragment.
                        findPreference(getResources().getString(R.string.key_double_tap_to_sleep));
                pref.setChecked(false);
            }
        } else if (requestCode == 20) {
            // Privacy consent request
            switch (resultCode) {
                // On OK, the stored value is written first and the switch is checked afterwards.
                // Checking it this way does not call the change listener, which would otherwise
                // reopen the consent screen.
                case Activity.RESULT_OK:
                    UserSettings.writeValue(fragment.mContext,
                            UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                            UserSettings.Source.USER,
                            true);
                    SwitchPreference onlineSuggestionPref =
                            (SwitchPreference) fragment
                                    .findPreference(fragment.mContext
                                            .getString(R.string.key_get_online_suggestions));
                    if (onlineSuggestionPref != null) {
                        onlineSuggestionPref.setChecked(true);
                    }

                    PrivacyPreferenceManager.getInstance(fragment.getActivity())
                            .setHomePrivacyAcceptedVersion(20);
                    PrivacyPreferenceManager.getInstance(fragment.mContext)
                            .markWelcomeScreenAsViewed();
                    break;

                // Result code -2 also marks the welcome screen as viewed but stores online
                // suggestions as off. It leaves the switch as it is, because the listener never
                // let it turn on.
                case -2:
                    PrivacyPreferenceManager.getInstance(fragment.mContext)
                            .markWelcomeScreenAsViewed();
                    UserSettings.writeValue(fragment.mContext,
                            UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                            UserSettings.Source.USER,
                            false);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A tagged fragment already present after the activity is recreated is reused. This keeps
        // a second settings fragment from being stacked on android.R.id.content.
        super.onCreate(savedInstanceState);
        FragmentManager fragmentManager = getFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(
                HomeSettingsFragment.class.getSimpleName());
        if (fragment == null) {
            fragment = new HomeSettingsFragment();
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, fragment, HomeSettingsFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        // Replaces the default exit transition with a quick fade-out, applied as settings leaves
        // the foreground.
        super.onPause();
        overridePendingTransition(R.anim.no_anim, R.anim.quick_fade_out);
    }

    public static class HomeSettingsFragment extends PreferenceFragment
            implements HomeDialogFragment.HomeDialogFragmentEventListener {

        /**
         * Non-null only between onStart and onStop, while it is registered for the auto-rotate
         * system setting.
         */
        private ContentObserver mRotationObserver;
        /**
         * Application context set at the start of onCreate's setup. It is package-visible because
         * the activity's onActivityResult uses it to write settings and reach the privacy manager.
         */
        Context mContext;

        /**
         * Helper method to add/remove backplate preference based on icon pack selection.
         * Shall add the option in list only if there is no icon pack selection and device version
         * is Oreo or higher.
         */
        private void addOrRemoveBackPlatePreference(
                PreferenceScreen preferenceScreen, Resources res) {
            String currentIconPack = UserSettings.readString(mContext,
                    UserSettings.Setting.CURRENT_ICON_PACK);

            if (CompatUtils.hasOreoOrHigher() && currentIconPack.isEmpty()) {
                if (preferenceScreen.findPreference(res.getString(
                        R.string.key_add_icon_back_plate)) == null) {
                    // We need to add a preference
                    // Let's create our new preference
                    SwitchPreference backPlatePreference = new SwitchPreference(mContext);
                    backPlatePreference.setTitle(R.string.home_settings_icon_background_title);
                    backPlatePreference.setSummary(R.string.home_settings_icon_background_summary);
                    backPlatePreference.setKey(res.getString(R.string.key_add_icon_back_plate));
                    backPlatePreference.setOrder(1);

                    // Add our preference to the icons category
                    PreferenceCategory appDrawerIconSettings =
                            (PreferenceCategory) preferenceScreen
                                    .findPreference("home_settings_icons_category");

                    appDrawerIconSettings.addPreference(backPlatePreference);
                }
            } else {
                if (preferenceScreen.findPreference(res.getString(
                        R.string.key_add_icon_back_plate)) != null) {
                    removePreference(preferenceScreen, res.getString(
                            R.string.key_add_icon_back_plate));
                }
            }
        }

        /**
         * Despite its parameter list, this only affects the desktop page switch, and does nothing
         * if that switch was removed. A summary of 0 disables it but keeps the summary it already
         * had.
         */
        private void disablePreference(Resources res, int summary) {
            SwitchPreference googleNowPagePreference =
                    (SwitchPreference) findPreference(
                            res.getString(R.string.key_google_now_page_on_desktop));
            if (googleNowPagePreference != null) {
                googleNowPagePreference.setEnabled(false);
                if (summary != 0) {
                    googleNowPagePreference.setSummary(summary);
                }
            }
        }

        /**
         * Enable or disable the "Allow rotation" preference, based on the current
         * value of the ACCELEROMETER_ROTATION system setting.
         */
        private void enableOrDisableAutoRotationPreference(PreferenceScreen preferenceScreen,
                                                           Resources res) {
            // A missing system value reads as 0. Only the value 1 enables the preference, and
            // anything else disables it with the explanatory summary.
            int autoRotateEnabled = Settings.System.getInt(mContext.getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, 0);

            Preference autoRotation = preferenceScreen.findPreference(
                    res.getString(R.string.key_auto_rotate_allow));
            if (autoRotation != null) {
                if (autoRotateEnabled == 1) {
                    autoRotation.setEnabled(true);
                    autoRotation.setSummary(R.string.home_settings_allow_rotate_summary);
                } else {
                    autoRotation.setEnabled(false);
                    autoRotation.setSummary(R.string.home_settings_disabled_rotate_summary);
                }
            }
        }

        /**
         * Walks the tree depth-first and sets each list preference's summary to the label of its
         * current value. A list whose value matches no entry returns a null entry and keeps its
         * XML summary.
         */
        private void initSummary(Preference pref) {
            if (pref instanceof PreferenceGroup) {
                PreferenceGroup prefGroup = (PreferenceGroup) pref;
                for (int i = 0; i < prefGroup.getPreferenceCount(); i++) {
                    initSummary(prefGroup.getPreference(i));
                }
            } else if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                CharSequence entry = listPref.getEntry();
                if (entry != null) {
                    updatePrefSummary(listPref, entry.toString());
                }
            }
        }

        /**
         * PreferenceGroup.findPreference also searches nested groups, but removePreference only
         * removes direct children. A nested match therefore fails the first removal, and the loop
         * then recurses into child groups. For example, a key inside a category on the screen
         * fails at the screen level and is removed by the category on the next call. Returns true
         * at the first successful removal and false when the key is not found anywhere.
         */
        private static boolean removePreference(PreferenceGroup group, String prefKey) {
            Preference pref = group.findPreference(prefKey);
            if (pref != null) {
                if (group.removePreference(pref)) {
                    return true;
                }
            }
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                Preference newPref = group.getPreference(i);
                if (newPref instanceof PreferenceGroup) {
                    if (removePreference((PreferenceGroup) newPref, prefKey)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            View view = getView();
            // Removes the divider lines from the list that shows the preferences. The view exists
            // here because onActivityCreated runs after the fragment's view is created.
            ListView list = view.findViewById(android.R.id.list);
            list.setDivider(null);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Activity activity = getActivity();
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Must come before every findPreference call below, which would otherwise find
            // nothing.
            addPreferencesFromResource(R.xml.home_settings);

            PreferenceScreen preferenceScreen = getPreferenceScreen();
            final Resources res = getResources();
            // Assigned before the helpers below because addOrRemoveBackPlatePreference and the
            // later checks read mContext.
            mContext = getActivity().getApplicationContext();

            // The online suggestions preference is always removed
            OnlineSuggestionsModel.isFeatureEnabled();
            removePreference(preferenceScreen,
                    res.getString(R.string.key_get_online_suggestions));

            // Add or remove backplate preference based on pre O or O+ devices
            addOrRemoveBackPlatePreference(preferenceScreen, getResources());

            //Remove Google Now Page preference if feature not supported
            if (!GoogleNowPage.isGoogleNowFeatureEnabled(mContext)) {
                removePreference(preferenceScreen,
                        res.getString(R.string.key_google_now_page_on_desktop));
            } else {
                // A package that is installed but disabled only greys out the switch. A package
                // that is missing, or whose versionCode is below the threshold, greys it out and
                // also sets an explanatory summary. A null PackageInfo makes googleSearchSupported
                // false, so an absent package takes the second path.
                PackageInfo packageInfo = PackageHandler.getPackageInfo(mContext,
                        "com.google.android.googlequicksearchbox");
                boolean googleSearchDisabled = packageInfo != null &&
                        !packageInfo.applicationInfo.enabled;
                if (googleSearchDisabled) {
                    disablePreference(res, 0);
                } else {
                    packageInfo = PackageHandler.getPackageInfo(mContext,
                            "com.google.android.googlequicksearchbox");
                    boolean googleSearchSupported = packageInfo != null &&
                            packageInfo.versionCode >= 300662647;
                    if (!googleSearchSupported) {
                        disablePreference(res,
                                R.string.home_settings_google_now_page_disabled_summary);
                    }
                }
            }

            // Remove the double tap to sleep preference on devices with fingerprint
            // hardware when sleep can't be triggered through the power manager. Otherwise
            // uncheck it if neither the power manager permission nor device admin is
            // available.
            final String key = res.getString(R.string.key_double_tap_to_sleep);
            SwitchPreference doubleTapToSleep = (SwitchPreference) findPreference(key);
            if (doubleTapToSleep != null) {
                PackageManager pm = mContext.getPackageManager();
                if (!HomeScreenLockManager.hasPowerManagerSleepPermission(mContext)
                        && pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                    doubleTapToSleep.setChecked(false);
                    removePreference(preferenceScreen, key);
                } else if (doubleTapToSleep.isChecked()
                        && !HomeScreenLockManager.hasPowerManagerSleepPermission(mContext)) {
                    boolean isDeviceAdmin = false;
                    DevicePolicyManager dpm =
                            (DevicePolicyManager) mContext.getSystemService(
                                    Context.DEVICE_POLICY_SERVICE);
                    // A missing policy manager counts as not being a device admin, so a checked
                    // switch is cleared.
                    if (dpm != null) {
                        isDeviceAdmin = dpm.isAdminActive(HomeScreenLockManager
                                .getAdminComponentName(mContext));
                    }

                    if (!isDeviceAdmin) {
                        doubleTapToSleep.setChecked(false);
                    }
                }
            }

            Preference iconPackPref = findPreference(res.getString(R.string.key_current_icon_pack));
            // Returning true marks the click as handled, so the preference does nothing further
            // with it. The same holds for the search sources entry below.
            iconPackPref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            IconPacksActivity.showIconPacksActivity(getActivity());
                            return true;
                        }
                    });

            Preference personalizeSearchPref = findPreference(
                    res.getString(R.string.key_edit_search_sources));
            personalizeSearchPref.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            PersonalizeSearchActivity.showPersonalizeSearchActivity(
                                    getActivity());
                            return true;
                        }
                    });

            // Runs after the removals above, so summaries are only set on preferences that remain
            // in the tree.
            initSummary(preferenceScreen);

            // Empty groups are collected first and removed in a second loop. Removing them inside
            // the index loop would shift later groups down by one and skip them. Only top-level
            // groups are checked, for example a category left empty by the removals above.
            ArrayList<PreferenceGroup> emptyGroups = new ArrayList<>();

            for (int i = 0; i < preferenceScreen.getPreferenceCount(); i++) {
                Preference pref = preferenceScreen.getPreference(i);
                if (pref instanceof PreferenceGroup) {
                    PreferenceGroup prefGroup = (PreferenceGroup) pref;
                    if (prefGroup.getPreferenceCount() == 0) {
                        emptyGroups.add(prefGroup);
                    }
                }
            }

            for (Preference pref : emptyGroups) {
                preferenceScreen.removePreference(pref);
            }

            // Add licence information link
            Preference licenseInfoLink = findPreference("link_license_information");

            if (licenseInfoLink != null) {
                licenseInfoLink.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                final String tag = "license_dialog";
                                Fragment prevFragment =
                                        getFragmentManager().findFragmentByTag(tag);

                                // A dialog already showing under the tag blocks a second one, for
                                // example after a quick double tap. Adding the transaction to the
                                // back stack lets Back dismiss the dialog by popping that entry.
                                if (prevFragment == null) {
                                    Fragment newFragment = new LicenseDialog();
                                    FragmentTransaction transaction = getFragmentManager()
                                            .beginTransaction();
                                    transaction.addToBackStack(null);
                                    DialogFragment licenseDialog =
                                            (DialogFragment) newFragment;
                                    licenseDialog.show(transaction, tag);
                                }

                                return true;
                            }
                        });
            }

            // Add Xperia ID link
            final Preference xperiaIdLink = findPreference("link_xperia_id");
            if (xperiaIdLink != null) {
                Pair<String, String> ids = getXsIds(mContext.getContentResolver());
                final String androidId = ids.first;
                // With no id from the provider, the entry is removed instead of showing an empty
                // summary.
                if (androidId == null) {
                    removePreference(preferenceScreen, "link_xperia_id");
                } else {
                    xperiaIdLink.setSummary(androidId);
                    xperiaIdLink.setOnPreferenceClickListener(
                            new Preference.OnPreferenceClickListener() {
                                @Override
                                public boolean onPreferenceClick(Preference preference) {
                                    // The message is built as HTML and turned into styled text by
                                    // CompatUtils.fromHtml. The id sits on its own line under the
                                    // subtitle, and each description becomes its own paragraph.
                                    String dialogMsg = "<p>"
                                            + getString(R.string.xperia_id_dialog_subtitle)
                                            + "<br />"
                                            + androidId
                                            + "</p>"
                                            + "<p>"
                                            + getText(R.string.xperia_id_dialog_description)
                                            + "</p>"
                                            + "<p>"
                                            + getText(R.string.xperia_id_dialog_description2)
                                            + "</p>";
                                    Spanned formattedDialogMsg = CompatUtils.fromHtml(dialogMsg);
                                    // Dialog id 0 has no branch in onDialogButtonClicked, so the
                                    // dialog only informs and its answer is ignored.
                                    showDialog(0, getString(R.string.xperia_id_dialog_title),
                                            formattedDialogMsg,
                                            getString(R.string.gui_ok_txt), null);
                                    return true;
                                }
                            });
                }
            }

            // Attaches one change listener to every preference that a UserSettings.Setting maps to
            // through its resource key. Settings without a preference on the screen, including
            // ones removed above, are skipped.
            for (final UserSettings.Setting setting : UserSettings.Setting.values()) {
                Preference preference =
                        findPreference(getResources().getString(setting.mResIdPreference));
                if (preference != null) {
                    preference.setOnPreferenceChangeListener(
                            new Preference.OnPreferenceChangeListener() {
                                @Override
                                public boolean onPreferenceChange(Preference preference,
                                                                  Object newValue) {
                                    // The return value decides whether the preference keeps the
                                    // new value. With true, the value is stored through
                                    // UserSettings and the widget updates. With false, the widget
                                    // keeps its old state until a later path sets it, namely
                                    // dialog 4's positive button or the consent result in
                                    // onActivityResult.
                                    String key = preference.getKey();
                                    boolean autoApplySetting = true;
                                    if (key.equals(res.getString(R.string.key_google_now_page_on_desktop))) {
                                        if (newValue instanceof Boolean && ((Boolean) newValue)) {
                                            autoApplySetting = false;
                                            // Dialog id 4 confirms turning on the Google Now page
                                            showDialog(4,
                                                    getString(R.string.home_google_now_page_on_desktop_dialog_title),
                                                    getText(R.string.home_google_now_page_on_desktop_dialog_message),
                                                    getString(R.string.gui_ok_txt), getString(R.string.gui_cancel_txt));
                                        }
                                    } else if (key.equals(res.getString(R.string.key_icon_size))
                                            && newValue instanceof String) {
                                        // Only the exact small-size value gets the small label,
                                        // and any other string shows the default label. For
                                        // example, a new value equal to icon_size_small sets the
                                        // summary to home_settings_icon_size_option_small.
                                        if (newValue.equals(res.getString(R.string.icon_size_small))) {
                                            updatePrefSummary((ListPreference) preference,
                                                    res.getString(
                                                            R.string.home_settings_icon_size_option_small));
                                        } else {
                                            updatePrefSummary((ListPreference) preference,
                                                    res.getString(
                                                            R.string.home_settings_icon_size_option_default));
                                        }
                                    } else if (key.equals(res.getString(R.string.key_get_online_suggestions))) {
                                        autoApplySetting = false;
                                        // Turning suggestions on opens the consent screen and
                                        // rejects the change here. Turning them off resets both
                                        // accepted privacy versions to 0 and lets the false value
                                        // be stored.
                                        if (newValue instanceof Boolean && ((Boolean) newValue)) {
                                            PrivacyConsentActivity.showPrivacyConsentActivity(
                                                    getActivity());
                                        } else {
                                            PrivacyPreferenceManager prefManager =
                                                    PrivacyPreferenceManager.getInstance(mContext);
                                            prefManager.setHomePrivacyAcceptedVersion(0);
                                            prefManager
                                                    .setXperiaServicesPrivacyAcceptedVersion(0);
                                            autoApplySetting = true;
                                        }
                                    } else {
                                        // Only reached for keys not handled above. The cast
                                        // assumes the double-tap preference carries a Boolean
                                        // value.
                                        if (key.equals(getResources().getString(
                                                R.string.key_double_tap_to_sleep))
                                                && (Boolean) newValue) {
                                            // Without the sleep permission, device admin is
                                            // requested with request code 3. The change is still
                                            // accepted, so the switch turns on at once and
                                            // onActivityResult turns it back off if admin is
                                            // refused.
                                            if (!HomeScreenLockManager.hasPowerManagerSleepPermission(
                                                    getActivity().getApplicationContext())) {
                                                Intent screenLockIntent =
                                                        new Intent(
                                                                DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                                                screenLockIntent
                                                        .putExtra(
                                                                DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                                                                HomeScreenLockManager
                                                                        .getAdminComponentName(getActivity()
                                                                                .getApplicationContext()));
                                                screenLockIntent
                                                        .putExtra(
                                                                DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                                                                getResources()
                                                                        .getString(
                                                                                R.string.home_policy_double_tap_to_sleep_txt));
                                                // The activity can be gone by the time the listener
                                                // runs, and then no admin request is started.
                                                Activity activity =
                                                        HomeSettingsFragment.this.getActivity();
                                                if (activity != null) {
                                                    activity.startActivityForResult(
                                                            screenLockIntent, 3);
                                                }
                                            }
                                        }
                                    }

                                    if (autoApplySetting) {
                                        UserSettings.writeValue(
                                                getActivity().getApplicationContext(), setting,
                                                UserSettings.Source.USER, newValue);
                                    }
                                    return autoApplySetting;
                                }
                            });
                }
            }

            // Shows the app's version name, or the platform's "unknown" string when the
            // application has no package info.
            Preference versionPreference = findPreference("link_about_version");
            PackageInfo packageInfo =
                    HomeApplication.from(getActivity()).getPackageInfo();
            if (packageInfo != null) {
                versionPreference.setSummary(packageInfo.versionName);
            } else {
                versionPreference
                        .setSummary(android.R.string.unknownName);
            }
        }

        @Override
        public final void onDialogButtonClicked(int dialogId, Bundle args) {
            // Calls that carry no arguments are ignored, since the pressed button is read from the
            // "button" int in the bundle.
            if (args == null) {
                return;
            }

            boolean ok = args.getInt("button") == DialogInterface.BUTTON_POSITIVE;
            // Only a positive answer to dialog 4 checks the switch and stores the value as the
            // user's. Any other answer leaves it off, because the change listener already returned
            // false.
            if (dialogId == 4) {
                if (ok) {
                    SwitchPreference googleNowPagePreference = (SwitchPreference) findPreference(
                            getResources().getString(R.string.key_google_now_page_on_desktop));
                    googleNowPagePreference.setChecked(true);
                    UserSettings.writeValue(mContext, UserSettings.Setting.GOOGLE_NOW_PAGE_ON_DESKTOP,
                            UserSettings.Source.USER, true);
                }
            }
        }

        @Override
        public final void onDialogFragmentCreated(HomeDialogFragment dialogFragment) {
        }

        @Override
        public final void onDialogFragmentDestroyed() {
        }

        @Override
        public void onResume() {
            super.onResume();
            // Reports the screen name to analytics every time settings becomes visible again.
            GaTracking.setScreen("Settings");

            // After an update of the current icon pack the icon background setting
            // might be valid or invalid, so add or remove it again.
            addOrRemoveBackPlatePreference(getPreferenceScreen(), getResources());
        }

        @Override
        public void onStart() {
            super.onStart();
            // In case the user changed the 'Auto-rotate screen' setting
            // since the last time this screen was shown, enable/disable the preference
            // based on the current setting value.
            enableOrDisableAutoRotationPreference(getPreferenceScreen(), getResources());

            // The null check registers only one observer per start. Creating the Handler here ties
            // onChange to the thread running onStart, where the preference tree is updated.
            // Passing true also reports changes to URIs below the auto-rotate setting.
            if (mRotationObserver == null) {
                mRotationObserver = new ContentObserver(new Handler()) {
                    @Override
                    public final void onChange(boolean selfChange) {
                        enableOrDisableAutoRotationPreference(getPreferenceScreen(),
                                getResources());
                    }
                };
                mContext.getContentResolver().registerContentObserver(
                        Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                        true,
                        mRotationObserver);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // Unregistering and clearing the field pairs each onStart registration with one
            // removal, so the next onStart registers a fresh observer.
            if (mRotationObserver != null) {
                mContext.getContentResolver().unregisterContentObserver(mRotationObserver);
                mRotationObserver = null;
            }
        }

        /**
         * Creates a confirmation dialog carrying the given id and texts, and sets this fragment as
         * its target with request code 0. It is shown under the dialog's class name as its tag.
         */
        final void showDialog(int dialogId, String titleText,
                              CharSequence messageText,
                              String positiveButtonText, String negativeButtonText) {

            ConfirmationDialog dialog = ConfirmationDialog.newInstance(dialogId, titleText,
                    messageText,
                    positiveButtonText,
                    negativeButtonText);

            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), dialog.getClass().getName());
        }

        /**
         * A null summary leaves the preference's current summary in place.
         */
        static void updatePrefSummary(ListPreference pref, String summary) {
            if (summary != null) {
                pref.setSummary(summary);
            }
        }
    }
}
