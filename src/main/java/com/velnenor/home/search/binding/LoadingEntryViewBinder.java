package com.velnenor.home.search.binding;

import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * Class that is used to show loading indicator as a search entry.
 */
public class LoadingEntryViewBinder extends SearchViewDataBinder {

    public LoadingEntryViewBinder(View view) {
        super(view);
    }

    /**
     * A loading row carries no entry data, so binding does nothing.
     */
    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {

    }
}
