/*
 * Stand-in for the Fabric SDK entry point (io.fabric.sdk.android.Fabric). It starts no service and
 * sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static volatile Fabric sInstance;

    private Fabric() {
    }

    /**
     * Sets up the singleton. The kits are built by the caller already; nothing is started here.
     */
    public static synchronized Fabric with(Context context, Object... kits) {
        if (sInstance == null) {
            sInstance = new Fabric();
        }
        return sInstance;
    }
}
