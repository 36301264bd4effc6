package com.velnenor.home.search.entry;

import com.velnenor.home.search.GooglePlayUtilKt;

/**
 * The button that searches Google Play for the current query. The label holds "%1$s" where the
 * query goes.
 */
public class GooglePlayEntry extends SearchEntry {

    private String mSearchText = "";

    public GooglePlayEntry(String label) {
        super(Type.SEARCH_ON_GOOGLE_PLAY_BUTTON, label);
    }

    /**
     * @return the Google Play search path for the text, e.g. "search?q=maps&c=apps".
     */
    public static String formatQuery(String searchText) {
        return GooglePlayUtilKt.formatGooglePlaySearchQuery(searchText);
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }
}
