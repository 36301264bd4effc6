package com.velnenor.home;

/**
 * Lets the screens listen for the actions of the dialogs they show.
 */
public interface DialogHandler {

    /**
     * Adds the listener for a dialog action code. It replaces a listener added earlier for the
     * same code.
     *
     * @param id the dialog action code.
     * @param listener the listener.
     */
    void addDialogActionListener(int id, DialogActionResultHandler.DialogActionListener listener);

    /**
     * Removes the listener of a dialog action code.
     *
     * @param id the dialog action code.
     */
    void removeDialogActionListener(int id);
}
