/*
 * Placeholder for a widget whose install is pending. It draws a translucent rounded rectangle,
 * then draws the same rectangle again, clipped to the left mProgress fraction of the width, so the
 * covered part looks denser. setProgress animates mProgress from its current value, with a
 * duration that grows with the distance to cover. A click opens the install session's details
 * intent, as for promised icons; the label is suppressed and the icon is not offered as a transfer
 * image.
 */
package com.velnenor.home.presenter.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.HomeApplication;
import com.velnenor.home.R;
import com.velnenor.home.data.Item;
import com.velnenor.home.data.PromiseWidgetItem;
import com.velnenor.home.model.PackageInstallerHandler;
import com.velnenor.home.presenter.HomeAnimationUtils;
import com.velnenor.home.ui.pageview.PageItemViewListener;
import com.velnenor.home.util.LayoutUtils;

/**
 * View for showing a promised widget item.
 */
public final class PromiseWidgetView extends IconLabelView {

    /**
     * Bounds of the rounded rectangle, kept equal to the full view size by setSize.
     */
    private final RectF mRectInstance;
    private final int mCornerRadius;

    private final RectF mClipRect;
    private float mProgress = 0.0f;
    private Animation mAnimation;

    public PromiseWidgetView(Scene scene, Item item, PageItemViewListener listener) {
        super(scene, item, true, listener);
        prepareForDrawing();

        Resources resources = scene.getContext().getResources();
        mCornerRadius = resources.getDimensionPixelSize(R.dimen.widget_placeholder_corner_radius);
        mRectInstance = new RectF();
        mClipRect = new RectF();
        // Translucent white (alpha 0x8a), so the second, overlapping draw in onDraw shows up as a
        // brighter fill.
        getPaint().setColor(0x8aFFFFFF);
    }

    @Override
    public final boolean doHandleClick(final Context context) {
        try {
            Rect screenBounds = getScreenBounds();
            Bundle opts = HomeAnimationUtils.makeLaunchAnimation(getScene(), screenBounds);
            PromiseWidgetItem item = (PromiseWidgetItem) mItem;
            PackageInstallerHandler.InstallSession installSession = HomeApplication
                    .getPackageHandler(context).mPackageInstallerHandler.getInstallSession(
                            item.mSessionId);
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
    public final boolean isAllowedToUseIconAsTransferImage() {
        return false;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawRoundRect(mRectInstance, mCornerRadius, mCornerRadius, getPaint());
        // The clip grows from the left; progress 0.4 on a 200 px wide view clips to 80 px.
        mClipRect.set(0, 0, getWidth() * mProgress, getHeight());
        canvas.save();
        canvas.clipRect(mClipRect);
        canvas.drawRoundRect(mRectInstance, mCornerRadius, mCornerRadius, getPaint());
        canvas.restore();
    }

    @Override
    public final void setLabelVisibility(int visibility) {
        // No label is shown for promise widgets.
    }

    /**
     * Set the progress of the promise widget.
     * The progress bar will be filled from the left to the right.
     *
     * @param progress A number between 0 and 1
     */
    public final void setProgress(float progress) {
        // Equal values return early, so no animation is restarted.
        if (mProgress == progress) {
            return;
        }
        // Stops a running animation, so that two animations never write mProgress at once.
        if (mAnimation != null && mAnimation.isRunning()) {
            mScene.removeTask(mAnimation);
        }
        // Duration is four times the distance converted to dp. For example, going from 0.2 to 0.5
        // on a 300 px wide view covers 90 px.
        float progressRatio = Math.abs(progress - mProgress);
        float pixelDiff = getWidth() * progressRatio;
        int duration = 4 * LayoutUtils.pxToDp(
                mScene.getContext().getResources(), pixelDiff);
        // One Animation is created and then reused; each update writes mProgress and redraws.
        if (mAnimation == null) {
            mAnimation = new Animation() {
                @Override
                public void onUpdate(float newValue, float delta) {
                    mProgress = newValue;
                    invalidate();
                }
            };
        } else {
            mAnimation.reset();
        }
        mAnimation.setDuration(duration);
        // The animation starts from the current mProgress, so an interrupted animation continues
        // from wherever it stopped.
        mAnimation.setRange(mProgress, progress);
        mScene.addTask(mAnimation);
    }

    @Override
    public final void setSize(float width, float height) {
        super.setSize(width, height);
        mRectInstance.set(0, 0, width, height);
    }

}
