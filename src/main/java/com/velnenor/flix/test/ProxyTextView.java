/*
 * Mirrors one component as an invisible TextView, so that view-based tests can find it by id,
 * text, visibility and on-screen bounds. Each measure, layout or window-location query recomputes
 * the bounds from the component's screen rectangle. All drawing is suppressed. onAddedForComponent
 * copies the id and text and registers the id listener, and onRemovedForComponent unregisters it,
 * both through ProxyView helpers.
 */
package com.velnenor.flix.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.widget.TextView;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;

/**
 * A {@link TextView} setup to match the bounding rect on screen and the text of a
 * {@link com.velnenor.flix.components.Component Component}.
 */
public final class ProxyTextView extends TextView implements TestProxy {

    protected Component mComponent;
    protected ProxyView.ProxyViewChangeHandler mProxyViewChangeHandler;
    protected RectF mBoundingRect;

    public ProxyTextView(Context context, Component component) {
        super(context);
        mComponent = component;
        mProxyViewChangeHandler = new ProxyView.ProxyViewChangeHandler(this);
        mBoundingRect = new RectF();
    }

    /**
     * Text components supply their own text; any other component falls back to its name, which is
     * what a name-only proxy shows.
     */
    private static CharSequence getText(Component component) {
        if (component instanceof Component.TextComponent) {
            return ((Component.TextComponent)component).getText();
        } else {
            return component.getName();
        }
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
        // Visible components are laid out first, so the location reflects the current screen rect;
        // hidden ones report Integer.MIN_VALUE for both coordinates.
        if (mComponent.isVisible()) {
            layout(0, 0, 0, 0);
            super.getLocationInWindow(location);
        } else {
            location[0] = Integer.MIN_VALUE;
            location[1] = Integer.MIN_VALUE;
        }
    }

    @Override
    public final CharSequence getText() {
        return getText(mComponent);
    }

    @Override
    public final int getVisibility() {
        return ProxyView.getVisibility(mComponent);
    }

    @Override
    public final boolean isShown() {
        return ProxyView.isShown(mComponent);
    }

    @Override
    public final void layout(int l, int t, int r, int b) {
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        l = (int)mBoundingRect.left;
        t = (int)mBoundingRect.top;
        // Left and top are truncated, while right and bottom add just under one before truncating,
        // so the pixel box covers a fractional rect: right 10.2 becomes 11, while right 10.0 stays
        // 10.
        r = (int)(mBoundingRect.right + 0.9999999);
        b = (int)(mBoundingRect.bottom + 0.9999999);
        setMeasuredDimension(r - l, b - t);
        super.layout(l, t, r ,b);
    }

    @Override
    public final void onAddedForComponent(Component component) {
        ProxyView.setupProxyView(this, component, mProxyViewChangeHandler);
        // This stores the text in the TextView itself, although the getText() override above still
        // reads it live from the component.
        setText(getText(component));
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        // This is an empty implementation
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ComponentTransform.calculateComponentBoundingRectOnScreen(mComponent, mBoundingRect);
        int l = (int)mBoundingRect.left;
        int t = (int)mBoundingRect.top;
        int r = (int)(mBoundingRect.right + 0.9999999);
        int b = (int)(mBoundingRect.bottom + 0.9999999);
        setMeasuredDimension(r - l, b - t);
    }

    @Override
    public final void onRemovedForComponent(Component component) {
        ProxyView.discardProxyView(component, mProxyViewChangeHandler);
    }

}
