/*
 * Stand-in for Facebook Audience Network's placement type
 * (com.facebook.ads.internal.server.AdPlacementType), an ad service.
 */
package com.facebook.ads.internal.server;

/**
 * The kind of placement an ad is shown in.
 */
public enum AdPlacementType {
    NATIVE
}
