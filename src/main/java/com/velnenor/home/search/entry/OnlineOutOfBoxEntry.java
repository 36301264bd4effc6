package com.velnenor.home.search.entry;

/**
 * {@code SearchEntry} of the online out-of-box type.
 */
public class OnlineOutOfBoxEntry extends SearchEntry {

    public OnlineOutOfBoxEntry() {
        // Every instance carries this same fixed label.
        super(Type.ONLINE_OUT_OF_BOX, "OnlineOutOfBoxEntry");
    }
}
