package com.velnenor.flix.components.viewwrapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.velnenor.flix.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.debug.FlixConfiguration;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.Utils;
import com.velnenor.home.R;

/**
 * A component that wraps an Android view so that it is drawn and receives input
 * as part of a scene.
 */
public class ViewWrapper extends TouchArea {

    private static Paint sLayerPaint;

    protected boolean mAlphaChanged;
    protected boolean mAutoUpdateViewBounds;
    protected boolean mAutoUpdateViewHierarchy;
    protected boolean mAutoUpdateViewVisibility;
    protected boolean mCachedDrawingEnabled;
    protected final ViewWrapperContainer mContainer;
    protected RectF mDirty;
    protected RectF mPrevDirty;
    protected int mRequestedHeight;
    protected int mRequestedWidth;
    protected boolean mSetSizeOnAdd;
    protected final View mView;

    /**
     * Creates a wrapper around a newly inflated app tray search header.
     *
     * @param scene object that owns this component and its children
     */
    public ViewWrapper(Scene scene) {
        this(scene,
                inflate(scene.getContext(), R.layout.app_tray_search_header),
                -1, -1, null);
    }

    /**
     * Creates a ViewWrapper that takes the measured size of the view.
     *
     * @param scene object that owns this component and its children
     * @param view to wrap
     */
    public ViewWrapper(Scene scene, View view) {
        this(scene, view, -1, -1);
    }

    /**
     * Creates a ViewWrapper with the given initial size.
     *
     * @param scene object that owns this component and its children
     * @param view to wrap
     * @param width initial width
     * @param height initial height
     */
    public ViewWrapper(Scene scene, View view, float width, float height) {
        this(scene, view, width, height, null);
    }

    /**
     * Creates a ViewWrapper with the given initial size.
     *
     * @param scene object that owns this component and its children
     * @param view to wrap
     * @param width initial width
     * @param height initial height
     * @param container can be null, otherwise this container will be used
     */
    public ViewWrapper(Scene scene, View view, float width, float height, ViewWrapperContainer
            container) {
        this(scene, view, Math.round(width), Math.round(height), container);
    }

    /**
     * Creates a ViewWrapper with the given initial size.
     *
     * @param scene object that owns this view wrapper and its children
     * @param view to wrap
     * @param width initial width
     * @param height initial height
     */
    public ViewWrapper(Scene scene, View view, int width, int height) {
        this(scene, view, width, height, null);
    }

    /**
     * Creates a ViewWrapper with the given initial size.
     * The view must not have a parent.
     *
     * @param scene object that owns this view wrapper and its children
     * @param view to wrap
     * @param requestedWidth initial width
     * @param requestedHeight initial height
     * @param container can be null, otherwise this container will be used
     */
    public ViewWrapper(Scene scene, View view, int requestedWidth, int requestedHeight,
            ViewWrapperContainer container) {
        super(scene);
        // This check comes before the generic parent check so that a view already wrapped gets an
        // error naming its existing wrapper instead of the generic message.
        if (view.getParent() instanceof ViewWrapperContainer) {
            throw new IllegalArgumentException("View already has a ViewWrapper: " + view
                    + ", wrapper: " + scene.getViewWrappersRoot().findViewWrapper(view));
        }
        if (view.getParent() != null) {
            throw new IllegalArgumentException("View already has a parent: " + view);
        }
        mView = view;

        mAutoUpdateViewVisibility = true;
        mAutoUpdateViewHierarchy = true;
        mRequestedWidth = requestedWidth;
        mRequestedHeight = requestedHeight;

        // A view that starts with alpha below 1 is flagged so that the first onDraw replaces its
        // alpha with this component's alpha.
        if (mView.getAlpha() < 1.0f) {
            mAlphaChanged = true;
        }

        if (container != null) {
            mContainer = container;
        } else {
            mContainer = new ViewWrapperContainer(scene.getContext());
        }
        // The container forwards every invalidation of the view to this wrapper, so the view and
        // the wrapper are both bound to it here. A supplied container is used as is.
        mContainer.addView(view);
        mContainer.setViewWrapper(this);

        mPrevDirty = new RectF();
        mDirty = new RectF();
        // By default onAddedTo measures the view with the requested size. A value of -1 means the
        // view's measured size is used for that axis.
        mSetSizeOnAdd = true;

        setTrackTouchDragging();
        prepareForDrawing();
    }

    /**
     * This is an unchecked cast, so a T that does not match the layout's root view fails at the
     * caller's assignment. Inflating with a null root ignores the root element's layout_
     * attributes.
     */
    public static <T extends View> T inflate(Context context, int layout) {
        return (T) LayoutInflater.from(context).inflate(layout, null);
    }

    private void updateViewVisibility() {
        if (mAutoUpdateViewVisibility) {
            // The view is shown only when the component is both visible and not culled. INVISIBLE,
            // unlike GONE, keeps the view's measured size.
            mView.setVisibility((mVisible && !mCulled) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public final void cullingChanged(boolean culled) {
        super.cullingChanged(culled);
        updateViewVisibility();
    }

    protected final ViewGroup getContainer() {
        return mContainer;
    }

    /**
     * Get the wrapped view.
     *
     * @return the wrapped view.
     */
    public final <T extends View> T getView() {
        return (T) mView;
    }

    protected final void handleOnLayout() {
        // The container is always laid out at the origin. Its on-screen position comes only from
        // the translation set in onDraw or setAutoUpdateViewBounds.
        mContainer.layout(0, 0, mContainer.getMeasuredWidth(), mContainer.getMeasuredHeight());
    }

    protected final void handleOnMeasure() {
        // This re-measures at exactly the current measured size, so a layout request from the view
        // never resizes the wrapper. Only setSize changes the size.
        int wSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredWidth(),
                View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(mContainer.getMeasuredHeight(),
                View.MeasureSpec.EXACTLY);

        mContainer.measure(wSpec, hSpec);
    }

    protected final void invalidate(boolean forceFullScreenInvalidate) {
        if (forceFullScreenInvalidate) {
            mScene.invalidate();
            // Recording the whole scene as the previous area makes the next partial invalidate
            // union with it and redraw the full screen once more.
            mPrevDirty.set(0, 0, mScene.getWidth(), mScene.getHeight());
        } else {
            ComponentTransform.calculateComponentBoundingRectOnScreen(this, mDirty);
            if (!mDirty.equals(mPrevDirty)) {
                // The new bounds are copied before union, because union overwrites mDirty. For
                // example, bounds moving from (0,0,100,50) to (20,0,120,50) invalidate
                // (0,0,120,50) and leave (20,0,120,50) as the previous bounds.
                float l = mDirty.left;
                float t = mDirty.top;
                float r = mDirty.right;
                float b = mDirty.bottom;

                // Include the previous bounds so that the old area is redrawn too.
                mDirty.union(mPrevDirty);
                mPrevDirty.set(l, t, r, b);
            }

            // When the bounds are unchanged, only the current bounds are invalidated.
            mScene.invalidate(mDirty);
        }
    }

    @Override
    public final void onAddedTo() {
        ViewWrappersRoot vwr = mScene.getViewWrappersRoot();
        // Without a ViewWrappersRoot the view is never added to any root; a warning is logged only
        // in debug builds.
        if (vwr != null) {
            vwr.addComponent(this, mAutoUpdateViewHierarchy);
        } else if (FlixConfiguration.isDebugEnabled()) {
            FlixUsageWarnings.ComponentWarnings.viewWrappersRootNotSetUp(this);
        }

        if (mSetSizeOnAdd) {
            setSize(mRequestedWidth, mRequestedHeight);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (mAlphaChanged) {
            // Make sure that the internal view has the correct alpha.
            mAlphaChanged = false;
            mView.setAlpha(getAlpha());
        }

        if (mAutoUpdateViewBounds) {
            // Keeps the container translated to where the component was last drawn. With auto
            // update off, the translation stays at 0 unless it is set manually.
            mContainer.setTranslationX(mDrawnLeft);
            mContainer.setTranslationY(mDrawnTop);
        }

        // The view is drawn into the scene's canvas at the container's drawing time. RootView
        // itself never draws.
        mContainer.drawChild(canvas, mView);
    }

    @Override
    public final boolean onHover(int action, boolean wasHandled, float xInView, float yInView,
            TouchEvent event) {
        // TouchArea passes in wasHandled whether the hover is inside the area. A hover outside
        // does not reach the view.
        if (!wasHandled) {
            return false;
        }

        // 11 is the scene's hover enter action.
        if (action == 11) {
            SceneView.clearSceneAccessibilityFocus(getScene());
        }

        if (event != null) {
            // A copy is made so that changing the location and action leaves the scene's original
            // event untouched. It is recycled once dispatched.
            MotionEvent me = MotionEvent.obtain(event.mMotionEvent);
            me.setLocation(xInView, yInView);
            // Map the scene's hover actions to the matching MotionEvent actions.
            switch (action) {
            // Any other action keeps the copied event's own action.
            case 10:
                me.setAction(MotionEvent.ACTION_HOVER_EXIT);
                break;

            case 11:
                me.setAction(MotionEvent.ACTION_HOVER_ENTER);
                break;

            case 12:
                me.setAction(MotionEvent.ACTION_HOVER_MOVE);
                break;
            }

            wasHandled = mView.dispatchGenericMotionEvent(me);

            me.recycle();
        }

        return wasHandled;
    }

    @Override
    public void onRemovedFrom(Component parent) {
        ViewWrappersRoot vwr = mScene.getViewWrappersRoot();
        if (vwr != null) {
            vwr.removeComponent(this, mAutoUpdateViewHierarchy);
        }
    }

    @Override
    public boolean onTouch(int action, boolean wasHandled, float xInView, float yInView,
            TouchEvent event) {
        if (event != null) {
            // The copy carries coordinates relative to the view. The view's result replaces the
            // incoming handled flag.
            MotionEvent me = MotionEvent.obtain(event.mMotionEvent);
            me.setLocation(xInView, yInView);
            wasHandled = mView.dispatchTouchEvent(me);
            me.recycle();
        }

        return wasHandled;
    }

    @Override
    public final void setAlpha(float alpha) {
        super.setAlpha(alpha);
        mAlphaChanged = true;
    }

    /**
     * Set to true if the view bounds should be update every render call otherwise they need
     * to be updated manually via setTranslation.
     *
     * @param auto set to true if the view bounds should be update every render call
     */
    public final void setAutoUpdateViewBounds(boolean auto) {
        mAutoUpdateViewBounds = auto;
        if (!auto) {
            mContainer.setTranslationX(0);
            mContainer.setTranslationY(0);
        } else if (hasBeenDrawn()) {
            mContainer.setTranslationX(mDrawnLeft);
            mContainer.setTranslationY(mDrawnTop);
        }
    }

    /**
     * Enables or disables drawing the wrapped view through a hardware layer.
     *
     * @param enabled true to use a hardware layer, false to use no layer
     */
    public final void setCachedDrawingEnabled(boolean enabled) {
        // The layer type is changed only on a real transition. One Paint, created lazily, is
        // shared by all wrappers.
        if (enabled && !mCachedDrawingEnabled) {
            if (sLayerPaint == null) {
                sLayerPaint = new Paint();
            }
            mView.setLayerType(View.LAYER_TYPE_HARDWARE, sLayerPaint);
        } else if (!enabled && mCachedDrawingEnabled) {
            mView.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        mCachedDrawingEnabled = enabled;
    }

    /**
     * Sets the size of this component and measures and lays out the wrapped view.
     *
     * @param width requested width, a negative value uses the measured width.
     * @param height requested height, a negative value uses the measured height.
     */
    @Override
    public final void setSize(float width, float height) {
        // Requested sizes are rounded, so 10.5 becomes 11.
        mRequestedWidth = Math.round(width);
        mRequestedHeight = Math.round(height);

        Utils.measureView(mContainer, mRequestedWidth, mRequestedHeight, true);

        int w = mContainer.getMeasuredWidth();
        int h = mContainer.getMeasuredHeight();

        mContainer.layout(0, 0, w, h);

        // A non-negative size is passed on unrounded, so a width of 10.4 gives the component 10.4
        // while the view is laid out at 10.
        super.setSize(width < 0 ? mContainer.getMeasuredWidth() : width,
                      height < 0 ? mContainer.getMeasuredHeight() : height);
    }

    /**
     * Prevent this component from setting its size when added to a scene.
     * Call this method if you want to explicitly call {@link #setSize(float, float)}
     * after the call to {@link #onAddedTo()}.
     */
    public final void setSizeOnAdd() {
        mSetSizeOnAdd = false;
    }

    @Override
    public final void visibilityChanged(boolean visible) {
        super.visibilityChanged(visible);
        updateViewVisibility();
    }

    /**
     * A container view of the wrapped view.
     */
    public static class ViewWrapperContainer extends ViewGroup {

        private boolean mFullInvalidate;
        private ViewWrapper mViewWrapper;

        public ViewWrapperContainer(Context context) {
            super(context);
            // The container has no drawing of its own; the wrapper draws the child directly.
            setWillNotDraw(true);
            setWillNotCacheDrawing(true);
        }

        /**
         * Draws the given child view at the current drawing time.
         *
         * @param canvas to draw
         * @param view to draw on the canvas
         */
        protected void drawChild(Canvas canvas, View view) {
            drawChild(canvas, view, getDrawingTime());
        }

        @Override
        public void invalidate() {
            super.invalidate();
            // An invalidate aimed at the container itself marks the next child invalidation as
            // full, which makes the wrapper invalidate the whole scene.
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(int l, int t, int r, int b) {
            super.invalidate(l, t, r, b);
            mFullInvalidate = true;
        }

        @Override
        public void invalidate(Rect dirty) {
            super.invalidate(dirty);
            mFullInvalidate = true;
        }

        /**
         * This returns null so the invalidation does not climb the view tree. The scene is
         * invalidated through the wrapper instead, and the full flag is consumed.
         */
        @Override
        public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;

            return null;
        }

        protected ViewParent invalidateChildInParentFast(int left, int top, Rect dirty) {
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
            return null;
        }

        /**
         * Super is not called, so descendant invalidations never propagate past the container;
         * they go through the wrapper as above.
         */
        @Override
        public void onDescendantInvalidated(View child, View target) {
            mViewWrapper.invalidate(mFullInvalidate);
            mFullInvalidate = false;
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Only the first child is laid out, using the bounds given to the container.
            View v = getChildAt(0);
            if (v != null) {
                v.layout(l, t, r, b);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View v = getChildAt(0);
            if (v != null) {
                v.measure(widthMeasureSpec, heightMeasureSpec);
                // resolveSize clamps to the spec. Under EXACTLY 200 the result is 200 whatever the
                // child measured; under AT_MOST 200 a child of 250 gives 200 and a child of 150
                // gives 150.
                setMeasuredDimension(resolveSize(v.getMeasuredWidth(), widthMeasureSpec),
                        resolveSize(v.getMeasuredHeight(), heightMeasureSpec));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }

        protected void setViewWrapper(ViewWrapper viewWrapper) {
            mViewWrapper = viewWrapper;
        }
    }
}
