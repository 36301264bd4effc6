/*
 * Stand-in for the analytics helper library's reader of the system-wide analytics consent
 * (com.velnenor.gagtmhelper.GaGtmSystemSetting).
 */
package com.velnenor.gagtmhelper;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public class GaGtmSystemSetting {

    /** Name of the system setting that holds the consent; 1 means analytics is allowed. */
    private static final String SETTING_NAME = "ga_setting";

    /**
     * @return the consent value, 0 (not allowed) when the setting was never written.
     */
    public static int readSomcGaSetting(Context context) {
        return Settings.System.getInt(context.getContentResolver(), SETTING_NAME, 0);
    }

    /**
     * @return the URI to observe for changes of the consent.
     */
    public static Uri getSettingUri() {
        return Settings.System.getUriFor(SETTING_NAME);
    }
}
