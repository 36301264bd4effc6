package com.velnenor.home.transfer;

/**
 * Runs transfers (drag and drop). Drag sources start transfers through it, and drop targets ask it
 * about the transfer in progress. The {@link TransferView} is the implementation.
 */
public interface TransferHandler {

    /**
     * Starts a transfer.
     *
     * @param dragSource   Where the transferable was picked up.
     * @param action       The drop action wanted, for example 4 to move or 16 to create a new item.
     * @param transferable What is transferred.
     */
    void startTransfer(DragSource dragSource, int action, Transferable transferable);

    /**
     * Tells the listeners that the item of the ongoing transfer has started to move.
     */
    void startTransferDrag();

    /**
     * Cancels the ongoing transfer, if any.
     */
    void cancelTransfer();

    /**
     * Stops a running drop animation.
     */
    void cancelDropAnimationIfNeeded();

    boolean isInTransfer();

    /**
     * @return True if a transfer started by the given drag source is in progress.
     */
    boolean isOurTransfer(DragSource dragSource);

    /**
     * @return True if the given drop target is the current target of the transfer.
     */
    boolean isOurTransfer(DropTarget dropTarget);

    /**
     * @return True if a drop can be animated now: there is a transfer image and no drop animation
     *         is running.
     */
    boolean isPreparedForDropAnimation();

    /**
     * @return True while a finger is on the screen.
     */
    boolean isTouching();
}
