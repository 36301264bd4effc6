package com.velnenor.home.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.home.JobIdManager;
import com.velnenor.home.R;
import com.velnenor.home.SingleInstanceDialog;
import com.velnenor.home.compat.LauncherAppsCompat;

/**
 * This activity is used for pinning widget when app is in background.
 */

public class WidgetConfirmPinActivity extends Activity {

    /**
     * We will check here if this activity was created with the right Request type
     * and if it was we will show the pin dialog, otherwise we finish.
     * @param savedInstanceState this is the saved instance state.
     */
    @SuppressLint("WrongConstant")
    @TargetApi(Build.VERSION_CODES.O)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LauncherAppsCompat launcherAppsCompat = LauncherAppsCompat.getInstance(getApplicationContext());
        Intent intent = getIntent();
        // Finishes silently when started without the pin-widget action or when launcher
        // compatibility is unavailable.
        if (intent == null || launcherAppsCompat == null || !"android.content.pm.action.CONFIRM_PIN_APPWIDGET".equals(intent.getAction())) {
            finish();
            return;
        }

        final LauncherApps.PinItemRequest pinItemRequest = launcherAppsCompat.getPinItemRequest(intent);

        // Checking for the right type of pin.
        if (pinItemRequest == null || !pinItemRequest.isValid() || pinItemRequest.getRequestType() != LauncherApps.PinItemRequest.REQUEST_TYPE_APPWIDGET) {
            finish();
            return;
        }
        final AppWidgetProviderInfo appWidgetProviderInfo = pinItemRequest.getAppWidgetProviderInfo(this);

        // Without provider info there is nothing to pin.
        if (appWidgetProviderInfo == null) {
            finish();
            return;
        }

        // Preparing the dialog view.
        final FragmentManager fragmentManager = getFragmentManager();
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with no parent, so root layout params are ignored; the dialog attaches the
        // view.
        final View view = inflater.inflate(R.layout.item_pinning_dialog, null);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int density = displayMetrics.densityDpi;

        // Preparing image view.
        ImageView imageView = view.findViewById(R.id.icon_view);
        // Loaded at the screen's density; a null preview clears the image, leaving only the
        // background color.
        Drawable drawable = appWidgetProviderInfo.loadPreviewImage(this, density);
        imageView.setImageDrawable(drawable);
        imageView.setBackgroundResource(R.color.pin_widget_preview_image_bg_color);

        // Preparing text view.
        TextView textView = view.findViewById(R.id.label_view);
        PackageManager packageManager = getPackageManager();
        CharSequence charSequence = appWidgetProviderInfo.loadLabel(packageManager);
        textView.setText(charSequence);

        // dialog callback
        final SingleInstanceDialog.DialogCallback dialogCallback = new SingleInstanceDialog.DialogCallback() {
            @Override
            public void onButtonClick(int which) {
                // Button 1 confirms the pin.
                if (which == 1) {
                    // accept() returns false once the request is no longer valid, in which case
                    // nothing is scheduled and the activity just closes.
                    if (pinItemRequest.accept()) {
                        // We will add a job here. The job will add the Widget when the Home is in foreground or(and) when the home is alive.
                        Bundle jobBundle = new Bundle();
                        // Provider info is a Parcelable, so it goes in transient extras, which a
                        // plain Bundle can carry but which are not persisted with the job.
                        jobBundle.putParcelable("widget_provider_info", appWidgetProviderInfo);
                        ComponentName componentName = new ComponentName(WidgetConfirmPinActivity.this, AddWidgetJobService.class);
                        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        JobInfo.Builder builder = new JobInfo.Builder(JobIdManager.getNewJobId(2), componentName);
                        // A zero latency adds no delay but still counts as a constraint;
                        // JobInfo.Builder rejects a job built with none.
                        builder.setMinimumLatency(0);
                        builder.setTransientExtras(jobBundle);
                        jobScheduler.schedule(builder.build());
                    }
                }
                // Every button, confirmed or not, closes the activity.
                finish();
            }

            @Override
            public void onCancel() {
                // Cancelling also closes the activity, so it never stays open without its dialog.
                finish();
            }
        };

        SingleInstanceDialog.createAndShow(fragmentManager,
                view,
                dialogCallback);

    }
}
