package com.velnenor.home.desktop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the abstract manager that defines what is used to read the desktop
 * preference values.
 */
public abstract class DesktopPreferenceManager implements DesktopPreferences {

    int mNumberOfPages;
    int mLeftmostPagePosition;
    int mHomePagePosition;
    boolean mIsWallpaperHintNeeded = true;
    boolean mLateCustomizationDone;
    /**
     * Dirty flag. The store method reads and clears it in one atomic step.
     */
    final AtomicBoolean mChanged = new AtomicBoolean(false);
    protected final Context mContext;

    /**
     * Default constructor.
     * @param context a context.
     */
    public DesktopPreferenceManager(Context context) {
        mContext = context;
    }

    protected abstract String getSharedPreferencesKey();

    /**
     * Store the values.
     */
    public void store() {
        store(false);
    }

    /**
     * Store the values.
     * @param forceWrite <code>true</code> to force write to the preferences.
     */
    public void store(boolean forceWrite) {
        // The flag is cleared before writing, and restored if the commit fails, so the next store
        // retries.
        boolean changed = mChanged.getAndSet(false);
        if (changed || forceWrite) {
            SharedPreferences preferences = getSharedPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("desktop_home_page", mHomePagePosition);
            editor.putInt("desktop_left_most_page",
                    mLeftmostPagePosition);
            editor.putInt("desktop_number_of_pages", mNumberOfPages);
            editor.putBoolean("desktop_wallpaper_hint_needed",
                    mIsWallpaperHintNeeded);
            editor.putBoolean("desktop_late_customization_done",
                    mLateCustomizationDone);
            // commit writes synchronously on the calling thread and reports success.
            boolean success = editor.commit();
            if (!success) {
                mChanged.set(true);
            }
        }
    }

    /**
     * Read the stored value.
     */
    public void read() {
        // Reading does not touch mChanged. The loaded values are written back only after a setter
        // changes one or a forced store.
        int defaultNumberOfPages = getDefaultNbrOfPages();
        int defaultHome =  getDefaultHomePagePosition();
        SharedPreferences preferences = getSharedPreferences();
        mNumberOfPages = preferences.getInt("desktop_number_of_pages",
                defaultNumberOfPages);
        // These keys must match the ones written in store.
        mHomePagePosition = preferences.getInt("desktop_home_page"
                , defaultHome);

        // Defaults when nothing is stored: leftmost position 0, wallpaper hint needed, late
        // customization not done.
        mLeftmostPagePosition = preferences.getInt(
                "desktop_left_most_page",
                0);
        mIsWallpaperHintNeeded = preferences.getBoolean(
                "desktop_wallpaper_hint_needed", true);

        mLateCustomizationDone = preferences.getBoolean(
                "desktop_late_customization_done", false);
    }

    /**
     * Clears all preference values.
     */
    @SuppressLint("ApplySharedPref")
    public void clearAll() {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // Only the stored file is cleared. The in-memory fields and mChanged keep their values, so
        // a later store(true) writes them back.
        editor.clear().commit();
    }


    /**
     * @return the default value for the number of pages.
     */
    public abstract int getDefaultNbrOfPages();

    /**
     * @return the default value for the home page.
     */
    public abstract int getDefaultHomePagePosition();

    /**
     * Asking the user to turn on online search suggestions waits until the first use of the
     * desktop is over, that is until the wallpaper hint of the first start has been dismissed.
     *
     * @param context a context.
     * @return true if the user may be asked.
     */
    public static boolean allowAskingForOnlineSearchSuggestionsActivation(Context context) {
        DesktopPreferenceManager preferences = new ManualDesktopPreferenceManager(context);
        return !preferences.getSharedPreferences().getBoolean("desktop_wallpaper_hint_needed",
                true);
    }

    @Override
    public final int getNumberOfPages() {
        return mNumberOfPages;
    }

    protected SharedPreferences getSharedPreferences() {
        String key = getSharedPreferencesKey();
        // A private preferences file, named by the subclass key.
        return mContext.getSharedPreferences(key, Context.MODE_PRIVATE);
    }

    public final void setNumberOfPages(int nbrOfPages) {
        // Once dirty, the flag stays set until store. Setting an equal value never clears it.
        mChanged.set(mChanged.get() || mNumberOfPages != nbrOfPages);
        mNumberOfPages = nbrOfPages;
    }

    public final void setLeftPagePosition(int position) {
        mChanged.set(mChanged.get() || mLeftmostPagePosition != position);
        mLeftmostPagePosition = position;
    }

    @Override
    public final int getLeftPagePosition() {
        return mLeftmostPagePosition;
    }

    public final int getRightPagePosition() {
        // Example: leftmost 2 with 5 pages gives 6. With 0 pages the result is one less than the
        // leftmost position.
        return mLeftmostPagePosition + mNumberOfPages - 1;
    }

    public final void setHomePagePosition(int homePage) {
        mChanged.set(mChanged.get() || mHomePagePosition != homePage);
        mHomePagePosition = homePage;
    }

    @Override
    public final int getHomePagePosition() {
        return mHomePagePosition;
    }
}
