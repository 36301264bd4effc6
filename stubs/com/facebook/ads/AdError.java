/*
 * Stand-in for Facebook Audience Network's ad error (com.facebook.ads.AdError), an ad service.
 */
package com.facebook.ads;

/**
 * Why an ad could not be loaded.
 */
public class AdError {

    /**
     * The error code. The stand-in only gives {@link #NO_FILL_ERROR_CODE}.
     */
    public final int a;

    /**
     * No ad to deliver.
     */
    public static final int NO_FILL_ERROR_CODE = 1001;

    public AdError(int code) {
        a = code;
    }
}
