package com.velnenor.home.desktop;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Group;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.TouchEvent;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.grid.Grid;
import com.velnenor.grid.GridRect;
import com.velnenor.home.R;
import com.velnenor.home.ui.pageview.PageItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * The frame with four handles that is shown around a widget on the desktop to resize it. The
 * presenter attaches it to the page of the widget, sets its bounds and adds its touch delegates
 * to the main container; dragging a handle moves that edge of the frame, and the cells the frame
 * covers are reported to the {@link ResizableFrameListener} while the edge moves. A touch
 * anywhere else leaves the resizing.
 */
public final class ResizableFrame extends Component {

    private static final int EDGE_NONE = 0;
    private static final int EDGE_LEFT = 1;
    private static final int EDGE_TOP = 2;
    private static final int EDGE_RIGHT = 3;
    private static final int EDGE_BOTTOM = 4;

    /** The grid of the page the frame is on. */
    Grid mGrid;

    /** How the item may be resized; mode bit 1 is horizontal, bit 2 vertical. */
    PageItemView.ResizeInfo mResizeInfo;

    /** The view being resized, or null while the frame is not shown. */
    PageItemView mPageItemView;

    /** Told about presses, moves, releases and exits. */
    ResizableFrameListener mListener;

    /** The padding the item view keeps inside its cells. */
    final Rect mDefaultPadding = new Rect();

    /** The frame's edges in the pixels of the page grid, e.g. column 2 starts at 2 * cell width. */
    float mFrameLeft;
    float mFrameTop;
    float mFrameRight;
    float mFrameBottom;

    /** The cells the frame covers. */
    final GridRect mCellBounds = new GridRect();

    /** The handles, each holding an image named "HandleImage". */
    final Group mHandles;
    final Component mHandleLeft;
    final Component mHandleTop;
    final Component mHandleRight;
    final Component mHandleBottom;

    /**
     * Catches the touches for the frame. It lies in the main container, above the desktop, so a
     * handle can be dragged whatever page transform the frame has.
     */
    final Component mTouchDelegate;

    /**
     * Let the buttons of the page keep their touches while the frame is shown; they lie above
     * the touch delegate.
     */
    final List<Component> mTouchOverrideDelegates = new ArrayList<>();

    /** The edges may not come closer than the minimum spans or leave the grid. */
    private float mMinWidth;
    private float mMinHeight;
    private float mMaxRight;
    private float mMaxBottom;

    private final float mHandleTouchRadius;
    private final float mStrokeWidth;

    private int mDraggedEdge = EDGE_NONE;
    private float mDownX;
    private float mDownY;
    private float mScaleX = 1.0f;
    private float mScaleY = 1.0f;
    private float mOriginX;
    private float mOriginY;
    private final RectF mStartBounds = new RectF();
    private final GridRect mNewCellBounds = new GridRect();
    private final float[] mLocalPoint = new float[2];

    /**
     * @param scene The scene.
     * @param grid The grid of the desktop pages.
     */
    public ResizableFrame(Scene scene, Grid grid) {
        super(scene);
        setName("ResizableFrame");
        mGrid = grid;
        setKeepUpdatedTransformMatrix(true);
        Resources res = scene.getContext().getResources();
        mStrokeWidth = res.getDimension(R.dimen.desktop_resize_frame_stroke_width);
        prepareForDrawing();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(ContextCompat.getColor(scene.getContext(),
                R.color.desktop_resize_frame_color));

        mHandles = new Group(scene);
        mHandles.setName("Handles");
        addChild(mHandles);
        mHandleLeft = createHandle(scene, "HandleLeft");
        mHandleTop = createHandle(scene, "HandleTop");
        mHandleRight = createHandle(scene, "HandleRight");
        mHandleBottom = createHandle(scene, "HandleBottom");
        // A handle can be hit a whole handle size away from its centre line.
        mHandleTouchRadius = Math.max(mHandleLeft.getWidth(),
                res.getDimension(R.dimen.desktop_resize_frame_touch_radius));

        mTouchDelegate = new FrameTouchDelegate(scene);
        mTouchDelegate.setName("ResizableFrameTouchDelegate");
    }

    private Component createHandle(Scene scene, String name) {
        Group handle = new Group(scene);
        handle.setName(name);
        Image image = new Image(scene, R.drawable.desktop_resize_handle);
        image.setName("HandleImage");
        handle.addChild(image);
        handle.setSize(image.getWidth(), image.getHeight());
        mHandles.addChild(handle);
        return handle;
    }

    /**
     * Lets a component of the page, such as the select home page button, keep its touches while
     * the frame is shown. The presenter adds the delegates to the main container.
     *
     * @param component The component to forward the touches to.
     */
    public void addTouchOverride(Component component) {
        for (Component delegate : mTouchOverrideDelegates) {
            if (((TouchOverrideDelegate) delegate).mTarget == component) {
                return;
            }
        }
        mTouchOverrideDelegates.add(new TouchOverrideDelegate(getScene(), component));
    }

    /**
     * Takes the frame off its page and its delegates off the main container. The frame is not
     * shown afterwards.
     */
    public void detach() {
        if (mDraggedEdge != EDGE_NONE && mListener != null && mPageItemView != null) {
            mDraggedEdge = EDGE_NONE;
            mListener.onResizableFrameReleased(this, mPageItemView);
        }
        mDraggedEdge = EDGE_NONE;
        removeFromScene();
        mTouchDelegate.removeFromScene();
        for (Component delegate : mTouchOverrideDelegates) {
            delegate.removeFromScene();
        }
        mTouchOverrideDelegates.clear();
        mPageItemView = null;
        setVisible(false);
    }

    /**
     * Takes the limits of the edges from the grid and the item's minimum spans. Called whenever
     * the frame is attached or the item changes size.
     */
    public void updateAllowedCellBounds() {
        int minSpanX = mResizeInfo != null ? Math.max(1, mResizeInfo.minSpanX) : 1;
        int minSpanY = mResizeInfo != null ? Math.max(1, mResizeInfo.minSpanY) : 1;
        mMinWidth = minSpanX * mGrid.mCellWidth;
        mMinHeight = minSpanY * mGrid.mCellHeight;
        mMaxRight = mGrid.mCols * mGrid.mCellWidth;
        mMaxBottom = mGrid.mRows * mGrid.mCellHeight;
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        if (mHandles != null) {
            mHandles.setSize(width, height);
            Layouter.place(mHandleLeft, 0.5f, 0.5f, this, 0.0f, 0.5f);
            Layouter.place(mHandleTop, 0.5f, 0.5f, this, 0.5f, 0.0f);
            Layouter.place(mHandleRight, 0.5f, 0.5f, this, 1.0f, 0.5f);
            Layouter.place(mHandleBottom, 0.5f, 0.5f, this, 0.5f, 1.0f);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        float inset = mStrokeWidth / 2.0f;
        canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, mPaint);
    }

    /**
     * Lays the frame out for its edges, keeping its place on the page.
     */
    private void layoutFrame() {
        setSize(mFrameRight - mFrameLeft, mFrameBottom - mFrameTop);
        setPosition(mOriginX + (mFrameLeft + mFrameRight) / 2.0f,
                mOriginY + (mFrameTop + mFrameBottom) / 2.0f);
        getScene().invalidate();
    }

    /**
     * @return The edge whose handle is under the touch, or {@link #EDGE_NONE}.
     */
    private int findEdge(float x, float y) {
        ComponentTransform.projectScreenPointOnComponent(this, x, y, true, mLocalPoint);
        float u = mLocalPoint[0];
        float v = mLocalPoint[1];
        float width = getWidth();
        float height = getHeight();
        float r = mHandleTouchRadius;
        boolean alongWidth = u >= -r && u <= width + r;
        boolean alongHeight = v >= -r && v <= height + r;
        int edge = EDGE_NONE;
        float best = r;
        if (mHandleLeft.isSetToVisible() && alongHeight && Math.abs(u) <= best) {
            edge = EDGE_LEFT;
            best = Math.abs(u);
        }
        if (mHandleRight.isSetToVisible() && alongHeight && Math.abs(u - width) <= best) {
            edge = EDGE_RIGHT;
            best = Math.abs(u - width);
        }
        if (mHandleTop.isSetToVisible() && alongWidth && Math.abs(v) <= best) {
            edge = EDGE_TOP;
            best = Math.abs(v);
        }
        if (mHandleBottom.isSetToVisible() && alongWidth && Math.abs(v - height) <= best) {
            edge = EDGE_BOTTOM;
        }
        return edge;
    }

    private boolean onPressed(float x, float y) {
        mDraggedEdge = findEdge(x, y);
        if (mDraggedEdge == EDGE_NONE) {
            return false;
        }
        mDownX = x;
        mDownY = y;
        // Screen movements are turned into page pixels by the frame's scale on screen, e.g. a
        // zoomed out desktop drawn at half size doubles them.
        RectF onScreen = ComponentTransform.calculateComponentBoundingRectOnScreen(this);
        mScaleX = getWidth() > 0 && onScreen.width() > 0 ? onScreen.width() / getWidth() : 1.0f;
        mScaleY = getHeight() > 0 && onScreen.height() > 0
                ? onScreen.height() / getHeight() : 1.0f;
        mOriginX = getX() - (mFrameLeft + mFrameRight) / 2.0f;
        mOriginY = getY() - (mFrameTop + mFrameBottom) / 2.0f;
        mStartBounds.set(mFrameLeft, mFrameTop, mFrameRight, mFrameBottom);
        if (mListener != null) {
            mListener.onResizableFramePressed(mPageItemView);
        }
        return true;
    }

    private void onDragged(float x, float y) {
        float dx = (x - mDownX) / mScaleX;
        float dy = (y - mDownY) / mScaleY;
        switch (mDraggedEdge) {
            case EDGE_LEFT:
                mFrameLeft = clamp(mStartBounds.left + dx, 0.0f, mFrameRight - mMinWidth);
                break;
            case EDGE_RIGHT:
                mFrameRight = clamp(mStartBounds.right + dx, mFrameLeft + mMinWidth, mMaxRight);
                break;
            case EDGE_TOP:
                mFrameTop = clamp(mStartBounds.top + dy, 0.0f, mFrameBottom - mMinHeight);
                break;
            case EDGE_BOTTOM:
                mFrameBottom = clamp(mStartBounds.bottom + dy, mFrameTop + mMinHeight,
                        mMaxBottom);
                break;
            default:
                return;
        }
        layoutFrame();

        // The frame covers a cell once it reaches over half of it.
        int cellWidth = mGrid.mCellWidth;
        int cellHeight = mGrid.mCellHeight;
        int left = Math.round(mFrameLeft / cellWidth);
        int top = Math.round(mFrameTop / cellHeight);
        int right = Math.max(left + 1, Math.round(mFrameRight / cellWidth));
        int bottom = Math.max(top + 1, Math.round(mFrameBottom / cellHeight));
        mNewCellBounds.col = left;
        mNewCellBounds.row = top;
        mNewCellBounds.colSpan = right - left;
        mNewCellBounds.rowSpan = bottom - top;
        if (!mNewCellBounds.equals(mCellBounds)) {
            mCellBounds.set(mNewCellBounds);
            if (mListener != null) {
                mListener.onResizableFrameCellBoundsChanged(this, mPageItemView, mCellBounds);
            }
        }
    }

    private void onReleased() {
        mDraggedEdge = EDGE_NONE;
        if (mListener != null) {
            mListener.onResizableFrameReleased(this, mPageItemView);
        }
        // The frame snaps to the cells the item ended up on.
        if (mPageItemView != null) {
            GridRect cells = mPageItemView.mItem.mLocation.grid;
            mCellBounds.set(cells);
            mFrameLeft = cells.col * mGrid.mCellWidth;
            mFrameTop = cells.row * mGrid.mCellHeight;
            mFrameRight = (cells.col + cells.colSpan) * mGrid.mCellWidth;
            mFrameBottom = (cells.row + cells.rowSpan) * mGrid.mCellHeight;
            layoutFrame();
        }
    }

    private void onExited() {
        detach();
        if (mListener != null) {
            mListener.onResizableFrameExited();
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Takes every touch of the scene while the frame is shown: one on a handle resizes, any other
     * one leaves the resizing and goes on to the components below.
     */
    private final class FrameTouchDelegate extends Component implements Scene.Touchable {

        FrameTouchDelegate(Scene scene) {
            super(scene);
        }

        @Override
        public boolean onTouchEvent(TouchEvent event) {
            if (mPageItemView == null) {
                return false;
            }
            switch (event.mAction) {
                case MotionEvent.ACTION_DOWN:
                    if (onPressed(event.mX, event.mY)) {
                        return true;
                    }
                    onExited();
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (mDraggedEdge == EDGE_NONE) {
                        return false;
                    }
                    onDragged(event.mX, event.mY);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (mDraggedEdge == EDGE_NONE) {
                        return false;
                    }
                    onReleased();
                    return true;
                default:
                    return mDraggedEdge != EDGE_NONE;
            }
        }

        @Override
        public boolean onHoverEvent(TouchEvent event) {
            return false;
        }
    }

    /**
     * Hands the touches to one component, which decides for itself whether they hit it.
     */
    private static final class TouchOverrideDelegate extends Component
            implements Scene.Touchable {

        final Component mTarget;

        TouchOverrideDelegate(Scene scene, Component target) {
            super(scene);
            mTarget = target;
            setName("TouchOverrideDelegate");
        }

        @Override
        public boolean onTouchEvent(TouchEvent event) {
            return mTarget.isVisible() && getScene().dispatchTouchEventTo(mTarget, event);
        }

        @Override
        public boolean onHoverEvent(TouchEvent event) {
            return mTarget.isVisible() && getScene().dispatchHoverEventTo(mTarget, event);
        }
    }
}
