package com.velnenor.home.util;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Contains a list of observers that can be notified with an update. You should always add your
 * observers with a Handler so callbacks to the observer will be done on the correct thread even if
 * the call to {link #notifyObservers} is made on a different thread.
 *
 * @param <T> the observer interface which this list contains
 */
public final class ObserverList<T> {

    /**
     * Read and written only while holding mLock.
     */
    private final List<ObserverData> mObserverList;

    private final Object mLock;

    /**
     * Pairs an observer with the optional handler its callbacks are posted to.
     */
    private final class ObserverData {
        public final T observerRef;

        public final Handler handler;

        public ObserverData(T observerRef, Handler handler) {
            this.observerRef = observerRef;
            this.handler = handler;
        }
    }

    /**
     * The callback interface used to trigger the actual call to the observer.
     *
     * @param <T> the observer interface this callback is meant to be used with
     */
    public abstract static class DispatchRunnable<T> {
        public abstract void run(T observer);
    }

    public ObserverList() {
        mObserverList = new ArrayList<ObserverList<T>.ObserverData>();
        mLock = new Object();
    }

    /**
     * Will do the call back to the provided runnable to trigger the observers callback. If a handler
     * was provided in the {link #registerObserver} method the callback will be done on the thread
     * the handler is attached to. Otherwise the callback will be done on the same thread that
     * notifyObservers is called on.
     *
     * @param observerRunnable the runnable that will do the actual callback on the observer
     */
    public void notifyObservers(final DispatchRunnable<T> observerRunnable) {
        // Callbacks without a handler run while mLock is held, so other threads registering or
        // unregistering wait until the loop ends.
        synchronized (mLock) {
            List<ObserverData> snapshot = new ArrayList<ObserverData>(mObserverList);
            int size = snapshot.size();
            for (int i = 0; i < size; i++) {
                ObserverData entry = snapshot.get(i);
                // Don't visit unregister observers
                if (entry.observerRef != null && mObserverList.contains(entry)) {
                    final T observer = entry.observerRef;

                    // Post the callback if we got a handler, will be sure to be run on the correct
                    // thread. Otherwise do the runnable on the caller's thread directly
                    if (entry.handler == null) {
                        // Handler is null, just use the same thread we're at
                        observerRunnable.run(observer);
                    } else {
                        // The observer is captured here, so a posted callback still reaches it
                        // even if it is unregistered before the handler runs it.
                        entry.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                observerRunnable.run(observer);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Registers an observer to the list.
     *
     * @param observer The observer to register, can't be null
     * @param handler a handler that determines which thread a callback to the observer is done on.
     * Can be null, if so callbacks will be executed on the caller thread of notifyObservers.
     */
    public void registerObserver(T observer, Handler handler) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null");
        } else {
            synchronized (mLock) {
                // Duplicates are detected by identity, not equals(), so two equal but distinct
                // observers can both be registered.
                for (ObserverData data : mObserverList) {
                    if (data.observerRef == observer) {
                        throw new IllegalArgumentException("The observer is already registered");
                    }
                }

                ObserverData newData = new ObserverData(observer, handler);
                // Observers are notified in registration order.
                mObserverList.add(newData);
            }
        }
    }

    /**
     * Unregisters all registered observers.
     */
    public void unregisterAll() {
        synchronized (mLock) {
            mObserverList.clear();
        }
    }

    /**
     * Unregisters an observer.
     *
     * @param observer the observer to unregister
     */
    public void unregisterObserver(T observer) {
        synchronized (mLock) {
            Iterator<ObserverList<T>.ObserverData> iterator = mObserverList.iterator();
            while (iterator.hasNext()) {
                ObserverData data = iterator.next();
                // Identity match; only the first entry is removed, which suffices since duplicates
                // are refused. An unknown observer is ignored.
                if (data.observerRef == observer) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

}
