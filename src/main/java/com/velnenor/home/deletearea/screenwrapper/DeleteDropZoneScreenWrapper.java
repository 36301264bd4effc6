package com.velnenor.home.deletearea.screenwrapper;

/**
 * Places the delete drop zone on a screen and shows or hides it while items are dragged.
 */
public interface DeleteDropZoneScreenWrapper {

    /**
     * Shows the delete drop zone.
     *
     * @param showCancel True to offer cancelling the transfer instead of removing the item.
     */
    void show(boolean showCancel);

    /**
     * Hides the delete drop zone.
     */
    void hide();

    /**
     * @return True if the delete drop zone has been asked to show.
     */
    boolean isVisible();

    /**
     * Places the delete drop zone in its container.
     */
    void layout();

    /**
     * Re-reads sizes and resources after a configuration change.
     */
    void updateConfiguration();
}
