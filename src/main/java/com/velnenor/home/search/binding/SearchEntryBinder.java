package com.velnenor.home.search.binding;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velnenor.home.search.entry.SearchEntry;

import java.security.InvalidParameterException;

/**
 * View holder of one search result row; binds a {@link SearchEntry} to the row's view.
 */
public abstract class SearchEntryBinder extends RecyclerView.ViewHolder {

    public SearchEntryBinder(View itemView) {
        super(itemView);
    }

    /**
     * Shows the entry in this holder's view.
     *
     * @throws IllegalArgumentException if the entry is of a kind this binder can't show.
     */
    public abstract void bind(SearchEntry entry) throws IllegalArgumentException;

    /**
     * @throws InvalidParameterException if the entry is null or not an instance of the class.
     */
    protected final void checkSearchEntryTypeAndThrow(SearchEntry entry,
            Class<? extends SearchEntry> entryClass) throws InvalidParameterException {
        if (!entryClass.isInstance(entry)) {
            throw new InvalidParameterException(getClass().getSimpleName() + " can't bind "
                    + (entry == null ? "null" : entry.getClass().getSimpleName()));
        }
    }
}
