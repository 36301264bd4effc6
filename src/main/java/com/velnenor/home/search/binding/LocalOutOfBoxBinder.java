package com.velnenor.home.search.binding;

import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

/**
 * Binder of the row shown while there are no suggested apps. The adapter sizes its text when it
 * creates the row; the row shows the same thing for every entry.
 */
public final class LocalOutOfBoxBinder extends SearchEntryBinder {

    public LocalOutOfBoxBinder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(SearchEntry entry) throws IllegalArgumentException {
        // Nothing to bind
    }
}
