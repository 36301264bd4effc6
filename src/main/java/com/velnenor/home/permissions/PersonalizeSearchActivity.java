/*
 * Hosts the personalize-search screen by adding a PersonalizeSearchFragment and receiving the
 * results of the requests that fragment starts. Each onCreate builds a new
 * GlobalSearchPermissionManager, and only a newly added fragment is handed it. Permission results
 * for request code 225883 either open the permanently-denied dialog or fire the manager's listener
 * once. Results for request code 20 record the welcome-screen choice in the online-suggestions
 * setting and then close the activity.
 */
package com.velnenor.home.permissions;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.settings.UserSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of this Activity is to display a screen where the user can toggle between search
 * modules to enable or disable. It also receives the results of the permission requests made
 * for the enabled modules.
 *
 * @see PersonalizeSearchFragment
 * @see GlobalSearchPermissionManager
 */
public class PersonalizeSearchActivity extends Activity {

    /**
     * The manager responsible for handling permissions granted from the user through the
     * Global Search permissions screen.
     */
    private GlobalSearchPermissionManager mGlobalSearchPermissionManager;

    /** Launch an activity to give the user the opportunity to disable/enable modules. */
    public static void showPersonalizeSearchActivity(Activity activity) {
        // Starting from a finishing or destroyed activity is skipped, so the call does nothing in
        // those cases.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // Both classes show the same screen; the blurred subclass only adds the blurred
            // wallpaper background.
            Class activityClass = (HomeApplication.getHomeWallpaperManager(activity)
                    .isBlurredWallpaperEnabled()
                    ? PersonalizeSearchActivityBlurred.class
                    : PersonalizeSearchActivity.class);
            activity.startActivity(new Intent(activity, activityClass));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGlobalSearchPermissionManager = new GlobalSearchPermissionManager();

        FragmentManager fragmentManager = getFragmentManager();
        // The fragment is looked up by the same tag used when adding it, so a fragment restored
        // after recreation is not added a second time.
        Fragment fragment =
                fragmentManager.findFragmentByTag(PersonalizeSearchFragment.class.getName());
        if (fragment == null && !isFinishing() && !isDestroyed()) {
            // The manager is assigned straight to the fragment's field, so only a fragment created
            // here receives it.
            fragment = PersonalizeSearchFragment.newInstance();
            ((PersonalizeSearchFragment)fragment).mGlobalSearchPermissionManager =
                    mGlobalSearchPermissionManager;
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(
                    android.R.id.content,
                    fragment,
                    PersonalizeSearchFragment.class.getName()
            );
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults
    ) {
        GlobalSearchPermissionManager globalSearchPermissionManager =
                mGlobalSearchPermissionManager;
        // Request code used by PersonalizeSearchFragment when requesting module permissions.
        if (requestCode == 225883) {
            // Collect the permissions that were denied without the option to ask again.
            List<String> permanentlyDenied = new ArrayList<>(permissions.length);
            // grantResults is read at the same index as permissions. A denial counts as permanent
            // when no rationale would be shown, e.g. a denied contacts permission with rationale
            // false ends up in the list.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED
                        && !ActivityCompat.shouldShowRequestPermissionRationale(
                                this, permissions[i])) {
                    permanentlyDenied.add(permissions[i]);
                }
            }
            // With any permanent denial, the dialog takes over the listener and the method returns
            // before onRequestCompleted.
            if (!permanentlyDenied.isEmpty()) {
                globalSearchPermissionManager.showPermissionPermanentlyDeniedDialog(this,
                        permanentlyDenied,
                        globalSearchPermissionManager.mPermissionsRequestListener);
                return;
            }
            if (globalSearchPermissionManager.mPermissionsRequestListener != null) {
                globalSearchPermissionManager.mPermissionsRequestListener
                        .onRequestCompleted();
                // Clearing the listener makes it fire at most once per request.
                globalSearchPermissionManager.mPermissionsRequestListener = null;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 20) {
            // Result code -2 marks the welcome screen viewed, shows the hint and stores false;
            // RESULT_OK marks it viewed and stores true; any other code leaves the setting
            // unchanged.
            switch (resultCode) {
                case -2:
                    PrivacyPreferenceManager.getInstance(this)
                            .markWelcomeScreenAsViewed();
                    Toast.makeText(
                            this,
                            getString(
                                    R.string.home_enable_app_recommendations_in_home_settings_hint_txt),
                            Toast.LENGTH_LONG
                    ).show();
                    UserSettings.writeValue(this,
                            UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                            UserSettings.Source.WELCOME_SCREEN, false);
                    break;
                case Activity.RESULT_OK:
                    PrivacyPreferenceManager.getInstance(this).markWelcomeScreenAsViewed();
                    UserSettings.writeValue(this,
                            UserSettings.Setting.GET_ONLINE_SUGGESTIONS,
                            UserSettings.Source.WELCOME_SCREEN, true);
                    break;
                default:
                    // Do nothing
                    break;
            }

            // The activity finishes for every result of request 20, whichever branch ran.
            finish();
        }
    }
}
