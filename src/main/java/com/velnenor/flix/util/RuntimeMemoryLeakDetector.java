/*
 * Holds weak references to tracked objects alongside a strong set of objects to ignore, with every
 * method guarding both under the instance lock. ignore() records an object and drops the first
 * tracked entry whose referent is that same instance, while close(), also run from finalize(),
 * empties the tracked list and interrupts mThread when one is set.
 */
package com.velnenor.flix.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A tool for detecting memory leaks at runtime.
 */
public final class RuntimeMemoryLeakDetector {
    private static final int[] JUMP_SIZES = {1, 17, 251};
    private Thread mThread;

    /**
     * Equality and hash depend only on mTimeAdded, so two entries with the same time compare equal
     * whatever they refer to.
     */
    protected static final class TrackedObject extends WeakReference<Object> {
        private long mTimeAdded;

        protected TrackedObject() {
            super(null);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TrackedObject that = (TrackedObject) o;
            return mTimeAdded == that.mTimeAdded;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit time into an int by XORing its high and low halves, as
            // Long.hashCode does.
            return (int) (mTimeAdded ^ (mTimeAdded >>> 32));
        }
    }

    private List<TrackedObject> mTrackedObjects = new ArrayList<TrackedObject>();
    private Set<Object> mIgnoredObjects = new HashSet<Object>();

    //~ Methods --------------------------------------------------------------------------

    /**
     * Stop detecting memory leaks.
     */
    public final void close() {
        synchronized (this) {
            mTrackedObjects.clear();
            if (mThread != null) {
                mThread.interrupt();
            }
        }
    }

    @Override
    protected final void finalize() {
        try {
            close();
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                // Errors from the superclass finalizer are ignored.
            }
        }
    }

    /**
     * Ignore an object. If the object is currently tracked, it is no longer tracked.
     *
     * @param object Object to ignore.
     */
    public final void ignore(final Object object) {
        synchronized (this) {
            mIgnoredObjects.add(object);

            synchronized (this) {
                for (int i = 0; i < mTrackedObjects.size(); i++) {
                    // Matches by identity rather than equals(); breaking after the first removal
                    // keeps index i from skipping the shifted next entry.
                    if (object == mTrackedObjects.get(i).get()) {
                        mTrackedObjects.remove(i);
                        break;
                    }
                }
            }
        }
    }

}
