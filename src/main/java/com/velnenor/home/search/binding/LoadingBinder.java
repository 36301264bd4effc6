package com.velnenor.home.search.binding;

import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * Binder of the loading indicator row.
 */
public final class LoadingBinder extends SearchEntryBinder {

    public LoadingBinder(View itemView) {
        super(itemView);
    }

    /**
     * A loading row shows the same indicator for every entry, so there is nothing to bind.
     */
    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
    }
}
