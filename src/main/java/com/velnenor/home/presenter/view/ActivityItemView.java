/*
 * Launches an activity item when its icon is tapped. It takes the icon's screen bounds, builds a
 * launch animation from them and asks the package handler to start the item's main activity. After
 * a successful start it keeps the icon pressed. If the handler has offload enabled and the package
 * holds internet permission, it also sends a broadcast naming the launched package. Any exception
 * along this path goes to the presenter's activity-not-found handling, and the click is reported
 * as unhandled.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;

import com.velnenor.flix.components.Scene;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.data.ActivityItem;
import com.velnenor.home.data.Item;
import com.velnenor.home.model.PackageHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.presenter.PageViewPresenter;
import com.velnenor.home.ui.pageview.PageItemViewListener;

/**
 * View representing an {@link ActivityItem}.
 */
public final class ActivityItemView extends IconLabelView {

    /**
     * Constructs an ActivityItemView.
     * @param scene The {@link Scene} the {@link ActivityItemView} is added to.
     * @param item The created {@link ActivityItem}.
     * @param includeLabel True if the label of the {@link ActivityItem} is included.
     * @param listener The {@link PageItemViewListener}.
     */
    public ActivityItemView(final Scene scene, final Item item, final boolean includeLabel,
            final PageItemViewListener listener) {
        super(scene, item, includeLabel, listener);
    }

    @Override
    public final boolean doHandleClick(final Context context) {
        // The try covers both the launch and the broadcast, so a failure in either one lands in
        // the catch below.
        try {
            // The same bounds feed both the animation options and startMainActivity, so the launch
            // animates from where the icon sits on screen.
            Rect sceneBounds = getScreenBounds();
            Bundle options = HomeAnimationUtils.makeLaunchAnimation(getScene(), sceneBounds);
            // The cast assumes the item given to the constructor is an ActivityItem; any other
            // type throws ClassCastException, which the catch handles like a failed launch.
            ActivityItem activityItem = (ActivityItem) mItem;
            PackageHandler packageHandler = HomeApplication.getPackageHandler(context);
            packageHandler.startMainActivity(activityItem, sceneBounds, options);
            // Reached only when startMainActivity returned without throwing.
            setStayPressed(true);

            String packageName = activityItem.mPackageName;
            PackageHandler ph =
                ((HomeApplication) context.getApplicationContext()).mPackageHandler;
            // Both conditions must hold for the broadcast; when either fails, the click still
            // counts as handled.
            if (ph.mIsWifiOffloadEnabled && ph.isInternetPermissionGranted(packageName)) {
                Intent intent = new Intent("com.velnenor.vzwwifioffload.action.APP_LAUNCHED");
                intent.setPackage("com.velnenor.vzwwifioffload");
                intent.putExtra("name", packageName);
                // These flags give the receiver foreground priority, let this intent replace a
                // pending undelivered copy, and reach the target even if its package is in the
                // stopped state.
                intent.addFlags(
                        Intent.FLAG_RECEIVER_FOREGROUND
                        | Intent.FLAG_RECEIVER_REPLACE_PENDING
                        | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                context.sendBroadcast(intent);
            }
            return true;
        } catch (Exception e) {
            // On any failure, the item's package and label are passed to the not-found handling,
            // and false is returned below.
            PageViewPresenter.handleActivityNotFound(context, mItem.getPackageName(), mLabel);
        }
        return false;
    }
}
