package com.velnenor.home.search.entry;

/**
 * A row showing that more results are being loaded.
 */
public class LoadingEntry extends SearchEntry {

    public LoadingEntry() {
        super(Type.LOADING_INDICATOR, "");
    }
}
