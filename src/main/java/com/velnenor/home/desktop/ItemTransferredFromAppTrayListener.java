package com.velnenor.home.desktop;

import com.velnenor.home.transfer.Transferable;

/**
 * Interface for components to listen to when an item has been
 * transferred from the app tray to the desktop.
 */
public interface ItemTransferredFromAppTrayListener {

    /**
     * Called when an item has been transferred from the app tray to the
     * desktop.
     * @param item Transferred item.
     */
    void onItemTransferredFromAppTray(Transferable item);

}
