package com.velnenor.home.badge.sony;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.BadParcelableException;
import android.os.UserHandle;

import com.velnenor.home.R;
import com.velnenor.home.badge.BadgeData;
import com.velnenor.home.badge.BadgeManager;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.storage.StorageManager;
import com.velnenor.home.util.CompatUtils;
import com.velnenor.home.util.HomeUtils;
import com.velnenor.home.util.StringUtil;

/**
 * Handles backwards compatibility with legacy Sony badge handling.
 */
public class LegacyBadgeReceiver extends BroadcastReceiver {

    /**
     * Holds information on whether or not the arrays with package names that uses
     * legacy badging logic etc. have been retrieved.
     */
    private static boolean initialized;

    /**
     * Array with Application package names that support backwards compatibility.
     */
    private static String[] sApplicationsWithLegacyBadgeSupport;

    /**
     * Array with Application package names where backwards compatibility is overridden for.
     */
    private static String[] sApplicationsWithOverriddenBadgeSupport;

    /**
     * Notifies this receiver that an intent has been received.
     *
     * @param intent       The received intent. If {@code null}, the method performs no action.
     * @param badgeManager The badge manager to handle the intent count.
     * @return {@code true} if the intent was handled correctly, otherwise {@code false}.
     */
    public static boolean onReceiveLegacyIntent(Intent intent, final BadgeManager badgeManager) {
        if (intent == null) {
            return false;
        }

        String action = intent.getAction();
        if (!"com.sonyericsson.home.action.UPDATE_BADGE".equals(action)) {
            return false;
        }

        String packageName;
        // Unparcelling extras from a malformed intent can throw. Any failure here rejects the
        // intent.
        try {
            packageName = intent.getStringExtra(
                    "com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME");
        } catch (IllegalArgumentException e) {
            return false;
        } catch (BadParcelableException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }

        // A null package is always rejected, and the test package is always accepted.
        if (packageName == null
                || (!packageName.equals("com.velnenor.hometest")
                && (CompatUtils.hasMarshmallowOrHigher() ||
                !HomeUtils.arrayContains(sApplicationsWithLegacyBadgeSupport, packageName)) &&
                !HomeUtils.arrayContains(sApplicationsWithOverriddenBadgeSupport, packageName))) {
            // Below M, packages with legacy or overridden badge support are accepted; from M on,
            // only packages with overridden badge support are.
            return false;
        }

        final String className = intent.getStringExtra(
                "com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME");
        final String messageString = intent.getStringExtra(
                "com.sonyericsson.home.intent.extra.badge.MESSAGE");
        // Negative counts are clamped to 0.
        final int badgeCount = Math.max(StringUtil.parseInt(messageString, 0), 0);

        // SHOW_MESSAGE defaults to true. When false, the activity's badge is removed whatever the
        // count.
        final boolean showMessage = intent.getBooleanExtra(
                "com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE", true);
        // The badge is always attributed to this process's user, not to the sender's.
        final UserHandle myUserHandle = android.os.Process.myUserHandle();

        if (showMessage) {
            return badgeManager.addSonyBadge(BadgeData.createSonyBadge(badgeCount, null,
                    packageName, className, myUserHandle));
        }

        ActivityItem activityData = new ActivityItem(packageName, className, myUserHandle);
        badgeManager.mSonyBadgeManager.removeBadge(activityData);
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The package arrays are loaded once on the first broadcast. Until then both are null for
        // onReceiveLegacyIntent.
        if (!initialized) {
            Context appContext = context.getApplicationContext();
            Resources resources = appContext.getResources();
            sApplicationsWithLegacyBadgeSupport =
                    resources.getStringArray(R.array.legacy_badge_support);
            sApplicationsWithOverriddenBadgeSupport =
                    resources.getStringArray(R.array.override_badge_support);
            initialized = true;
        }

        if (intent == null || !"com.sonyericsson.home.action.UPDATE_BADGE".equals(intent.getAction())) {
            return;
        }

        final BadgeManager badgeManager = StorageManager.getBadgeManager(context);
        // goAsync keeps the broadcast alive until finish. The work runs on the shared
        // single-thread badge executor, so it is ordered with other badge storage work.
        final PendingResult result = goAsync();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                onReceiveLegacyIntent(intent, badgeManager);
                result.finish();
                return null;
            }
        }.executeOnExecutor(SonyBadgeManager.getExecutor());
    }
}
