/*
 * Stand-in for the analytics helper library's exception reporting
 * (com.velnenor.gagtmhelper.GaGtmExceptionParser). Exceptions are not parsed or sent.
 */
package com.velnenor.gagtmhelper;

import android.content.Context;

public class GaGtmExceptionParser {

    /**
     * Would make uncaught exceptions go to analytics. The stand-in sends nothing, so there is
     * nothing to enable.
     */
    public static void enableExceptionParsing(Context context) {
    }
}
