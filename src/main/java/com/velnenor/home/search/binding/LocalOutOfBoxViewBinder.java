package com.velnenor.home.search.binding;

import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * Class that is used to bind view to data.
 *
 * The out of box view is not dynamically bound. It will show the same thing, always.
 */
public class LocalOutOfBoxViewBinder extends SearchViewDataBinder {

    /**
     * Constructor for the LocalOutOfBoxViewBinder
     *
     * @param itemView The view that will be bound to data
     */
    public LocalOutOfBoxViewBinder(View itemView) {
        // All sizing is done by the factory before construction. This binder keeps no per-entry
        // state.
        super(itemView);
    }

    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        // Nothing to bind
    }
}
