package com.velnenor.home.presenter.view;

import android.view.View;

import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.home.ui.widget.AdvWidgetHostView;
import com.velnenor.home.ui.widget.HomeAppWidgetHostView;

/**
 * A view wrapper for widget views that follows what the wrapped view does with each touch. The
 * touch is passed on to the components below the wrapper as well, so the item's own button still
 * sees it. A scrollable widget that consumes a touch is reported to {@link #mListener}.
 */
public class TouchListeningViewWrapper extends ViewWrapper {

    /** Scene actions of a touch down, up and cancel, as TouchArea reports them. */
    private static final int ACTION_DOWN = 3;
    private static final int ACTION_UP = 0;
    private static final int ACTION_CANCEL = 13;

    /**
     * Told when a touch is consumed by a scrollable wrapped view.
     */
    public interface TouchConsumedListener {
        /**
         * Called for each touch event that a scrollable wrapped view consumes.
         */
        void onTouchOnScrollableConsumed();
    }

    /** Told when a scrollable wrapped view consumes a touch; may be null. */
    public TouchConsumedListener mListener;

    public TouchListeningViewWrapper(Scene scene, View view,
            ViewWrapperContainer viewWrapperContainer) {
        super(scene, view, -1, -1, viewWrapperContainer);
    }

    public TouchListeningViewWrapper(Scene scene, View view, float width, float height,
            ViewWrapperContainer viewWrapperContainer) {
        super(scene, view, width, height, viewWrapperContainer);
    }

    /**
     * @return True if the wrapped view has taken the current gesture for itself, i.e. asked its
     *         parents not to intercept it, as a scrolling list does.
     */
    public final boolean isTouchTaken() {
        return mContainer instanceof WidgetItemViewCreator.FindBlockingContainer
                && ((WidgetItemViewCreator.FindBlockingContainer) mContainer).mBlocking;
    }

    private void setTouchTaken(boolean taken) {
        if (mContainer instanceof WidgetItemViewCreator.FindBlockingContainer) {
            ((WidgetItemViewCreator.FindBlockingContainer) mContainer).mBlocking = taken;
        }
    }

    private boolean isScrollable() {
        View view = getView();
        if (view instanceof HomeAppWidgetHostView) {
            return ((HomeAppWidgetHostView) view).mIsScrollable;
        }
        return view instanceof AdvWidgetHostView && ((AdvWidgetHostView) view).mIsScrollable;
    }

    @Override
    public boolean onTouch(int action, boolean wasHandled, float xInView, float yInView,
            TouchEvent event) {
        // Each gesture starts untaken; the wrapped view takes it during the dispatch below.
        if (action == ACTION_DOWN) {
            setTouchTaken(false);
        }
        boolean handled = super.onTouch(action, wasHandled, xInView, yInView, event);
        if (handled && mListener != null && isScrollable()) {
            mListener.onTouchOnScrollableConsumed();
        }
        if (action == ACTION_UP || action == ACTION_CANCEL) {
            setTouchTaken(false);
        }
        return false;
    }
}
