package com.velnenor.home.transfer;

import com.velnenor.flix.components.Image;

/**
 * Something a transfer can be dropped on. A component is a drop target if it implements this
 * interface or holds one in its "DropTarget.DropTarget" property. The {@link TransferView} asks
 * the candidate targets in turn while an item is dragged: the first one that does not
 * {@link #yield(TransferEvent)} becomes the current target and gets enter, over, exit and drop
 * calls.
 */
public interface DropTarget {

    /**
     * Receives the result of a drop.
     */
    interface DropCallback {
        /**
         * Called by the drop target when it has handled a drop, possibly after an animation or a
         * dialog.
         *
         * @param dropAction 1 if the transfer completed, 0 if it was cancelled.
         * @param event      What the target did, or null.
         */
        void dropFinished(int dropAction, DropEvent event);
    }

    /**
     * The position of a drag, refreshed for every target that is asked. Screen positions are in
     * scene coordinates; local positions are in the coordinates of the target's component.
     */
    final class TransferEvent {
        /** Touch position on screen. */
        public float xScreenTouchPosition;
        public float yScreenTouchPosition;

        /** Centre of the dragged image on screen. */
        public float xScreenItemPosition;
        public float yScreenItemPosition;

        /** Position of the dragged item in the target's own coordinates. */
        public float xLocalItemPosition;
        public float yLocalItemPosition;

        @Override
        public String toString() {
            return "TransferEvent(touch " + xScreenTouchPosition + ", " + yScreenTouchPosition
                    + ", item " + xScreenItemPosition + ", " + yScreenItemPosition + ", local "
                    + xLocalItemPosition + ", " + yLocalItemPosition + ")";
        }
    }

    /**
     * The dragged item was released over this target.
     *
     * @param transferable  The dragged item.
     * @param action        The drop action the drag source asked for.
     * @param transferImage The image that is dragged.
     * @param callback      Must be told when the drop has been handled.
     */
    void drop(Transferable transferable, int action, Image transferImage, DropCallback callback);

    /**
     * The drag entered this target.
     *
     * @return Whether the target accepts the transferable.
     */
    boolean enter(Transferable transferable, Image transferImage, TransferEvent event);

    /**
     * The drag moved over this target.
     */
    void over(Transferable transferable, TransferView transferView, TransferEvent event);

    /**
     * Asked before this target is chosen.
     *
     * @return True to give way to the targets after it for this position.
     */
    boolean yield(TransferEvent event);

    /**
     * The drag left this target, or the transfer was cancelled over it.
     */
    void exit(Image transferImage);
}
