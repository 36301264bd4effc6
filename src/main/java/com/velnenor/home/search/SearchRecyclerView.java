/*
 * Extends RecyclerView for the search results. When moving focus up finds no other view, it hands
 * focus to a chosen default view. It draws a fixed-strength top fading edge and can play a layout
 * animation when the adapter is swapped. It also exposes a touch listener that, once registered,
 * takes every touch so the children get none.
 */
package com.velnenor.home.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;

import com.velnenor.home.R;

public class SearchRecyclerView extends RecyclerView {

    private View mDefaultFocusCandidateView;
    private final LayoutAnimationController mLayoutAnimationController;
    private boolean mLayoutAnimationEnabled;
    /**
     * onInterceptTouchEvent always returns true, so every touch goes to the empty onTouchEvent
     * while this listener is added.
     */
    public final OnItemTouchListener mDisablingListener = new OnItemTouchListener() {
        @Override
        public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent event) {
            return true;
        }
        @Override
        public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
        @Override
        public final void onTouchEvent(RecyclerView rv, MotionEvent event) {
        }
    };

    /**
     * @see RecyclerView#RecyclerView(Context, AttributeSet).
     */
    public SearchRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Built once and attached lazily in swapAdapter. A delay of 0.25 starts each child a
        // quarter of the animation's duration after the previous one.
        mLayoutAnimationController = new LayoutAnimationController(
                AnimationUtils.loadAnimation(getContext(), R.anim.search_recycle_view_adapter_swap_anim));
        mLayoutAnimationController.setDelay(0.25f);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        // Only FOCUS_UP is redirected, and only when the default search finds no view or just
        // returns the focused view and a default candidate has been set.
        View v = super.focusSearch(focused, direction);
        if (direction == View.FOCUS_UP) {
            if (v == null || v == focused) {
                if (mDefaultFocusCandidateView != null) {
                    return mDefaultFocusCandidateView;
                }
            }
        }
        return v;
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        // When the vertical fading edge is enabled, the top fade is drawn at 15% of its full
        // length whatever the scroll position.
        return 0.15f;
    }

    /**
     * @param defaultFocusCandidateView Set the default candidate to receive the focus
     *                                  when the user navigates "up" in the recycler.
     */
    public void setDefaultFocusCandidateView(View defaultFocusCandidateView) {
        mDefaultFocusCandidateView = defaultFocusCandidateView;
    }

    /**
     * Will enable/disable the layout animation.
     * @param enabled If true the animation will be enabled else will be disabled.
     */
    public void setLayoutAnimationEnabled(boolean enabled) {
        // Acts only on a real change. Disabling clears any animation set on this view itself.
        if (enabled != mLayoutAnimationEnabled) {
            mLayoutAnimationEnabled = enabled;
            if (!enabled) {
                clearAnimation();
            }
        }
    }

    public final void swapAdapter(Adapter adapter, boolean removeAndRecycleViews, boolean removeAnimation) {
        // Layout is unfrozen first so the layout requested after the swap is not suppressed.
        setLayoutFrozen(false);
        swapAdapter(adapter, removeAndRecycleViews);
        requestLayout();

        // Use animation only when the adapter swap animation is enabled and the view is visible.
        if (mLayoutAnimationEnabled && removeAnimation && isShown()) {
            // canAnimate is false while no layout animation controller is set, so the stored
            // controller is attached only the first time.
            if (!canAnimate()) {
                setLayoutAnimation(mLayoutAnimationController);
            }
            // Plays on the next layout pass, which the requestLayout call above has asked for.
            scheduleLayoutAnimation();
        }
    }
}
