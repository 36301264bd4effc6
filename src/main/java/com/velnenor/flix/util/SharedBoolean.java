package com.velnenor.flix.util;

/**
 * Represents a boolean that is combined from the values of multiple clients, using an AND or an
 * OR operation between the client values.
 */
public final class SharedBoolean {
    /**
     * Parallel arrays, of which only the first mNbrClients entries are used. A null client is the
     * slot shared by every set(boolean) call.
     */
    private Object[] mClients;
    private boolean[] mValues;
    private int mNbrClients;
    private final int mMode;

    /**
     * Creates a new shared boolean that is represented by an AND operation between the client
     * values.
     */
    public SharedBoolean() {
        // AND mode. With no clients, get() returns true; in OR mode it would return false.
        this(1);
    }

    /**
     *
     * @param mode 0 for OR, 1 for AND
     */
    private SharedBoolean(int mode) {
        mMode = mode;

        mClients = new Object[4];
        mValues = new boolean[4];
    }

    /**
     *
     * @param nbr the expected nbr of clients
     */
    private synchronized void ensureCapacity(int nbr) {
        int curSize = mClients.length;
        if (nbr > curSize) {
            // Grows by about 1.5x plus 3. For example, a length of 4 grows to 4*3/2+3 = 9, or to
            // nbr if that is larger.
            int newSize = Math.max(nbr, curSize * 3 / 2 + 3);

            Object[] oldClients = mClients;
            boolean[] oldValues = mValues;

            mClients = new Object[newSize];
            mValues = new boolean[newSize];

            // Only used entries are copied; the new arrays are otherwise null and false.
            System.arraycopy(oldClients, 0, mClients, 0, mNbrClients);
            System.arraycopy(oldValues, 0, mValues, 0, mNbrClients);
        }
    }

    /**
     *
     * @return the "summary" of all client values, using the mode set at instantiation.
     */
    public synchronized boolean get() {
        switch (mMode) {
            case 0: // OR
                for (int i = 0; i < mNbrClients; i++) {
                    if (mValues[i]) {
                        return true;
                    }
                }
                return false;
            case 1: // AND
                for (int i = 0; i < mNbrClients; i++) {
                    if (!mValues[i]) {
                        return false;
                    }
                }
                return true;
            default:
                // Any mode other than 0 or 1 reads as false.
                return false;
        }
    }

    /**
     * Sets the value of the first client without an object reference, adding such a client if
     * there is none.
     *
     * @param value the client value.
     * @return the combined value, as returned by get().
     */
    public synchronized boolean set(boolean value) {
        int i;
        for (i = 0; i < mNbrClients; i++) {
            // Reuses the first null-client slot, so repeated calls overwrite one value instead of
            // adding clients.
            if (mClients[i] == null) {
                break;
            }
        }

        if (i == mNbrClients) {
            ensureCapacity(mNbrClients + 1);
            mClients[mNbrClients] = null;
            mValues[mNbrClients] = value;

            mNbrClients++;
        } else {
            mValues[i] = value;
        }

        return get();
    }
}
