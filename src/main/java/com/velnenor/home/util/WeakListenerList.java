/*
 * Holds listeners through weak references, so this list alone does not keep them alive.
 * getListeners returns a new list of those that are still reachable. Each method synchronizes on
 * the instance.
 */
package com.velnenor.home.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WeakListenerList<E> {

    private final ArrayList<WeakReference<E>> mListeners;

    public WeakListenerList() {
        mListeners = new ArrayList<WeakReference<E>>();
    }

    public synchronized void addListener(E listener) {
        mListeners.add(new WeakReference<E>(listener));
    }

    public synchronized List<E> getListeners() {
        ArrayList<E> list = new ArrayList<E>();
        for (WeakReference<E> listener : mListeners) {
            E value = listener.get();
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }

    public synchronized void removeListener(E listener) {
        for (Iterator<WeakReference<E>> i = mListeners.iterator(); i.hasNext();) {
            WeakReference<E> reference = i.next();
            E value = reference.get();

            // Matches by identity and removes every match, including duplicates from adding the
            // same listener twice; it also prunes references that are already cleared.
            if (value == listener || value == null) {
                i.remove();
            }
        }
    }
}
