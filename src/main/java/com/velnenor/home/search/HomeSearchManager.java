package com.velnenor.home.search;

import android.app.SearchManager;
import android.content.Context;

/**
 * Holds what the desktop needs to start the system's global search.
 */
public final class HomeSearchManager {

    public final Context mContext;
    public final SearchManager mSearchManager;

    public HomeSearchManager(Context context) {
        mContext = context;
        mSearchManager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
    }
}
