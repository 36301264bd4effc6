package com.velnenor.home;

import android.os.Bundle;
import android.util.SparseArray;

/**
 * Keeps the listeners that wait for the actions of the dialogs, keyed by dialog action code.
 * HomeActivity hands each dialog button click to the listener of its action code.
 */
public abstract class DialogActionResultHandler {

    /** The listeners, keyed by dialog action code. Accessed on the main thread only. */
    public final SparseArray<DialogActionListener> mListeners = new SparseArray<>();

    /**
     * Listener for the actions performed in a dialog.
     */
    public interface DialogActionListener {
        /**
         * Called when an action was performed in a dialog.
         *
         * @param actionId the dialog action code.
         * @param data the data of the dialog, may be null.
         */
        void onDialogActionPerformed(int actionId, Bundle data);
    }
}
