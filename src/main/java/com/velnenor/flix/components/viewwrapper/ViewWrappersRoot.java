package com.velnenor.flix.components.viewwrapper;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.graphics.Canvas;
import android.view.FocusFinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps track of the ViewWrappers of a scene and holds their containers in a root view
 * that handles their focus, measuring and layout.
 */
public final class ViewWrappersRoot {

    protected ViewWrapperFocusListener mFocusListener;
    protected final HashMap<View, ViewWrapper> mViewWrapperMap;
    protected final RootView mRootView;
    ViewTreeObserver.OnGlobalFocusChangeListener mOnGlobalFocusChangeListener;

    /**
     * Creates a ViewWrappersRoot object with a corresponding view.
     * @param context the scene drawing surface context.
     */
    public ViewWrappersRoot(Context context) {
        mViewWrapperMap = new HashMap<View, ViewWrapper>();
        mRootView = new RootView(context);
        // When focus leaves every view in the window, the root clears and blocks focus.
        mOnGlobalFocusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {

            @Override
            public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
                if (newFocus == null) {
                    clearFocus();
                }
            }
        };
    }

    /**
     * Add the view wrapper view directly to the wrapper root.
     *
     * @param component to add
     * @param addToRoot decides if the ViewWrapper is added directly to the RootView or not.
     * @return true if it was added otherwise false
     */
    public final boolean addComponent(ViewWrapper component, boolean addToRoot) {
        View view = component.getView();

        // The map is read during layout, measure and wrapper lookup, so every access locks it.
        synchronized (mViewWrapperMap) {
            // This is keyed by the wrapped view; adding a second wrapper for the same view
            // replaces the first entry.
            mViewWrapperMap.put(view, component);
        }

        if (view instanceof AppWidgetHostView) {
            // A failure here is only warned about in debug builds; the view is still registered
            // and added.
            try {
                // Call the hidden View.setIsRootNamespace(false) on the widget view.
                Method method = View.class.getDeclaredMethod("setIsRootNamespace",
                        boolean.class);
                method.invoke(view, false);
            } catch (NoSuchMethodException e) {
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                }
            } catch (IllegalAccessException e) {
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                }
            } catch (InvocationTargetException e) {
                if (FlixConfiguration.isDebugEnabled()) {
                    FlixUsageWarnings.PlatformWarnings.reflectionAccessFailed();
                }
            }
        }

        if (addToRoot) {
            ViewGroup container = component.getContainer();
            // A container that already has a parent is not re-added, and false is returned even
            // though the map was updated.
            if (container.getParent() == null) {
                mRootView.addView(container);
                return true;
            }
        }
        return false;
    }

    /**
     * Attach this root view to the view hierarchy.
     *
     * @param parent The parent layout
     */
    public final void attachTo(ViewGroup parent) {
        parent.addView(mRootView);
    }

    public final void clearFocus() {
        mRootView.focusLost();
    }

    /**
     * Detach view wrapper root from its parent.
     */
    public final void detach() {
        // The root is removed only when its parent is a ViewGroup; otherwise this does nothing.
        if (mRootView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            parent.removeView(mRootView);
        }
    }

    /**
     * Find which ViewWrapper that a view maps to.
     * @param view for which to find ViewWrapper
     * @return ViewWrapper containing the view or null if ViewWrapper not found
     */
    public final ViewWrapper findViewWrapper(View view) {
        View bv;
        synchronized (mViewWrapperMap) {
            // Any descendant of a wrapped view resolves to the wrapped view, so it maps to the
            // same wrapper.
            bv = RootView.findWrappedView(view);
            return mViewWrapperMap.get(bv);
        }
    }

    /**
     * Makes sure that a view wrapper gets focus.
     *
     * @param viewWrapper view wrapper to set focus to
     * @param direction {@link View#FOCUS_DOWN} etc
     * @return {@code true} if the view wrapper got focus, {@code false} if it refused focus.
     */
    public final boolean focus(ViewWrapper viewWrapper, int direction) {
        return mRootView.setFocus(viewWrapper.getView(), direction);
    }

    protected final void notifyViewWrapperFocusEvent(int focusEvent, View focusView, int direction) {
        // No event is sent for a null view. viewWrapper can be null when the view is not
        // registered, and the listener is still called.
        if (focusView == null) {
            return;
        }
        ViewWrapper viewWrapper = findViewWrapper(focusView);
        if (mFocusListener != null) {
            mFocusListener.onViewWrapperFocusEvent(this, focusEvent, viewWrapper, focusView,
                    direction);
        }
    }

    /**
     * Remove the view wrapper view from wrapper root.
     * @param component to remove
     * @param removeFromRoot decides if the ViewWrapper is removed directly from the RootView
     *                       or not.
     */
    public final void removeComponent(ViewWrapper component, boolean removeFromRoot) {
        if (removeFromRoot) {
            mRootView.removeView(component.getContainer());
        }

        synchronized (mViewWrapperMap) {
            mViewWrapperMap.remove(component.getView());
        }
    }

    /**
     * Sets a flag so that the next focus loss found by a focus search does not block
     * focus in the root view.
     */
    public final void returnFocus() {
        mRootView.returnFocus();
    }

    public final void setFocusListener(ViewWrapperFocusListener listener) {
        mFocusListener = listener;
    }

    /**
     * This class is the view container of the ViewWrappers.
     */
    public final class RootView extends ViewGroup {

        protected View mFocusedBaseView;
        protected boolean mReturnFocus;

        /**
         * Creates the root view with focus of its descendants blocked.
         *
         * @param context desired standard android context.
         */
        public RootView(Context context) {
            super(context);
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);

            // Descendants cannot take focus from key navigation until setFocus unblocks them.
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }

        private void blockFocus() {
            setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            mFocusedBaseView = null;
        }

        private void clearAndBlockFocus() {
            blockFocus();
            super.clearFocus();
        }

        private View findNextFocusInFocusedBaseView(View focused, int direction) {
            if (mFocusedBaseView != null) {
                // Search is confined to the container of the focused wrapper, so focus never moves
                // to another wrapper by search. Reaching the edge returns null, which is handled
                // as a focus loss.
                if ((focused == null || mFocusedBaseView == RootView.findWrappedView(focused))
                        && mFocusedBaseView.getParent() instanceof ViewWrapper.ViewWrapperContainer) {
                    ViewWrapper.ViewWrapperContainer parent =
                            (ViewWrapper.ViewWrapperContainer) mFocusedBaseView.getParent();
                    View nextFocus = FocusFinder.getInstance().findNextFocus(parent,
                            focused, direction);
                    return nextFocus;
                }
            }
            return null;
        }

        /**
         * Returns the child of a ViewWrapperContainer that contains the given view, which may be
         * the view itself. It returns null for a null view or one that is not inside any
         * container.
         */
        protected static View findWrappedView(View view) {
            if (view != null) {
                ViewParent parent = view.getParent();
                while (!(parent instanceof ViewWrapper.ViewWrapperContainer)) {
                    if (parent == null || !(parent instanceof View)) {
                        return null;
                    }
                    view = (View) parent;
                    parent = view.getParent();
                }
            }

            return view;
        }

        // Focus events: 0 lost, 1 gained, 2 moved within the same view wrapper.
        private View handleFocusSearch(View currentFocus, View calculatedNewFocus, int direction) {
            if (currentFocus == calculatedNewFocus) {
                // Staying on current focus.
                return null;
            }

            if (calculatedNewFocus == null) {
                // Focus loss.
                notifyViewWrapperFocusEvent(0, currentFocus, direction);

                // Focus is blocked only when no view in the root still holds focus and returnFocus
                // was not called. The return flag is consumed by one loss either way.
                if (!mReturnFocus && findFocus() == null) {
                    blockFocus();
                }
                mReturnFocus = false;
                return null;
            } else {
                // New focus set.
                View newFocusWrapped = RootView.findWrappedView(calculatedNewFocus);
                if (mFocusedBaseView == null) {
                    // From no focus.
                    mFocusedBaseView = newFocusWrapped;
                    notifyViewWrapperFocusEvent(1, calculatedNewFocus, direction);
                    return calculatedNewFocus;
                } else if (newFocusWrapped == mFocusedBaseView) {
                    // Moved within same component.
                    notifyViewWrapperFocusEvent(2, calculatedNewFocus, direction);
                    return calculatedNewFocus;
                } else {
                    // Focus moved to a different view wrapper.
                    notifyViewWrapperFocusEvent(0, currentFocus, direction);

                    if (!mReturnFocus && findFocus() == null) {
                        blockFocus();
                    }
                    mReturnFocus = false;
                    return null;
                }
            }
        }

        @Override
        protected final void dispatchDraw(Canvas canvas) {
            // nop
        }

        @Override
        public final boolean dispatchGenericMotionEvent(MotionEvent event) {
            // Returning false lets touch and generic motion events pass through the root; wrappers
            // get input through the scene instead.
            return false;
        }

        @Override
        public final boolean dispatchTouchEvent(MotionEvent event) {
            return false;
        }

        @Override
        public final void draw(Canvas canvas) {
            // nop
        }

        protected final void focusLost() {
            // The base view is read first, because clearAndBlockFocus sets it to null.
            View currentFocusWrapped = mFocusedBaseView;
            clearAndBlockFocus();
            notifyViewWrapperFocusEvent(3, currentFocusWrapped, FOCUS_DOWN);
        }

        @Override
        public final View focusSearch(int direction) {
            View calculatedNewFocus, currentFocus;
            // With no current focus, any target that is found counts as new focus, never as
            // staying.
            currentFocus = null;
            calculatedNewFocus = mFocusedBaseView != null ?
                    findNextFocusInFocusedBaseView(null, direction) : super.focusSearch(direction);

            return handleFocusSearch(currentFocus, calculatedNewFocus, direction);
        }

        @Override
        public final View focusSearch(View focused, int direction) {
            View calculatedNewFocus = mFocusedBaseView != null ?
                    findNextFocusInFocusedBaseView(focused, direction)
                    : super.focusSearch(focused, direction);

            return handleFocusSearch(focused, calculatedNewFocus, direction);
        }

        @Override
        public final boolean isLayoutRequested() {
            return false;
        }

        @Override
        protected final void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The listener is registered only while the root is attached and is removed on detach.
            getViewTreeObserver().addOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
        }

        @Override
        protected final void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            getViewTreeObserver().removeOnGlobalFocusChangeListener(mOnGlobalFocusChangeListener);
        }

        @Override
        protected final void onLayout(boolean changed, int l, int t, int r, int b) {
            synchronized (mViewWrapperMap) {
                for (Map.Entry<View, ViewWrapper> entry : mViewWrapperMap.entrySet()) {
                    // Only wrappers whose view requested layout are laid out again, while the map
                    // is locked.
                    if (entry.getKey().isLayoutRequested()) {
                        entry.getValue().handleOnLayout();
                    }
                }
            }
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            synchronized (mViewWrapperMap) {
                for (Map.Entry<View, ViewWrapper> entry : mViewWrapperMap.entrySet()) {
                    if (entry.getKey().isLayoutRequested()) {
                        entry.getValue().handleOnMeasure();
                    }
                }
            }
            // The root's own size comes from the default ViewGroup measuring.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        protected final void returnFocus() {
            mReturnFocus = true;
        }

        protected final boolean setFocus(View focusView, int direction) {
            if (focusView != null) {
                // Descendants must be unblocked first, or requestFocus would be refused.
                setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                boolean gotFocus = focusView.requestFocus(direction);
                if (gotFocus) {
                    View newFocus = findFocus();
                    // The base view is taken from the view that actually got focus, which can be a
                    // descendant of focusView.
                    mFocusedBaseView = findWrappedView(newFocus);

                    notifyViewWrapperFocusEvent(1, newFocus, direction);
                }
                return gotFocus;
            } else {
                // A null view clears and blocks focus, and always reports success.
                View currentFocus = findFocus();
                clearAndBlockFocus();

                notifyViewWrapperFocusEvent(0, currentFocus, direction);
                return true;
            }
        }
    }

    /**
     * Interface to be implemented by objects wanting to listen to the focus state
     * of the view wrappers.
     */
    public interface ViewWrapperFocusListener {

        /**
         * The view wrapper's focus state changed.
         *
         * @param root the view wrapper root
         * @param focusEvent event constant
         * @param viewWrapper view wrapper upon which the event occurred. null if none.
         * @param focusView the view that the event concerns.
         * @param direction the focus direction, {@link View#FOCUS_DOWN} etc.
         */
        void onViewWrapperFocusEvent(ViewWrappersRoot root, int focusEvent,
                ViewWrapper viewWrapper, View focusView, int direction);
    }
}
