/*
 * Stand-in for Google Tag Manager's container holder
 * (com.google.android.gms.tagmanager.ContainerHolder). It never loads a container from a server.
 */
package com.google.android.gms.tagmanager;

public class ContainerHolder {

    /** Told when a container becomes available. */
    public interface ContainerAvailableListener {
        void onContainerAvailable(ContainerHolder holder);
    }

    private Container mContainer;
    private ContainerAvailableListener mListener;

    /**
     * @return the loaded container, or null while none is loaded.
     */
    public synchronized Container getContainer() {
        return mContainer;
    }

    public synchronized void setContainerAvailableListener(ContainerAvailableListener listener) {
        mListener = listener;
    }
}
