/*
 * Stand-in for Facebook Audience Network's ad (com.facebook.ads.Ad), an ad service. No ad is
 * ever delivered through this stand-in.
 */
package com.facebook.ads;

/**
 * An ad; the listener of a load gets it when the ad has loaded.
 */
public interface Ad {
}
