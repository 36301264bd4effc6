package com.velnenor.home.search.suggest;

import android.content.Context;

import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.List;

/**
 * Requests app recommendations from the online service.
 */
public interface Requester {

    /**
     * Cancels the request under way, if any.
     */
    void cancel();

    /**
     * @return true while a request is under way.
     */
    boolean isRequesting();

    /**
     * Requests recommendations in the background. The callback gets them on the main thread.
     *
     * @param context A context.
     * @param existingEntries The recommendations already shown; they are not fetched again.
     * @param callback Gets the new recommendations.
     */
    void request(Context context, List<SuggestionEntry> existingEntries,
            SuggestionRequestCallback callback);
}
