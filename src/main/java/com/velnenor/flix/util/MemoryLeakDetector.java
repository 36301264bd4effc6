package com.velnenor.flix.util;

import com.velnenor.flix.debug.Logx;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Counts how many of the tracked objects are still alive when a scene is destroyed, and again on
 * a separate thread after garbage collection, to show objects that outlive their scene.
 */
public final class MemoryLeakDetector {

    /**
     * Guarded by this detector's monitor.
     */
    public final List<WeakReference<Object>> mTrackedObjects = new ArrayList<WeakReference<Object>>();

    /**
     * The number of live tracked objects counted before the separate count starts.
     */
    public int mNbrLiveObjectsBefore;

    /**
     * Runs the garbage collector, counts the tracked objects that are still alive and logs both
     * counts.
     */
    public final class LiveObjectsCounter implements Runnable {

        public LiveObjectsCounter(byte unused) {
        }

        @Override
        public final void run() {
            Runtime.getRuntime().gc();
            System.runFinalization();
            Runtime.getRuntime().gc();

            int liveObjects = 0;
            synchronized (MemoryLeakDetector.this) {
                for (int i = 0; i < mTrackedObjects.size(); i++) {
                    if (mTrackedObjects.get(i).get() != null) {
                        liveObjects++;
                    }
                }
            }
            Logx.w("MemoryLeakDetector: live objects before: " + mNbrLiveObjectsBefore
                    + ", after collection: " + liveObjects);
        }
    }
}
