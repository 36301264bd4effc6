package com.velnenor.home.desktop;

import com.velnenor.grid.GridRect;
import com.velnenor.home.ui.pageview.PageItemView;

/**
 * Told when the user resizes an item with the {@link ResizableFrame}.
 */
public interface ResizableFrameListener {

    /**
     * A handle of the frame was pressed.
     *
     * @param itemView The view being resized.
     */
    void onResizableFramePressed(PageItemView itemView);

    /**
     * Dragging a handle moved the frame over other cells.
     *
     * @param resizableFrame The frame.
     * @param itemView The view being resized.
     * @param cellBounds The cells the frame now covers.
     */
    void onResizableFrameCellBoundsChanged(ResizableFrame resizableFrame, PageItemView itemView,
            GridRect cellBounds);

    /**
     * The handle was released.
     *
     * @param resizableFrame The frame.
     * @param itemView The view being resized.
     */
    void onResizableFrameReleased(ResizableFrame resizableFrame, PageItemView itemView);

    /**
     * The user touched outside the frame, which leaves the resizing.
     */
    void onResizableFrameExited();
}
