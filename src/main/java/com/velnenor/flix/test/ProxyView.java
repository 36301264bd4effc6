/*
 * Mirrors a component as an invisible, non-drawing View whose id, visibility and screen bounds
 * follow the component, and holds the static helpers that ProxyTextView shares. setupProxyView and
 * discardProxyView register and unregister a ProxyViewChangeHandler on the component, which is how
 * the view id follows later id changes. The bounding rect is recomputed on every measure, layout
 * or location query, so it reflects where the component is at that moment.
 */
package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ComponentTransform;

/**
 * A {@link View} setup to match the bounding rect on screen of a
 * {@link com.velnenor.flix.components.Component Component}.
 */
public final class ProxyView extends View implements TestProxy {

    protected Component mComponent;
    protected ProxyViewChangeHandler mProxyViewChangeHandler;
    /**
     * Reused scratch rect, filled with the component's screen bounds on each measure, layout or
     * location call.
     */
    protected RectF mBoundingRect;

    public ProxyView(Context context, Component component) {
        super(context);
        mComponent = component;
        mProxyViewChangeHandler = new ProxyViewChangeHandler(this);
        mBoundingRect = new RectF();
    }

    public static void discardProxyView(Component component, ProxyViewChangeHandler listener) {
        component.getListeners().removeListener(listener);
    }

    /**
     * Only VISIBLE or INVISIBLE is returned here, never GONE.
     */
    public static int getVisibility(Component component) {
        if (component.isVisible()) {
            return VISIBLE;
        }
        return INVISIBLE;
    }

    /**
     * A visible component counts as shown only if it is also not culled.
     */
    public static boolean isShown(Component component) {
        return (component.isVisible() && !component.isCulled());
    }

    public static void setupProxyView(View view, Component component,
            ProxyViewChangeHandler listener) {
        view.setId(component.getId());
        // The view's own flag is set to INVISIBLE, but getVisibility is overridden to answer from
        // the component, so callers never see this flag.
        view.setVisibility(INVISIBLE);
        view.setWillNotCacheDrawing(true);
        view.setWillNotDraw(true);
        // Registration lets the handler follow id changes; discardProxyView must later remove the
        // same handler instance.
        component.getListeners().addListener(listener);
    }

    @Override
    protected final void dispatchDraw(Canvas canvas) {
        // This is an empty implementation
    }

    @Override
    public final void draw(Canvas canvas) {
        // This is an empty implementation
    }

    @Override
    public final Component getComponent() {
        return mComponent;
    }

    @Override
    public final void getLocationInWindow(int[] location) {
        if (mComponent.isVisible()) {
            layout(0, 0, 0, 0);
            super.getLocationInWindow(location);
        } else {
            location[0] = Integer.MIN_VALUE;
            location[1] = Integer.MIN_VALUE;
        }
    }

    @Override
    public final int getVisibility() {
        return getVisibility(mComponent);
    }

    @Override
    public final boolean isShown() {
        return isShown(mComponent);
    }

    @Override
    public final void layout(int l, int t, int r, int b) {
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        l = (int)mBoundingRect.left;
        t = (int)mBoundingRect.top;
        r = (int)(mBoundingRect.right + 0.9999999);
        b = (int)(mBoundingRect.bottom + 0.9999999);
        setMeasuredDimension(r - l, b - t);
        super.layout(l, t, r ,b);
    }

    @Override
    public final void onAddedForComponent(Component component) {
        setupProxyView(this, component, mProxyViewChangeHandler);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // This is an empty implementation
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measurement ignores the parent's measure specs and takes its size only from the
        // component's on-screen rect.
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        int l = (int)mBoundingRect.left;
        int t = (int)mBoundingRect.top;
        int r = (int)(mBoundingRect.right + 0.9999999);
        int b = (int)(mBoundingRect.bottom + 0.9999999);
        setMeasuredDimension(r - l, b - t);
    }

    @Override
    public final void onRemovedForComponent(Component component) {
        discardProxyView(component, mProxyViewChangeHandler);
    }

    /**
     * Listener attached to the component that copies each new id onto the proxy view, so lookups
     * by id keep finding it.
     */
    public static final class ProxyViewChangeHandler extends ComponentListeners.ChangeListener.Adapter {

        private final View mProxyView;

        public ProxyViewChangeHandler(View proxyView) {
            mProxyView = proxyView;
        }

        @Override
        public final void onIdChanged(int id) {
            mProxyView.setId(id);
        }

    }

}
