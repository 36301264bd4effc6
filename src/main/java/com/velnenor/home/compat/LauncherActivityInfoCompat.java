package com.velnenor.home.compat;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

/**
 * A launchable activity of a user, as {@link LauncherAppsCompat} reports it.
 */
public abstract class LauncherActivityInfoCompat {

    LauncherActivityInfoCompat() {
    }

    public abstract ComponentName getComponentName();

    /** @return the class name of the activity. */
    public abstract String getName();

    public abstract UserHandle getUser();

    public abstract CharSequence getLabel();

    /** @return the icon of the activity for the given density, 0 for the default density. */
    public abstract Drawable getIcon(int density);

    /** @return the icon badged for the user's profile. */
    public abstract Drawable getBadgedIcon(int density);

    public abstract ApplicationInfo getApplicationInfo();

    public abstract long getFirstInstallTime();

    /** @return the wrapped platform object. */
    public abstract LauncherActivityInfo getLauncherActivityInfo();
}
