package com.velnenor.home.desktop.preview;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.home.desktop.ManualDesktopPreferenceManager;

/**
 * A preference manager that does nothing, since the preview desktop should not interact with
 * preferences. Its shared preferences cannot be accessed.
 */
public final class PreviewDesktopPreferenceManager extends ManualDesktopPreferenceManager {

    public PreviewDesktopPreferenceManager(Context context) {
        super(context);
    }

    /**
     * Any path that reaches this method throws. read, store and clearAll are overridden below as
     * no-ops, so those calls never use real preferences.
     */
    @Override
    protected SharedPreferences getSharedPreferences() {
        // Do not allow this storage to use real shared preferences.
        throw new UnsupportedOperationException("Not allowed to store preview desktop data.");
    }

    @Override
    public void clearAll() {
        // Do not participate in this call
    }

    @Override
    public void read() {
        // Do not read anything
    }

    @Override
    public void store() {
        // Do not store anything
    }

    @Override
    public void store(boolean useAsync) {
        // Do not store anything in preferences
    }
}
