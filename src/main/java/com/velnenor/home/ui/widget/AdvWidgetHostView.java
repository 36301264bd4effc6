/*
 * Hosts the content view of an advanced widget proxy and shields the launcher from its failures.
 * Each drawing, layout, measuring, focus, key, hover, touch, click and visibility hook checks an
 * exception flag first and wraps the framework call in a try block. The first Exception caught
 * puts the view into an exception state, and the registered callback hears about that exception
 * once. In that state the view is gone, draws nothing, measures to zero and reports every event as
 * unhandled. Errors that are not Exceptions are not caught.
 */
package com.velnenor.home.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sonyericsson.advancedwidget.framework.AdvWidgetProxy;

/**
 * The view that hosts an advanced widget.
 */
public final class AdvWidgetHostView extends FrameLayout {

    private final AdvWidgetProxy mProxy;
    /**
     * Once true, this flag is never cleared, so the view stays disabled for its lifetime.
     */
    private boolean mInExceptionState;
    private AdvWidgetExceptionCallback mExceptionCallback;

    public final boolean mIsScrollable;

    public AdvWidgetHostView(Context context, AdvWidgetProxy proxy, boolean isScrollable) {
        super(context);
        mProxy = proxy;
        mInExceptionState = false;
        mIsScrollable = isScrollable;
        // The proxy must already supply its content view; a null one fails construction.
        View child = mProxy.getContentView();
        if (child == null) {
            throw new IllegalStateException("getContentView() must not return null.");
        }
        // Default widget padding from resources is applied to the content view, not to this frame.
        Rect padding = WidgetSizeCalculator.getWidgetDefaultPaddingFromResources(context);
        child.setPadding(padding.left, padding.top,
                padding.right, padding.bottom);
        addView(child);
    }

    /**
     * Returns null unless there is exactly one child, which is the content view added in the
     * constructor.
     */
    private View getChild() {
        int childCount = getChildCount();
        if (childCount == 1) {
            return getChildAt(0);
        } else {
            return null;
        }
    }

    private void handleException(Exception e) {
        // Later exceptions are ignored, so the callback runs only for the first one and only if it
        // is set by then.
        if (!mInExceptionState) {
            enterExceptionState();
            if (mExceptionCallback != null) {
                mExceptionCallback.onException(e);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mInExceptionState) {
            return;
        }
        // Drawing failures in the widget's children surface here; after one, nothing is drawn.
        try {
            super.dispatchDraw(canvas);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    protected boolean dispatchHoverEvent(MotionEvent event) {
        if (mInExceptionState) {
            // Returning false tells the parent the event was not consumed, both before and after a
            // failure.
            return false;
        }
        try {
            return super.dispatchHoverEvent(event);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.dispatchKeyEvent(event);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    public void enterExceptionState() {
        mInExceptionState = true;
        // Calls super directly because this class's own setVisibility returns early once the flag
        // is set, which would leave the view visible.
        super.setVisibility(GONE);
    }

    public Bitmap getSnapshot() {
        // The proxy's snapshot is preferred and the child's drawing cache is the fallback, which
        // stays enabled afterwards; the result is null when neither yields a bitmap.
        Bitmap bitmap = mProxy.getSnapshot();
        if (bitmap == null) {
            View child = getChild();
            if (child != null) {
                child.setDrawingCacheEnabled(true);
                bitmap = child.getDrawingCache();
            }
        }
        return bitmap;
    }

    public int getWidgetType() {
        return mProxy.getType();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mInExceptionState) {
            return;
        }
        try {
            super.onDraw(canvas);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if (mInExceptionState) {
            return;
        }
        try {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.onInterceptHoverEvent(event);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.onKeyDown(keyCode, event);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.onKeyLongPress(keyCode, event);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.onKeyUp(keyCode, event);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mInExceptionState) {
            return;
        }
        try {
            super.onLayout(changed, left, top, right, bottom);
        } catch (Exception e) {
            handleException(e);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mInExceptionState) {
            // Reports a zero size rather than returning without one, since every onMeasure must
            // set a measured dimension.
            setMeasuredDimension(0, 0);
            return;
        }
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (Exception e) {
            handleException(e);
            // After a failed measure the view takes no space.
            setMeasuredDimension(0, 0);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.onTouchEvent(event);
        } catch (Exception e) {
            handleException(e);
        }
        // Reached only after an exception, so the touch is reported as unhandled.
        return false;
    }

    @Override
    public boolean performClick() {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.performClick();
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        if (mInExceptionState) {
            return false;
        }
        try {
            return super.requestFocus(direction, previouslyFocusedRect);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    /**
     * Setting or clearing the callback only affects exceptions not yet seen; one already handled
     * is not reported again.
     */
    public void setExceptionCallback(AdvWidgetExceptionCallback callback) {
        mExceptionCallback = callback;
    }

    @Override
    public void setVisibility(int visibility) {
        if (mInExceptionState) {
            // In exception state, visibility requests are dropped so the view stays GONE.
            return;
        }
        try {
            super.setVisibility(visibility);
        } catch (Exception e) {
            handleException(e);
        }
    }

    /**
     * Receives the first exception caught by a host view, after that view has already hidden
     * itself.
     */
    public interface AdvWidgetExceptionCallback {
        /**
         * Notifies the implementing class that an exception happened in the widget host view.
         * @param e The exception
         */
        void onException(Exception e);
    }
}
