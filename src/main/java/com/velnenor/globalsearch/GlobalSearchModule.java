package com.velnenor.globalsearch;

import java.util.List;

/**
 * A source of global search results, e.g. the contacts or the text messages. {@link GlobalSearch}
 * queries each active module in turn, off the main thread.
 */
public abstract class GlobalSearchModule {

    /**
     * @return Every permission the module can make use of.
     */
    public abstract String[] getAllPermissions();

    /**
     * @return The id of the module: 0 for contacts, 1 for messages.
     */
    public abstract int getModuleId();

    /**
     * @return The permissions without which the module can't search.
     */
    public abstract String[] getRequiredPermissions();

    /**
     * Searches for the query. Runs off the main thread.
     *
     * @param query The text to search for.
     * @return The results, as search entries.
     */
    public abstract List<Object> performSearch(String query);
}
