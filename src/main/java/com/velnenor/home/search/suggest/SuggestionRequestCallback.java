package com.velnenor.home.search.suggest;

import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.List;

/**
 * Gets the result of a request for recommendations, from the cache or from the online service.
 */
public interface SuggestionRequestCallback {

    /**
     * @param suggestions The recommendations; empty or null when there are none.
     */
    void onSuggestionRequestCompleted(List<SuggestionEntry> suggestions);
}
