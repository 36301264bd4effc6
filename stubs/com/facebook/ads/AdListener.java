/*
 * Stand-in for Facebook Audience Network's ad listener (com.facebook.ads.AdListener), an ad
 * service. With the stand-in, only onError is ever called.
 */
package com.facebook.ads;

/**
 * Told on the main thread how the load of an ad went and what the user did with it.
 */
public interface AdListener {

    void onAdLoaded(Ad ad);

    void onError(AdError adError);

    void onLoggingImpression();

    void onAdClicked();
}
