/*
 * Stand-in for Facebook Audience Network's internal error reporter (com.facebook.ads.internal.k.c),
 * an ad service. It sends nothing; the error is only logged.
 */
package com.facebook.ads.internal.k;

import android.util.Log;

/**
 * Reports errors of the ad SDK.
 */
public class c {

    public static void a(b error) {
        Log.w("FacebookAds", error.mMessage, error.mThrowable);
    }
}
