/*
 * Lets the user drag a notification item sideways and then either dismisses it with an animation
 * or snaps it back to rest. Touch events flow from onInterceptTouchEvent and onTouchEvent into
 * handleInterceptTouchEvent, which decides when a horizontal drag starts. After that, onTouchEvent
 * moves the child item and, on release, picks a dismiss or snap-back animation. While any
 * animation runs, mAnimator is non-null and every touch event is swallowed. The listener learns of
 * a dismissal only after its animation ends, and of clicks through the child's click listener.
 */
package com.velnenor.home.shortcut;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.velnenor.flix.util.Utils;
import com.velnenor.home.R;
import com.velnenor.home.badge.NotificationData;
import com.velnenor.home.presenter.HomeAnimationUtils;

/**
 * The container view for the notification item used to manage translation animations.
 */
public class NotificationItemContainerView extends FrameLayout {

    /**
     * Shared by every instance and obtained once, on first init. Each ACTION_DOWN clears it, so
     * velocity always reflects only the current gesture's moves.
     */
    private static VelocityTracker sVelocityTracker;

    /**
     * Pixels per dp, used to turn the dp-based velocity limits into pixels.
     */
    private float mDensityScale;

    private View mNotificationItemView;

    /**
     * Raw screen X of the drag origin. When a drag starts it is reset to the current position, so
     * the item does not jump by the slop distance.
     */
    private float mInitialTouchPositionX;
    private float mInitialTouchPositionY;
    private float mInitialTranslationX;
    private float mTouchSlop;
    /**
     * True from the move that passes the slop check until the gesture ends; onTouchEvent uses it
     * to switch between slop detection and actual dragging.
     */
    boolean mDragging;

    NotificationData mNotificationData;

    /**
     * Non-null exactly while a snap-back or dismiss animation runs; both animations null it again
     * on end or cancel.
     */
    Animator mAnimator;

    NotificationItemViewListener mListener;

    public interface NotificationItemViewListener {
        void onNotificationSwipeDismissGesture(NotificationData notificationData);
        void onNotificationClicked(NotificationData notificationData);
    }

    public NotificationItemContainerView(Context context) {
        super(context);
        init(context);
    }

    public NotificationItemContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NotificationItemContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public NotificationItemContainerView(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor calls this, so density and slop are set whichever inflation path is used.
     */
    private void init(Context context) {
        mDensityScale = context.getResources().getDisplayMetrics().density;
        // Uses the paging slop rather than the normal touch slop, so a sideways drag needs more
        // travel before it takes over.
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();

        if (sVelocityTracker == null) {
            sVelocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Looks up the child once and caches it. This assumes the layout has a child with
     * app_notification_item before the first touch or listener call.
     */
    View getNotificationItemView() {
        if (mNotificationItemView == null) {
            mNotificationItemView = findViewById(R.id.app_notification_item);
        }
        return mNotificationItemView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting during an animation keeps the child from getting clicks or touches while
        // the item is moving.
        if (isAnimationOngoing()) {
            return true;
        }
        // Returns true once a horizontal drag is detected, which steals the rest of the gesture
        // from the child.
        return handleInterceptTouchEvent(event);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        if (isAnimationOngoing()) {
            return true;
        }

        // Until dragging starts, events reaching here only feed slop detection; the return value
        // is ignored because this method always returns true to keep receiving the gesture.
        if (!mDragging) {
            handleInterceptTouchEvent(event);
        } else {
            sVelocityTracker.addMovement(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                // ACTION_OUTSIDE is treated like a move, so the item keeps following the last
                // reported position.
                case MotionEvent.ACTION_OUTSIDE:
                    float deltaX = event.getRawX() - mInitialTouchPositionX;
                    // With a null or non-dismissable item, the finger's travel is damped. For
                    // example, with width 400 and deltaX 200, sin(π/4)·100 ≈ 70.7 px; any travel
                    // of 400 or more gives exactly ±100.
                    if (!isDismissable()) {
                        float width = getMeasuredWidth();
                        float minimalDeltaX = 0.25f * width;
                        // Non-dismissable items only follow the finger with a damped,
                        // quarter-sine resistance capped at a quarter of the width.
                        if (Math.abs(deltaX) >= width) {
                            deltaX = deltaX > 0 ? minimalDeltaX : -minimalDeltaX;
                        } else {
                            deltaX = (float) Math.sin(deltaX / width * (Math.PI / 2))
                                    * minimalDeltaX;
                        }
                    }
                    // The offset is added to the translation captured when the drag began, so a
                    // drag that starts mid-animation continues from where the item was.
                    setNotificationTranslationX(mInitialTranslationX + deltaX);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (isDismissable()) {

                        // Velocity is in pixels per second and capped at 4000 dp/s, for example
                        // 8000 px/s at density 2.
                        float velocityUnit = 4000 * mDensityScale;
                        sVelocityTracker.computeCurrentVelocity(1000, velocityUnit);
                        float preDismissVelocity = sVelocityTracker.getXVelocity();

                        // Only a real lift can dismiss, and a cancel always snaps back. A lift
                        // dismisses on a fast enough swipe in the offset's direction, or on an
                        // offset beyond 40% of the width (160 px for width 400).
                        boolean dismiss = event.getActionMasked() == MotionEvent.ACTION_UP
                                && (hasSwipedFastEnough(preDismissVelocity)
                                || Math.abs(getNotificationTranslationX()) > getMeasuredWidth() * 0.4f);

                        if (dismiss) {
                            // True here means the dismissal came from distance alone, not
                            // velocity.
                            boolean snapBack = !hasSwipedFastEnough(preDismissVelocity);

                            float currentTranslation = getNotificationTranslationX();
                            boolean rtl = getNotificationItemView().getLayoutDirection()
                                    == View.LAYOUT_DIRECTION_RTL;

                            // A distance dismissal targets the side of the current offset. A fast
                            // swipe targets -width for a negative velocity, for zero velocity with
                            // a negative offset, or for zero velocity and offset in RTL. Otherwise
                            // it is +width.
                            boolean swipeLeft = snapBack
                                    ? currentTranslation < 0
                                    : preDismissVelocity < 0
                                            || (preDismissVelocity == 0 && currentTranslation < 0);
                            boolean swipeRight = preDismissVelocity == 0
                                    && currentTranslation == 0 && rtl;

                            // Negative targets slide the item fully off the left edge, positive
                            // ones off the right edge.
                            int dismissWidth = swipeLeft || swipeRight
                                    ? -getMeasuredWidth()
                                    : getMeasuredWidth();

                            // The 200 ms default applies when velocity counts as zero, which also
                            // avoids dividing by zero below.
                            long duration = 200;
                            if (!Utils.equals(preDismissVelocity, 0f)) {
                                // This is the time to cover the remaining distance at the release
                                // speed, capped at 400 ms. For example, target 400, offset 100 and
                                // 1500 px/s give 300·1000/1500 = 200 ms.
                                int currentVelocityDuration =
                                        (int) (Math.abs(dismissWidth - currentTranslation)
                                                * 1000f / Math.abs(preDismissVelocity));
                                duration = Math.min(400L, currentVelocityDuration);
                            }

                            // The final interpolator and duration come from the helper's result,
                            // not from the duration computed above.
                            AnimatorProperties properties = NotificationDismissAnimatorHelper
                                    .getDismissAnimatorProperties(duration, snapBack,
                                            preDismissVelocity, currentTranslation,
                                            dismissWidth, getMeasuredWidth(), mDensityScale);

                            mAnimator = createViewTranslationAnimator(dismissWidth);
                            mAnimator.setInterpolator(properties.interpolator);
                            mAnimator.setDuration(properties.duration);
                            mAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clearing the field before notifying lets the listener see
                                    // that no animation is running.
                                    mAnimator = null;

                                    if (mListener != null) {
                                        mListener.onNotificationSwipeDismissGesture(
                                                mNotificationData);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    // A cancelled dismiss does not notify the listener, so the
                                    // item stays wherever the animation stopped.
                                    mAnimator = null;
                                }
                            });

                            mAnimator.start();
                        } else {
                            snapBack();
                        }
                    } else {
                        snapBack();
                    }
                    // Reset on every lift or cancel, so the next gesture starts with slop
                    // detection again.
                    mDragging = false;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    final boolean isAnimationOngoing() {
        return mAnimator != null;
    }

    private boolean isDismissable() {
        return mNotificationData != null && mNotificationData.dismissable;
    }

    private Animator createViewTranslationAnimator(float dismissWidth) {
        return ObjectAnimator.ofFloat(getNotificationItemView(),
                View.TRANSLATION_X, dismissWidth);
    }

    private void setNotificationTranslationX(float translation) {
        getNotificationItemView().setTranslationX(translation);
    }

    private float getNotificationTranslationX() {
        return getNotificationItemView().getTranslationX();
    }

    private boolean handleInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets drag state and records the start position, and the item's
                // current translation is the base for any drag.
                mDragging = false;
                sVelocityTracker.clear();
                sVelocityTracker.addMovement(event);
                mInitialTouchPositionX = event.getRawX();
                mInitialTouchPositionY = event.getRawY();
                mInitialTranslationX = getNotificationTranslationX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // If a drag was in progress, returning true intercepts the lift, so the child does
                // not also register a click.
                boolean wasDragging = mDragging;
                mDragging = false;
                if (wasDragging) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                sVelocityTracker.addMovement(event);
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                float deltaX = rawX - mInitialTouchPositionX;
                float deltaY = rawY - mInitialTouchPositionY;

                // A drag starts only when horizontal travel exceeds the slop and is larger than
                // vertical travel, so vertical scrolls pass through to parents.
                if (Math.abs(deltaX) > mTouchSlop && Math.abs(deltaX) > Math.abs(deltaY)) {
                    mDragging = true;
                    mInitialTouchPositionX = event.getRawX();
                    mInitialTranslationX = getNotificationTranslationX();
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    private boolean hasSwipedFastEnough(float preDismissVelocity) {
        // The threshold is 100 dp/s, for example 200 px/s at density 2. The velocity must also
        // point the same way as the current offset; with zero offset, only a negative velocity
        // qualifies.
        float dismissVelocityTreshold = 100 * mDensityScale;
        return Math.abs(preDismissVelocity) > dismissVelocityTreshold
                && (preDismissVelocity > 0) == (getNotificationTranslationX() > 0);
    }

    void setNotificationData(NotificationData notificationData) {
        mNotificationData = notificationData;
    }

    /**
     * Returns the item to zero translation over 150 ms at constant speed; mAnimator blocks touches
     * until it finishes or is cancelled.
     */
    private void snapBack() {
        mAnimator = createViewTranslationAnimator(0);
        mAnimator.setDuration(150);
        mAnimator.setInterpolator(HomeAnimationUtils.getLinearInterpolator());
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAnimator = null;
            }
        });
        mAnimator.start();
    }

    /**
     * Set the listener for the notification item click listener.
     *
     * @param listener The listener.
     */
    void setNotificationItemListener(NotificationItemViewListener listener) {
        // The click listener is attached only for a non-null listener. It re-checks mListener and
        // mNotificationData at click time, so later clearing either makes clicks no-ops.
        mListener = listener;

        if (listener != null) {
            getNotificationItemView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && mNotificationData != null) {
                        mListener.onNotificationClicked(mNotificationData);
                    }
                }
            });
        }
    }
}
