/*
 * Draws a dimmed circle that drops from above the top of the scene as the user swipes down, and
 * opens the apptray on an up swipe. Gesture callbacks move the circle's offset and alpha directly,
 * while one shared SearchHintAnimation runs the start fade-in, the cancel retreat or the open
 * sweep, and reports through updateAnimationProgress. mCurrentAnimation records which of these is
 * running. Its finish listener hides the layer after cancel and open, notifies the finished
 * listener after open, and resets to 0, which a new down swipe needs before it can begin.
 */
package com.velnenor.home.search;

import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Animation;
import com.velnenor.home.FragmentHandler;
import com.velnenor.home.R;
import com.velnenor.home.presenter.view.DownUpSwipeGestureDetector;
import com.velnenor.home.statistics.TrackingInput;
import com.velnenor.home.statistics.TrackingTarget;
import com.velnenor.home.statistics.TrackingUtil;
import com.velnenor.home.util.GraphicsUtils;

public class SwipeHintLayer extends Component implements DownUpSwipeGestureDetector.DownUpSwipeListener {

    public static interface SearchHintAnimationStartedListener {
        public void onSearchHintAnimationStarted();
    }
    public static interface SearchHintAnimationFinishedListener {
        public void onSearchHintAnimationFinished();
    }

    private final int mColor;
    private final SearchHintAnimation mSearchHintAnimation;
    private final Interpolator mDragInterpolator;
    private final FragmentHandler mFragmentHandler;
    private final boolean mFadeOpenAnimation;

    private float mMaxHintHeight;
    private float mCircleX;
    private float mCircleY;
    private float mCircleRadius;
    private float mCircleYOffset;
    private float mCircleAlpha;
    private boolean mSwipeInProgress;

    private boolean mEnabled = true;
    private boolean mHideStatusBar;
    private SearchHintAnimationStartedListener mSearchHintAnimationStartedListener;
    SearchHintAnimationFinishedListener mSearchHintAnimationFinishedListener;
    // 0 = none, 1 = start, 2 = cancel, 3 = open
    int mCurrentAnimation = 0;

    public SwipeHintLayer(Scene scene, FragmentHandler fragmentHandler,
            boolean fadeOpenAnimation) {
        // updateOrientation needs the scene from the superclass; the layer stays hidden until a
        // down swipe.
        super(scene);

        mColor = ContextCompat.getColor(scene.getContext(),
                R.color.background_dim_color);
        setPivotPoint(mScene.getPivotPointX(), mScene.getPivotPointY());
        updateOrientation();
        mDragInterpolator = new DecelerateInterpolator(2);

        mFragmentHandler = fragmentHandler;
        mFadeOpenAnimation = fadeOpenAnimation;

        mSearchHintAnimation = new SearchHintAnimation(this);
        // A finished start animation leaves the layer visible because the swipe is still going.
        mSearchHintAnimation.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onFinish(Animation animation) {
                switch (mCurrentAnimation) {
                    case 2:
                        setVisible(false);
                        break;
                    case 3:
                        setVisible(false);
                        if (mSearchHintAnimationFinishedListener != null) {
                            mSearchHintAnimationFinishedListener.onSearchHintAnimationFinished();
                        }
                        break;
                    default:
                        break;
                }
                mCurrentAnimation = 0;
            }
        });
        prepareForDrawing();
        setVisible(false);
    }

    /**
     * @param hide True will hide the statusbar when the gesture is started.
     */
    public void setHideStatusBar(boolean hide) {
        mHideStatusBar = hide;
    }

    /**
     * The radius is four scene widths and the centre sits one radius above the top, so the
     * circle's lowest point touches the top edge; drawing with radius plus mCircleYOffset drops
     * that point by the offset. Example: a 1000 x 2000 scene gives a 4000 px radius and a 400 px
     * maximum hint height. Call again when the scene size changes.
     */
    public void updateOrientation() {
        mMaxHintHeight = 0.2f * mScene.getHeight();
        mCircleRadius = 4 * mScene.getWidth();
        mCircleY = -1 * mCircleRadius;

        setSizeTo(mScene);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setColor(GraphicsUtils.multiplyAlpha(mColor, mCircleAlpha));
        canvas.drawCircle(mCircleX, mCircleY, mCircleRadius + mCircleYOffset, mPaint);
    }

    public void setOpenAnimationStartedListener(
            SearchHintAnimationStartedListener listener) {
        mSearchHintAnimationStartedListener = listener;
    }

    public void setOpenAnimationFinishedListener(
            SearchHintAnimationFinishedListener listener) {
        mSearchHintAnimationFinishedListener = listener;
    }

    @Override
    public void onDownSwipeStarted(float distanceY, float positionX) {
        // Ignored while any animation is running, including a cancel or open that has not
        // finished.
        if (mEnabled && mCurrentAnimation == 0) {
            setVisible(true);

            // Follow the finger at half speed, capped at the max hint height.
            distanceY *= 0.5f;
            distanceY = Math.min(distanceY, mMaxHintHeight);

            mCircleYOffset = calculateDragY(distanceY);
            // Alpha starts at 0 and the start animation fades it in toward the level set by the
            // offset.
            mCircleAlpha = 0.0f;
            mCircleX = positionX;
            mSwipeInProgress = true;

            runStartSwipeAnimation();
        }
    }

    @Override
    public void onDownSwipeProgress(float distanceY, float positionX) {
        if (mEnabled && mSwipeInProgress) {
            // Follow the finger at half speed, capped at the max hint height.
            distanceY *= 0.5f;
            distanceY = Math.min(distanceY, mMaxHintHeight);

            mCircleYOffset = calculateDragY(distanceY);
            // During the start animation alpha comes from updateAnimationProgress instead, so it
            // is not overwritten here.
            if (mCurrentAnimation != 1) {
                mCircleAlpha = mCircleYOffset < mMaxHintHeight
                        ? (mCircleYOffset / mMaxHintHeight)
                        : 1.0f;
            }
            mCircleX = positionX;
            mScene.invalidate();
        }
    }

    /**
     * Scales the capped distance by a decelerating curve, 1 - (1 - t)^4 for factor 2, where t is
     * the share of the maximum. Example: maximum 400 and a 400 px drag halved to 200 gives t 0.5
     * and an offset of 0.9375 x 200 = 187.5; at the maximum the offset equals the maximum.
     */
    private float calculateDragY(float dragDistanceY) {
        return mDragInterpolator.getInterpolation(dragDistanceY / mMaxHintHeight) * dragDistanceY;
    }

    /**
     * In the start animation, progress over its 0 to 1 range scales the offset-based alpha; in the
     * other cases progress is used as the circle offset itself.
     */
    protected void updateAnimationProgress(float progress) {
        switch (mCurrentAnimation) {
            case 1:
                // The start animation only fades in the alpha.
                mCircleAlpha = (mCircleYOffset < mMaxHintHeight
                        ? (mCircleYOffset / mMaxHintHeight)
                        : 1.0f) * progress;
                break;
            default:
                mCircleYOffset = progress;
                if (mCircleYOffset < mMaxHintHeight) {
                    mCircleAlpha = mCircleYOffset / mMaxHintHeight;
                } else {
                    // Past the hint height the fade option thins the circle as it grows: in a 2000
                    // px scene an offset of 1000 gives alpha 0.5, and 2000 or more gives 0.
                    if (mFadeOpenAnimation) {
                        mCircleAlpha = mCircleYOffset < mScene.getHeight()
                                ? 1.0f - mCircleYOffset / mScene.getHeight()
                                : 0.0f;
                    } else {
                        mCircleAlpha = 1.0f;
                    }
                }
                break;
        }
        mScene.invalidate();
    }

    @Override
    public void onDownSwipe() {
        if (mEnabled) {
            // Ends finger tracking; the open animation sweeps the circle down from where it is
            // now.
            mSwipeInProgress = false;
            runOpenAnimation();

            if (mSearchHintAnimationStartedListener != null) {
                mSearchHintAnimationStartedListener.onSearchHintAnimationStarted();
            }
        }
    }

    @Override
    public void onDownSwipeCanceled() {
        cancelSwipe();
    }

    @Override
    public void onUpSwipe() {
        if (mEnabled) {
            mSwipeInProgress = false;
            // Up swipes open the apptray only from the desktop, and log that launch.
            if (mFragmentHandler.isDesktopShown()) {
                mFragmentHandler.showApptray(true, true);
                TrackingUtil.trackLaunch("desktop",
                        TrackingInput.create("gesture", "swipe_up"),
                        new TrackingTarget("apptray"));
            }
        }
    }

    @Override
    public void onUpSwipeStarted(float distanceY, float x) {
        // Nothing to do here
    }

    @Override
    public void onUpSwipeProgress(float distanceY, float x) {
        // Nothing to do here
    }

    @Override
    public void onUpSwipeCanceled() {
        mSwipeInProgress = false;
    }

    public void setEnabled(boolean enabled) {
        if (enabled != mEnabled) {
            mEnabled = enabled;
            // Disabling mid-swipe runs the cancel animation so the circle does not stay on screen.
            if (!enabled) {
                cancelSwipe();
            }
        }
    }

    private void cancelSwipe() {
        // Only a swipe that is being tracked has a circle to pull back.
        if (mSwipeInProgress) {
            mSwipeInProgress = false;
            runCancelSwipeAnimation();
        }
    }

    private void runStartSwipeAnimation() {
        // Removing the task first keeps the shared animation from being queued twice when one run
        // interrupts another.
        mScene.removeTask(mSearchHintAnimation);
        mSearchHintAnimation.reset();
        mSearchHintAnimation.setRange(0, 1);
        mSearchHintAnimation.setDuration(300L);
        mCurrentAnimation = 1;
        mScene.addTask(mSearchHintAnimation);
        // The status bar is hidden at start and on open, and shown again on cancel.
        if (mHideStatusBar) {
            mFragmentHandler.showStatusBar(false);
        }
    }

    private void runCancelSwipeAnimation() {
        mScene.removeTask(mSearchHintAnimation);
        mSearchHintAnimation.reset();
        mSearchHintAnimation.setRange(mCircleYOffset, 0);
        mSearchHintAnimation.setDuration(110L);
        mCurrentAnimation = 2;
        mScene.addTask(mSearchHintAnimation);
        if (mHideStatusBar) {
            mFragmentHandler.showStatusBar(true);
        }
    }

    private void runOpenAnimation() {
        if (mHideStatusBar) {
            mFragmentHandler.showStatusBar(false);
        }
        mScene.removeTask(mSearchHintAnimation);
        mSearchHintAnimation.reset();
        // The sweep ends at 1.2 times the scene height, so the circle's edge passes beyond the
        // bottom.
        mSearchHintAnimation.setRange(mCircleYOffset, mScene.getHeight() * 1.2f);
        mSearchHintAnimation.setDuration(150L);
        mCurrentAnimation = 3;
        mScene.addTask(mSearchHintAnimation);
    }
}
