package com.velnenor.home.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the screen configuration that the desktop grid size was chosen for: the smallest screen
 * width now and when an overlay grid size was imported, and that overlay's grid size index. The
 * fields are -1 until read, and the owner sets mInitialized once it has read them.
 */
public final class ConfigurationPreferenceManager {

    private final Context mContext;

    public int mCurrentSmallestWidthDp = -1;

    public int mOriginalSmallestWidthDp = -1;

    public int mOverlayGridSizeIndex = -1;

    public boolean mInitialized;

    public ConfigurationPreferenceManager(Context context) {
        mContext = context;
    }

    /**
     * @return the shared preferences that hold the configuration keys.
     */
    public SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences("home_configuration_preferences",
                Context.MODE_PRIVATE);
    }
}
