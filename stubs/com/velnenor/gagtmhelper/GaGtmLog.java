/*
 * Stand-in for the analytics helper library's log switch (com.velnenor.gagtmhelper.GaGtmLog).
 */
package com.velnenor.gagtmhelper;

import android.util.Log;

public class GaGtmLog {

    /**
     * @return true when debug logging is turned on for the "GaGtmHelper" tag.
     */
    public static boolean isEnabled() {
        return Log.isLoggable("GaGtmHelper", Log.DEBUG);
    }
}
