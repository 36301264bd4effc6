/*
 * Stores apptray sort preferences in the private "apptray" shared preferences. Static helpers read
 * or write them directly with synchronous commits, while an instance keeps the sort mode, an
 * alphabetical flag and a dirty flag in memory behind one lock. store writes only when dirty and
 * marks itself dirty again if the commit fails. Alongside the sort order, a "changed by" value
 * records "SortAppsList" when a non-customization write first changes the order from a "Default"
 * state, and goes back to "Default" on any customization write.
 */
package com.velnenor.home.apptray;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/** Helper for storing and fetching apptray related preferences */
public final class AppTrayPreferenceManager {
    /**
     * Enumeration of sort modes for apptray
     */
    public static enum SortMode {
        /**
         * The text is what is persisted; getSortMode maps it back, so renaming one makes stored
         * values fall back to the default.
         */
        ALPHABETICAL("alpha"),
        MOST_USED("most-used"),
        RECENTLY_INSTALLED("recent-inst"),
        OWN_ORDER("free"),
        WORK("work");

        final String mText;

        private SortMode(String text) {
            mText = text;
        }

        /**
         * A null or unknown text matches nothing and throws.
         */
        public static SortMode getSortMode(String text) throws IllegalArgumentException {
            for (SortMode s : SortMode.values()) {
                if (s.mText.equals(text)) {
                    return s;
                }
            }
            throw new IllegalArgumentException("Not a valid sort mode");
        }
    }

    final Context mContext;

    SortMode mSortMode;
    /**
     * Guards the sort mode and both flags between threads.
     */
    final Object mPreferenceLock = new Object();
    boolean mHasChanged;
    boolean mShouldOwnOrderBeSortedAlphabetically;

    static final SortMode DEFAULT_SORT_MODE = SortMode.OWN_ORDER;

    public AppTrayPreferenceManager(Context context) {
        mContext = context;
        mSortMode = DEFAULT_SORT_MODE;
        // Starts dirty so the first store writes the defaults even if nothing was set.
        mHasChanged = true;
        mShouldOwnOrderBeSortedAlphabetically = false;
    }

    @SuppressLint("ApplySharedPref")
    public static void clearPreferences(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences("apptray", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Removes every key in the file, including sort order and changed-by.
        editor.clear().commit();
    }

    private static String getSortOrderChangedBy(SharedPreferences preferences) {
        // Gives "Default" when the key has never been written.
        return preferences.getString("sort_order_changed_by", "Default");
    }

    public static String readSortOrderChangedBySync(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences("apptray", Context.MODE_PRIVATE);
        return getSortOrderChangedBy(preferences);
    }

    public static SortMode readSortOrderSync(Context context) {
        SharedPreferences preferences = context
                .getSharedPreferences("apptray", Context.MODE_PRIVATE);

        String key = "sort_order";
        // A missing key and an unknown value, which is also logged, both give the default mode.
        String sortOrder = preferences.getString(key, null);

        if (sortOrder != null) {
            SortMode preferredSortMode = DEFAULT_SORT_MODE;
            try {
                preferredSortMode = SortMode.getSortMode(sortOrder);
            } catch (IllegalArgumentException e) {
                // Just use DEFAULT_SORT_MODE
                Log.e("AppTrayPreferenceMgr", "Couldn't convert sort order preference");
            }
            return preferredSortMode;
        }
        return DEFAULT_SORT_MODE;
    }

    @SuppressLint("ApplySharedPref")
    public static boolean storeCustomizationSortOrderSync(Context context, SortMode sortMode) {
        SharedPreferences preferences = context
                .getSharedPreferences("apptray", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Customization path: sets changed-by back to "Default" if it is not already.
        updateSortOrder(preferences, editor, sortMode.mText, true);

        return editor.commit();
    }

    private static void updateSortOrder(SharedPreferences preferences,
            SharedPreferences.Editor editor, String newSortOrder,
            boolean isSortOrderChangedByCustomization) {
        String sortOrderKey = "sort_order";
        // Compares against "free" when nothing is stored yet.
        String currentSortOrder = preferences.getString(sortOrderKey, DEFAULT_SORT_MODE.mText);
        String changedBy = getSortOrderChangedBy(preferences);
        // Example: stored "free" with changed-by "Default", then a store of "alpha" sets
        // "SortAppsList"; storing "alpha" again changes nothing, and a customization write resets
        // it to "Default".
        if (!isSortOrderChangedByCustomization && !currentSortOrder.equals(newSortOrder) &&
                "Default".equals(changedBy)) {
            editor.putString("sort_order_changed_by", "SortAppsList");
        } else if (isSortOrderChangedByCustomization && !"Default".equals(changedBy)) {
            editor.putString("sort_order_changed_by", "Default");
        }
        // The new order is written on every path, changed or not.
        editor.putString(sortOrderKey, newSortOrder);
    }

    /**
     * Returns the current sort mode
     *
     * @return The sort mode
     */
    public SortMode getSortMode() {
        synchronized (mPreferenceLock) {
            return mSortMode;
        }
    }

    /**
     * Returns whether the own order should be sorted alphabetically
     *
     * @return True if the own order for the apptray should be sorted alphabetically
     */
    public boolean shouldOwnOrderBeSortedAlphabetically() {
        synchronized (mPreferenceLock) {
            return mShouldOwnOrderBeSortedAlphabetically;
        }
    }

    /**
     * Writes the apptray preferences to disk if they have changed.
     */
    public void store() {
        boolean hasChanged;
        synchronized (mPreferenceLock) {
            // Read and cleared together, so a concurrent store sees no change and returns.
            hasChanged = mHasChanged;
            mHasChanged = false;
        }
        if (!hasChanged) {
            // Nothing has changed.
            return;
        }

        SharedPreferences preferences = mContext.getSharedPreferences("apptray",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        synchronized (mPreferenceLock) {
            updateSortOrder(preferences, editor, mSortMode.mText, false);
            editor.putBoolean("preference_apptray_should_own_order_be_sorted_alphabetically",
                    mShouldOwnOrderBeSortedAlphabetically);
        }

        // Commits outside the lock so the disk write does not block readers; on failure the dirty
        // flag is restored so a later store retries.
        boolean success = editor.commit();
        if (!success) {
            synchronized (mPreferenceLock) {
                mHasChanged = true;
            }
        }
    }
}
