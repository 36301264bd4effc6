package com.velnenor.home.tip;

import android.util.SparseArray;

import com.velnenor.home.data.TipItem;

/**
 * Keeps the tip items that are shown on the desktop, keyed by tip id. The desktop model fills it
 * when it loads, and the desktop presenter removes a tip once it has been acted on.
 */
public final class TipManager {

    private static TipManager sInstance;

    /** The tips on the desktop, keyed by tip id. Accessed on the main thread only. */
    public final SparseArray<TipItem> mTipItems = new SparseArray<>();

    private TipManager() {
    }

    /**
     * @return the one tip manager of the process.
     */
    public static synchronized TipManager getInstance() {
        if (sInstance == null) {
            sInstance = new TipManager();
        }
        return sInstance;
    }
}
