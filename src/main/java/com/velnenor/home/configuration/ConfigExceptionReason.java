package com.velnenor.home.configuration;

/**
 * Why a configuration layer was rejected.
 */
public enum ConfigExceptionReason {
    /** Two items of a layer take up the same place. */
    OVERLAP("Items overlap"),
    /** An item lies outside the grid or the stage of its layer. */
    BOUNDS("Item is out of bounds");

    public final String mExceptionReason;

    ConfigExceptionReason(String exceptionReason) {
        mExceptionReason = exceptionReason;
    }
}
