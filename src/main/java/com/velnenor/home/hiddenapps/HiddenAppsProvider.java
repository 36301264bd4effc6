package com.velnenor.home.hiddenapps;

import com.velnenor.home.data.ActivityItem;

import java.util.Map;

/**
 * Contains a list of {@link ActivityItem}s that should be hidden in the drawer based on preinstalled
 * apps (trigger packages). The list is static but may be loaded lazily.
 */
public abstract class HiddenAppsProvider {

    /**
     * Set by subclasses at the end of load(); getHiddenApps() and isMutable() throw while it is
     * false.
     */
    @SuppressWarnings("WeakerAccess")
    protected volatile boolean mLoaded = false;

    protected abstract Map<ActivityItem, String> getAllHiddenApps();

    /**
     * Returns a map consisting of items to always hide mapped to a package name,
     * the trigger package. If the trigger package is preinstalled, the item is hidden.
     * Callers SHOULD NOT modify the returned map.
     *
     * @return the items together with trigger packages.
     */
    public final Map<ActivityItem, String> getHiddenApps() {
        if (!mLoaded) throw new IllegalStateException();
        return getAllHiddenApps();
    }

    /**
     * Tells whether or not the items should be considered modifiable.
     *
     * @return {@code true} if {@code this} instance is mutable.
     */
    public final boolean isMutable() {
        if (!mLoaded) throw new IllegalStateException();
        return false;
    }

    /**
     * Must set mLoaded once data is ready. Callers invoke it before getHiddenApps().
     */
    public abstract void load();
}
