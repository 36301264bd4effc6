package com.velnenor.home.apptray;

import com.velnenor.home.transfer.Transferable;

/**
 * Told by the app tray when it wants to close and when an item is dragged from it to the
 * desktop.
 */
public interface AppTrayListener {

    /**
     * @param animate True to close the app tray with an animation.
     */
    void closeAppTray(boolean animate);

    /**
     * @param transferable The item that is dragged on over the desktop.
     */
    void onItemTransferredFromAppTrayToDesktop(Transferable transferable);
}
