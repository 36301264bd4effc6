/*
 * Stand-in for the analytics helper library's entry point (com.velnenor.gagtmhelper.GaGtmUtils),
 * which pushes events to Google Tag Manager. This one loads no container and sends nothing.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tagmanager.ContainerHolder;

import java.util.Map;

public class GaGtmUtils {

    /** Told whether the container was loaded. */
    public interface ContainerLoadedCallback {
        void onResult(boolean success);
    }

    private static final GaGtmUtils sInstance = new GaGtmUtils();

    private ContainerHolder mContainerHolder;

    public static GaGtmUtils getInstance() {
        return sInstance;
    }

    /**
     * Would load the container with the given id. The stand-in has no server to load from, so the
     * callback is told at once that loading failed.
     */
    public void init(Context context, String containerId, ContainerLoadedCallback callback) {
        if (GaGtmLog.isEnabled()) {
            Log.d("GaGtmHelper", "init " + containerId + ": no container (stand-in)");
        }
        callback.onResult(false);
    }

    /**
     * @return the holder of the loaded container, or null while none is loaded.
     */
    public synchronized ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    /**
     * Drops the event; nothing is sent.
     */
    public void pushEvent(String category, String action, String label, long value) {
        if (GaGtmLog.isEnabled()) {
            Log.d("GaGtmHelper", "pushEvent (not sent) " + category + "/" + action + "/" + label
                    + "/" + value);
        }
    }

    /**
     * Drops the data; nothing is sent.
     */
    public void pushToDataLayer(Map<String, Object> data) {
        if (GaGtmLog.isEnabled()) {
            Log.d("GaGtmHelper", "pushToDataLayer (not sent) " + data);
        }
    }
}
