package com.velnenor.home.search.entry;

import android.view.View;

import com.facebook.ads.NativeAd;

/**
 * A promoted app delivered as a Facebook native ad. The ad handles the clicks on the view it is
 * registered with.
 */
public class FacebookPromotionEntry extends SuggestionEntry {

    public final NativeAd mNativeAd;
    public final String mCallToAction;
    /**
     * The view the ad is registered with, or null when it is registered with none.
     */
    public View mItemView;

    public FacebookPromotionEntry(NativeAd nativeAd) {
        super(Type.FACEBOOK_PROMOTED_RESULT, "", nativeAd.getAdTitle(), "",
                nativeAd.getAdStarRating(), nativeAd.getAdIconUrl());
        mNativeAd = nativeAd;
        mCallToAction = nativeAd.getAdCallToAction();
    }
}
