/*
 * Icon-and-label view for an item whose install is still pending, with a progress bar placed over
 * the icon. A click looks up the install session by the item's session id and opens that session's
 * details intent with a launch animation. The click counts as handled even when no session exists,
 * and any exception makes it report false. onLayout resizes the bar whenever the parent lays out
 * the icon.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseItem;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.ui.promiseicon.PromiseIconProgressBar;

/**
 * View for showing a promised item.
 */
public final class PromiseItemView extends IconLabelView {

    final PromiseIconProgressBar mProgressBar;

    public PromiseItemView(Scene scene, Item item,
                           boolean allowItemSpecificOperations, PageItemViewListener listener) {
        super(scene, item, allowItemSpecificOperations, listener);
        // Added as a child so that it is drawn and laid out with the icon.
        mProgressBar = new PromiseIconProgressBar(scene);
        addChild(mProgressBar);
    }

    @Override
    public final boolean doHandleClick(final Context context) {
        try {
            Rect screenBounds = getScreenBounds();
            Bundle opts = HomeAnimationUtils.makeLaunchAnimation(getScene(), screenBounds);
            // The cast assumes mItem is a PromiseItem. Any other type throws here, and the catch
            // turns that into a false result.
            PromiseItem item = (PromiseItem) mItem;
            PackageInstallerHandler.InstallSession installSession = HomeApplication
                    .getPackageHandler(context).mPackageInstallerHandler.getInstallSession(
                            item.mSessionId);
            // Without a session nothing is launched, yet true is still returned.
            if (installSession != null) {
                Intent intent = installSession.mSessionInfo.createDetailsIntent();
                context.startActivity(intent, opts);
                setStayPressed(true);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void onLayout(int width, int height, int colSpan, int rowSpan) {
        super.onLayout(width, height, colSpan, rowSpan);
        Resources resources = mScene.getContext().getResources();
        int padding = resources.getDimensionPixelSize(R.dimen.icon_progress_bar_padding);
        int progressBarHeight = resources.getDimensionPixelSize(
                R.dimen.icon_progress_bar_height);
        // The bar spans the icon width minus padding on both sides; for example, 48 - 2 * 4 gives
        // 40 px.
        float progressBarWidth = mMaxIconSize - padding * 2;
        mProgressBar.setSize(progressBarWidth, progressBarHeight);
        Layouter.place(mProgressBar, mIconView, 0.5f, 0.75f);
    }

}
