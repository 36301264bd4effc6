package com.velnenor.home.ui.pageview;

import android.database.Observable;

/**
 * The observers of a {@link PageViewAdapter}. Observers are notified in reverse order of
 * registration, and the same observer may not be registered twice.
 */
public final class PageViewObservable extends Observable<PageViewObserver> {

    /**
     * Tells every observer that the content has changed.
     */
    public final void notifyContentChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onContentChanged();
            }
        }
    }

    /**
     * Tells every observer that an item has changed.
     *
     * @param id The unique id of the item.
     */
    public final void notifyPageItemChanged(long id) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageItemChanged(id);
            }
        }
    }

    /**
     * Tells every observer that the order of the items has changed.
     */
    public final void notifyPageItemOrderChanged() {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onPageItemOrderChanged();
            }
        }
    }
}
