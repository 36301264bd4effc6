/*
 * Stand-in for Facebook Audience Network's native ad (com.facebook.ads.NativeAd), an ad service.
 * It sends no request and never loads an ad: every load ends with a no-fill error told to the
 * ad's listener.
 */
package com.facebook.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.facebook.ads.internal.DisplayAdController;

import java.util.EnumSet;

/**
 * An ad whose parts (title, icon, call to action) the app shows in its own views.
 */
public class NativeAd implements Ad {

    /**
     * The media of an ad to cache while it loads.
     */
    public enum MediaCacheFlag {
        NONE
    }

    /**
     * The number of ads a load asks for.
     */
    public static final int b_3 = 1;

    /** The context. */
    public final Context e;
    /** The placement id. */
    public final String f;
    /** The listener. */
    public AdListener i;
    /** The controller of the load under way, or null. */
    public DisplayAdController j;
    /** True once a load was started; an ad is loaded at most once. */
    public boolean k;
    /** The receiver of the ad's events while it is registered, or null. */
    public AdReceiver t;
    /** The media view of the ad, or null. */
    public MediaView x;
    /** When the load was started, in ms. */
    public long z;

    private View mRegisteredView;

    public NativeAd(Context context, String placementId) {
        e = context;
        f = placementId;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdIconUrl() {
        return null;
    }

    public float getAdStarRating() {
        return 0f;
    }

    /**
     * Lets the ad handle the clicks on the view.
     */
    public void registerViewForInteraction(View view) {
        unregisterView();
        mRegisteredView = view;
    }

    /**
     * Stops the ad handling the clicks on the view it was registered with.
     */
    public void unregisterView() {
        if (mRegisteredView != null) {
            mRegisteredView.setOnClickListener(null);
            mRegisteredView = null;
        }
    }

    /**
     * Releases the ad: the answer to a load under way is no longer told.
     */
    public void destroy() {
        if (j != null) {
            j.f.a();
            j = null;
        }
        unregisterView();
    }

    /**
     * Receives the events of a shown ad; b is true while it is registered.
     */
    public static class AdReceiver extends BroadcastReceiver {
        public boolean b;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Passes what the controller tells of a load on to the ad's listener.
     */
    public static class AdControllerListener implements DisplayAdController.Listener {
        private final NativeAd mAd;
        private final EnumSet<MediaCacheFlag> mCacheFlags;

        public AdControllerListener(NativeAd ad, EnumSet<MediaCacheFlag> cacheFlags) {
            mAd = ad;
            mCacheFlags = cacheFlags;
        }

        @Override
        public void onError(AdError adError) {
            if (mAd.i != null) {
                mAd.i.onError(adError);
            }
        }
    }
}
