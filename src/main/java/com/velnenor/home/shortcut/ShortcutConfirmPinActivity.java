/*
 * Handles the system's confirm-pin-shortcut request. It checks that the intent carries a valid
 * shortcut-type pin request and otherwise finishes at once. Requests from packages in the fixed
 * list are accepted without asking. Others get a dialog showing the shortcut's badged icon and
 * short label. Once accepted, createShortcut hands the shortcut's id, package and user to
 * AddShortcutJobService as a scheduled job.
 */
package com.velnenor.home.shortcut;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.home.HomeApplication;
import com.velnenor.home.JobIdManager;
import com.velnenor.home.R;
import com.velnenor.home.SingleInstanceDialog;
import com.velnenor.home.compat.LauncherAppsCompat;
import com.velnenor.home.settings.UserSettings;

/**
 * The activity that handles ShortcutManager#requestPinShortcut requests.
 */
public class ShortcutConfirmPinActivity extends Activity {

    /** Apps that we allow publishing shortcuts without confirmation. */
    private static final String[] SHORTCUT_PUBLISHING_APP_WHITELIST = new String[] {
            "com.velnenor.enterprise.service",
            "com.velnenor.deviceconfigtool",
            "com.velnenor.home",
            "com.sonyericsson.home"
    };

    @TargetApi(26)
    @Override
    @SuppressLint("InflateParams")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        LauncherAppsCompat launcherApps =
                LauncherAppsCompat.getInstance(getApplicationContext());
        Intent intent = getIntent();

        // Any missing piece or a different action ends the activity without touching the request.
        if (intent == null || launcherApps == null
                || !LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT.equals(intent.getAction())) {
            finish();
            return;
        }

        final LauncherApps.PinItemRequest pinItemRequest =
                launcherApps.getPinItemRequest(intent);
        // A request that is no longer valid cannot be accepted, so there is nothing to confirm.
        if (pinItemRequest == null || !pinItemRequest.isValid()) {
            finish();
            return;
        }

        final int requestType = pinItemRequest.getRequestType();
        if (requestType != LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
            finish();
            return;
        }

        final ShortcutInfo shortcutInfo = pinItemRequest.getShortcutInfo();
        if (shortcutInfo == null) {
            finish();
            return;
        }

        String appPackage = shortcutInfo.getPackage();
        boolean canPublishWithoutConfirmation = false;
        // The package match is exact and null-tolerant; a shortcut with a null package never
        // matches.
        for (String pkg : SHORTCUT_PUBLISHING_APP_WHITELIST) {
            if (TextUtils.equals(appPackage, pkg)) {
                canPublishWithoutConfirmation = true;
                break;
            }
        }

        if (canPublishWithoutConfirmation) {
            // The shortcut is created only if accept() reports success; the activity finishes
            // either way.
            if (pinItemRequest.accept()) {
                createShortcut(getApplicationContext(), shortcutInfo);
            }
            finish();
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        // The view is inflated with no parent because the dialog hosts it.
        View customView = getLayoutInflater().inflate(R.layout.item_pinning_dialog, null);
        // The screen density picks the icon resolution for the badged drawable.
        int profileDpi = res.getDisplayMetrics().densityDpi;

        ImageView iconView = (ImageView) customView.findViewById(R.id.icon_view);
        Drawable badgedIcon = launcherApps.getShortcutBadgedIconDrawable(shortcutInfo, profileDpi);
        ViewGroup.LayoutParams params = iconView.getLayoutParams();
        // The icon is forced to a square of the standard icon size, whatever the drawable's own
        // size.
        params.width = params.height = res.getDimensionPixelSize(R.dimen.icon_image_size);
        iconView.setLayoutParams(params);
        iconView.setImageDrawable(badgedIcon);

        TextView labelView = (TextView) customView.findViewById(R.id.label_view);
        labelView.setText(shortcutInfo.getShortLabel());

        SingleInstanceDialog.createAndShow(
                fragmentManager, customView, new SingleInstanceDialog.DialogCallback() {
            @Override
            public void onButtonClick(int button) {
                // Only button 1 accepts the request; any other button or a cancel just finishes,
                // leaving the request unaccepted.
                if (button == 1
                        && pinItemRequest.accept()) {
                    createShortcut(getApplicationContext(), shortcutInfo);
                }
                finish();
            }

            @Override
            public void onCancel() {
                finish();
            }
        });
    }

    @TargetApi(26)
    private static void createShortcut(Context context, ShortcutInfo shortcutInfo) {
        Bundle extras = new Bundle();
        // The cast requires the application context to be a HomeApplication.
        UserSettings userSettings = ((HomeApplication) context).mUserSettings;
        // Duplicates are allowed unless the setting asks to remove app duplicates from the
        // desktop; installShortcut reads this key, treating a missing value as true.
        extras.putBoolean(
                "duplicate",
                !UserSettings.shouldRemoveAppDuplicatesFromDesktop());
        // These keys match what createShortcutItemFromIntentExtras reads in its pinned-shortcut
        // branch, which needs an id, a package and a user.
        extras.putString("ShortcutReceiver.SHORTCUT_ID", shortcutInfo.getId());
        extras.putString(Intent.EXTRA_PACKAGE_NAME, shortcutInfo.getPackage());
        extras.putParcelable(Intent.EXTRA_USER, shortcutInfo.getUserHandle());

        ComponentName cn = new ComponentName(context, AddShortcutJobService.class);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // Transient extras are not persisted, so the job carries the shortcut data only while it
        // is pending; zero minimum latency lets it run as soon as the scheduler allows.
        JobInfo jobInfo = new JobInfo.Builder(
                JobIdManager.getNewJobId(1), cn)
                .setMinimumLatency(0)
                .setTransientExtras(extras)
                .build();

        scheduler.schedule(jobInfo);
    }
}
