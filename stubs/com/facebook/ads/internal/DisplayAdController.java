/*
 * Stand-in for Facebook Audience Network's ad load controller
 * (com.facebook.ads.internal.DisplayAdController), an ad service. It sends no request: a load
 * answers its listener with a no-fill error, posted to the main thread.
 */
package com.facebook.ads.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.ads.AdError;
import com.facebook.ads.internal.server.AdPlacementType;

/**
 * Loads the ads of one placement.
 */
public class DisplayAdController {

    /**
     * Told how a load went.
     */
    public interface Listener {
        void onError(AdError adError);
    }

    /** The context. */
    public final Context c;
    /** The answer to the load under way. */
    public final LoadResult f = new LoadResult();
    /** Delivers the answers on the main thread. */
    public final Handler p = new Handler(Looper.getMainLooper());
    /** The listener, or null. */
    public Listener q_2;
    /** True while a load is under way. */
    public boolean n;
    /** True while the screen state receiver is registered; the stand-in registers none. */
    public boolean A;
    /** The screen state receiver, or null. */
    public BroadcastReceiver z;

    private final String mPlacementId;
    private final com.facebook.ads.internal.protocol.c mTemplate;
    private final AdPlacementType mPlacementType;
    private final int mAdCount;

    public DisplayAdController(Context context, String placementId,
            com.facebook.ads.internal.protocol.c template, AdPlacementType placementType,
            int adCount) {
        c = context;
        mPlacementId = placementId;
        mTemplate = template;
        mPlacementType = placementType;
        mAdCount = adCount;
    }

    /**
     * Sets the listener.
     */
    public void a(Listener listener) {
        q_2 = listener;
    }

    /**
     * Starts a load. There is no ad service, so the listener hears a no-fill error.
     */
    public void c() {
        n = true;
        p.post(f);
    }

    /**
     * Stops the answer to the load under way.
     */
    public void n() {
        p.removeCallbacks(f);
    }

    /**
     * Drops everything posted to the handler.
     */
    public static void a(Handler handler) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The answer to a load; once cancelled, it tells nothing.
     */
    public final class LoadResult implements Runnable {
        private boolean mCancelled;

        /**
         * Cancels the answer.
         */
        public void a() {
            mCancelled = true;
        }

        @Override
        public void run() {
            n = false;
            if (!mCancelled && q_2 != null) {
                q_2.onError(new AdError(AdError.NO_FILL_ERROR_CODE));
            }
        }
    }
}
