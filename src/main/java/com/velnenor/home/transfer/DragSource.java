package com.velnenor.home.transfer;

/**
 * The origin of a transfer. A drag source starts a transfer through
 * {@link TransferHandler#startTransfer(DragSource, int, Transferable)} and is told how it ended.
 */
public interface DragSource {

    /**
     * Called when the transferable was dropped on a drop target that accepted it.
     *
     * @param transferable The transferable that was dropped.
     * @param event        What the drop target did with it, or null if it reported nothing.
     */
    void onTransferCompleted(Transferable transferable, DropEvent event);

    /**
     * Called when the transfer was cancelled, for example when it was dropped where no drop
     * target accepts it.
     *
     * @param transferable The transferable that was being dragged.
     * @return The location the transfer image should animate back to, or null for none.
     */
    DropLocation onTransferCanceled(Transferable transferable);
}
