package com.velnenor.home.search.entry;

/**
 * The row shown in place of the suggested apps while there are none yet.
 */
public class LocalOutOfBoxEntry extends SearchEntry {

    public LocalOutOfBoxEntry() {
        super(Type.LOCAL_OUT_OF_BOX, "");
    }
}
