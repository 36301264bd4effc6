package com.velnenor.home.search;

import com.velnenor.home.search.entry.LocalAppEntry;
import com.velnenor.home.search.entry.SearchEntry;
import com.velnenor.home.search.entry.SuggestionEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Container with all {@link SearchEntry}s that can be displayed in {@link SearchAdapter}.
 */
public final class SearchEntryContainer {

    /**
     * Suggestions awaiting removal are tracked apart from mEntries; clear() empties both.
     */
    public final List<SuggestionEntry> mPendingRemovalSuggestions = new ArrayList<>();
    public final ArrayList<SearchEntry> mEntries = new ArrayList<>();

    /**
     * Inserts the specified element at the specified position in the list.
     */
    public final void add(int position, SearchEntry searchEntry) {
        // Null entries are rejected here because the lookups below read entry.mType.
        if (searchEntry == null) {
            throw new IllegalArgumentException();
        }
        mEntries.add(position, searchEntry);
    }

    /**
     * Appends the specified element to the end of the list.
     */
    public final void add(SearchEntry searchEntry) {
        if (searchEntry == null) {
            throw new IllegalArgumentException();
        }
        mEntries.add(searchEntry);
    }

    /**
     * Appends all of the entries in {@code entries} in order to the end of this container.
     */
    public final <T extends SearchEntry> void addAll(List<T> entries) {
        // Entries keep their order and go after the existing ones.
        mEntries.addAll(entries);
    }

    /**
     * Inserts all of {@code entries} to the front of this container in the order they
     * occur in {@code entries}.
     */
    public final <T extends SearchEntry> void addAllToFront(List<T> entries) {
        mEntries.addAll(0, entries);
    }


    /**
     * Removes all entries from the this container and pending deletion lists.
     */
    public final void clear() {
        mEntries.clear();
        mPendingRemovalSuggestions.clear();
    }

    /**
     * Check if any entry with supplied {@code type} exist in this container.
     *
     * @param type The type to check for
     * @return True if an entry of the supplied {@code type} exist.
     */
    public final boolean contains(SearchEntry.Type type) {
        for (SearchEntry entry : mEntries) {
            if (type == entry.mType) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the element at the specified position in the list.
     */
    public final SearchEntry get(int position) {
        return mEntries.get(position);
    }

    public final int getCount() {
        return mEntries.size();
    }

    /**
     * Finds the first {@link com.velnenor.home.search.entry.SearchEntry.Type#LOCAL_APP_SEARCH_RESULT}
     * result in this container.
     *
     * @return The first search entry or null if none exist
     */
    public final LocalAppEntry getFirstLocalSearchEntry() {
        for (SearchEntry searchEntry : mEntries) {
            if (searchEntry.mType == SearchEntry.Type.LOCAL_APP_SEARCH_RESULT) {
                // This cast requires every LOCAL_APP_SEARCH_RESULT entry to be a LocalAppEntry;
                // any other class throws ClassCastException.
                return (LocalAppEntry) searchEntry;
            }
        }
        return null;
    }

    /**
     * Finds the first element with supplied {@code type}.
     *
     * @param type The type to search for.
     * @return The position of the first element of {@code type}, or
     *          {@link java.util.List#size} if not found.
     */
    public final int getFirstPositionOfType(SearchEntry.Type type) {
        int size = mEntries.size();
        for (int i = 0; i < size; i++) {
            if (mEntries.get(i).mType == type) {
                return i;
            }
        }
        // Not found gives the list size, never -1 as indexOf does; with 5 entries and none of the
        // type, 5 is returned, the position just past the end.
        return size;
    }

    /**
     * Finds the last element with supplied {@code type}.
     *
     * @param type The type to search for.
     * @return The position of the last element of {@code type}, or
     *          {@link java.util.List#size} if not found.
     */
    public final int getLastPositionOfType(SearchEntry.Type type) {
        int size = mEntries.size();
        // Walks backwards so the first match is the last occurrence.
        for (int i = size - 1; i >= 0; i--) {
            if (mEntries.get(i).mType == type) {
                return i;
            }
        }
        return size;
    }

    /**
     * Check if the {@code searchEntry} exist in {@link #mEntries}.
     * @return The index of the first occurrence of the entry, -1 otherwise.
     */
    public final int indexOf(SearchEntry searchEntry) {
        // Matching uses equals, so an equal but distinct entry also counts.
        return mEntries.indexOf(searchEntry);
    }

    /**
     * Removes the first occurrence of the specified element from the list.
     */
    public final void remove(SearchEntry entry) {
        mEntries.remove(entry);
    }

    /**
     * Remove an entry from a sub list.
     *
     * @param entry The entry to remove.
     */
    public final void removePendingRemovalSuggestion(SuggestionEntry entry) {
        mPendingRemovalSuggestions.remove(entry);
    }

    /**
     * Remove all elements of supplied {@code types} from this container.
     *
     * @param types The types to be removed.
     * @return {@code true} if any elements where removed, {@code false} otherwise.
     */
    public final boolean removeTypes(SearchEntry.Type...types) {
        boolean hasRemovedElement = false;
        List<SearchEntry.Type> typeList = Arrays.asList(types);
        // Removing through the iterator avoids ConcurrentModificationException; an empty types
        // argument removes nothing and returns false.
        Iterator<SearchEntry> ite = mEntries.iterator();
        while (ite.hasNext()) {
            if (typeList.contains(ite.next().mType)) {
                ite.remove();
                hasRemovedElement = true;
            }
        }
        return hasRemovedElement;
    }

}
