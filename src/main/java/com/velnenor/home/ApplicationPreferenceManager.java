package com.velnenor.home;

import android.content.Context;

/**
 * Holds the application preferences that are kept in memory, the set up menu titles of the SIM
 * toolkit of each SIM slot. The titles are read from and written to the
 * "home_application_preferences" file by the SIM toolkit classes, which lock on this object.
 */
public final class ApplicationPreferenceManager {

    /** Number of SIM slots that a set up menu title is kept for. */
    private static final int SIM_SLOT_COUNT = 2;

    public final Context mContext;

    /** The set up menu title of each SIM slot; null means no title. */
    public final String[] mSetUpMenuTitles = new String[SIM_SLOT_COUNT];

    public ApplicationPreferenceManager(Context context) {
        mContext = context;
    }
}
