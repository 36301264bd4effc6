package com.velnenor.home.cui;

import android.database.Observable;

import java.util.List;

/**
 * Base of the adapters that feed a {@link CuiGridView}. Changes are told to the registered
 * {@link CuiGridViewObserver}s through {@link #mObservable}.
 */
public abstract class CuiGridViewBaseAdapter {

    /**
     * The observers of this adapter.
     */
    public final CuiGridViewObservable mObservable = new CuiGridViewObservable();

    /**
     * Drops every observer, so no view is told of later changes.
     */
    public void onDestroy() {
        mObservable.unregisterAll();
    }

    /**
     * The registered observers, with methods to notify them all.
     */
    public static final class CuiGridViewObservable extends Observable<CuiGridViewObserver> {

        /**
         * Tells every observer that the whole content has changed.
         */
        public void notifyChanged() {
            synchronized (mObservers) {
                // Backwards, so an observer may unregister itself while being told.
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onChanged();
                }
            }
        }

        /**
         * Tells every observer that items were appended.
         *
         * @param items the appended items.
         */
        public void notifyItemsAppended(List<? extends CuiGridItem> items) {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onItemsAppended(items);
                }
            }
        }

        /**
         * Tells every observer that the item at the given position has changed.
         *
         * @param position the index of the changed item.
         */
        public void viewChanged(int position) {
            synchronized (mObservers) {
                for (int i = mObservers.size() - 1; i >= 0; i--) {
                    mObservers.get(i).onViewChanged(position);
                }
            }
        }
    }
}
