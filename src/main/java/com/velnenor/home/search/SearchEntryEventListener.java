package com.velnenor.home.search;

import android.net.Uri;
import android.view.View;

import com.velnenor.home.search.entry.SuggestionEntry;

/**
 * Listener of the clicks on the rows of the search results.
 */
public interface SearchEntryEventListener {

    /**
     * @param uri The contact's uri.
     * @param position The adapter position of the row.
     */
    void onContactClicked(Uri uri, int position);

    /**
     * @param suggestionId The id of the local app entry.
     * @param position The adapter position of the row.
     */
    void onLocalAppClick(int suggestionId, int position);

    /**
     * @param suggestionId The id of the local app entry.
     * @param view The row's view.
     */
    void onLocalAppLongClick(int suggestionId, View view);

    /**
     * @param searchText The store path to show.
     * @param entry The recommendation that was clicked, or null for a plain store search.
     * @param position The adapter position of the row.
     */
    void onOnlineEntryClick(String searchText, SuggestionEntry entry, int position);

    /**
     * @param isSuggestionsEnabledSetting True for the recommendations card, false for the
     *                                    personalize card.
     */
    void onPersonalizeCardClicked(boolean isSuggestionsEnabledSetting);

    /**
     * @param uri The uri of the conversation.
     * @param position The adapter position of the row.
     * @param isGroup True if the message belongs to a group conversation.
     */
    void onSmsClicked(Uri uri, int position, boolean isGroup);

    /**
     * @param searchText The query to search the web for.
     * @param position The adapter position of the row.
     */
    void onWebSearchClicked(String searchText, int position);
}
