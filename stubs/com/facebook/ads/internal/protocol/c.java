/*
 * Stand-in for Facebook Audience Network's ad template (com.facebook.ads.internal.protocol.c),
 * an ad service.
 */
package com.facebook.ads.internal.protocol;

/**
 * The template an ad is requested for.
 */
public enum c {
    NATIVE_UNKNOWN
}
