package com.velnenor.home;

import android.content.Context;

import com.velnenor.flix.components.accessibility.Accessibility;

/**
 * The home screen's accessibility, which also remembers whether the announcement being sent
 * comes from a widget.
 */
public class HomeAccessibility extends Accessibility {
    /** Whether the current announcement comes from a widget's button. */
    public boolean mCurrentAnnouncementFromWidget;

    public HomeAccessibility(Context context) {
        super(context);
    }
}
