package com.velnenor.home.desktop;

import android.content.Context;

import com.velnenor.home.R;

/**
 * The preferences of the desktop whose layout comes from the manual customization: its pages
 * default to the customization's page count and home page.
 */
public class ManualDesktopPreferenceManager extends DesktopPreferenceManager {

    /**
     * @param context A context.
     */
    public ManualDesktopPreferenceManager(Context context) {
        super(context);
    }

    @Override
    protected String getSharedPreferencesKey() {
        return "home_desktop_preferences";
    }

    @Override
    public int getDefaultNbrOfPages() {
        return mContext.getResources().getInteger(R.integer.desktop_number_of_pages);
    }

    @Override
    public int getDefaultHomePagePosition() {
        return mContext.getResources().getInteger(R.integer.desktop_default_home_page);
    }
}
