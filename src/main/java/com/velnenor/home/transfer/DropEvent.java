package com.velnenor.home.transfer;

/**
 * Describes a completed drop. A drop target hands it to
 * {@link DropTarget.DropCallback#dropFinished(int, DropEvent)}, and the drag source gets it in
 * {@link DragSource#onTransferCompleted(Transferable, DropEvent)}.
 * <p>
 * The target actions are flags: 1 nothing was placed, 2 the item was deleted, 4 the item was
 * placed (moved or added), 8 the item joined a folder, 16 a folder was created with it.
 */
public final class DropEvent {

    /** True if the target keeps the transferred item itself, so the source should let it go. */
    public final boolean targetPersistent;

    /** What the target did with the item, see the class description. */
    public final int targetActions;

    /** True if the item was dropped in the same view it was picked up from. */
    public final boolean isLocal;

    /** Where the transfer image should animate to, or null for no drop animation. */
    public final DropLocation dropLocation;

    /**
     * A drop on a target that does not keep the item, outside the source.
     *
     * @param targetActions What the target did with the item.
     */
    public DropEvent(int targetActions) {
        this(false, targetActions, false, null);
    }

    /**
     * A drop with no drop animation.
     */
    public DropEvent(boolean targetPersistent, int targetActions, boolean isLocal) {
        this(targetPersistent, targetActions, isLocal, null);
    }

    public DropEvent(boolean targetPersistent, int targetActions, boolean isLocal,
            DropLocation dropLocation) {
        this.targetPersistent = targetPersistent;
        this.targetActions = targetActions;
        this.isLocal = isLocal;
        this.dropLocation = dropLocation;
    }

    @Override
    public String toString() {
        return "DropEvent(persistent " + targetPersistent + ", actions " + targetActions
                + ", local " + isLocal + ", " + dropLocation + ")";
    }
}
