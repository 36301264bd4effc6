/*
 * Stand-in for Facebook Audience Network's internal error report (com.facebook.ads.internal.k.b),
 * an ad service.
 */
package com.facebook.ads.internal.k;

/**
 * An error of the ad SDK, with what it was doing.
 */
public class b {

    public final Throwable mThrowable;
    public final String mMessage;

    private b(Throwable throwable, String message) {
        mThrowable = throwable;
        mMessage = message;
    }

    public static b a(Throwable throwable, String message) {
        return new b(throwable, message);
    }
}
