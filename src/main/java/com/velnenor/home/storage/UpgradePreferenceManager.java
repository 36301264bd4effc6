package com.velnenor.home.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.home.R;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A manager class for preferences related to upgrades.
 */
public final class UpgradePreferenceManager implements UpgradePreferences {
    /**
     * The instance holds only the application context.
     */
    @SuppressLint("StaticFieldLeak")
    private static UpgradePreferenceManager sInstance;

    private final Context mContext;

    private final AtomicBoolean mPreferenceCompressDesktopItems = new AtomicBoolean();

    /**
     * Forces desktop items to be compressed regardless of the stored preference.
     */
    private final AtomicBoolean mForceCompressDesktopItems = new AtomicBoolean(false);

    /**
     * Every accessor except the complete methods throws IllegalStateException until read() has
     * run. The field is volatile so other threads see that it has run.
     */
    private volatile boolean mPreferencesRead;

    private final AtomicBoolean mChanged = new AtomicBoolean(false);

    private final AtomicBoolean mPreferenceShiftDesktopItemsDownwards = new AtomicBoolean(false);

    private final AtomicBoolean mPreferenceAddSearchWidget = new AtomicBoolean(false);

    private UpgradePreferenceManager(Context context) {
        mContext = context;
        mPreferencesRead = false;
    }

    private void checkIfInitialized() {
        if (!mPreferencesRead) {
            throw new IllegalStateException();
        }
    }

    /**
     * @param context a context to use for fetching the singleton.
     * @return the singleton object.
     */
    public synchronized static UpgradePreferenceManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UpgradePreferenceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Marks the search widget as added.
     */
    @Override
    public void completeAddSearchWidget() {
        // This method is not guarded by checkIfInitialized. If it runs before read(), read() later
        // overwrites the value, but mChanged stays set.
        mPreferenceAddSearchWidget.set(false);
        mChanged.set(true);
    }

    /**
     * Marks the shifting of desktop items downwards as completed.
     */
    @Override
    public void completeShiftDesktopItemsDownwards() {
        mPreferenceShiftDesktopItemsDownwards.set(false);
        mChanged.set(true);
    }

    /**
     * Reads the preferences from disk into memory.
     */
    @Override
    public synchronized void read() {
        if (!mPreferencesRead) {
            final SharedPreferences preferences = mContext.getSharedPreferences(
                    "home_upgrade_preferences", Context.MODE_PRIVATE);
            // If the key is absent, the default comes from resources.
            mPreferenceCompressDesktopItems.set(preferences.getBoolean(
                    "compress_desktop_items",
                    mContext.getResources().getBoolean(R.bool.desktop_compress_items)));
            // Both the search widget flag and the shift flag need the "remove_duplicate_searchbar"
            // key. Without it, both are false whatever their own keys hold. With it, their keys
            // decide and default to true.
            final boolean hasSearchUpgradePreference = preferences.contains(
                    "remove_duplicate_searchbar");
            mPreferenceAddSearchWidget.set(hasSearchUpgradePreference &&
                    preferences.getBoolean(
                            "SEARCH_BAR_SHARED_PREFERENCES_KEY", true));
            mPreferenceShiftDesktopItemsDownwards.set(hasSearchUpgradePreference &&
                    preferences.getBoolean(
                            "shift_desktop_items_downwards", true));
            mPreferencesRead = true;
        }
    }

    /**
     * Marks desktop items as compressed, so {@link #shouldCompressDesktopItems()} gives back
     * {@code false} unless compression is forced.
     */
    @Override
    public void setShouldCompressDesktopItems() {
        checkIfInitialized();
        // compareAndSet marks a change only on an actual true-to-false transition. The forced flag
        // is left untouched.
        if (mPreferenceCompressDesktopItems.compareAndSet(true, false)) {
            mChanged.set(true);
        }
    }

    /**
     * If we should try to restore the search widget.
     *
     * @return true if the widget should be added and false otherwise.
     */
    @Override
    public boolean shouldAddSearchWidget() {
        checkIfInitialized();
        return mPreferenceAddSearchWidget.get();
    }

    /**
     * @return true if desktop items should be compressed and false otherwise.
     */
    @Override
    public boolean shouldCompressDesktopItems() {
        checkIfInitialized();
        // The forced flag wins over the stored preference.
        return mForceCompressDesktopItems.get() || mPreferenceCompressDesktopItems.get();
    }

    @Override
    public boolean shouldShiftDesktopItemsDownwards() {
        checkIfInitialized();
        return mPreferenceShiftDesktopItemsDownwards.get();
    }

    /**
     * Writes all preferences to disk. It is safe to call this multiple times without re-calling
     * {@link #read()} in between and no data will be committed more than once.
     */
    @Override
    public synchronized void store() {
        checkIfInitialized();
        // Clearing mChanged first makes repeated calls write at most once per change. apply()
        // writes to disk in the background.
        if (mChanged.compareAndSet(true, false)) {
            final SharedPreferences sharedPreferences =
                    mContext.getSharedPreferences("home_upgrade_preferences",
                            Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("compress_desktop_items",
                    mPreferenceCompressDesktopItems.get());
            editor.putBoolean("SEARCH_BAR_SHARED_PREFERENCES_KEY",
                    mPreferenceAddSearchWidget.get());
            editor.putBoolean("shift_desktop_items_downwards",
                    mPreferenceShiftDesktopItemsDownwards.get());
            editor.apply();
        }
    }
}
