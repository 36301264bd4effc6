package com.velnenor.home;

import android.app.DialogFragment;
import android.os.Bundle;

/**
 * A base class that notifies its listeners in Xperia Home when a dialog has been created and
 * destroyed.
 */
public abstract class HomeDialogFragment extends DialogFragment {

    /** The HomeDialogFragmentEventListener interface */
    public interface HomeDialogFragmentEventListener {

        /**
         * Called when the dialog fragment has been created.
         *
         * @param dialogFragment the dialog fragment that just got created.
         */
        void onDialogFragmentCreated(HomeDialogFragment dialogFragment);

        /**
         * Called when the dialog has been destroyed.
         */
        void onDialogFragmentDestroyed();

        /**
         * Called when a dialog button has been clicked.
         *
         * @param buttonId which button that was clicked.
         * @param extras the extras passed along with the click.
         */
        void onDialogButtonClicked(int buttonId, Bundle extras);
    }

    /**
     * The host activity takes priority over the target fragment. Returns null when neither
     * implements the listener, so every caller must check for null.
     */
    private HomeDialogFragmentEventListener getEventListener() {
        HomeDialogFragmentEventListener listener = null;
        if (getActivity() instanceof HomeDialogFragmentEventListener) {
            listener = (HomeDialogFragmentEventListener) getActivity();
        } else if (getTargetFragment() instanceof HomeDialogFragmentEventListener) {
            listener = (HomeDialogFragmentEventListener) getTargetFragment();
        }
        return listener;
    }

    protected final void notifyDialogButtonClicked(int buttonId, Bundle extras) {
        final HomeDialogFragmentEventListener eventListener = getEventListener();
        if (eventListener != null) {
            eventListener.onDialogButtonClicked(buttonId, extras);
        }
    }

    /**
     * Creation is reported once the activity is attached, so getActivity() can be checked for the
     * listener interface.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final HomeDialogFragmentEventListener eventListener = getEventListener();
        if (eventListener != null) {
            eventListener.onDialogFragmentCreated(this);
        }
    }

    @Override
    public void onDestroy() {
        // The listener is notified before the superclass runs its own destroy handling.
        final HomeDialogFragmentEventListener eventListener = getEventListener();
        if (eventListener != null) {
            eventListener.onDialogFragmentDestroyed();
        }
        super.onDestroy();
    }
}
