package com.velnenor.home.presenter;

import com.velnenor.home.data.Item;
import com.velnenor.home.model.ModelObserver;
import com.velnenor.home.ui.pageview.PageViewAdapter;
import com.velnenor.home.ui.pageview.PageViewObservable;
import com.velnenor.home.ui.pageview.PageViewObserver;

/**
 * Base class for an adapter to a PageView.
 * <p>
 * A derived class can call {@link #notifyPageItemChanged(long)} to notify the registered
 * observers that an item has changed.
 */
public abstract class PageViewBaseAdapter implements ModelObserver, PageViewAdapter {

    public final PageViewObservable mObservable = new PageViewObservable();
    public Item mDropAnimatedItem = null;

    /**
     * Constructor.
     */
    public PageViewBaseAdapter() {
        super();
    }

    /**
     * Checks if an item is about to be added with an drop animation.
     * @param item The item.
     * @return True if an animation is running for the item.
     */
    protected final boolean isItemDropAnimated(Item item) {
        // With no drop in progress, or no item to check, nothing counts as drop-animated. A null
        // item therefore never matches.
        if (mDropAnimatedItem == null || item == null) {
            return false;
        }
        // Items are matched by unique id rather than by reference, so another Item instance for
        // the same entry still counts as the dropped one.
        return mDropAnimatedItem.mUniqueId == item.mUniqueId;
    }

    @Override
    public boolean containsNonRemovableItems(int page) {
        // By default no page reports non-removable items. Subclasses override this to report
        // otherwise.
        return false;
    }

    /**
     * Notify an observer that an item on an enumerated page has changed.
     * @param itemId Id of item that has changed.
     */
    public final void notifyPageItemChanged(long itemId) {
        mObservable.notifyPageItemChanged(itemId);
    }

    @Override
    public final void registerObserver(PageViewObserver observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public final void unregisterObserver(PageViewObserver observer) {
        mObservable.unregisterObserver(observer);
    }

}
