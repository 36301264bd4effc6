package com.velnenor.home.search.suggest;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.permissions.WelcomeScreenFragment;
import com.velnenor.home.search.PrivacyPreferenceManager;
import com.velnenor.home.statistics.SomcFabric;

/**
 * This Activity shows the welcome screen as a fragment on top of the activity and
 * finishes with a result once the user has responded to it.
 */
public class PrivacyConsentActivity extends Activity
        implements WelcomeScreenFragment.WelcomeScreenListener {

    /**
     * Because onPause also finishes, the activity never stays alive in the background.
     */
    private void setResultAndFinish(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * Starts the privacy consent activity for a result, using the blurred variant
     * when the blurred wallpaper is enabled.
     *
     * @param activity The activity used to start the consent activity.
     */
    public static void showPrivacyConsentActivity(Activity activity) {
        // Nothing starts when the caller is gone or closing, since it could not receive the
        // result.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            Class<?> activityClass = PrivacyConsentActivity.class;
            if (HomeApplication.getHomeWallpaperManager(activity).isBlurredWallpaperEnabled()) {
                activityClass = PrivacyConsentActivityBlurred.class;
            }
            // 20 is the request code the caller gets back in onActivityResult.
            activity.startActivityForResult(
                    new Intent(activity, activityClass), 20);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        setResultAndFinish(Activity.RESULT_CANCELED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default result is cancel, so any exit other than through the welcome screen reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        FragmentManager fragmentManager = getFragmentManager();
        final String fragmentTag = WelcomeScreenFragment.class.getName();
        // After recreation the fragment manager restores the fragment. Adding another would stack
        // a second welcome screen.
        boolean isCreated = fragmentManager.findFragmentByTag(fragmentTag) != null;

        if (!isCreated && !isFinishing() && !isDestroyed()) {
            WelcomeScreenFragment welcomeScreen = WelcomeScreenFragment.newInstance();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(android.R.id.content, welcomeScreen, WelcomeScreenFragment.class.getName());
            transaction.commit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        setResultAndFinish(Activity.RESULT_CANCELED);
    }

    @Override
    public final void onWelcomeScreenFinished(boolean accepted) {
        if (accepted) {
            // Only acceptance is stored; declining leaves the stored state unchanged.
            PrivacyPreferenceManager.getInstance(this).setHomePrivacyAcceptedVersion(20);

            SomcFabric.updateCrashlyticsAvailability(getApplicationContext());
        }

        // -2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell an
        // explicit decline from backing out.
        setResultAndFinish(accepted ? Activity.RESULT_OK : -2);
    }
}
