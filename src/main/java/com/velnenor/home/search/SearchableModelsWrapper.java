/*
 * Groups the models that feed local search, each with its grid id, around one shared
 * SearchAdapterHelper, and passes queries, item lookups and update listeners through to that
 * helper.
 */
package com.velnenor.home.search;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.velnenor.home.data.Item;
import com.velnenor.home.model.Model;
import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.entry.SearchEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SearchableModelsWrapper {

    /**
     * Maps each model to the grid id it was added with; adding the same model again replaces its
     * grid id. Presenters read and clear this map directly.
     */
    final Map<Model, Integer> mModels = new ArrayMap<>(3);
    public final SearchAdapterHelper mSearchAdapterHelper;

    public SearchableModelsWrapper(SearchAdapterHelper searchAdapterHelper) {
        mSearchAdapterHelper = searchAdapterHelper;
    }

    public final void addModel(Model model, int gridId) {
        mModels.put(model, gridId);
    }

    /**
     * A null or empty query returns an immutable empty list; otherwise matches from label tokens
     * are sorted by priority and cut to maxCount, and the result is a subList view of a freshly
     * built list.
     */
    public final List<LocalAppEntry> getSearchEntriesFromQuery(String query, int maxCount) {
        if (TextUtils.isEmpty(query)) {
            return Collections.emptyList();
        }
        ArrayList<LocalAppEntry> entries = new ArrayList<>();
        mSearchAdapterHelper.getSearchEntriesFromQueryFoundInLabelTokens(query, entries);
        if (!entries.isEmpty()) {
            Collections.sort(entries, new LocalAppEntry.PriorityComparator());
        }
        return entries.subList(0, Math.min(entries.size(), maxCount));
    }

    public final SearchEntry getSearchEntry(Item item) {
        return mSearchAdapterHelper.getSearchEntry(item);
    }
    /**
     * Both listeners live on the helper, so setting one replaces the previous listener of that
     * kind.
     */
    public final void setSearchResultUpdateListener(LocalSearchEntryCacheUpdateListener listener) {
        mSearchAdapterHelper.mSearchResultUpdateListener = listener;
    }

    public final void setSearchSuggestionsUpdateListener(LocalSearchEntryCacheUpdateListener listener) {
        mSearchAdapterHelper.mSearchSuggestionsUpdateListener = listener;
    }



    public interface LocalSearchEntryCacheUpdateListener {

        void onLocalSearchEntryCacheUpdate();

    }





}
